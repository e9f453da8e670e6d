/*
 * Builds each OSD sample from client-side singletons. When no pilot session is active but the view
 * is spectating, only the spectated drone's position and hardware, a fixed perfect link, centred
 * sticks and the video readouts are filled. Otherwise the sim state goes in through applySim
 * first, then entity facts, radio, rescue, sticks, video, home, race, tricks and recording. Entity
 * facts skip the flight state when a sim was applied. Strings resolved from components are cached
 * per instance, keyed by component identity, and dropped whenever the language instance changes.
 */
package de.synetra.propwash.osd.client;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.EdgeGuard;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.led.DroneLeds;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.osd.OsdData;
import de.synetra.propwash.osd.OsdFormat;
import de.synetra.propwash.osd.OsdSampler;
import de.synetra.propwash.race.client.RaceState;
import de.synetra.propwash.rescue.client.RescueState;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.trick.client.TrickTracker;
import de.synetra.propwash.video.VtxSettings;
import de.synetra.propwash.video.client.SpectateConfig;
import de.synetra.propwash.video.client.SpectateSession;
import de.synetra.propwash.video.client.VideoState;
import de.synetra.propwash.video.client.VtxRuntime;
import de.synetra.propwash.video.client.record.ActionCamRecorder;
import de.synetra.propwash.video.client.record.FlashbackCam;
import de.synetra.propwash.video.record.RecordingJob;

