package de.synetra.propwash.core.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.api.event.PropwashEvent;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/**
 * Client-side lifecycle events.
 */
public final class ClientBus {
    private ClientBus() {}

    /** After the client ticked. */
    public static final PropwashEvent<ClientListener> TICK_END = new PropwashEvent<>("client_tick_end");

    /** Start of a frame. */
    public static final PropwashEvent<FrameListener> FRAME_START = new PropwashEvent<>("frame_start");

    /** The client entered a session. */
    public static final PropwashEvent<ClientListener> LOGIN = new PropwashEvent<>("client_login");

    /** The client left the current session. */
    public static final PropwashEvent<ClientListener> DISCONNECT = new PropwashEvent<>("client_disconnect");

    /** The game's key mappings were registered. */
    public static final PropwashEvent<KeyMappingsListener> KEY_MAPPINGS_REGISTERED = new PropwashEvent<>("key_mappings_registered");

    /** Register custom HUD layers. */
    public static final PropwashEvent<Runnable> REGISTER_HUD_LAYERS = new PropwashEvent<>("register_hud_layers");

    /** While the world geometry is submitted. */
    public static final PropwashEvent<WorldGeometryListener> SUBMIT_WORLD_GEOMETRY = new PropwashEvent<>("submit_world_geometry");

    /**
     * Whether the client currently holds a session. Drives LOGIN/DISCONNECT pairing so every
     * LOGIN has exactly one matching DISCONNECT.
     */
    private static boolean inSession;

    /** Whether the client is currently in a session (between LOGIN and DISCONNECT). */
    public static boolean inSession() {
        return inSession;
    }

    /**
     * Runs on the client thread. A LOGIN is only fired when no session is active, and the
     * matching DISCONNECT only when one is.
     */
    public static void fireLogin(Minecraft client) {
        // Hops to the client thread and returns, so the flag and the listeners are only touched
        // there.
        if (!client.isSameThread()) {
            client.execute(() -> fireLogin(client));
            return;
        }
        // A repeated login is ignored, so listeners see one LOGIN per session.
        if (inSession) {
            return;
        }
        // Set before firing, so a listener that calls fireLogin again returns at once.
        inSession = true;
        LOGIN.fire(l -> l.accept(client));
    }

    /** Runs on the client thread; only acts when a session is active (see {@link #fireLogin}). */
    public static void fireDisconnect(Minecraft client) {
        // Same thread hop as fireLogin.
        if (!client.isSameThread()) {
            client.execute(() -> fireDisconnect(client));
            return;
        }
        if (!inSession) {
            return;
        }
        // Cleared before firing, so a re-entrant fireDisconnect does nothing and a later fireLogin
        // can start a new session.
        inSession = false;
        DISCONNECT.fire(l -> l.accept(client));
    }

    @FunctionalInterface
    public interface ClientListener {
        void accept(Minecraft client);
    }

    @FunctionalInterface
    public interface FrameListener {
        void onFrame(Minecraft client, DeltaTracker deltaTracker);
    }

    @FunctionalInterface
    public interface KeyMappingsListener {
        void accept(List<KeyMapping> mappings);
    }

    @FunctionalInterface
    public interface WorldGeometryListener {
        void submit(SubmitNodeCollector collector, PoseStack poseStack, LevelRenderState levelState);
    }
}
