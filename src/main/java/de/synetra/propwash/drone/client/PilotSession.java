package de.synetra.propwash.drone.client;

import de.synetra.propwash.accessory.client.AddonFlightClient;
import de.synetra.propwash.audio.client.AudioHooks;
import de.synetra.propwash.audio.client.Beep;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.api.event.PropwashEvent;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.drone.PilotBodyRules;
import de.synetra.propwash.drone.PilotMode;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.RadioLink;
import de.synetra.propwash.drone.TuneMapping;
import de.synetra.propwash.drone.WaterSurface;
import de.synetra.propwash.drone.WindModel;
import de.synetra.propwash.drone.net.DroneResetS2C;
import de.synetra.propwash.drone.net.DroneStateC2S;
import de.synetra.propwash.drone.net.HardwareWearC2S;
import de.synetra.propwash.drone.net.ImpactC2S;
import de.synetra.propwash.drone.net.PilotRequestC2S;
import de.synetra.propwash.drone.net.StateValidation;
import de.synetra.propwash.input.FlightModeSelector;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.KeyRepeatFilter;
import de.synetra.propwash.input.Mode3dSelector;
import de.synetra.propwash.input.RadioSource;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.TurtleSelector;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.input.client.TransmitterInput;
import de.synetra.propwash.interact.client.PilotInteraction;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.race.AssistDetail;
import de.synetra.propwash.relay.client.RelayClient;
import de.synetra.propwash.relay.client.RelayControl;
import de.synetra.propwash.rescue.client.RescueState;
import de.synetra.propwash.server.client.ClientServerRules;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.ArmBlocker;
import de.synetra.propwash.sim.CrashDamage;
import de.synetra.propwash.sim.DisarmReason;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.EventQueue;
import de.synetra.propwash.sim.Fluid;
import de.synetra.propwash.sim.HoldMode;
import de.synetra.propwash.sim.ImpactLog;
import de.synetra.propwash.sim.ImpactSample;
import de.synetra.propwash.sim.MoveReport;
import de.synetra.propwash.sim.PilotInput;
import de.synetra.propwash.sim.SimEnvironment;
import de.synetra.propwash.sim.SimSnapshot;
import de.synetra.propwash.sim.SimTuning;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.sim.StepResult;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.ui.client.theme.ThemedToast;
import de.synetra.propwash.video.client.ControlLinkScan;
import de.synetra.propwash.video.client.VideoSettings;
import de.synetra.propwash.video.client.VideoState;
import de.synetra.propwash.video.client.VtxRuntime;
import de.synetra.propwash.zone.ZoneField;
import de.synetra.propwash.zone.ZoneResolution;
import de.synetra.propwash.zone.client.ClientZones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * Client-only singleton state of the local pilot: key handling, camera
 * control, render offsets and the locally predicted physics simulation.
 *
 * <p>All entry points run on the client thread: per frame ({@link #onFrame}),
 * per tick ({@link #onClientTick}, {@link #onDroneClientTick}) and from the
 * {@link DroneResetS2C} receiver ({@link #onReset}).
 *
 * <p>Each frame is integrated in up to {@link #MAX_SLICES} slices, chosen so
 * the predicted travel per slice stays near {@link #SLICE_DISTANCE}; the frame
 * length itself is capped at {@link #MAX_FRAME_NANOS}.
 */
public final class PilotSession {

    /**
     * The only instance; the constructor is private.
     */
    public static final PilotSession INSTANCE = new PilotSession();

    /** Fired with the drone that was just homed, after it has been re-posed. */
    public static final PropwashEvent<Consumer<QuadcopterEntity>> HOME_RESET =
            new PropwashEvent<>("pilot_home_reset");

    /** How long frames after a home reset wait for the destination column to load. */
    static final long RESET_HOLD_NANOS = 5_000_000_000L;

    /** Rendered motor order to simulator motor index. */
    static final int[] LAYOUT_TO_SIM = {3, 1, 2, 0};

    /** Toast channel shared by all pilot-session messages. */
    public static final Object TOAST_TOKEN = new Object();

    /**
     * Every session toast stays 3 s.
     */
    private static final long TOAST_MILLIS = 3000L;

    /**
     * Heat wear uploads at most once per second; an ESC burn sends at once.
     */
    private static final long HARDWARE_SEND_NANOS = 1_000_000_000L;

    /** Longest frame the model integrates; longer gaps are clamped. */
    private static final long MAX_FRAME_NANOS = 100_000_000L;

    /** Maximum predicted motion in one slice; faster frames are split. */
    private static final double SLICE_DISTANCE = 0.5;

    /**
     * Caps the per-frame cost. Example: 30 blocks/s over 100 ms wants 6 slices; 4 are used, 0.75
     * blocks each.
     */
    private static final int MAX_SLICES = 4;

    /** Downward look-ahead for ground distance; beyond this no ground is seen. */
    private static final double GROUND_PROBE = 5.0;

    /**
     * Probe length for the solid-ground distance, only evaluated once the
     * ground distance drops below it.
     */
    private static final double SOLID_PROBE = 1.0;

    /** Tolerance between requested and actual motion before an axis counts as hit. */
    private static final double HIT_EPSILON = 1e-7;

    /** Maximum downward separation treated as a supported resting pose. */
    private static final double SUPPORT_PROBE = 0.05;

    /** Minimum spacing between repeated low-battery warnings. */
    private static final long LOW_BATTERY_INTERVAL = 3_000_000_000L;

    /** Faster warning cadence for critical and empty batteries. */
    private static final long CRITICAL_BATTERY_INTERVAL = 1_000_000_000L;

    /** Ticks during which a drone this session released is not picked up again automatically. */
    private static final int SUPPRESS_TICKS = 60;

    /** Most harmful impacts kept between uploads. */
    private static final int MAX_PENDING_IMPACTS = 16;

    private @Nullable QuadcopterEntity drone;
    private PilotMode mode = PilotMode.NONE;
    private @Nullable CameraType savedCameraType;
    /**
     * -1 means no lock; holdHotbar then does nothing.
     */
    private int lockedHotbarSlot = -1;

    private @Nullable DroneSim sim;
    private @Nullable AirframeSpec params;
    private final PilotInput input = new PilotInput();
    private final SimEnvironment environment = new SimEnvironment();
    private final StepResult result = new StepResult();
    private final MoveReport report = new MoveReport();
    private final SimSnapshot snapshot = new SimSnapshot();

    /**
     * Scratch attitude for flipUpright.
     */
    private final Quaterniond simOrientation = new Quaterniond();
    /** Rendered body orientation. */
    private final Quaternionf bodyOrientation = new Quaternionf();
    /**
     * Scratch velocity for pushState.
     */
    private final Vector3d velocity = new Vector3d();
    private final Vector3d comPosition = new Vector3d();

    /**
     * Rendered-order motor speed scratch buffer, allocated once so the
     * per-frame push to the entity is garbage free.
     */
    private final float[] motorScratch = new float[4];

    /**
     * Set at session start, so the first frame's length is short.
     */
    private long physicsFrameNanos;
    /**
     * Zero forces a state upload on the next frame.
     */
    private long lastSendNanos;
    /**
     * Zero lets the first battery warning sound immediately.
     */
    private long nextLowBatteryBeep;

    private int epoch;
    /** Until this time, frames after a home reset wait for the column to load. */
    private long resetHoldUntil;

    /** Motor speeds packed by {@link StateValidation#packMotors}. */
    private int motorsPacked;
    private float linkStrength;
    /** Signal strength estimate in dBm; NaN when unavailable. */
    private double rssiDbm = Double.NaN;
    /** Keyboard arm latch; cleared on disarm, flip and session changes. */
    private boolean armLatch;
    /** Whether the radio ARM switch was active at the last readable frame. */
    private boolean heldArmSwitch;

    /** Flight-mode selector combining mode keys and radio switches. */
    private final FlightModeSelector modes = new FlightModeSelector();

    /** Per-key repeat filters so a held key counts once. */
    private final KeyRepeatFilter armKey = new KeyRepeatFilter();
    private final KeyRepeatFilter cycleKey = new KeyRepeatFilter();
    private final KeyRepeatFilter acroKey = new KeyRepeatFilter();
    private final KeyRepeatFilter angleKey = new KeyRepeatFilter();
    private final KeyRepeatFilter horizonKey = new KeyRepeatFilter();
    private final KeyRepeatFilter altHoldKey = new KeyRepeatFilter();
    private final KeyRepeatFilter posHoldKey = new KeyRepeatFilter();
    private final KeyRepeatFilter mode3dKey = new KeyRepeatFilter();
    /** 3D throttle mode selector. */
    private final Mode3dSelector mode3d = new Mode3dSelector();
    /** Whether this frame's commanded throttle is the 3D map. */
    private boolean mode3dActive;
    /** Drives the transition toast independently of the key toast. */
    private boolean lastMode3dAnnounced;
    private final KeyRepeatFilter turtleKey = new KeyRepeatFilter();
    private final TurtleSelector turtle = new TurtleSelector();
    /** True from an armed turtle until the next disarm; gates the ended and released toasts. */
    private boolean turtleFlip;
    /** The block reason last announced, so it shows once per condition. */
    private Mode3dSelector.Block mode3dBlockShown = Mode3dSelector.Block.NONE;

    /** Keyboard-owned hold latches. */
    private boolean keyAltHold;
    private boolean keyPosHold;
    /**
     * Previous-frame radio hold switch states. A radio switch that was active
     * and turns inactive also releases the keyboard latch.
     */
    private boolean lastRadioAltHold;
    private boolean lastRadioPosHold;
    /** Hold states replayed while the radio is lost. */
    private boolean heldAltHold;
    private boolean heldPosHold;
    /** Last known position-hold denial, so the warning shows once per condition. */
    private boolean lastPosDenied;

    private boolean down;
    /**
     * Counts frame calls only; ticks advance just the clock.
     */
    private int downFrames;
    private long downSince;

    /** Sky-visibility sampler for the environment, tied to this flight. */
    private final SkyView skyView = new SkyView();

    /** Previous-frame flip-over switch state for edge detection. */
    private boolean lastFlipSwitch;

    /** Last tune pushed into {@link #sim}, to detect changes. */
    private @Nullable FlightTune appliedTune;
    /** Last build pushed into {@link #sim}, to detect changes. */
    private @Nullable DroneBuild appliedBuild;
    /** Last wear pushed into {@link #sim}, to detect changes. */
    private @Nullable PartWear appliedWear;
    /** Harmful impacts accumulated between uploads, at most {@link #MAX_PENDING_IMPACTS}. */
    private final List<ImpactSample> pendingImpacts = new ArrayList<>();
    /** Per rendered motor heat wear accumulated between uploads. */
    private final float[] pendingHeatWear = new float[4];
    private boolean pendingEscBurn;
    private long lastHardwareSendNanos;
    private boolean derateNotified;
    /** Version of the world rules already pushed to the model. */
    private int appliedRulesVersion = -1;
    /** Crashes this session. */
    private int crashCount;
    /**
     * Entity id of the drone the last notified {@link #end} released, and the
     * ticks left during which it is not picked up again.
     */
    private int suppressedDroneId = -1;
    /**
     * Counted down in onClientTick.
     */
    private int suppressTicks;
    /** Pilot update count of the suppressed drone when it was suppressed. */
    private int suppressedPilotUpdates;

    private boolean physicsModified;
    /** Physics the running model currently uses. */
    private PhysicsRules appliedPhysics = PhysicsRules.DEFAULT;
    /** Per-frame zone query; empty in zoneless worlds. */
    private final ZoneField zoneField = new ZoneField();
    /** Real frame length handed to the zone field. */
    private double frameSeconds;
    /** Whether a usable radio was seen this session, to detect its loss. */
    private boolean radioSeen;
    private boolean ledsOff;
    /** Arm-switch revision guard. */
    private final ArmSwitchGuard armGuard = new ArmSwitchGuard();

    /** Test override, not null while a test takeover is active. */
    private @Nullable StickPositions testSticks;
    private boolean testArm;
    private @Nullable StabMode testMode;
    /** Test 3D intent, takes precedence over the selector. */
    private @Nullable Boolean testMode3d;
    /** Test turtle intent, takes precedence over the selector. */
    private @Nullable Boolean testTurtle;

    private PilotSession() {
    }

    /**
     * A session needs both the drone and its model.
     */
    public boolean isActive() {
        return drone != null && sim != null;
    }

    /** Effective pilot mode; {@link PilotMode#NONE} without a session. */
    public PilotMode mode() {
        return isActive() ? mode : PilotMode.NONE;
    }

    public boolean isFpv() {
        return mode() == PilotMode.FPV;
    }

    public boolean isLineOfSight() {
        return mode() == PilotMode.LINE_OF_SIGHT;
    }

    public @Nullable QuadcopterEntity drone() {
        return isActive() ? drone : null;
    }

    /** Effective radio quality in [0, 1]; 0 without a session. */
    public float linkStrength() {
        return isActive() ? linkStrength : 0.0f;
    }

    /** Rough RSSI in dBm; NaN when unavailable or without a session. */
    public double rssiDbm() {
        return isActive() ? rssiDbm : Double.NaN;
    }

    public @Nullable DroneSim sim() {
        return isActive() ? sim : null;
    }

    /** Time stamp of the most recent physics frame. */
    public long physicsFrameNanos() {
        return physicsFrameNanos;
    }

    /** Whether this frame's input requests altitude hold. */
    public boolean altHoldRequested() {
        return isActive() && input.altHold;
    }

    /** Whether this frame's input requests position hold. */
    public boolean posHoldRequested() {
        return isActive() && input.posHold;
    }

    /** Resets the flight-mode, 3D and turtle selectors. */
    void resetFlightModes() {
        modes.reset();
        mode3d.reset();
        turtle.reset();
    }

    /** Whether turtle mode is selected in this frame's input. */
    public boolean turtleSelected() {
        return isActive() && input.turtle;
    }

    /** Whether the simulator is currently armed in turtle mode. */
    public boolean turtleArmed() {
        // Read once so the null test and the call use the same model.
        DroneSim s = sim;
        return isActive() && s != null && s.turtleArmed();
    }

    /** This frame's commanded 3D map. */
    public boolean mode3dActive() {
        return isActive() && mode3dActive;
    }

    /** The 3D selector's latch, not the resolved value. */
    public boolean mode3dSelected() {
        return mode3d.selected();
    }

    /** Layer the 3D intent came from, for the settings note. */
    public Mode3dSelector.Source mode3dSource() {
        return mode3d.source();
    }

    /** Why the 3D binding does nothing right now, for the toast. */
    public Mode3dSelector.Block mode3dBlock() {
        return Mode3dSelector.block(InputConfig.get().mode3dUnlocked, mode3dAllowed(),
                RescueState.INSTANCE.active());
    }

    /** Whether the keyboard's 3D choice overrides the radio switch right now. */
    public boolean keyOverridesMode3dSwitch() {
        RadioState radio = RadioState.INSTANCE;
        // A test takeover never reports a key override.
        return isActive() && testSticks == null
                && mode3d.keyOverridesSwitch(radioUsable(radio), radio.activeSwitches(),
                        radio.readableSwitches());
    }

    /** Whether world rules permit the 3D mode at all. */
    public static boolean mode3dAllowed() {
        return ClientWorldRules.INSTANCE.on(WorldRuleSpecs.ALLOW_3D_MODE);
    }

    /** Clears the keyboard hold latches. */
    void clearHoldRequests() {
        keyAltHold = false;
        keyPosHold = false;
    }

    /** Hold mode of the local simulation; {@link HoldMode#OFF} outside a session. */
    public HoldMode holdMode() {
        DroneSim s = sim();
        return s != null ? s.telemetry().holdMode : HoldMode.OFF;
    }

    /** Physics the active model simulates with, or the world physics. */
    public PhysicsRules appliedPhysics() {
        return sim() != null ? appliedPhysics : ClientWorldRules.INSTANCE.physics();
    }

    /** Whether the local simulation diverges from unassisted defaults. */
    public boolean physicsModified() {
        return physicsModified;
    }

    /** Zone resolution of the active model, or the world resolution. */
    public ZoneResolution zoneResolution() {
        return sim() != null
                ? zoneField.resolution()
                : ZoneResolution.world(ClientWorldRules.INSTANCE.physics());
    }

    /** The zone field of this session. */
    public ZoneField zoneField() {
        return zoneField;
    }

    /** Assist-blend snapshot for the per-axis settings breakdown. */
    public List<AssistDetail> zoneBlendDetails() {
        return sim() != null ? zoneField.blendDetails() : List.of();
    }

    /** Active mode from the simulation while piloting, else the selector. */
    public StabMode flightMode() {
        DroneSim s = sim();
        return s != null ? s.telemetry().mode : modes.mode();
    }

    /** Layer the current flight mode came from, for the settings note. */
    public FlightModeSelector.Source flightModeSource() {
        return modes.source();
    }

    /** Whether the keyboard's mode choice overrides the radio mode switch right now. */
    public boolean keyOverridesModeSwitch() {
        RadioState radio = RadioState.INSTANCE;
        return isActive() && testSticks == null
                && modes.keyOverridesSwitch(radioUsable(radio), radio.activeSwitches(), radio.readableSwitches());
    }

    /**
     * The flight mode the given transmitter and switch state would put in
     * place, computed without storing it. Mirrors {@link #flightMode()} when
     * the transmitter is not the one in use; the rescue self-level override is
     * reflected.
     */
    public StabMode previewFlightMode(String guid, int active, int readable) {
        // For another transmitter the current mode is returned, not a preview.
        if (!previewsRadio(guid)) return flightMode();
        RescueState rescue = RescueState.INSTANCE;
        // Rescue forcing self-level wins over the switches.
        return rescue.active() && rescue.forceSelfLevel()
                ? StabMode.ANGLE : modes.preview(true, active, readable);
    }

    /** Whether the mode keys override the given transmitter's mode switch. */
    public boolean keyOverridesModeSwitch(String guid, int active, int readable) {
        return previewsRadio(guid) && modes.keyOverridesSwitch(true, active, readable);
    }

    /** The 3D throttle this transmitter would put in place, for the status hint. */
    public boolean previewMode3d(String guid, int active, int readable, boolean unlocked) {
        if (!previewsRadio(guid)) return mode3dActive();
        // The preview is also off when the 3D mode is blocked for any reason.
        return mode3d.preview(true, active, readable) && Mode3dSelector.block(
                unlocked, mode3dAllowed(), RescueState.INSTANCE.active()) == Mode3dSelector.Block.NONE;
    }

    /** Whether the 3D key overrides the given transmitter's 3D switch. */
    public boolean keyOverridesMode3dSwitch(String guid, int active, int readable) {
        return previewsRadio(guid) && mode3d.keyOverridesSwitch(true, active, readable);
    }

    /**
     * Whether {@code guid} names the usable stick device driving this session
     * without a test override.
     */
    private boolean previewsRadio(String guid) {
        RadioState radio = RadioState.INSTANCE;
        // Only the device driving this session, and never under test input.
        return isActive() && testSticks == null && radioUsable(radio) && guid.equals(radio.deviceGuid());
    }

    public boolean armed() {
        DroneSim s = sim();
        return s != null && s.telemetry().armed;
    }

    /** Pre-arm blockers; bit mask of {@code ArmBlocker}. */
    public int armBlockers() {
        DroneSim s = sim();
        return s != null ? s.telemetry().armBlockers : 0;
    }

    /** Whether the LEDs are switched off in this session. */
    public boolean ledsOff() {
        return isActive() && ledsOff;
    }

    /** Crashes this session. */
    public int crashCount() {
        return crashCount;
    }

    /** Camera uptilt of the piloted drone, or the default. */
    public float cameraUptiltDeg() {
        QuadcopterEntity d = drone();
        // Without a session 20 degrees is returned.
        return d == null ? 20f
                : CameraMount.uptilt(d.build(), d.tune().values());
    }

    /** Render center-of-mass position of the piloted drone. */
    public Vector3d comPosition(Vector3d dest) {
        // Copies into dest without allocating.
        return dest.set(comPosition);
    }

    /** Render body orientation, like {@link #comPosition}. */
    public Quaternionf bodyOrientation(Quaternionf dest) {
        return dest.set(bodyOrientation);
    }

    /** Lens offsets in the render body frame. */
    public double lensForwardOffset() {
        AirframeSpec p = params;
        return p == null ? 0.0 : p.lensForward;
    }

    public double lensUpOffset() {
        AirframeSpec p = params;
        return p == null ? 0.015 : p.lensUp;
    }

    public double lensRightOffset() {
        AirframeSpec p = params;
        return p == null ? 0.0 : p.lensRight;
    }

    /**
     * Test takeover: non-null sticks replace the radio input. With a non-null
     * {@code mode} it also replaces the selected flight mode.
     */
    public void setTestInput(@Nullable StickPositions sticks, boolean arm, @Nullable StabMode mode) {
        // Leaves the pinned 3D and turtle intents as they are; clearTestInput clears all of them.
        testSticks = sticks;
        testArm = arm;
        testMode = mode;
    }

    public void clearTestInput() {
        testSticks = null;
        testArm = false;
        testMode = null;
        testMode3d = null;
        testTurtle = null;
    }

    /** Pins the turtle intent for the test takeover, null to release it. */
    public void setTestTurtle(@Nullable Boolean active) {
        testTurtle = active;
    }

    /** Pins the 3D intent for the test takeover, null to release it. */
    public void setTestMode3d(@Nullable Boolean active) {
        testMode3d = active;
    }

    /**
     * Requests a session stop as a normal release: the server is told, the
     * camera restored. Safe without a session.
     */
    public void requestStop() {
        // A normal release notifies the server and suppresses re-pickup.
        end(Minecraft.getInstance(), true);
    }

    // ------------------------------------------------------------------
    // ClientBus hooks
    // ------------------------------------------------------------------

    /** Per-tick entity hook: start, maintain and release the session. */
    void onDroneClientTick(QuadcopterEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        boolean mine = entity.isFlownBy(player.getUUID());

        // For the session's own drone only loss of ownership matters; ending without notify
        // because the server already released it.
        if (entity == drone) {
            if (!mine) {
                // No longer flown by us
                end(mc, false);
            }
            return;
        }

        // The suppressed drone has no pilot any more: the release went through.
        if (entity.getId() == suppressedDroneId && entity.pilot().isEmpty()) {
            // Once the released drone shows no pilot, the suppression is lifted so a new claim can
            // start at once.
            clearSuppression();
        }

        if (mine && drone == null) {
            if (entity.getId() == suppressedDroneId && suppressTicks > 0) {
                // An unchanged pilot count is still the released mount; a
                // changed one is a new flight and may start right away.
                if (entity.pilotUpdates() == suppressedPilotUpdates) {
                    return;
                }
                clearSuppression();
            }
            // Only one drone at a time; another drone flown by us is ignored while a session runs.
            start(mc, entity);
        }
    }

    private void clearSuppression() {
        suppressedDroneId = -1;
        suppressTicks = 0;
    }

    /** Per-tick session upkeep: mode application, hotbar lock, keys, validity. */
    void onClientTick(Minecraft mc) {
        // Counting down to zero also clears the suppressed id.
        if (suppressTicks > 0 && --suppressTicks == 0) {
            clearSuppression();
        }

        QuadcopterEntity d = drone;
        if (d == null) {
            // Without a session presses are drained, so they do not fire when a session starts.
            drainKeys();
            return;
        }
        if (!stillValid(mc, d)) {
            // A dead pilot still flying the drone may keep the session; any other invalid state
            // ends it.
            endOrWait(mc, d, false);
            return;
        }

        // Reapplied only on change, but FPV reclaims the camera every tick if something else took
        // it.
        PilotMode wanted = effectiveMode(d.pilotMode());
        if (wanted != mode) {
            applyMode(mc, d, wanted);
        } else if (mode == PilotMode.FPV && mc.getCameraEntity() != d) {
            // Another camera took over
            mc.setCameraEntity(d);
        }

        holdHotbar(mc);
        FpvView.setPilotBody(mc.player);

        if (pressed(InputKeys.ARM, armKey)) {
            toggleArm(mc);
        }
        // The cycle key steps to the next mode; the quick keys pick a mode directly.
        if (pressed(InputKeys.FLIGHT_MODE, cycleKey)) {
            selectMode(mc, FlightModeSelector.next(modes.mode()));
        }
        if (pressed(InputKeys.MODE_ACRO, acroKey)) {
            selectMode(mc, StabMode.ACRO);
        }
        if (pressed(InputKeys.MODE_ANGLE, angleKey)) {
            selectMode(mc, StabMode.ANGLE);
        }
        if (pressed(InputKeys.MODE_HORIZON, horizonKey)) {
            selectMode(mc, StabMode.HORIZON);
        }
        if (pressed(InputKeys.ALT_HOLD, altHoldKey)) {
            toggleAltHold(mc);
        }
        if (pressed(InputKeys.POS_HOLD, posHoldKey)) {
            togglePosHold(mc);
        }
        if (pressed(InputKeys.MODE_3D, mode3dKey)) {
            toggleMode3d(mc);
        }
        if (pressed(InputKeys.TURTLE, turtleKey)) {
            toggleTurtle(mc);
        }
        // Every queued flip click runs flipUpright; there is no repeat filter for this key.
        while (InputKeys.FLIP_UPRIGHT.consumeClick()) {
            flipUpright(mc);
        }
        // Exit is handled last, so the other keys this tick still act before the session ends.
        if (InputKeys.EXIT.consumeClick()) {
            end(mc, true);
            return;
        }
    }

    /**
     * Per-frame hook: input mixing, the physics step, entity pose upkeep and
     * state upload. Only acts while this player pilots a drone.
     */
    void onFrame(Minecraft mc, DeltaTracker deltaTracker) {
        QuadcopterEntity d = drone;
        DroneSim s = sim;
        if (d == null || s == null) {
            return;
        }

        // Wall-clock frame length drives the physics step.
        long now = Util.getNanos();
        // The frame length is measured and physicsFrameNanos is advanced before the validity,
        // pause and reset-hold checks, so time spent paused or holding is never integrated after
        // resuming.
        long frameNanos = now - physicsFrameNanos;
        physicsFrameNanos = now;
        // Keep the frame limiter from treating piloting as idle.
        mc.getFramerateLimitTracker().onInputReceived();

        if (!stillValid(mc, d)) {
            endOrWait(mc, d, true);
            return;
        }
        // Freeze the session while the game is paused.
        if (mc.isPaused()) {
            return;
        }
        // After a home reset, wait until the column under the drone is loaded
        // or the hold time has passed.
        if (resetHoldUntil != 0L) {
            // The subtraction compares nano times without overflow trouble: the hold ends once now
            // reaches resetHoldUntil, even across a wrap of the clock value.
            if (now - resetHoldUntil >= 0L || columnLoaded(d.level(), d.getX(), d.getZ())) {
                resetHoldUntil = 0L;
            } else {
                return;
            }
        }

        // Clamped to [0, 100 ms]: a negative gap becomes 0 and a long stall integrates only 100 ms
        // of physics.
        frameNanos = Math.max(0L, Math.min(MAX_FRAME_NANOS, frameNanos));
        // Must be set before syncConfiguration, which hands it to the zone field.
        frameSeconds = frameNanos * 1.0e-9;
        syncConfiguration(d, s);
        // Link quality must be computed before fillInput, whose linkOk test reads linkStrength.
        updateLinkQuality(mc, d);
        applySwitches(mc, now);
        applyLedSwitch();
        // fillInput runs before the addon hook, which receives this frame's input, and before
        // announceMode3d, which reads the mode3dActive it sets.
        fillInput();
        AddonFlightClient.INSTANCE.beforeFrame(mc, d, s, input, appliedBuild);
        announceMode3d(mc);
        fillEnvironment(d);
        s.setVideoPowerDelta(VtxRuntime.INSTANCE.frame(mc, d, s,
                frameNanos * 1.0e-9));

        int slices = sliceCount(s, frameNanos);
        long remaining = frameNanos;
        for (int i = 0; i < slices; ++i) {
            // The last slice takes the remainder so the slices always sum to the frame. Example:
            // 100 ms in 3 slices gives 33,333,333 + 33,333,333 + 33,333,334 ns.
            long part = i == slices - 1 ? remaining : frameNanos / slices;
            remaining -= part;
            EdgeGuard.INSTANCE.apply(mc, s, now);
            PilotInteraction.INSTANCE.beforeStep(d, s, environment, part);
            s.step(part, input, environment, result);
            moveEntity(d, s);
            collectImpacts(d, s);
            PilotInteraction.INSTANCE.afterSlice(d, s);
            handleEvents(mc, s, now);
            // If anything during the slice ended or replaced the session, stop before writing to d
            // or uploading for it.
            if (drone != d) {
                return;
            }
        }
        // The entity pose and motor state are written once per frame, after all slices.
        writeEntity(d, s);
        holdWarnings(mc, s);
        // Video latency: time since the input poll and the simulation time
        // not yet stepped.
        long pending = s.pendingNanos();
        long polled = TransmitterInput.INSTANCE.pollNanos();
        VideoState.INSTANCE.simFrame(
                polled == 0L ? 0L : now - polled, pending);
        VideoState.INSTANCE.record(now, comPosition.x, comPosition.y, comPosition.z, bodyOrientation);
        // The shake is timed back by the simulation time not yet stepped, to match the pose
        // actually shown.
        FpvShake.INSTANCE.update(d, s, now - pending);
        batteryWarnings(s, now);
        sendImpacts(d);
        PilotInteraction.INSTANCE.afterFrame(d, epoch);

        sendHardwareWear(d, now);

        // Send interval from the configured rate. Example: 20 Hz gives 50,000,000 ns between state
        // uploads.
        long interval = 1_000_000_000L / DroneClientConfig.CONFIG.get().stateSendHz;
        // A lastSendNanos of 0 always passes this test, which is how a send is forced on the next
        // frame.
        if (now - lastSendNanos >= interval) {
            lastSendNanos = now;
            pushState(d, s);
        }
    }

    /**
     * Server-initiated state replacement. The physics state is rewritten at
     * the given pose with all velocities cleared, and the entity pose is
     * snapped through {@link QuadcopterEntity#snapClientPose}. Home resets
     * additionally disarm, require the arm switch to be reset, hold frames for
     * up to {@link #RESET_HOLD_NANOS} and fire {@link #HOME_RESET}.
     */
    void onReset(DroneResetS2C payload) {
        QuadcopterEntity d = drone;
        DroneSim s = sim;
        // Only resets for the piloted drone apply.
        if (d == null || s == null || d.getId() != payload.entityId()) {
            return;
        }
        // The new epoch is adopted before any further upload; every state, impact and wear upload
        // carries it.
        epoch = payload.epoch();
        Quaternionf body = new Quaternionf(
                payload.qx(), payload.qy(), payload.qz(), payload.qw()).normalize();
        // The simulator frame is the body frame turned half a turn about Y; writeEntity applies
        // the same turn to go back, since two half turns cancel.
        Quaternionf simQ = new Quaternionf(body).rotateY((float) Math.PI);
        // The server reports feet; the model integrates the center of mass
        double com = -paramsOrDefault().hitboxFootOffset;
        // Copying the full state first keeps every field not overwritten below.
        s.copyStateTo(snapshot);
        snapshot.px = payload.x();
        snapshot.py = payload.y() + com;
        snapshot.pz = payload.z();
        snapshot.vx = 0.0;
        snapshot.vy = 0.0;
        snapshot.vz = 0.0;
        // Both velocity triples are zeroed so the drone rests at the new pose.
        snapshot.lx = 0.0;
        snapshot.ly = 0.0;
        snapshot.lz = 0.0;
        snapshot.qw = simQ.w;
        snapshot.qx = simQ.x;
        snapshot.qy = simQ.y;
        snapshot.qz = simQ.z;
        s.copyStateFrom(snapshot);
        if (payload.home()) {
            // Force the motors down and require the arm switch to be cycled,
            // so a still-active switch cannot rearm the homed drone.
            s.forceDisarm(DisarmReason.FORCED);
            s.requireArmSwitchReset();
            // Zero packed motors so the applyLocalState call below shows the motors stopped.
            motorsPacked = 0;
            resetHoldUntil = Util.getNanos() + RESET_HOLD_NANOS;
        }
        bodyOrientation.set(body);
        comPosition.set(payload.x(), payload.y() + com, payload.z());
        VideoState.INSTANCE.cut(Util.getNanos());
        // The entity is snapped with the feet position; the model above holds the center of mass.
        d.snapClientPose(new Vec3(payload.x(), payload.y(), payload.z()), body);
        d.applyLocalState(body, s.telemetry().armed,
                (float) s.telemetry().batteryCharge, motorsPacked, ledsOff);
        // Forces the next frame to upload the new pose together with the new epoch.
        lastSendNanos = 0L;
        if (payload.home()) {
            // Fired last, once the model, render state and entity agree on the new pose.
            HOME_RESET.fire(listener -> listener.accept(d));
        }
    }

    /** Ends the session without notifying the server and clears suppression and test input. */
    void onDisconnect(Minecraft mc) {
        end(mc, false);
        // An entity id in the next world may not mean the same drone anymore.
        clearSuppression();
        clearTestInput();
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    /**
     * Handles an invalid session. If the pilot died while still flying the
     * drone, the session is kept until {@link PilotBodyRules#leaveAfterDeath}
     * says to leave; any other invalid state ends it right away.
     */
    private void endOrWait(Minecraft mc, QuadcopterEntity d, boolean frame) {
        if (!pilotDown(mc, d)) {
            endInvalid(mc, d);
            return;
        }
        // Frames are counted only from frame calls; the clock covers both kinds.
        long now = Util.getNanos();
        // The death clock starts at the first invalid call of either kind.
        if (!down) {
            down = true;
            downFrames = 0;
            downSince = now;
        }
        if (frame) {
            downFrames++;
        }
        // The session ends with a release request once PilotBodyRules decides.
        if (PilotBodyRules.leaveAfterDeath(downFrames, now - downSince)) {
            end(mc, true);
        }
    }

    /** Whether the pilot is dead while still flying a drone that is present in the level. */
    private static boolean pilotDown(Minecraft mc, QuadcopterEntity d) {
        LocalPlayer player = mc.player;
        return player != null && mc.level != null && !d.isRemoved()
                && d.level() == mc.level && !player.isAlive() && d.isFlownBy(player.getUUID());
    }

    /** Whether the local pilot is dead while still flying the session's drone. */
    public boolean pilotDown() {
        QuadcopterEntity d = drone;
        return d != null && pilotDown(Minecraft.getInstance(), d);
    }

    /** Ends an invalid session, notifying the server only for a living pilot whose drone still exists. */
    private void endInvalid(Minecraft mc, QuadcopterEntity d) {
        LocalPlayer player = mc.player;
        Entity.RemovalReason reason = d.getRemovalReason();
        // A killed or discarded drone is gone on the server, so no release is sent.
        boolean goneOnServer = reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED;
        // The server already released us from this drone.
        boolean released = player != null && !d.isRemoved() && !d.isFlownBy(player.getUUID());
        // Notify only a living pilot whose drone still exists and still names us as pilot.
        boolean notify = player != null && player.isAlive() && !goneOnServer && !released;
        end(mc, notify);
    }

    private void drainKeys() {
        // Flip and exit have no repeat filter, so draining their clicks is enough.
        InputKeys.drain(InputKeys.ARM);
        InputKeys.drain(InputKeys.FLIGHT_MODE);
        InputKeys.drain(InputKeys.MODE_ACRO);
        InputKeys.drain(InputKeys.MODE_ANGLE);
        InputKeys.drain(InputKeys.MODE_HORIZON);
        InputKeys.drain(InputKeys.ALT_HOLD);
        InputKeys.drain(InputKeys.POS_HOLD);
        InputKeys.drain(InputKeys.MODE_3D);
        InputKeys.drain(InputKeys.FLIP_UPRIGHT);
        InputKeys.drain(InputKeys.TURTLE);
        InputKeys.drain(InputKeys.EXIT);
        // Keep the repeat filters in step with the held keys, so a key held
        // when a session starts does not count as a fresh press.
        armKey.sync(InputKeys.ARM.isDown());
        cycleKey.sync(InputKeys.FLIGHT_MODE.isDown());
        acroKey.sync(InputKeys.MODE_ACRO.isDown());
        angleKey.sync(InputKeys.MODE_ANGLE.isDown());
        horizonKey.sync(InputKeys.MODE_HORIZON.isDown());
        altHoldKey.sync(InputKeys.ALT_HOLD.isDown());
        posHoldKey.sync(InputKeys.POS_HOLD.isDown());
        mode3dKey.sync(InputKeys.MODE_3D.isDown());
        turtleKey.sync(InputKeys.TURTLE.isDown());
    }

    /**
     * One press decision per key: consumes the key's click backlog and lets
     * the filter discard repeats of an unbroken hold.
     */
    private static boolean pressed(KeyMapping key, KeyRepeatFilter filter) {
        // Clicks are counted, not just tested, so a backlog from one tick is consumed at once.
        int clicks = 0;
        while (key.consumeClick()) {
            clicks++;
        }
        return filter.pressed(clicks, key.isDown());
    }

    private boolean stillValid(Minecraft mc, QuadcopterEntity d) {
        LocalPlayer player = mc.player;
        // A missing player or level, a removed drone or one in another level is never valid.
        if (player == null || mc.level == null || d.isRemoved() || d.level() != mc.level) {
            return false;
        }
        return player.isAlive() && d.isFlownBy(player.getUUID());
    }

    private void start(Minecraft mc, QuadcopterEntity d) {
        // Cancel follower interpolation so it does not overwrite the local pose.
        d.getInterpolation().cancel();
        // Resets the old pose so rendering does not interpolate from a stale position.
        d.setOldPosAndRot();

        DroneBuild build = PilotInteraction.flightBuild(d);
        AirframeSpec p = AirframeSpec.of(build);
        // The seed differs per flight because the clock is mixed into the drone's UUID bits.
        long seed = d.getUUID().getMostSignificantBits() ^ Util.getNanos();

        // Resolve the zone physics at the start position to build the model.
        zoneField.reset();
        zoneField.update(ClientZones.INSTANCE.zones(),
                ClientZones.dimension(d.level()),
                ClientWorldRules.INSTANCE.physics(),
                d.getX(), d.getY(), d.getZ(), 0.0);
        PhysicsRules rules = zoneField.rules();
        appliedPhysics = rules;
        physicsModified = zoneField.assisted();
        DroneSim s = new DroneSim(p, TuneMapping.toConfig(d.tune().values(), p),
                zoneField.apply(simTuning(rules)), seed);
        s.setBatteryCharge(d.batteryCharge());
        s.setWear(d.wear());

        // Seed the model with the entity's center-of-mass pose.
        double com = -p.hitboxFootOffset;
        Quaternionf body = new Quaternionf(d.orientation()).normalize();
        Quaternionf simQ = new Quaternionf(body).rotateY((float) Math.PI);
        // The reset heading is overwritten right after by the entity's full orientation.
        s.reset(d.getX(), d.getY() + com, d.getZ(), 0.0);
        s.copyStateTo(snapshot);
        snapshot.qw = simQ.w;
        snapshot.qx = simQ.x;
        snapshot.qy = simQ.y;
        snapshot.qz = simQ.z;
        s.copyStateFrom(snapshot);

        // From here on isActive is true.
        drone = d;
        sim = s;
        params = p;
        appliedBuild = build;
        appliedTune = d.tune();
        appliedWear = d.wear();
        pendingImpacts.clear();
        clearHardwareWear();
        PilotInteraction.INSTANCE.start();
        EdgeGuard.INSTANCE.reset();
        appliedRulesVersion = ClientWorldRules.INSTANCE.version();
        epoch = d.resetEpoch();
        resetHoldUntil = 0L;
        armLatch = false;
        // Seed the keyboard mode for the new flight, then prime the selectors
        // from the live switches so startup records no switch change.
        RadioState radio = RadioState.INSTANCE;
        // Only a keyboard source seeds the start mode from the keyboard setting.
        if (radio.source() == RadioSource.KEYBOARD) modes.startKeyboard(InputConfig.get().keyboard.startInAngle);
        modes.observe(radioUsable(radio), radio.activeSwitches(), radio.readableSwitches());
        mode3d.observe(radioUsable(radio), radio.activeSwitches(), radio.readableSwitches());
        turtle.observe(radioUsable(radio), radio.activeSwitches(), radio.readableSwitches());
        turtleFlip = false;
        // Rescue is treated as inactive when seeding the 3D state at start.
        mode3dActive = mode3d.active(InputConfig.get().mode3dUnlocked, mode3dAllowed(), false);
        // Matching the announced state means no 3D toast at session start.
        lastMode3dAnnounced = mode3dActive;
        mode3dBlockShown = Mode3dSelector.Block.NONE;
        TransmitterInput.INSTANCE.setThrottle3d(mode3dActive);
        // An already active flip switch does not trigger a flip at start.
        lastFlipSwitch = RadioState.INSTANCE.isActive(SwitchFunction.FLIP_OVER);
        physicsFrameNanos = Util.getNanos();
        // Zero forces a state upload on the first frame.
        lastSendNanos = 0L;
        nextLowBatteryBeep = 0L;
        // A radio usable at start counts as seen, so losing it later counts as lost.
        radioSeen = radioUsable(RadioState.INSTANCE);
        ledsOff = RadioState.INSTANCE.isActive(SwitchFunction.LEDS_OFF);
        // A radio lost before its first readable frame does not replay an arm.
        heldArmSwitch = false;
        armGuard.sync(RadioState.INSTANCE.armRevision());
        keyAltHold = false;
        keyPosHold = false;
        heldAltHold = false;
        heldPosHold = false;
        // Baseline from the live switches: a hold switch already active at
        // session start must not look like a fresh change.
        lastRadioAltHold = RadioState.INSTANCE.isActive(SwitchFunction.ALT_HOLD);
        lastRadioPosHold = RadioState.INSTANCE.isActive(SwitchFunction.POS_HOLD);
        lastPosDenied = false;
        skyView.reset();
        crashCount = 0;
        motorsPacked = 0;

        bodyOrientation.set(body);
        comPosition.set(d.getX(), d.getY() + com, d.getZ());
        linkStrength = RadioState.INSTANCE.connected() ? 1.0f : 0.0f;

        // Starting from NONE with no saved camera makes applyMode below set up the camera from
        // scratch.
        mode = PilotMode.NONE;
        savedCameraType = null;
        // The current hotbar slot is locked for the whole flight.
        lockedHotbarSlot = mc.player != null ? mc.player.getInventory().getSelectedSlot() : -1;
        applyMode(mc, d, effectiveMode(d.pilotMode()));
        FpvView.setPilotBody(mc.player);

        // No-radio warning, suppressed while a test takeover provides the input.
        if (mc.player != null && !RadioState.INSTANCE.connected() && testSticks == null) {
            overlay(mc, Component.translatable("propwash.drone.session.no_radio"), 0xFFF0A030);
        }
    }

    /** Line of sight stays line of sight; every other synced mode flies FPV. */
    static PilotMode effectiveMode(PilotMode synced) {
        return synced == PilotMode.LINE_OF_SIGHT
                ? PilotMode.LINE_OF_SIGHT : PilotMode.FPV;
    }

    private void applyMode(Minecraft mc, QuadcopterEntity d, PilotMode next) {
        // FPV restores any camera type saved by line of sight before switching the camera to the
        // drone.
        mode = next;
        if (next == PilotMode.FPV) {
            restoreCameraType(mc);
            mc.setCameraEntity(d);
        } else {
            if (mc.player != null && mc.getCameraEntity() != mc.player) {
                mc.setCameraEntity(mc.player);
            }
            // Only the first save is kept, so repeated line-of-sight switches restore the type
            // from before the first.
            if (savedCameraType == null) {
                savedCameraType = mc.options.getCameraType();
            }
            if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            // The camera switch is a discontinuity for the video history.
            VideoState.INSTANCE.cut(Util.getNanos());
        }
    }

    private void restoreCameraType(Minecraft mc) {
        CameraType saved = savedCameraType;
        savedCameraType = null;
        if (saved != null && mc.options.getCameraType() != saved) {
            mc.options.setCameraType(saved);
        }
    }

    /** Keeps the pilot's hotbar selection locked while piloting. */
    private void holdHotbar(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || lockedHotbarSlot < 0) {
            return;
        }
        if (player.getInventory().getSelectedSlot() != lockedHotbarSlot) {
            player.getInventory().setSelectedSlot(lockedHotbarSlot);
        }
    }

    /**
     * Ends the session and restores the camera.
     *
     * @param notifyServer send the release request and briefly suppress picking
     *                     the same drone up again; false after server-initiated
     *                     ends and disconnects.
     */
    private void end(Minecraft mc, boolean notifyServer) {
        QuadcopterEntity d = drone;
        if (d == null) {
            return;
        }

        // The release request needs a session; suppression below is recorded even when none was
        // sent.
        if (notifyServer && ClientBus.inSession()) {
            ClientNet.sendToServer(new PilotRequestC2S(d.getId(), false));
        }
        // The release request is asynchronous: the drone may still report us
        // as its pilot for a few ticks.
        if (notifyServer) {
            suppressedDroneId = d.getId();
            suppressTicks = SUPPRESS_TICKS;
            suppressedPilotUpdates = d.pilotUpdates();
        }

        d.clearLocalState();
        AddonFlightClient.INSTANCE.end();

        // Only line of sight changed the camera type; FPV restored it on entry.
        if (mode == PilotMode.LINE_OF_SIGHT) {
            restoreCameraType(mc);
        }
        savedCameraType = null;
        mode = PilotMode.NONE;
        lockedHotbarSlot = -1;

        // From here isActive is false.
        drone = null;
        sim = null;
        params = null;
        appliedTune = null;
        appliedBuild = null;
        appliedWear = null;
        pendingImpacts.clear();
        clearHardwareWear();
        PilotInteraction.INSTANCE.reset();
        EdgeGuard.INSTANCE.reset();
        armLatch = false;
        linkStrength = 0.0f;
        motorsPacked = 0;
        radioSeen = false;
        ledsOff = false;
        heldArmSwitch = false;
        keyAltHold = false;
        keyPosHold = false;
        heldAltHold = false;
        heldPosHold = false;
        lastPosDenied = false;
        down = false;
        downFrames = 0;
        // The reused input object starts the next session with holds, 3D and turtle off.
        input.altHold = false;
        input.posHold = false;
        // Neutral the 3D input like the holds, but keep the selector's latch.
        input.mode3d = false;
        input.turtle = false;
        turtleFlip = false;
        mode3dActive = false;
        TransmitterInput.INSTANCE.setThrottle3d(false);
        physicsModified = false;
        appliedPhysics = PhysicsRules.DEFAULT;
        zoneField.reset();
        FpvView.setPilotBody(null);

        // Hand the camera back to the player if it still follows the drone
        if (mc.getCameraEntity() == d && mc.player != null) {
            mc.setCameraEntity(mc.player);
        }
    }

    /** Simulation tuning for the given physics, with the world's part-compatibility rule. */
    static SimTuning simTuning(PhysicsRules rules) {
        SimTuning tuning = rules.toSimTuning();
        tuning.partCompatibility =
                ClientWorldRules.INSTANCE.partCompatibility().enforced();
        return tuning;
    }

    private AirframeSpec paramsOrDefault() {
        AirframeSpec p = params;
        // Without a session a freestyle spec is built on each call.
        return p != null ? p : AirframeSpec.of(DroneBuild.FREESTYLE);
    }

    /**
     * Pushes changed build, tune, wear, waterproofing and rules into the
     * simulation. A build with the same airframe only updates the airframe
     * spec; any other build is handed to {@link DroneSim#setBuild}.
     */
    private void syncConfiguration(QuadcopterEntity d, DroneSim s) {
        DroneBuild build = PilotInteraction.flightBuild(d);
        if (!build.equals(appliedBuild)) {
            // A build on the same airframe only swaps the spec and keeps the applied tune.
            if (PilotInteraction.sameAirframe(build, appliedBuild)) {
                s.setAirframe(AirframeSpec.of(build));
                appliedBuild = build;
                params = s.params();
            } else if (s.setBuild(build)) {
                // A new build invalidates the applied tune
                appliedBuild = build;
                params = s.params();
                // Clearing the applied tune makes the tune check below reapply the tune with the
                // new build's parameters in this same call.
                appliedTune = null;
            }
        }

        FlightTune tune = d.tune();
        if (!tune.equals(appliedTune)) {
            appliedTune = tune;
            s.setConfig(TuneMapping.toConfig(tune.values(), s.params()));
        }
        // Re-evaluated every frame, so a world rule change takes effect without a build change.
        s.setWaterproof(d.waterproof()
                || ClientWorldRules.INSTANCE.on(WorldRuleSpecs.WATERPROOF_DRONES));

        PartWear wear = d.wear();
        if (!wear.equals(appliedWear)) {
            appliedWear = wear;
            s.setWear(wear);
        }

        // Rebuild the tuning when the world rules or the zone physics change.
        int rulesVersion = ClientWorldRules.INSTANCE.version();
        // The zone field is updated every frame; the result says whether the zone physics changed.
        boolean zones = zoneField.update(ClientZones.INSTANCE.zones(),
                ClientZones.dimension(d.level()),
                ClientWorldRules.INSTANCE.physics(),
                d.getX(), d.getY(), d.getZ(), frameSeconds);
        if (appliedRulesVersion != rulesVersion || zones) {
            appliedRulesVersion = rulesVersion;
            PhysicsRules rules = zoneField.rules();
            s.setTuning(zoneField.apply(simTuning(rules)));
            // Keep the current charge when infinite battery ends.
            if (appliedPhysics.infiniteBattery() && !rules.infiniteBattery()) {
                s.keepBatteryCharge();
            }
            appliedPhysics = rules;
        }
        physicsModified = zoneField.assisted();
    }

    /** Applies a tune to the running simulation immediately. */
    void applyTuneLocally(FlightTune tune) {
        DroneSim s = sim;
        if (s != null) {
            // Recording the tune stops syncConfiguration from applying it again; if the entity's
            // tune differs, the next frame applies the entity's tune instead.
            appliedTune = tune;
            s.setConfig(TuneMapping.toConfig(tune.values(), s.params()));
        }
    }

    /**
     * Link quality from distance, range rules, signal shadowing and relays.
     * Always 1 under test input, 0 without a connected radio.
     */
    private void updateLinkQuality(Minecraft mc, QuadcopterEntity d) {
        // Cleared every frame so a stale value never survives a path that skips it.
        rssiDbm = Double.NaN;
        if (testSticks != null) {
            linkStrength = 1.0f;
            return;
        }
        if (RadioState.INSTANCE.connected() && mc.player != null) {
            double distance = mc.player.position().distanceTo(d.position());
            // Free range comes from the player or an infinite-range rule for the drone's video
            // system.
            boolean free = RadioLink.freeRange(mc.player)
                    || ClientWorldRules.INSTANCE.infiniteRange(d.build().video().system);
            // Creative range only applies with creative goggles worn; otherwise 0.
            double creativeRange = ContentIds.wornGogglesSystem(mc.player)
                    .filter(system -> system == VideoSystem.CREATIVE)
                    .isPresent() ? VideoSettings.get().creativeRangeBlocks : 0.0;
            double serverLimit = ClientServerRules.INSTANCE.maxPilotDistance();
            double shadow = free
                    ? 0.0
                    : ControlLinkScan.INSTANCE.videoBandLossDb(d);
            float direct = RadioLink.quality(
                    distance, serverLimit, free, creativeRange, shadow);
            // Free range has no meaningful RSSI, so it stays NaN.
            rssiDbm = free ? Double.NaN : RadioLink.rssiDbm(distance, shadow);
            linkStrength = RelayControl.INSTANCE.quality(mc.level,
                    mc.player.position(), d.position(), direct, serverLimit,
                    free, creativeRange, RelayClient.relayLimit());
        } else {
            linkStrength = 0.0f;
        }
    }

    /** Direct-only link strength in [0, 1] at the given distance, ignoring relays. */
    static float linkStrengthAt(double distance, double serverLimit) {
        return RadioLink.quality(distance, serverLimit);
    }

    /**
     * Fills the simulation input from test input, rescue or the radio. When a
     * previously usable radio is lost, sticks go idle and the last arm and hold
     * states are replayed from memory.
     */
    private void fillInput() {
        RadioState radio = RadioState.INSTANCE;
        RescueState rescue = RescueState.INSTANCE;
        PilotInput in = input;
        StickPositions test = testSticks;
        boolean rescueActive = rescue.active();
        boolean unlocked = InputConfig.get().mode3dUnlocked;
        boolean allowed = mode3dAllowed();
        StickPositions sticks;
        StabMode mode;
        boolean armSwitch;
        boolean linkOk;
        boolean altHold;
        boolean posHold;
        boolean threeD;
        boolean turtleOn;
        float throttle;
        if (test != null) {
            // Test sticks are clamped like radio sticks.
            sticks = test.clamped();
            mode = testMode != null ? testMode : modes.mode();
            armSwitch = testArm;
            linkOk = true;
            // Under test input only the keyboard hold latches apply.
            altHold = keyAltHold;
            posHold = keyPosHold;
            // A pinned test intent overrides the 3D selector; rescue still blocks the selector's
            // value.
            threeD = testMode3d != null
                    ? testMode3d : mode3d.active(unlocked, allowed, rescueActive);
            turtleOn = testTurtle != null ? testTurtle : turtle.selected();
            throttle = sticks.throttle();
        } else {
            // The arm revision guard is only checked with real input, never under test takeover.
            armGuard.check(radio.armRevision(), sim);
            // A keyboard source cannot be lost.
            if (radio.source() == RadioSource.KEYBOARD) radioSeen = false;
            // The radio counts as lost only after it was usable this session.
            boolean radioLost = radioSeen && !radioUsable(radio);
            if (!radioLost && radioUsable(radio)) radioSeen = true;
            // Rescue sticks win over everything; a lost radio gives idle sticks.
            sticks = rescueActive ? rescue.commandedSticks().clamped()
                    : radioLost ? StickPositions.IDLE : radio.sticks().clamped();
            if (radioLost) {
                // The held radio arm state and the keyboard latch keep the drone armed while the
                // radio is lost.
                armSwitch = heldArmSwitch || armLatch;
                // The switches cannot be read; keep the last hold states.
                altHold = heldAltHold;
                posHold = heldPosHold;
            } else {
                boolean radioAlt = radio.isActive(SwitchFunction.ALT_HOLD);
                boolean radioPos = radio.isActive(SwitchFunction.POS_HOLD);
                // Only an active-to-inactive change of the radio switch
                // releases the keyboard latch; an inactive switch alone must
                // not undo a key hold.
                if (lastRadioAltHold && !radioAlt) keyAltHold = false;
                if (lastRadioPosHold && !radioPos) keyPosHold = false;
                lastRadioAltHold = radioAlt;
                lastRadioPosHold = radioPos;
                altHold = radioAlt || keyAltHold;
                posHold = radioPos || keyPosHold;
                // Remembered for replay while the radio is lost.
                heldAltHold = altHold;
                heldPosHold = posHold;
                // The selectors only observe switches while the radio is readable, so a lost radio
                // keeps their last choice.
                modes.observe(radioUsable(radio), radio.activeSwitches(), radio.readableSwitches());
                mode3d.observe(radioUsable(radio), radio.activeSwitches(), radio.readableSwitches());
                turtle.observe(radioUsable(radio), radio.activeSwitches(), radio.readableSwitches());
                boolean radioArm = radio.isActive(SwitchFunction.ARM);
                armSwitch = radioArm || armLatch;
                // Only the radio switch is remembered here; the keyboard latch is kept separately.
                heldArmSwitch = radioArm;
            }
            // Rescue may force a self-leveling mode.
            mode = rescueActive && rescue.forceSelfLevel()
                    ? StabMode.ANGLE : modes.mode();
            // Rescue always counts as a good link; otherwise a lost or disconnected radio or zero
            // link strength fails it.
            linkOk = rescueActive
                    || (!radioLost && radio.connected() && linkStrength > 0.0f);
            // Holds never apply while rescue flies.
            if (rescueActive) {
                altHold = false;
                posHold = false;
            }
            // In 3D mode a lost radio commands the neutral mid throttle.
            threeD = mode3d.active(unlocked, allowed, rescueActive);
            turtleOn = turtle.selected() && !rescueActive;
            // Without 3D the stick throttle is used as is. With 3D a lost radio gets 0.5, the mid
            // point; otherwise the radio's 3D throttle.
            throttle = !threeD ? sticks.throttle()
                    : radioLost ? 0.5f : radio.throttle3d();
        }
        mode3dActive = threeD;
        TransmitterInput.INSTANCE.setThrottle3d(threeD);
        in.roll = sticks.roll();
        in.pitch = sticks.pitch();
        in.yaw = sticks.yaw();
        in.throttle = throttle;
        in.mode3d = threeD;
        in.turtle = turtleOn;
        in.mode = mode;
        in.armSwitch = armSwitch;
        in.linkOk = linkOk;
        in.altHold = altHold;
        in.posHold = posHold;
    }

    /** Whether a connected joystick or gamepad drives the session. */
    private static boolean radioUsable(RadioState radio) {
        RadioSource source = radio.source();
        // Keyboard and other sources never count as a usable radio.
        return radio.connected()
                && (source == RadioSource.JOYSTICK || source == RadioSource.GAMEPAD);
    }

    private void fillEnvironment(QuadcopterEntity d) {
        Level level = d.level();
        double com = -paramsOrDefault().hitboxFootOffset;
        double x = d.getX();
        double y = d.getY() + com;
        double z = d.getZ();
        SimEnvironment env = environment;
        env.groundDistance = groundDistance(level, d, x, y, z);
        // The solid probe is only cast once ground is closer than SOLID_PROBE; otherwise solid
        // ground reads as infinitely far.
        env.solidDistance = env.groundDistance < SOLID_PROBE
                ? solidDistance(level, d, x, y, z) : Double.POSITIVE_INFINITY;
        env.fluid = fluidAt(level, x, y, z);
        env.waterSurface = WaterSurface.relative(level, x, y, z);
        // Air density falls off exponentially with height above sea level and is constant at or
        // below it. Example: 850 blocks up gives 1.225 × e^-0.1 ≈ 1.108.
        env.airDensity = 1.225 * Math.exp(-Math.max(0.0, y - level.getSeaLevel()) / 8500.0);
        env.ambientTempC = 20.0;
        env.skyView = skyView.sample(level, x, y, z, Util.getNanos());
        // Wind is filled last because it takes the ground distance computed above.
        WindModel.fill(level, x, y, z, env.groundDistance, env);
    }

    /** Distance along -Y to the nearest block or fluid surface. */
    private double groundDistance(Level level, QuadcopterEntity d, double x, double y, double z) {
        // Unloaded terrain reports no ground.
        if (!columnLoaded(level, x, z)) {
            return Double.POSITIVE_INFINITY;
        }
        double floor = level.getMinY();
        // At or below the build floor the ground distance is 0.
        if (y <= floor) {
            return 0.0;
        }
        // The probe never reaches below the build floor. Example: 3 blocks above the floor, the
        // probe ends at the floor and a miss returns 3.
        double probeEnd = Math.max(y - GROUND_PROBE, floor);
        Vec3 from = new Vec3(x, y, z);
        Vec3 to = new Vec3(x, probeEnd, z);
        BlockHitResult hit = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, d));
        if (hit.getType() == HitResult.Type.MISS) {
            // A probe ending at the build floor measures the distance to it
            return probeEnd <= floor ? y - floor : Double.POSITIVE_INFINITY;
        }
        // Clamped so a hit above the start point never gives a negative distance.
        return Math.max(0.0, y - hit.getLocation().y);
    }

    /**
     * Distance along -Y to the nearest solid block within {@link #SOLID_PROBE},
     * passing through fluids, unlike {@link #groundDistance}.
     */
    private static double solidDistance(Level level, QuadcopterEntity d, double x, double y, double z) {
        BlockHitResult hit = level.clip(new ClipContext(
                new Vec3(x, y, z), new Vec3(x, y - SOLID_PROBE, z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, d));
        return hit.getType() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY : Math.max(0.0, y - hit.getLocation().y);
    }

    /** Whether the chunk column at the given position is loaded. */
    static boolean columnLoaded(Level level, double x, double z) {
        // Block to section coordinates. Example: x 17.9 maps to section 1, x -0.5 to section -1.
        return level.hasChunk(SectionPos.posToSectionCoord(x), SectionPos.posToSectionCoord(z));
    }

    /** Fluid at the given point, counting only the filled part of the fluid block. */
    private static Fluid fluidAt(Level level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!columnLoaded(level, x, z) || level.isOutsideBuildHeight(pos)) {
            return Fluid.NONE;
        }
        FluidState fluid = level.getFluidState(pos);
        // Only the filled part counts. Example: a fluid of height 0.5 in block y 64 does not
        // contain a point at y 64.7.
        if (fluid.isEmpty() || y > pos.getY() + fluid.getHeight(level, pos)) {
            return Fluid.NONE;
        }
        // Any non-lava fluid counts as water
        return fluid.is(FluidTags.LAVA) ? Fluid.LAVA : Fluid.WATER;
    }

    /**
     * How many slices to split this frame into, from the current speed and
     * the frame length. A non-finite speed disables splitting.
     */
    private int sliceCount(DroneSim s, long frameNanos) {
        double speed = s.telemetry().speed;
        if (!Double.isFinite(speed)) {
            return 1;
        }
        // Travel this frame divided by the slice distance, rounded up. Example: 20 blocks/s over
        // 50 ms is 1 block, so 2 slices; zero speed gives 0, raised to 1.
        int slices = (int) Math.ceil(speed * frameNanos * 1.0e-9 / SLICE_DISTANCE);
        return Math.max(1, Math.min(MAX_SLICES, slices));
    }

    private void moveEntity(QuadcopterEntity d, DroneSim s) {
        MoveReport r = report;
        r.clear();
        double rx = result.dx;
        double ry = result.dy;
        double rz = result.dz;
        // A non-finite step result is treated as no motion rather than moved into the level.
        if (!Double.isFinite(rx) || !Double.isFinite(ry) || !Double.isFinite(rz)) {
            rx = ry = rz = 0.0;
        }

        double bx = d.getX();
        double by = d.getY();
        double bz = d.getZ();
        boolean moved = rx != 0.0 || ry != 0.0 || rz != 0.0;
        if (moved) {
            // The requested move passes through PilotInteraction's clip before the entity moves.
            d.move(MoverType.SELF, PilotInteraction.INSTANCE.clip(d, s, new Vec3(rx, ry, rz)));
            PilotInteraction.INSTANCE.afterMove(d);
        }
        // The actual displacement is measured from the entity, so blocking by collision shows up
        // here.
        double ax = d.getX() - bx;
        double ay = d.getY() - by;
        double az = d.getZ() - bz;

        // An axis counts as hit when the actual motion differs from the
        // expected one; after an oblique contact the expected motion is the
        // slide delta reported by the entity instead of the requested one.
        r.requestedX = rx;
        r.requestedY = ry;
        r.requestedZ = rz;
        r.actualX = ax;
        r.actualY = ay;
        r.actualZ = az;
        double ex = rx;
        double ey = ry;
        double ez = rz;
        if (moved && d.obliqueContact()) {
            Vec3 normal = d.obliqueNormal();
            Vec3 wanted = d.obliqueDelta();
            r.contactNormalX = normal.x;
            r.contactNormalY = normal.y;
            r.contactNormalZ = normal.z;
            ex = wanted.x;
            ey = wanted.y;
            ez = wanted.z;
        }
        r.hitX = Math.abs(ax - ex) > HIT_EPSILON;
        r.hitY = Math.abs(ay - ey) > HIT_EPSILON;
        r.hitZ = Math.abs(az - ez) > HIT_EPSILON;

        // The surface look-up is a block-state query, so it is only done on
        // contact or while grounded.
        Telemetry t = s.telemetry();
        // The look-up runs on any hit or oblique contact, or while grounded.
        if (r.hitX || r.hitY || r.hitZ || r.obliqueContact() || t.grounded) {
            fillSurface(d, r);
        }
        if (t.grounded || t.sleeping) {
            r.supportGap = d.supportGap(SUPPORT_PROBE);
        }
        // The model receives requested and actual motion to react to contacts.
        s.afterMove(r);
        // Old position is set to the new one so rendering does not interpolate from the pre-slice
        // position.
        d.setOldPosAndRot();
    }

    /**
     * Reads grip and restitution from the block under the drone: honey is
     * sticky, slime is bouncy. An unloaded column keeps the defaults.
     */
    private void fillSurface(QuadcopterEntity d, MoveReport r) {
        BlockPos below = d.getBlockPosBelowThatAffectsMyMovement();
        if (!columnLoaded(d.level(), below.getX(), below.getZ())
                || d.level().isOutsideBuildHeight(below)) {
            return;
        }
        BlockState state = d.level().getBlockState(below);
        float slip = state.getBlock().getFriction();
        // 0.6 is stone and normalizes to 1.0; ice lands near 0.05
        r.surfaceGrip = Math.max(0.05, Math.min(1.5, (1.0 - slip) / 0.4));
        // Slime and honey override the friction-based values; other blocks leave restitution at
        // its default.
        if (state.is(Blocks.SLIME_BLOCK)) {
            r.surfaceRestitution = 0.8;
        } else if (state.is(Blocks.HONEY_BLOCK)) {
            r.surfaceRestitution = 0.0;
            r.surfaceGrip = 1.5;
        }
    }

    private void writeEntity(QuadcopterEntity d, DroneSim s) {
        Quaterniond q = result.orientation;
        // Undoes the half turn about Y that converts body to simulator frame.
        bodyOrientation.set((float) q.x, (float) q.y, (float) q.z, (float) q.w)
                .normalize()
                .rotateY((float) Math.PI);
        double com = -paramsOrDefault().hitboxFootOffset;
        comPosition.set(d.getX(), d.getY() + com, d.getZ());

        // Motor speeds as fractions of the maximum RPM, in rendered order;
        // packed only while armed.
        Telemetry t = s.telemetry();
        // Maximum angular speed in rad/s converted to RPM. Example: 3000 rad/s is about 28,648
        // RPM.
        double rpmMax = paramsOrDefault().omegaMax * 60.0 / (2.0 * Math.PI);
        float[] out = motorScratch;
        for (int i = 0; i < 4; i++) {
            // Rendered slot i reads simulator motor LAYOUT_TO_SIM[i]; rendered slot 0 reads
            // simulator motor 3.
            double rpm = t.motorRpm[LAYOUT_TO_SIM[i]];
            // Reverse spin counts by magnitude; a non-finite RPM or a non-positive maximum gives
            // 0. Fractions above 1 are not clamped here.
            out[i] = rpmMax > 0.0 && Double.isFinite(rpm)
                    ? (float) (Math.abs(rpm) / rpmMax) : 0.0f;
        }
        // Disarmed drones always upload zero motor speeds.
        motorsPacked = t.armed
                ? StateValidation.packMotors(out[0], out[1], out[2], out[3]) : 0;

        d.applyLocalState(bodyOrientation, t.armed,
                (float) t.batteryCharge, motorsPacked, ledsOff);
        float yaw = QuadcopterEntity.yawDegrees(bodyOrientation);
        d.setYRot(yaw);
        d.setOldPosAndRot();
    }

    private void pushState(QuadcopterEntity d, DroneSim s) {
        s.getVelocity(velocity);
        Telemetry t = s.telemetry();
        Quaternionf q = bodyOrientation;
        // The uploaded position is the entity's feet position, not the center of mass; the beeper
        // switch is read live.
        ClientNet.sendToServer(new DroneStateC2S(
                d.getId(), epoch,
                d.getX(), d.getY(), d.getZ(),
                q.x, q.y, q.z, q.w,
                (float) velocity.x, (float) velocity.y, (float) velocity.z,
                t.armed, (float) t.batteryCharge, motorsPacked, physicsModified, ledsOff,
                RadioState.INSTANCE.isActive(SwitchFunction.BEEPER)));
    }

    /**
     * Collects this slice's harmful impacts for the next upload, up to
     * {@link #MAX_PENDING_IMPACTS}.
     */
    private void collectImpacts(QuadcopterEntity d, DroneSim s) {
        ImpactLog impacts = s.impacts();
        DroneBuild build = d.build();
        // Harmful impacts are kept in slice order; once MAX_PENDING_IMPACTS are pending, later
        // ones are dropped until sendImpacts clears the list.
        for (int i = 0; i < impacts.size() && pendingImpacts.size() < MAX_PENDING_IMPACTS; ++i) {
            ImpactSample impact = impacts.get(i);
            if (CrashDamage.harmful(build, impact)) {
                pendingImpacts.add(impact);
            }
        }
    }

    /**
     * Uploads the pending impacts in batches of eight when crash damage is
     * enabled; the pending list is cleared either way.
     */
    private void sendImpacts(QuadcopterEntity d) {
        if (pendingImpacts.isEmpty()) {
            return;
        }
        float strength = ClientWorldRules.INSTANCE.crashDamageStrength();
        if (strength > 0.0f && ClientBus.inSession()) {
            // Batches of eight. Example: 13 pending impacts go out as 8 and 5.
            for (int from = 0; from < pendingImpacts.size(); from += 8) {
                int to = Math.min(pendingImpacts.size(), from + 8);
                ClientNet.sendToServer(new ImpactC2S(
                        d.getId(), epoch, strength,
                        new ArrayList<>(pendingImpacts.subList(from, to))));
            }
        }
        // Cleared even when nothing was sent, so impacts never pile up while crash damage is off
        // or outside a session.
        pendingImpacts.clear();
    }

    private void clearHardwareWear() {
        Arrays.fill(pendingHeatWear, 0.0f);
        pendingEscBurn = false;
        derateNotified = false;
    }

    /**
     * Uploads accumulated part damage: immediately after an ESC burn, heat
     * wear at most once per {@link #HARDWARE_SEND_NANOS}.
     */
    private void sendHardwareWear(QuadcopterEntity d, long now) {
        boolean heat = false;
        for (float v : pendingHeatWear) {
            heat |= v > 0f;
        }
        if (!heat && !pendingEscBurn) {
            return;
        }
        // Only an ESC burn bypasses the one-second spacing.
        if (!pendingEscBurn && now - lastHardwareSendNanos < HARDWARE_SEND_NANOS) {
            return;
        }
        // The send time is updated even when nothing is sent, so the spacing holds either way.
        lastHardwareSendNanos = now;
        if (ClientWorldRules.INSTANCE.crashDamage() && ClientBus.inSession()) {
            ClientNet.sendToServer(new HardwareWearC2S(
                    d.getId(), epoch, pendingEscBurn, pendingHeatWear.clone()));
        }
        // Cleared whether or not it was sent.
        Arrays.fill(pendingHeatWear, 0f);
        pendingEscBurn = false;
    }

    private void handleEvents(Minecraft mc, DroneSim s, long now) {
        EventQueue events = s.events();
        for (int i = 0; i < events.size(); ++i) {
            switch (events.type(i)) {
                case ARMED -> {
                    AudioHooks.beep(Beep.ARM);
                    // An ARMED event value above 0.5 marks an arm in turtle mode.
                    if (events.value(i) > 0.5) {
                        turtleFlip = true;
                        overlay(mc, Component.translatable("propwash.drone.turtle.armed"), 0xFFF0A030);
                    }
                }
                case DISARMED -> {
                    AudioHooks.beep(Beep.DISARM);
                    int reason = (int) events.value(i);
                    // Only a switch disarm keeps the latch; any other reason
                    // clears it so the drone does not rearm unasked.
                    if (reason != DisarmReason.SWITCH.ordinal()) armLatch = false;
                    turtleDisarmed(mc, reason);
                }
                case ARM_BLOCKED -> {
                    // A refused arm always releases the latch.
                    armLatch = false;
                    // In FPV the refusal is not shown as a toast.
                    if (!isFpv()) {
                        DroneSim current = sim;
                        // 25 degrees is the fallback tilt limit shown when the model is gone.
                        double maxAngle = current == null ? 25.0
                                : current.config().armMaxTiltDeg;
                        overlay(mc, blockedMessage((int) events.value(i), maxAngle), 0xFFF2665E);
                    }
                }
                case CRASH -> {
                    crashCount++;
                    AudioHooks.beep(Beep.CRASH);
                }
                case BATTERY_LOW, BATTERY_CRITICAL, PACK_DEPLETED -> {
                    AudioHooks.beep(Beep.LOW_BATTERY);
                    // Pushing the periodic beep back keeps batteryWarnings from beeping again
                    // right after the event beep.
                    nextLowBatteryBeep = now + LOW_BATTERY_INTERVAL;
                }
                case FAILSAFE -> {
                    if (!isFpv()) {
                        overlay(mc, Component.translatable("propwash.drone.failsafe"), 0xFFF2665E);
                    }
                }
                case ESC_BURNED -> {
                    pendingEscBurn = true;
                    AudioHooks.beep(Beep.CRASH);
                    overlay(mc, Component.translatable("propwash.drone.esc_burned",
                            (int) events.value(i), s.params().escMaxCells),
                            0xFFF2665E);
                }
                case MOTOR_THERMAL_WEAR -> {
                    // Heat wear is accumulated by rendered position, not simulator motor index.
                    int position = PartWear.positionOfSimMotor(events.motor(i));
                    pendingHeatWear[position] += (float) events.value(i);
                }
                case MOTOR_DERATE -> {
                    // The derate toast shows once; it is re-armed only by a low event value while
                    // telemetry no longer reports derating.
                    if (events.value(i) > 0.5 && !derateNotified) {
                        derateNotified = true;
                        overlay(mc, Component.translatable("propwash.drone.motor_derate"), 0xFFF0A030);
                    } else if (events.value(i) <= 0.5 && !s.telemetry().motorDerating) {
                        derateNotified = false;
                    }
                }
                default -> {
                }
            }
        }
    }

    /** Periodic battery warnings while armed. */
    private void batteryWarnings(DroneSim s, long now) {
        Telemetry t = s.telemetry();
        if (!t.armed) {
            return;
        }

        long interval = switch (t.batteryState) {
            case LOW -> LOW_BATTERY_INTERVAL;
            case CRITICAL, EMPTY -> CRITICAL_BATTERY_INTERVAL;
            default -> 0L;
        };
        // A zero nextLowBatteryBeep lets the first warning sound at once.
        if (interval > 0L && now >= nextLowBatteryBeep) {
            AudioHooks.beep(Beep.LOW_BATTERY);
            nextLowBatteryBeep = now + interval;
        }
    }

    /** Edge-detects the flip-over switch. Skipped while test input is active. */
    private void applySwitches(Minecraft mc, long now) {
        if (testSticks != null) {
            return;
        }
        RadioState radio = RadioState.INSTANCE;
        boolean flip = radio.isActive(SwitchFunction.FLIP_OVER);
        if (flip && !lastFlipSwitch) {
            flipUpright(mc);
        }
        lastFlipSwitch = flip;
    }

    /** Mirrors the LED switch into the session state. */
    private void applyLedSwitch() {
        boolean off = RadioState.INSTANCE.isActive(SwitchFunction.LEDS_OFF);
        if (off != ledsOff) {
            ledsOff = off;
            // Push the change with the next frame.
            lastSendNanos = 0L;
        }
    }

    private void toggleArm(Minecraft mc) {
        DroneSim s = sim;
        if (s == null) {
            return;
        }
        // Disarming clears the latch; without an active or remembered arm switch that alone
        // disarms via the next input.
        if (s.telemetry().armed) {
            armLatch = false;
            // An active arm switch would keep the drone armed: force the disarm.
            if (RadioState.INSTANCE.isActive(SwitchFunction.ARM) || heldArmSwitch) {
                s.forceDisarm(DisarmReason.FORCED);
            }
        } else {
            // Only the latch is set; the model arms when it sees the arm input in the next frame.
            armLatch = true;
        }
    }

    private void toggleMode3d(Minecraft mc) {
        Mode3dSelector.Block block = mode3dBlock();
        // Only LOCKED and FORBIDDEN stop the toggle; under RESCUE the latch still changes.
        if (block == Mode3dSelector.Block.LOCKED || block == Mode3dSelector.Block.FORBIDDEN) {
            // Recording the shown reason keeps announceMode3d from toasting the same block again.
            mode3dBlockShown = block;
            overlay(mc, mode3dBlockText(block), 0xFFF0A030);
            return;
        }
        boolean on = mode3d.toggle();
        RadioState radio = RadioState.INSTANCE;
        // When a readable radio switch disagrees with the key, say so.
        Boolean fromSwitch = radioUsable(radio) && testSticks == null
                ? Mode3dSelector.fromSwitches(radio.activeSwitches(), radio.readableSwitches()) : null;
        Component text = fromSwitch != null && fromSwitch != on
                ? Component.translatable(on
                ? "propwash.drone.mode3d.on_key_switch_off"
                : "propwash.drone.mode3d.off_key_switch_on")
                : Component.translatable(on ? "propwash.drone.mode3d.on" : "propwash.drone.mode3d.off");
        overlay(mc, text, on ? 0xFFF0A030 : 0xFF4EA1F3);
        // The key toast already told; the transition announcement must not repeat it.
        lastMode3dAnnounced = mode3d.active(InputConfig.get().mode3dUnlocked,
                mode3dAllowed(), RescueState.INSTANCE.active());
    }

    private void toggleTurtle(Minecraft mc) {
        boolean on = turtle.toggle();
        DroneSim s = sim;
        // Flying means armed for normal flight, not in a turtle arm.
        boolean flying = s != null && s.telemetry().armed && !s.turtleArmed();
        String key = !on
                ? "propwash.drone.turtle.off"
                : flying ? "propwash.drone.turtle.on_flying" : "propwash.drone.turtle.on";
        overlay(mc, Component.translatable(key), on ? 0xFFF0A030 : 0xFF4EA1F3);
    }

    /**
     * Announces the end of an armed turtle flip on disarm: either turtle was
     * switched off, or a disarm released the turtle key latch.
     */
    private void turtleDisarmed(Minecraft mc, int reason) {
        if (!turtleFlip) {
            return;
        }
        turtleFlip = false;
        // A TURTLE_OFF disarm always reports the end; other reasons report only if they released
        // the turtle key latch.
        if (reason == DisarmReason.TURTLE_OFF.ordinal()) {
            overlay(mc, Component.translatable("propwash.drone.turtle.ended"), 0xFF4EA1F3);
        } else if (turtle.releaseKey()) {
            overlay(mc, Component.translatable("propwash.drone.turtle.off"), 0xFF4EA1F3);
        }
    }

    /** Announces 3D throttle changes and block reasons once each. */
    private void announceMode3d(Minecraft mc) {
        boolean active = mode3dActive;
        if (active != lastMode3dAnnounced) {
            lastMode3dAnnounced = active;
            // Under test takeover the change is tracked but not toasted.
            if (testSticks == null) {
                overlay(mc, Component.translatable(
                        active ? "propwash.drone.mode3d.on" : "propwash.drone.mode3d.off"),
                        active ? 0xFFF0A030 : 0xFF4EA1F3);
            }
        }
        // Only a selected 3D mode reports why it is blocked.
        Mode3dSelector.Block block = mode3d.selected()
                ? mode3dBlock() : Mode3dSelector.Block.NONE;
        if (block != mode3dBlockShown) {
            mode3dBlockShown = block;
            if (block != Mode3dSelector.Block.NONE && testSticks == null) {
                overlay(mc, mode3dBlockText(block), 0xFFF0A030);
            }
        }
    }

    /** Status line for a 3D block reason, shared by toast and HUD. */
    public static Component mode3dBlockText(Mode3dSelector.Block block) {
        return switch (block) {
            case LOCKED -> Component.translatable("propwash.drone.mode3d.locked");
            case FORBIDDEN -> Component.translatable("propwash.drone.mode3d.forbidden");
            case RESCUE -> Component.translatable("propwash.drone.mode3d.rescue");
            // NONE has no block reason and maps to the plain "on" text.
            case NONE -> Component.translatable("propwash.drone.mode3d.on");
        };
    }

    private void toggleAltHold(Minecraft mc) {
        keyAltHold = !keyAltHold;
        if (!keyAltHold) {
            // Position hold needs altitude hold, so it is released too.
            keyPosHold = false;
        }
        overlay(mc, Component.translatable(
                        keyAltHold ? "propwash.drone.hold.alt_on" : "propwash.drone.hold.off"),
                0xFF4EA1F3);
    }

    private void togglePosHold(Minecraft mc) {
        keyPosHold = !keyPosHold;
        if (!keyPosHold) {
            overlay(mc, Component.translatable(
                            keyAltHold ? "propwash.drone.hold.alt_on" : "propwash.drone.hold.off"),
                    0xFF4EA1F3);
            return;
        }
        // Warn right away when position hold is not ready.
        DroneSim s = sim;
        Telemetry t = s == null ? null : s.telemetry();
        if (t != null && !t.posHoldReady) {
            overlay(mc, Component.translatable(
                    "propwash.drone.hold.no_gps", t.gpsSatellites), 0xFFF0A030);
            // Marks the denial as shown so holdWarnings does not repeat it.
            lastPosDenied = true;
        } else {
            overlay(mc, Component.translatable("propwash.drone.hold.pos_on"), 0xFF4EA1F3);
        }
    }

    /** Warns once when position hold becomes denied while armed in line of sight. */
    private void holdWarnings(Minecraft mc, DroneSim s) {
        Telemetry t = s.telemetry();
        boolean denied = t.posHoldDenied && t.armed;
        // Only warns on the change to denied, and only in line-of-sight mode.
        if (denied && !lastPosDenied && mode == PilotMode.LINE_OF_SIGHT) {
            overlay(mc, Component.translatable(
                    "propwash.drone.hold.no_gps", t.gpsSatellites), 0xFFF0A030);
        }
        lastPosDenied = denied;
    }

    private void selectMode(Minecraft mc, StabMode mode) {
        // When a readable radio mode switch selects another mode, the toast
        // names both.
        modes.select(mode);
        RadioState radio = RadioState.INSTANCE;
        StabMode fromSwitches = radioUsable(radio) && testSticks == null
                ? FlightModeSelector.fromSwitches(radio.activeSwitches(), radio.readableSwitches()) : null;
        Component text = fromSwitches != null && fromSwitches != mode
                ? Component.translatable("propwash.drone.mode.changed_switch",
                modeName(mode), modeName(fromSwitches))
                : Component.translatable("propwash.drone.mode.changed", modeName(mode));
        overlay(mc, text, 0xFF4EA1F3);
    }

    /** The display name of a flight mode, shared by the toast and the status line. */
    public static Component modeName(StabMode mode) {
        // The key is built from the enum name, e.g. ACRO gives "propwash.drone.mode.acro".
        return Component.translatable("propwash.drone.mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Self-right: resets the model upright at the current position, keeping
     * the heading. Refused while armed or moving; clears the arm latch.
     *
     * @return whether a flip took place
     */
    public boolean flipUpright(Minecraft mc) {
        DroneSim s = sim;
        QuadcopterEntity d = drone;
        if (s == null || d == null) {
            return false;
        }

        Telemetry t = s.telemetry();
        if (t.armed) {
            overlay(mc, Component.translatable("propwash.drone.flip.armed"), 0xFFF2665E);
            return false;
        }
        // Speed above 1.0 refuses the flip.
        if (t.speed > 1.0) {
            overlay(mc, Component.translatable("propwash.drone.flip.moving"), 0xFFF2665E);
            return false;
        }

        // Heading = projection of the body forward axis onto the ground plane.
        s.getAttitude(simOrientation);
        Quaterniond q = simOrientation;
        // Forward axis of the attitude projected onto X and Z. Example: the identity rotation
        // gives fx 0, fz 1 and heading 0.
        double fx = 2.0 * (q.x * q.z + q.w * q.y);
        double fz = 1.0 - 2.0 * (q.x * q.x + q.y * q.y);
        double heading = Math.atan2(fx, fz);
        // Forward axis nearly vertical: the projection is degenerate.
        if (fx * fx + fz * fz < 1.0e-6) {
            heading = Math.toRadians(t.headingDeg);
        }

        // Re-seat at the current position with the center of mass offset.
        double com = -paramsOrDefault().hitboxFootOffset;
        // The model is reset at the current feet position raised by the center-of-mass offset.
        s.reset(d.getX(), d.getY() + com, d.getZ(), heading);

        armLatch = false;

        overlay(mc, Component.translatable("propwash.drone.flip.done"), 0xFF5BC85B);
        return true;
    }

    /** Localized arm refusal listing the active blockers. */
    static Component blockedMessage(int mask, double maxAngle) {
        MutableComponent list = Component.empty();
        boolean first = true;
        // Blockers are listed in enum order; an empty mask yields an empty list.
        for (ArmBlocker blocker : ArmBlocker.values()) {
            if (blocker.isSet(mask)) {
                if (!first) {
                    list.append(", ");
                }
                if (blocker == ArmBlocker.TILTED) {
                    list.append(Component.translatable(
                            "propwash.drone.arm_blocker.tilted_limit",
                            Math.round(maxAngle)));
                } else {
                    list.append(Component.translatable(
                            "propwash.drone.arm_blocker." + blocker.name().toLowerCase(Locale.ROOT)));
                }
                first = false;
            }
        }
        return Component.translatable("propwash.drone.arm_blocked", list);
    }

    private static void overlay(Minecraft mc, Component message, int accent) {
        // Without a player no toast is shown; all messages share one toast channel.
        if (mc.player != null) {
            ThemedToast.show(mc.gui.toastManager(), TOAST_TOKEN, message, null, accent, TOAST_MILLIS);
        }
    }

    /** Whether the given UUID is the local player's. */
    static boolean isLocalPlayer(UUID uuid) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(uuid);
    }
}
