/*
 * Sets up the race client once and keeps one piece of session state, the laps value last announced
 * to the server. init loads the config and registers the gate renderer, the handlers that route
 * each server payload to courses, leaderboards or the race tracker, tick and frame hooks, HUD
 * layers and world-geometry submitters. Each tick, syncDefaults sends the configured laps when
 * they differ from sentLaps; login and disconnect reset sentLaps to -1, so the next session
 * announces again. applyLaps writes the server's value into the config and saves it.
 */
package de.synetra.propwash.race.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.race.RaceModule;
import de.synetra.propwash.race.RacePayloads;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.ui.client.config.ConfigTabs;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Client-side lifecycle for the race mode: config, gate renderer, network
 * handlers, keybinds, HUD layers, world rendering and the race tracker.
 */
public final class RaceClient {
    /**
     * Set on the first init call so that every later call returns before registering anything
     * again.
     */
    private static boolean initialized;

    /** The laps value this session last announced — -1 forces the first send. */
    private static int sentLaps = -1;

    private RaceClient() {
    }

    /**
     * Synchronized together with the flag, so concurrent first calls still register hooks and
     * handlers only once.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        RaceConfig.CONFIG.load();

        ClientRegistrar.entityRenderer(RaceModule.GATE, GateRenderer::new);

        // Each payload type gets one handler that hands it to its client-side owner.
        ClientNet.handle(RacePayloads.CourseSyncS2C.TYPE, (payload, context) -> ClientCourses.apply(payload));
        ClientNet.handle(RacePayloads.RaceSettingsS2C.TYPE,
                (payload, context) -> applyLaps(payload.laps()));
        ClientNet.handle(RacePayloads.LeaderboardS2C.TYPE,
                (payload, context) -> ClientLeaderboards.apply(context.minecraft(), payload));
        ClientNet.handle(RacePayloads.GhostS2C.TYPE,
                (payload, context) -> ClientRaceTracker.INSTANCE.ghosts().accept(payload));
        ClientNet.handle(RacePayloads.LobbyS2C.TYPE,
                (payload, context) -> ClientRaceTracker.INSTANCE.onLobby(payload));
        ClientNet.handle(RacePayloads.RaceStartS2C.TYPE,
                (payload, context) -> ClientRaceTracker.INSTANCE.onStart(context.minecraft(), payload));

        GateMountKeys.register();
        GateEditor.register();
        // Lets gate entities open the client-side gate editor.
        GateEntity.setEditor(GateEditor::start);
        ClientBus.TICK_END.register(GateMountKeys::tick);
        ClientBus.TICK_END.register(GateEditor::tick);
        ClientBus.TICK_END.register(RaceClient::syncDefaults);
        // Fresh session: announce the laps again.
        ClientBus.LOGIN.register(minecraft -> sentLaps = -1);
        PilotSession.HOME_RESET.register(ClientRaceTracker.INSTANCE::onHomeReset);
        ClientBus.FRAME_START.register((minecraft, deltaTracker) -> ClientRaceTracker.INSTANCE.onFrame(minecraft));
        // Drops all per-server client state, so nothing from the old server is kept for the next
        // one.
        ClientBus.DISCONNECT.register(minecraft -> {
            ClientRaceTracker.INSTANCE.reset();
            sentLaps = -1;
            ClientCourses.clear();
            ClientLeaderboards.clear();
            GateMountKeys.reset();
            GateEditor.stop();
            FreeformGateRenderer.forget();
            FreeformPreview.forget();
        });
        ClientBus.REGISTER_HUD_LAYERS.register(() ->
                ClientRegistrar.hudLayer(Constants.id("race"), RaceHud::extract));
        ClientBus.REGISTER_HUD_LAYERS.register(() ->
                ClientRegistrar.hudLayer(Constants.id("gate_mount"), GatePreview::extractHud));
        ClientBus.REGISTER_HUD_LAYERS.register(() ->
                ClientRegistrar.hudLayer(Constants.id("gate_edit"), GateEditor::extractHud));
        // Ghosts, race line, gate preview and editor each add their own geometry to the world
        // pass.
        ClientBus.SUBMIT_WORLD_GEOMETRY.register(GhostRenderer::submit);
        ClientBus.SUBMIT_WORLD_GEOMETRY.register(RaceLineRenderer::submit);
        ClientBus.SUBMIT_WORLD_GEOMETRY.register(GatePreview::submit);
        ClientBus.SUBMIT_WORLD_GEOMETRY.register(GateEditor::submit);

        ConfigTabs.register(RaceConfigTab::new);
    }

    /**
     * Sends the configured laps to the server whenever they differ from the
     * value last sent this session.
     */
    private static void syncDefaults(Minecraft minecraft) {
        int laps = RaceConfig.CONFIG.get().laps;
        // With laps 3 and sentLaps -1, the first tick with a player sends 3. Later ticks skip
        // until the config changes or sentLaps is reset.
        if (laps == sentLaps || minecraft.player == null) {
            return;
        }
        // The server cannot receive it: try again on a later tick.
        if (!ClientNet.canSend(RacePayloads.CourseDefaultsC2S.TYPE)) {
            return;
        }
        // Recorded only once sending is possible, so while the server cannot receive it, each tick
        // tries again.
        sentLaps = laps;
        ClientNet.sendToServer(new RacePayloads.CourseDefaultsC2S(laps));
    }

    /** The value this session last told the server (–1: none yet). */
    public static int sentDefaultLaps() {
        return sentLaps;
    }

    /** Accepts the server's laps as the new config value. */
    static void applyLaps(int laps) {
        RaceConfig config = RaceConfig.CONFIG.get();
        // A server value of 150 becomes 99, and -2 becomes 0, which means endless. sentLaps is not
        // touched, so a stored value that differs from it is sent back on the next tick.
        config.laps = Mth.clamp(laps, 0, RaceConfig.MAX_LAPS);
        RaceConfig.CONFIG.save();
        RaceHud.message(config.laps == 0
                ? Component.translatable("propwash.race.msg.laps_set_endless")
                : Component.translatable("propwash.race.msg.laps_set", config.laps), 0xFFFFFF);
    }
}
