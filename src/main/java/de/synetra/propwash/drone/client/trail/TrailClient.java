package de.synetra.propwash.drone.client.trail;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The trail client's lifecycle and its public face: the toggle key, whether trails are shown
 * (world rule and the player's own switch), and the toasts that report the switch.
 */
public final class TrailClient {

    /**
     * One token shared by every trail toast, so a new trail toast takes the place of the
     * previous one.
     */
    public static final Object TOAST_TOKEN = new Object();

    private static final long TOAST_MILLIS = 2500L;

    private static boolean initialized;
    private static KeyMapping toggleKey;

    private TrailClient() {
    }

    /**
     * Idempotent: later calls return at once, so no listener or key mapping is registered twice.
     * The flag is set before any work is done.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Loaded before any listener is registered, so the first tick already sees the saved
        // switch.
        TrailConfig.CONFIG.load();
        toggleKey = ClientRegistrar.keyMapping(KeyDefaults.DRONE_TRAILS.name(),
                KeyDefaults.DRONE_TRAILS.key());

        QuadcopterEntity.CLIENT_TICK.register(TrailRenderer::onDroneTick);
        ClientBus.TICK_END.register(TrailClient::onClientTick);

        // Recordings must not survive into the next world.
        ClientBus.DISCONNECT.register(client -> TrailRenderer.reset());

        ClientBus.SUBMIT_WORLD_GEOMETRY.register(TrailRenderer::submit);
    }

    /**
     * Whether the world rule {@link WorldRuleSpecs#DRONE_TRAILS} allows trails.
     */
    public static boolean ruleOn() {
        return ClientWorldRules.INSTANCE.on(WorldRuleSpecs.DRONE_TRAILS);
    }

    /**
     * Whether trails are shown right now: the rule must allow them and the player must have
     * them switched on.
     */
    public static boolean shown() {
        return TrailRenderer.active();
    }

    /**
     * Switches the trails and persists the choice. The change is written to a copy, which is
     * then handed to the config as a whole.
     */
    public static void setEnabled(boolean enabled) {
        final TrailConfig next = TrailConfig.get().copy();
        next.enabled = enabled;
        TrailConfig.CONFIG.set(next);
    }

    /** The toggle key, or {@code null} before {@link #init()} registered it. */
    public static KeyMapping toggleKey() {
        return toggleKey;
    }

    private static void onClientTick(Minecraft client) {
        TrailRenderer.onClientTick(client);

        if (toggleKey == null) {
            return;
        }
        // Drains every press queued since the last tick. Each press toggles once, so two presses
        // in one tick cancel out.
        while (toggleKey.consumeClick()) {
            toggle(client);
        }
    }

    /**
     * The toggle. When the rule forbids trails, the switch stays as it is and the toast says
     * why.
     */
    public static void toggle(Minecraft client) {
        // The config is not written here, so the player's switch survives a rule that is off for a
        // while.
        if (!ruleOn()) {
            toast(client, Component.translatable("propwash.trails.toast.rule_off"), 0xFFB0B0B0);
            return;
        }

        final boolean now = !TrailConfig.get().enabled;
        setEnabled(now);
        toast(client,
                Component.translatable(now ? "propwash.trails.toast.on" : "propwash.trails.toast.off"),
                now ? 0xFF5BC85B : 0xFFB0B0B0);
    }

    private static void toast(Minecraft client, Component message, int accent) {
        // All trail toasts share TOAST_TOKEN, so a fast second toggle replaces the visible toast
        // instead of stacking a second one.
        ThemedToast.show(client.gui.toastManager(), TOAST_TOKEN, message, null, accent, TOAST_MILLIS);
    }
}
