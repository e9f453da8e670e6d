package de.synetra.propwash.race.client;

import de.synetra.propwash.accessory.client.AddonFlightClient;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.race.AssistCheck;
import de.synetra.propwash.race.AssistReasons;
import de.synetra.propwash.race.AssistWords;
import de.synetra.propwash.race.LapAssist;
import de.synetra.propwash.race.RaceServer;
import de.synetra.propwash.rescue.RescueSupervisor;
import de.synetra.propwash.rescue.client.RescueController;
import de.synetra.propwash.rescue.client.RescueState;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.HoldMode;
import de.synetra.propwash.video.client.VideoConfig;
import de.synetra.propwash.video.client.VideoSettings;
import de.synetra.propwash.video.client.VideoState;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Client-side bridge to {@link AssistCheck}: gathers this client's session state into a setup,
 * and delegates the wording to {@link AssistWords}.
 */
public final class AssistText {
    private AssistText() {
    }

    /** The evaluated setup of the live flight. */
    public static AssistReasons evaluate(PilotSession session, QuadcopterEntity drone) {
        VideoState video = VideoState.INSTANCE;
        VideoConfig config = VideoSettings.get();
        DroneBuild build = drone.build();
        // A true value here means the configured latency is used instead of the module's.
        // physicsModified is passed both to the setup and to the zone data.
        AssistReasons reasons = AssistCheck.evaluate(new AssistCheck.Setup(
                session.holdMode(), rescueTrigger(),
                session.appliedPhysics(), session.physicsModified(),
                build.isCreative(), RaceServer.issues(build),
                video.creative(), !config.creativeLatencyFromModule,
                config.creativeLatencyMs, build.video().latencyMs)
                .withZones(session.zoneResolution(), session.zoneBlendDetails(),
                        session.physicsModified()));
        // an engaged flight addon assist is added, noting whether it owns the hold
        DroneSim sim = session.sim();
        String addon = AddonFlightClient.INSTANCE.engagedAssist(sim);
        // The addon owns the hold only when a sim exists and an addon assist is engaged. A null
        // addon or a null sim gives false.
        return AssistCheck.withAddon(reasons, addon, sim != null && addon != null && sim.assistOwnsHold());
    }

    /**
     * The pre-flight check: the same model assembled from the garage build and goggles, the
     * requested hold, the rescue state and the physics rules last received from the server.
     */
    public static AssistReasons preflight(@Nullable DroneBuild build, @Nullable VideoSystem goggles,
            HoldMode requestedHold) {
        VideoConfig config = VideoSettings.get();
        PhysicsRules physics = ClientWorldRules.INSTANCE.physics();
        // Physics is taken from the last rules received from the server, with false as the second
        // argument, where the live check passes the session's physicsModified.
        AssistCheck.Setup setup = AssistCheck.Setup.clean()
                .withHold(requestedHold)
                .withRescue(rescueTrigger())
                .withPhysics(physics, false);
        // Without a build, drone and goggle findings are never added, even when goggles are worn.
        if (build != null) {
            setup = setup.withDrone(build.isCreative(), RaceServer.issues(build))
                    .withGoggles(goggles == VideoSystem.CREATIVE,
                            !config.creativeLatencyFromModule, config.creativeLatencyMs,
                            build.video().latencyMs);
        }
        return AssistCheck.evaluate(setup);
    }

    /**
     * The rescue trigger name while this client's rescue is running (empty if the trigger is
     * unknown), else null.
     */
    public static @Nullable String rescueTrigger() {
        if (!RescueState.INSTANCE.active()) return null;
        RescueSupervisor.Trigger trigger = RescueController.INSTANCE.trigger();
        // Callers must tell the two results apart: null means no rescue is running, while an empty
        // string means a rescue is running with an unknown trigger.
        return trigger == null ? "" : trigger.name().toLowerCase(Locale.ROOT);
    }

    /** The sentence describing the given reasons. */
    public static Component reasons(AssistReasons reasons) {
        return AssistWords.describe(reasons);
    }

    public static Component reasons(int mask) {
        return AssistWords.describe(AssistReasons.of(mask));
    }

    /** The same sentence rendered from stored bits. */
    public static Component storedReasons(int mask) {
        return AssistWords.describe(AssistReasons.of(mask));
    }

    public static Component storedReasons(AssistReasons reasons) {
        return AssistWords.describe(reasons);
    }

    public static Component reason(LapAssist reason) {
        // An empty details list means the reason is described without any extra data.
        return AssistWords.reason(reason, List.of());
    }
}