import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Gathers {@link OsdData} for the OSD from the client state — {@link SpectateSession} for a
 * spectated drone, the {@link PilotSession} otherwise, {@link RadioState} for the link,
 * {@link VideoState} for the picture. {@link #active} decides whether the OSD is shown.
 */
public class LiveOsdSource implements OsdSampler.Source {
    /**
     * Scratch objects reused by fillFromEntity; forward is reset to (0, 0, -1) before every
     * transform, so nothing carries over between samples.
     */
    private final Quaternionf orientation = new Quaternionf();
    private final Vector3f forward = new Vector3f();
    /**
     * Last seen language, compared by identity in fill to decide when the cached strings must be
     * resolved again.
     */
    private @Nullable Language language;
    /**
     * Cache key compared by reference, so a new component object is resolved again even if its
     * text is unchanged.
     */
    private @Nullable Component craftNameSource;
    private String craftName = "";
    private @Nullable Component rescuePhaseSource;
    private String rescuePhase = "";

    @Override
    public boolean active() {
        // && binds tighter than ||: the OSD shows while flying FPV, or while spectating with
        // showPilotOsd enabled.
        return PilotSession.INSTANCE.isFpv()
                || FpvView.spectating() && SpectateConfig.get().showPilotOsd;
    }

    @Override
    public void fill(OsdData d) {
        // The cached name and phase strings are only re-resolved when their source component or the
        // language changes.
        Language runtimeLanguage = Language.getInstance();
        // The sources are cleared too, not just the strings; otherwise an unchanged component
        // would keep its string in the old language.
        if (runtimeLanguage != language) {
            language = runtimeLanguage;
            craftNameSource = null;
            craftName = "";
            rescuePhaseSource = null;
            rescuePhase = "";
        }

        PilotSession session = PilotSession.INSTANCE;
        // An active pilot session takes precedence; the spectating path is used only without one.
        if (!session.isActive() && FpvView.spectating()) {
            fillSpectating(d);
            return;
        }

        DroneSim sim = session.sim();
        if (sim != null) {
            d.applySim(sim);
        }

        QuadcopterEntity drone = session.drone();
        if (drone != null) {
            // Passing whether a sim exists lets fillFromEntity leave armed state, battery, speed
            // and attitude as applySim set them.
            fillFromEntity(d, drone, sim != null);
        }

        RadioState radio = RadioState.INSTANCE;
        RescueState rescue = RescueState.INSTANCE;
        d.radioConnected = radio.connected();
        d.linkStrength = OsdSampler.clamp01(session.linkStrength());
        d.rssiDbm = session.rssiDbm();

        d.rescueActive = rescue.active();
        d.worldEdge = EdgeGuard.INSTANCE.warning();
        // No label outside a rescue, so the cached phase becomes the empty string.
        Component phase = d.rescueActive ? rescue.phaseLabel() : null;
        if (phase != rescuePhaseSource) {
            rescuePhaseSource = phase;
            rescuePhase = phase == null ? "" : phase.getString();
        }
        d.rescuePhase = rescuePhase;

        // During a rescue the sticks shown are the autopilot's commands.
        StickPositions sticks = d.rescueActive ? rescue.commandedSticks() : radio.sticks();
        // A missing stick reading falls back to IDLE rather than leaving the previous values.
        if (sticks == null) {
            sticks = StickPositions.IDLE;
        }
        d.stickRoll = sticks.roll();
        d.stickPitch = sticks.pitch();
        d.stickYaw = sticks.yaw();
        // Reads as (!rescueActive && mode3dActive) ? throttle3d : stick throttle, so the 3D
        // throttle is never shown for autopilot commands.
        d.stickThrottle = !d.rescueActive && PilotSession.INSTANCE.mode3dActive()
                ? radio.throttle3d() : sticks.throttle();
        // Turtle is armed, or merely selected while disarmed.
        d.turtle = PilotSession.INSTANCE.turtleArmed()
                || !d.armed && PilotSession.INSTANCE.turtleSelected();

        // Only when there is no sim; with one, the throttle readout is whatever applySim set.
        if (!d.hasSim) {
            // Without a sim the throttle readout falls back to the throttle stick.
            d.throttle = sticks.throttle();
        }

        fillVideo(d);

        Vec3 home = rescue.home();
        // Without a home, the home fields are left untouched here.
        if (home != null) {
            d.hasHome = true;
            d.homeX = home.x;
            d.homeY = home.y;
            d.homeZ = home.z;
        }

        RaceState race = RaceState.INSTANCE;
        d.racing = race.racing();
        d.lap = race.lap();
        d.currentLapNanos = race.currentLapNanos();
        d.lastLapNanos = race.lastLapNanos();
        d.bestLapNanos = race.bestLapNanos();
        d.nextGate = race.nextGate();
        d.gateCount = race.gateCount();
        d.splitDeltaNanos = race.splitDeltaNanos();

        TrickTracker tricks = TrickTracker.INSTANCE;
        // Trick data is applied only while the tracker is active.
        if (tricks.active()) {
            d.applyTricks(tricks.session());
        }
        fillRecording(d);
    }

    /** The video and relay readouts. */
    private void fillVideo(OsdData d) {
        VideoState video = VideoState.INSTANCE;
        d.videoSystem = video.system();
        // No video system, no video quality.
        d.videoSignal = d.videoSystem == null ? 0.0 : OsdSampler.clamp01(video.signalQuality());
        d.videoShift = video.osdShift();
        d.videoLost = d.videoSystem != null && video.videoLost();
        d.videoNoise = d.videoSystem == null ? 0.0 : video.noiseLevel();
        d.relayHops = d.videoSystem == null ? 0 : video.relayHops();
        // Fills indices 0 through relayHops, one more than the hop count; e.g. relayHops = 2 fills
        // 0, 1 and 2 and zeroes 3 and 4. With no relay every entry is zero.
        for (int hop = 0; hop < 5; hop++) {
            d.relayHopQuality[hop] = hop <= d.relayHops && d.relayHops > 0
                    ? OsdSampler.clamp01(video.relayHopQuality(hop)) : 0.0;
        }
    }

    /** The subset that applies when watching someone else's drone (see {@link #fill}). */
    private void fillSpectating(OsdData d) {
        SpectateSession spectate = SpectateSession.INSTANCE;
        QuadcopterEntity drone = spectate.drone();
        d.spectating = true;
        if (drone != null) {
            fillFromEntity(d, drone, false);
            // Overrides the speed fillFromEntity derived from entity velocity with the spectate
            // session's values.
            d.speed = spectate.speed();
            d.verticalSpeed = spectate.verticalSpeed();
        }

        // The watcher has no radio of their own: show a perfect link and centred sticks.
        d.radioConnected = true;
        d.linkStrength = 1.0;
        d.rssiDbm = Double.NaN;
        d.stickRoll = 0f;
        d.stickPitch = 0f;
        d.stickYaw = 0f;
        d.stickThrottle = 0f;
        // With no drone the throttle shows zero.
        d.throttle = drone != null ? OsdSampler.clamp01(drone.motorOutput()) : 0;

        fillVideo(d);
    }

    /**
     * The recording indicator: the Flashback budget first, then an Action Cam that is recording,
     * then one that is still saving.
     */
    private static void fillRecording(OsdData d) {
        FlashbackCam flashback = FlashbackCam.INSTANCE;
        FlashbackCam.Budget budget = flashback.budget();
        // Without a budget the fill is NaN and the limit flag is true, which keeps OsdWarnings
        // from raising FLASHBACK_FULL.
        d.flashbackFill = budget == null ? Double.NaN : budget.fill();
        d.flashbackLimit = budget == null || budget.limit();

        if (flashback.recording()) {
            // Recording codes: 1 recording, 2 paused, 3 saving. Flashback wins over the Action Cam
            // because of the early return.
            d.recording = flashback.paused() ? 2 : 1;
            d.recordingSeconds = flashback.recordedSeconds();
            return;
        }
        ActionCamRecorder recorder = ActionCamRecorder.INSTANCE;
        if (recorder.phase() == ActionCamRecorder.Phase.RECORDING) {
            d.recording = recorder.paused() ? 2 : 1;
            d.recordingSeconds = recorder.recordedNanos() / 1e9;
            return;
        }
        List<RecordingJob.Progress> saving = recorder.saving();
        // Saving is shown while stopping or while any job is still saving. The percentage follows
        // the first job only; a fraction of 0.374 shows 37.
        if (recorder.phase() == ActionCamRecorder.Phase.STOPPING || !saving.isEmpty()) {
            d.recording = 3;
            d.recordingPercent = saving.isEmpty() ? 0
                    : Math.round(saving.getFirst().fraction() * 100f);
        }
    }

    private void fillFromEntity(OsdData d, QuadcopterEntity drone, boolean hasSim) {
        d.hasPosition = true;
        d.x = drone.getX();
        d.y = drone.getY();
        d.z = drone.getZ();

        // The drone's custom name is the craft name.
        Component custom = drone.getCustomName();
        // Identity check as in fill; the string is resolved only when the custom name object
        // changes.
        if (custom != craftNameSource) {
            craftNameSource = custom;
            craftName = custom == null ? "" : custom.getString();
        }
        d.craftName = craftName;
        d.wear = drone.wear();
        d.ledsOff = DroneLeds.switchedOff(drone);

        DroneBuild build = drone.build();
        // Without a build the channel label is empty and every VTX readout below is zeroed.
        d.vtxChannel = build == null ? ""
                : VtxSettings.label(drone.tune().values(), build.video().system);

        if (build != null) {
            VtxRuntime.Readout vtx = VtxRuntime.INSTANCE.readout(drone);
            d.vtxPowerMw = vtx.milliwatts();
            d.vtxPowerAuto = vtx.auto();
            d.vtxThrottled = vtx.throttled();
            d.vtxHot = vtx.hot();
        } else {
            d.vtxPowerMw = 0;
            d.vtxPowerAuto = false;
            d.vtxThrottled = false;
            d.vtxHot = false;
        }

        // Static pack facts; with a sim, applySim has already set them.
        if (!hasSim && build != null && build.battery() != null) {
            d.cells = build.battery().cells;
            d.capacityMah = build.battery().capacityMah;
        }

        // With a sim, only position, name, wear, LEDs, VTX and pack facts come from the entity.
        if (hasSim) {
            // applySim already set the flight state.
            return;
        }

        d.armed = drone.isArmed();
        d.chargeFraction = OsdSampler.clamp01(drone.batteryCharge());
        // The warning level is derived from charge alone here, since there is no sim to supply it.
        d.batteryState = OsdSampler.batteryStateFor(d.chargeFraction);
        // Without a sim the voltage is the open-circuit value; cells > 0 guards the division.
        if (build != null && build.battery() != null && drone.hasBattery() && build.battery().cells > 0) {
            d.packVoltage = Batteries.openCircuitVoltage(build.battery(), (float) d.chargeFraction);
            // E.g. a 4-cell pack at 16.8 V gives 4.2 V per cell; 1500 mAh at 0.6 charge gives 600
            // mAh used.
            d.cellVoltage = d.packVoltage / build.battery().cells;
            d.mAhUsed = build.battery().capacityMah * (1.0 - d.chargeFraction);
        }

        // Blocks per tick to blocks per second.
        Vec3 velocity = drone.getDeltaMovement();
        // 20 ticks per second: 0.5 blocks per tick reads as 10 blocks per second.
        d.speed = velocity.length() * 20.0;
        d.verticalSpeed = velocity.y * 20.0;

        orientation.set(drone.orientation());
        // The drone's nose direction in world space is its orientation applied to -Z.
        orientation.transform(forward.set(0f, 0f, -1f));
        // With the nose almost straight up or down the horizontal heading is undefined, so the
        // previous compass value is kept.
        if (forward.x * forward.x + forward.z * forward.z > 1.0e-6f) {
            d.compassDeg = OsdFormat.bearing(forward.x, forward.z);
        }
        // The clamp keeps float rounding just past ±1 from making asin return NaN. A forward.y of
        // 0.5 gives -30 degrees.
        d.pitchDeg = -Math.toDegrees(Math.asin(Math.clamp(forward.y, -1f, 1f)));
    }
}
