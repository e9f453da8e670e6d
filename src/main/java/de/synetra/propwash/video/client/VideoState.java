package de.synetra.propwash.video.client;

import com.mojang.blaze3d.platform.Monitor;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.relay.client.RelayClient;
import de.synetra.propwash.relay.client.RelayVideo;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.video.DigitalProfile;
import de.synetra.propwash.video.DisplayLatency;
import de.synetra.propwash.video.EffectParams;
import de.synetra.propwash.video.FeedInput;
import de.synetra.propwash.video.FeedLook;
import de.synetra.propwash.video.FeedModel;
import de.synetra.propwash.video.FisheyeLens;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.ImageArea;
import de.synetra.propwash.video.LatencyChain;
import de.synetra.propwash.video.LinkBudget;
import de.synetra.propwash.video.Multipath;
import de.synetra.propwash.video.PoseHistory;
import de.synetra.propwash.video.VtxTables;
import de.synetra.propwash.video.link.ObstructionScan;

import java.util.Arrays;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * The resolved FPV link, rebuilt per frame from the flown drone, a spectated
 * one, or a test drone - the same code path for all of them.
 *
 * <p>It owns the client {@link PoseHistory}: the pose is sampled back in time
 * by the feed model's latency.
 */
public final class VideoState {

    /**
     * At or above this no-signal level the picture is treated as lost.
     */
    public static final float LOST_LEVEL = 0.5f;

    /**
     * Single client-wide instance; every frame, tick and render read goes through it, so one link
     * session exists at a time.
     */
    public static final VideoState INSTANCE = new VideoState();

    /** Poses kept for delayed reconstruction. */
    private static final int HISTORY_CAPACITY = 8192;

    /**
     * Time constant of the rendered signal: a fade takes a moment to come back.
     */
    private static final double QUALITY_TAU_SECONDS = 0.08;

    /**
     * Upper bound on obstruction cells walked per tick - the trace work spreads
     * over however many ticks it takes rather than spiking one.
     */
    private static final int CELL_BUDGET_PER_TICK = 24_000;

    /** Per-tick smoothing factor for multipath transitions. */
    private static final float MULTIPATH_SMOOTHING = 0.3f;

    /** Display-refresh poll interval: the refresh rate can change live. */
    private static final long REFRESH_POLL_NANOS = 1_000_000_000L;

    /** Sentinel for an unset timestamp. */
    private static final long NONE = Long.MIN_VALUE;

    private final PoseHistory poses = new PoseHistory(HISTORY_CAPACITY);
    /**
     * The feed model carries the picture effects and the latency curve that latencyAt and params()
     * report.
     */
    private final FeedModel feed = new FeedModel(0x5EED_F00DL);
    private final FeedInput input = new FeedInput();
    private final ObstructionScan scan = new ObstructionScan();
    /**
     * Per-ray losses copied out of each completed scan; only the first representativeCount slots
     * are valid.
     */
    private final double[] representative = new double[5];
    private final ClientBlockLoss blockLoss = new ClientBlockLoss();
    private final RelayVideo relay = new RelayVideo();
    private final DisplayLatency display = new DisplayLatency();
    private final LatencyChain chain = new LatencyChain();
    /** Last refresh-rate poll; {@link #NONE} until the first frame. */
    private long refreshPolledNanos = NONE;
    /** Frame awaiting its presentation timestamp; {@link #NONE} when all presented. */
    private long pendingFrameNanos = NONE;
    /** Frame the pending display slot is armed for; {@link #NONE} when not armed. */
    private long armedFrameNanos = NONE;
    /**
     * Chain terms latched by sampleDisplayed for the armed frame and consumed once by presented.
     */
    private long pendingInputAgeNanos;
    private long pendingSimNanos;
    private long pendingSystemNanos;
    private long pendingAppliedNanos;
    /** This frame's sim-time contributions, latched by {@link #simFrame}. */
    private long simInputAgeNanos;
    /**
     * Kept across frames, so a frame that skips simFrame arms the previous values.
     */
    private long simPendingNanos;
    /** Timeline position this frame's pose reconstruction sampled at. */
    private long sampleNanos;

    private @Nullable QuadcopterEntity source;

    /** Sandbox drone; consulted only when no real drone is flown or watched. */
    private @Nullable QuadcopterEntity testSource;

    /**
     * Test-only goggles override: while {@linkplain #testReceiverSet set}, used
     * in place of whatever is worn (null = "no goggles").
     */
    private boolean testReceiverSet;
    private @Nullable VideoSystem testReceiver;
    private LinkStatus status = LinkStatus.INACTIVE;
    private @Nullable VideoSystem system;
    private @Nullable VideoSystem receiver;
    private @Nullable VideoType videoType;
    private boolean creative;
    private float quality;
    /** Instantaneous quality before smoothing. */
    private float rawQuality;
    private double distance;
    /** Scan loss while obstruction applies, else 0. */
    private double obstructionDb;
    /** Rated headroom after obstruction, unclamped; NaN when no session is active. */
    private double ratedMarginDb = Double.NaN;
    private double powerGainDb;
    /** Whole-bundle loss of the latest completed scan. */
    private double scanLossDb;
    /** Loss of the centre ray alone in the latest completed scan. */
    private double scanCenterLossDb;
    /** Populated slots of {@link #representative}. */
    private int representativeCount;
    /** Scan time spent per tick, for dev surfaces. */
    private long scanTickNanos;
    private long scanTickNanosMax;
    private long scanTickNanosTotal;
    private long scanTicks;
    private int scanRounds;
    private int scanRoundRays;
    private int scanRoundCells;
    private float multipath;
    private boolean relayUsed;
    private float directQuality;
    /**
     * Negative means no override; onFrame treats only values of 0 or more as forced quality.
     */
    private float testQuality = -1.0f;
    private @Nullable VideoSystem testTransmitter;

    /**
     * Zero until the first frame, which then runs with dt = 0.
     */
    private long physicsFrameNanos;
    private long activeSinceNanos;

    private VideoState() {
    }

    // --- read side (render feature state provider, HUD, compat) ---

    /** @return the VTX system of the flown drone, or null when not connected */
    public @Nullable VideoSystem system() {
        return status == LinkStatus.CONNECTED ? system : null;
    }

    /** @return the smoothed signal quality in [0, 1], 0 when not connected */
    public float signalQuality() {
        return status == LinkStatus.CONNECTED ? quality : 0f;
    }

    /**
     * @return the modelled video latency in nanoseconds right now, 0 when no
     *         session is active
     */
    public long latencyNanos() {
        return latencyNanosAt(Util.getNanos());
    }

    /**
     * The modelled latency at an explicit timestamp, 0 when no session is active.
     */
    public long latencyNanosAt(long frameNanos) {
        if (status == LinkStatus.INACTIVE) {
            return 0L;
        }
        // Negative model latency is clamped, so callers never sample into the future.
        return Math.max(0L, feed.latencyAt(frameNanos));
    }

    /** Records a client-tick pose snapshot into the history. */
    public void record(long nanos, double x, double y, double z, Quaternionf orientation) {
        poses.record(nanos, x, y, z, orientation);
    }

    /**
     * Reconstructs the pose at {@code targetNanos}.
     *
     * @see PoseHistory#sample
     */
    public boolean sample(long targetNanos, Vector3d outPos, Quaternionf outOrientation) {
        return poses.sample(targetNanos, outPos, outOrientation);
    }

    /**
     * Reconstructs the pose for the frame displayed at {@code frameNanos}: the
     * model latency as applied by the display slot. The first call for a frame
     * arms the chain terms that {@link #presented} completes.
     */
    public boolean sampleDisplayed(long frameNanos, Vector3d outPos, Quaternionf outOrientation) {
        long system = status == LinkStatus.INACTIVE ? 0L : Math.max(0L, feed.latencyAt(frameNanos));
        // The display slot sees every call, including repeat samples for the same frame.
        display.frameStart(frameNanos);
        long applied = display.applied(system);
        // Later samples of the same frame still update sampleNanos, but the latched chain terms
        // stay those of the first call.
        if (frameNanos != armedFrameNanos) {
            // Fresh slot: arm this frame's chain terms once, even if sampled again.
            armedFrameNanos = frameNanos;
            pendingFrameNanos = frameNanos;
            pendingSystemNanos = system;
            pendingAppliedNanos = applied;
            pendingInputAgeNanos = simInputAgeNanos;
            pendingSimNanos = simPendingNanos;
        }
        // Example: a frame at 1,000,000,000 ns with 30 ms applied latency samples the pose at
        // 970,000,000 ns.
        sampleNanos = frameNanos - applied;
        return poses.sample(sampleNanos, outPos, outOrientation);
    }

    /**
     * @return the timeline position of the last displayed-pose reconstruction
     */
    public long lastSampleNanos() {
        return sampleNanos;
    }

    /**
     * Latches this frame's sim-time latency contributions (input age, pending
     * time), clamped to non-negative.
     */
    public void simFrame(long inputAgeNanos, long pendingNanos) {
        simInputAgeNanos = Math.max(0L, inputAgeNanos);
        simPendingNanos = Math.max(0L, pendingNanos);
    }

    /**
     * The frame armed by {@link #sampleDisplayed} is now on screen: feeds the
     * display and assembles the measurement chain.
     */
    public void presented(long scanoutNanos) {
        long frame = pendingFrameNanos;
        // The display always sees the scanout, even when no frame is pending.
        display.presented(scanoutNanos);
        // A scanout stamped before the pending frame started is not taken as that frame's
        // presentation; the frame stays pending.
        if (frame != NONE && scanoutNanos >= frame) {
            pendingFrameNanos = NONE;
            // The fifth term is frame start to scanout, e.g. frame at 100 ms and scanout at 116 ms
            // give 16 ms.
            chain.frame(pendingInputAgeNanos, pendingSimNanos,
                    pendingSystemNanos, pendingAppliedNanos, scanoutNanos - frame,
                    display.scanoutNanos());
        }
    }

    public DisplayLatency displayLatency() {
        return display;
    }

    /** The display-chain assembly, filled by {@link #presented}. */
    public LatencyChain latencyChain() {
        return chain;
    }

    /**
     * @return the current model latency as applied by the display
     */
    public long appliedLatencyNanos() {
        return display.applied(latencyNanos());
    }

    /**
     * Marks the time as a reconstruction discontinuity (see {@link PoseHistory#cut}).
     */
    public void cut(long nowNanos) {
        poses.cut(nowNanos);
    }

    // --- state side ---

    public LinkStatus status() {
        return status;
    }

    public boolean active() {
        return status != LinkStatus.INACTIVE;
    }

    /**
     * @return the worn goggles' system while a session is active, else null
     */
    public @Nullable VideoSystem receiver() {
        return status == LinkStatus.INACTIVE ? null : receiver;
    }

    /**
     * @return the goggles a viewer wears: the test override while set, else
     *         the worn goggles' system
     *
     * @see ContentIds#wornGogglesSystem
     */
    public @Nullable VideoSystem goggles(@Nullable LivingEntity wearer) {
        if (testReceiverSet) {
            return testReceiver;
        }
        return wearer == null ? null : ContentIds.wornGogglesSystem(wearer).orElse(null);
    }

    /**
     * @return the active camera's VTX type, null when no session is active
     */
    public @Nullable VideoType videoType() {
        return status == LinkStatus.INACTIVE ? null : videoType;
    }

    public boolean creative() {
        return status != LinkStatus.INACTIVE && creative;
    }

    public double distanceBlocks() {
        return status == LinkStatus.INACTIVE ? 0.0 : distance;
    }

    public double obstructionDb() {
        return status == LinkStatus.INACTIVE ? 0.0 : obstructionDb;
    }

    /**
     * Whole-bundle path loss of the latest scan.
     *
     * @param drone the drone asked about; the scan is the active session's, so
     *              any other drone reports {@code NaN}.
     */
    public double pathLossDb(@Nullable QuadcopterEntity drone) {
        // Identity comparison: only the exact entity being scanned gets a loss value.
        return drone != null && status != LinkStatus.INACTIVE && drone == source ? scanLossDb : Double.NaN;
    }

    /**
     * Rated headroom after obstruction loss (unclamped dB); NaN for any drone
     * other than the active session's.
     */
    public double ratedMarginDb(@Nullable QuadcopterEntity drone) {
        return drone != null && status != LinkStatus.INACTIVE && drone == source ? ratedMarginDb : Double.NaN;
    }

    /**
     * The transmit gain in dB relative to factory power; 0 for creative
     * goggles or no session.
     */
    public double powerGainDb() {
        return status == LinkStatus.INACTIVE ? 0.0 : powerGainDb;
    }

    /**
     * @return whether the no-signal level has saturated
     */
    public boolean noSignal() {
        // Values from 0.999 up count as saturated, so the level need not reach exactly 1.
        return status != LinkStatus.INACTIVE && feed.params().noSignal >= 0.999f;
    }

    /**
     * Whether the picture reads as lost rather than merely poor.
     */
    public boolean videoLost() {
        return status != LinkStatus.INACTIVE && feed.params().noSignal >= LOST_LEVEL;
    }

    /**
     * The rendered noise level: max(noise, no-signal), clamped to [0, 1].
     */
    public float noiseLevel() {
        if (status == LinkStatus.INACTIVE) return 0f;
        EffectParams p = feed.params();
        return Math.clamp(Math.max(p.noise, p.noSignal), 0f, 1f);
    }

    /** @return the relay hops in the used route, 0 for direct links / no session */
    public int relayHops() {
        return status == LinkStatus.CONNECTED && relayUsed ? relay.relays() : 0;
    }

    /**
     * @return the quality of the route's hop at {@code index}; 0 outside a
     *         connected relay session or for a hop the route does not have.
     */
    public float relayHopQuality(int index) {
        VideoSystem tx = system;
        // Indices 0 through relays() are accepted: a route with n relays has n + 1 hops.
        if (relayHops() == 0 || tx == null || index < 0 || index > relay.relays()) {
            return 0f;
        }
        return (float) relay.hopQuality(tx, index);
    }

    /**
     * @return the direct-link quality; 0 outside a connected session.
     */
    public float directQuality() {
        return status == LinkStatus.CONNECTED ? directQuality : 0f;
    }

    public RelayVideo relay() {
        return relay;
    }

    public boolean frozen() {
        return status == LinkStatus.CONNECTED && feed.frozen();
    }

    /** Analog OSD wobble; 0 when not analog or not connected. */
    public float osdShift() {
        return status == LinkStatus.CONNECTED && system == VideoSystem.ANALOG ? feed.params().osdShift : 0f;
    }

    public int bufferedPoses() {
        return poses.size();
    }

    /**
     * @return the vertical FOV for FPV or spectating, else -1
     */
    public float fpvFov() {
        return fov(false);
    }

    /**
     * @return the vertical FOV for FPV or spectating, else -1; also latches the
     *         resolved lens onto {@link FpvLens}
     */
    public float cameraFov() {
        return fov(true);
    }

    /**
     * The field the screen renders, degrees: the latched lens's
     * centre-equivalent field, else {@link #fpvFov()}.
     */
    public float displayFov() {
        FisheyeLens lens = FpvLens.INSTANCE.rendered();
        return lens != null ? (float) lens.centreEquivalentVerticalDeg() : fpvFov();
    }

    /**
     * Resolves the vertical field from the horizontal FOV for the real window
     * size; outside FPV and spectating, returns -1.
     */
    private float fov(boolean camera) {
        if (!PilotSession.INSTANCE.isFpv() && !FpvView.spectating()) {
            // Leaving FPV clears the latched lens so displayFov falls back to fpvFov.
            if (camera) FpvLens.INSTANCE.latch(null);
            return -1.0f;
        }

        Minecraft mc = Minecraft.getInstance();
        int w = mc.getWindow().getWidth();
        int h = mc.getWindow().getHeight();
        double hFov = horizontalFov();
        if (w <= 0 || h <= 0) {
            // No window size yet: assume 16:9.
            if (camera) FpvLens.INSTANCE.latch(null);
            return FovMath.verticalFromHorizontal(hFov, 16.0 / 9.0);
        }

        // A null lens means no fisheye applies; the plain conversion then uses the image area's
        // aspect.
        ImageArea area = FpvImage.area(w, h);
        FisheyeLens lens = FpvLens.INSTANCE.lens(hFov, area);
        if (camera) FpvLens.INSTANCE.latch(lens);
        return lens != null
                ? (float) lens.renderVerticalDeg()
                : FovMath.verticalFromHorizontal(hFov, area.spanAspect());
    }

    /**
     * @return the effective horizontal field of view in degrees
     */
    public double horizontalFov() {
        Minecraft mc = Minecraft.getInstance();
        VideoSystem gear = receiver;
        // Before a session has set receiver, the worn goggles still decide the field.
        if (gear == null && mc.player != null) {
            gear = ContentIds.wornGogglesSystem(mc.player).orElse(null);
        }

        QuadcopterEntity drone = resolveSource();
        return VideoSettings.get().horizontalFov(
                gear, drone != null ? drone.build().flight().video() : videoType()
        );
    }

    /**
     * @return the current source drone's camera VTX type while it exists, else
     *         the session's; null when neither applies
     */
    public @Nullable VideoType camera() {
        QuadcopterEntity drone = resolveSource();
        return drone != null ? drone.build().video() : videoType();
    }

    // Package-private render/HUD internals.

    EffectParams params() {
        return feed.params();
    }

    @Nullable QuadcopterEntity source() {
        return status == LinkStatus.INACTIVE ? null : source;
    }

    long activeSinceNanos() {
        return activeSinceNanos;
    }

    long raysTraced() {
        return scan.raysTraced();
    }

    long scanTickNanos() {
        return scanTickNanos;
    }

    long scanTickNanosMax() {
        return scanTickNanosMax;
    }

    double scanTickNanosAverage() {
        return scanTicks == 0L ? 0.0 : (double) scanTickNanosTotal / scanTicks;
    }

    /** Scan rounds completed since the last {@link #resetScanStats}. */
    int scanRounds() {
        return scanRounds;
    }

    /** Rays in the latest completed round. */
    int scanRoundRays() {
        return scanRoundRays;
    }

    /** Obstruction cells walked in the latest completed round. */
    int scanRoundCells() {
        return scanRoundCells;
    }

    double scanLossDb() {
        return scanLossDb;
    }

    double scanCenterLossDb() {
        return scanCenterLossDb;
    }

    /** Zeroes the scan counters. */
    void resetScanStats() {
        scanTickNanos = 0L;
        scanTickNanosMax = 0L;
        scanTickNanosTotal = 0L;
        scanTicks = 0L;
        scanRounds = 0;
    }

    float rawQuality() {
        return rawQuality;
    }

    float multipath() {
        return status == LinkStatus.INACTIVE ? 0f : multipath;
    }

    FeedModel feed() {
        return feed;
    }

    // --- test overrides ---

    void overrideTestQuality(float value) {
        // NaN clears the override; values are capped at 1, and a negative value also leaves the
        // link unforced.
        testQuality = Float.isNaN(value) ? -1f : Math.min(value, 1f);
    }

    void overrideTestTransmitter(@Nullable VideoSystem tx) {
        testTransmitter = tx;
    }

    void attachTestSource(@Nullable QuadcopterEntity drone) {
        testSource = drone;
    }

    void overrideTestReceiver(boolean set, @Nullable VideoSystem rx) {
        testReceiverSet = set;
        // Clearing the flag also drops the stored goggles, so a later set without a system means
        // "no goggles".
        testReceiver = set ? rx : null;
    }

    void clearPoses() {
        poses.clear();
    }

    // --- frame ticking ---

    void onFrame(Minecraft mc, DeltaTracker deltaTracker) {
        long now = Util.getNanos();
        pollRefreshRate(mc, now);
        // dt is clamped to [0, 0.25] s: a one-second hitch advances smoothing by only 0.25 s, and
        // a backwards clock gives 0.
        double dt = physicsFrameNanos == 0L
                ? 0.0
                : Math.min(Math.max((now - physicsFrameNanos) * 1e-9, 0.0), 0.25);
        physicsFrameNanos = now;

        LocalPlayer player = mc.player;
        QuadcopterEntity drone = resolveSource();
        // A removed drone or one in another level ends the session, clearing poses and scan state.
        if (drone == null || player == null || mc.level == null
                || drone.isRemoved() || drone.level() != mc.level) {
            if (status != LinkStatus.INACTIVE) deactivate();
            return;
        }

        // A new source restarts the session: quality, multipath, feed and relay reset, and a fresh
        // scan is seeded.
        if (status == LinkStatus.INACTIVE || drone != source) {
            begin(mc, drone, now);
        }

        // Goggles and transmitter are re-read every frame, not frozen at session start.
        VideoConfig config = VideoSettings.get();
        VideoType videoType = drone.build().video();
        VideoSystem transmitterSystem = testTransmitter != null ? testTransmitter : videoType.system;
        VideoSystem gear = goggles(player);
        this.videoType = videoType;
        this.system = transmitterSystem;
        this.receiver = gear;
        // Goggles missing gives NO_GOGGLES before compatibility is checked; creative goggles are
        // handled by receives like any other system.
        status = gear == null
                ? LinkStatus.NO_GOGGLES
                : gear.receives(transmitterSystem) ? LinkStatus.CONNECTED : LinkStatus.WRONG_SYSTEM;
        creative = gear == VideoSystem.CREATIVE;

        // range() reads creative and system, so it must run after both are set above.
        double range = range(config, videoType);
        distance = player.getEyePosition().distanceTo(antenna(drone));
        obstructionDb = obstructs(config) ? scanLossDb : 0.0;
        double powerGain = creative ? 0.0 : VtxRuntime.INSTANCE.gainDb(drone);
        powerGainDb = powerGain;
        // Power gain scales range as an amplitude ratio: +6 dB gives 10^(6/20), about 2.0 times
        // the range.
        double effectiveRange = powerGain == 0.0 ? range : range * Math.pow(10.0, powerGain / 20.0);
        // The rated margin uses the unboosted range; a negative obstruction value never adds
        // headroom.
        double marginDb = LinkBudget.marginDb(distance, range) - Math.max(0.0, obstructionDb);

        boolean connected = status == LinkStatus.CONNECTED;
        // A forced quality bypasses the budget, relay and smoothing, and also zeroes multipath
        // below.
        boolean overridden = testQuality >= 0f;
        relayUsed = false;
        if (!connected) {
            rawQuality = 0f;
            directQuality = 0f;
            quality = 0f;
        } else if (overridden) {
            rawQuality = testQuality;
            directQuality = testQuality;
            quality = testQuality;
        } else {
            directQuality = (float) LinkBudget.quality(
                    transmitterSystem, distance, effectiveRange, obstructionDb
            );
            rawQuality = directQuality;
            // A relay route is kept only when it beats the direct link.
            if (relay.solve(player.getEyePosition(), antenna(drone), transmitterSystem,
                    effectiveRange, obstructs(config))) {
                // The relay's margin has the power gain taken off to match the rated scale, and is
                // kept whenever it is better, even if the relayed quality is not.
                marginDb = Math.max(marginDb, relay.marginDb() - powerGain);
                float relayed = (float) relay.quality(transmitterSystem);
                if (relayed > directQuality) {
                    rawQuality = relayed;
                    relayUsed = true;
                }
            }
            // Exponential smoothing: at 60 fps dt is about 0.0167 s, so blend is 1 - e^(-0.208),
            // about 0.19 per frame; on the first frame dt = 0 keeps quality unchanged.
            float blend = (float) (1.0 - Math.exp(-dt / QUALITY_TAU_SECONDS));
            quality += (rawQuality - quality) * blend;
        }
        ratedMarginDb = marginDb;

        FeedInput in = input;
        // Creative with unlimited range renders clean.
        in.look = creative && Double.isInfinite(range) ? FeedLook.CLEAN : FeedLook.of(transmitterSystem);
        // Only digital transmitters derive a profile from their latency; others get the adaptive
        // one.
        in.digitalProfile = videoType.system == VideoSystem.DIGITAL
                ? DigitalProfile.of(videoType.latencyMs) : DigitalProfile.ADAPTIVE;
        in.connected = connected;
        // Snow appears with analog goggles, or with creative goggles watching an analog
        // transmitter.
        in.snowOnLoss = gear == VideoSystem.ANALOG
                || (gear == VideoSystem.CREATIVE && transmitterSystem == VideoSystem.ANALOG);
        in.quality = quality;
        in.imageQuality = creative ? 1.0f : (float) videoType.imageQuality;
        // Config latency is in milliseconds; the feed takes nanoseconds.
        in.baseLatencyNanos = config.latencyMs(gear, videoType.latencyMs) * 1_000_000L;
        in.strength = config.effectStrength;
        in.reduceFlicker = config.reduceFlicker;
        in.extraNoise = config.extraNoise(gear);
        in.cameraCondition = drone.wear().video();
        // Multipath only affects the picture while obstruction is enabled and quality is not
        // forced.
        in.multipath = overridden || !obstructs(config) ? 0f : multipath;

        // Runs last, after every input field above is filled for this frame.
        feed.update(now, in);
    }

    /**
     * Mirrors the best monitor's refresh rate into the display latency model,
     * polled at most once per {@link #REFRESH_POLL_NANOS}.
     */
    private void pollRefreshRate(Minecraft mc, long now) {
        // The first frame always polls because the timestamp starts at NONE.
        if (refreshPolledNanos != NONE && now - refreshPolledNanos < REFRESH_POLL_NANOS) return;
        refreshPolledNanos = now;
        Monitor monitor = mc.getWindow().findBestMonitor();
        // Without a monitor, assume 60Hz until the next poll.
        display.refreshHz(monitor == null ? 60.0 : monitor.currentMode().getRefreshRate());
    }

    /**
     * Advances the obstruction scan within the per-tick cell budget, updates
     * the relay route and the multipath factor.
     */
    void onTick(Minecraft mc) {
        // Uses the session fixed by onFrame rather than re-resolving, so ticks never start or
        // switch a session.
        QuadcopterEntity drone = source;
        LocalPlayer player = mc.player;
        if (status == LinkStatus.INACTIVE || drone == null || player == null || mc.level == null) {
            return;
        }
        // Rebound every tick so block lookups follow the current level.
        blockLoss.bind(mc.level);
        long start = Util.getNanos();
        // A finished scan restarts from the current eye and antenna positions, so the loss
        // reflects movement one round late.
        if (scan.complete()) {
            startScan(player, drone);
        }
        // True only when a round finishes within this tick's cell budget; partial rounds publish
        // nothing.
        if (scan.advance(blockLoss, CELL_BUDGET_PER_TICK)) {
            publishScan();
        }
        // Infinite range needs no relays, and non-connected sessions drop any route.
        if (status == LinkStatus.CONNECTED && !Double.isInfinite(range(VideoSettings.get(), drone.build().video()))) {
            relay.tick(mc.level, player.getEyePosition(), antenna(drone), blockLoss,
                    RelayClient.relayLimit());
        } else {
            relay.clear();
        }
        // Timing covers scan and relay work, not multipath.
        long spent = Util.getNanos() - start;
        scanTickNanos = spent;
        scanTickNanosMax = Math.max(scanTickNanosMax, spent);
        scanTickNanosTotal += spent;
        scanTicks += 1L;
        updateMultipath(player, drone);
    }

    // --- source resolution ---

    private @Nullable QuadcopterEntity resolveSource() {
        PilotSession session = PilotSession.INSTANCE;
        // A flown drone wins; an FPV session without a drone falls through.
        if (session.isFpv()) {
            QuadcopterEntity drone = session.drone();
            if (drone != null) return drone;
        }
        // A spectated drone is used only while no pilot session is active; the
        // sandbox drone comes last.
        if (!session.isActive()) {
            QuadcopterEntity spectated = SpectateSession.INSTANCE.drone();
            if (spectated != null) return spectated;
        }
        return testSource;
    }

    // --- session lifecycle ---

    private void begin(Minecraft mc, QuadcopterEntity drone, long now) {
        // Poses of a different drone must not be replayed.
        boolean sourceChanged = source != null && source != drone;
        relay.clear();
        relayUsed = false;
        source = drone;
        status = LinkStatus.CONNECTED;
        quality = 0f;
        rawQuality = 0f;
        multipath = 0f;
        activeSinceNanos = now;
        feed.reset();
        VideoPass.INSTANCE.retryAfterCompileFailure();
        if (sourceChanged) poses.clear();

        // Seed the scan with a full evaluation so the first loss read is real.
        blockLoss.bind(mc.level);
        LocalPlayer player = mc.player;
        if (player != null) {
            startScan(player, drone);
            // Evaluates the whole scan at once instead of spreading it over ticks, so loss is
            // available immediately.
            scan.evaluate(blockLoss);
            publishScan();
        }
    }

    private void deactivate() {
        status = LinkStatus.INACTIVE;
        source = null;
        system = null;
        receiver = null;
        videoType = null;
        creative = false;
        quality = 0f;
        rawQuality = 0f;
        distance = 0.0;
        obstructionDb = 0.0;
        ratedMarginDb = Double.NaN;
        powerGainDb = 0.0;
        multipath = 0f;
        relay.clear();
        relayUsed = false;
        directQuality = 0f;
        scan.clear();
        scanLossDb = 0.0;
        scanCenterLossDb = 0.0;
        representativeCount = 0;
        Arrays.fill(representative, 0.0);
        // Unbinding the level drops the reference to it while no session is active.
        blockLoss.bind(null);
        feed.reset();
        poses.clear();
    }

    private double scanRange(VideoConfig config, VideoType type) {
        // Creative takes the larger of the type's and the configured creative range; otherwise the
        // type's range is stretched by its table's reach factor.
        return creative
                ? Math.max(type.rangeBlocks, config.creativeRangeBlocks)
                : type.rangeBlocks * VtxTables.of(type).maxReachFactor();
    }

    /**
     * @return the session's link range in blocks: the configured creative range
     *         for creative goggles, {@link Double#POSITIVE_INFINITY} when the
     *         world grants the transmitter infinite range, else the type's range
     */
    private double range(VideoConfig config, VideoType type) {
        // Creative is checked first, so world infinite-range rules never apply to creative
        // goggles.
        if (creative) {
            return config.rangeBlocks(VideoSystem.CREATIVE, type.rangeBlocks);
        }
        if (system != null && ClientWorldRules.INSTANCE.infiniteRange(system)) {
            return Double.POSITIVE_INFINITY;
        }
        return type.rangeBlocks;
    }

    private boolean obstructs(VideoConfig config) {
        // Non-creative goggles pass null, leaving the choice to the config's default rule.
        return config.obstructs(creative ? VideoSystem.CREATIVE : null);
    }

    // --- scan scheduling ---

    private void startScan(LocalPlayer player, QuadcopterEntity drone) {
        Vec3 eye = player.getEyePosition();
        Vec3 aircraft = antenna(drone);
        double direct = eye.distanceTo(aircraft);
        VideoType vtx = drone.build().video();
        double shownRange = LinkBudget.maxReachBlocks(vtx.system, scanRange(VideoSettings.get(), vtx));
        // Skip the trace when eye and antenna coincide or the drone is far past
        // its maximum reach.
        if (direct < 0.001 || direct > shownRange * 1.05 + 16.0) {
            scan.clear();
            return;
        }
        scan.start(eye.x, eye.y, eye.z, aircraft.x, aircraft.y, aircraft.z);
    }

    private void publishScan() {
        scanLossDb = scan.lossDb();
        scanCenterLossDb = scan.centerLossDb();
        // The count returned bounds the valid slots for Multipath.partial.
        representativeCount = scan.representativeLosses(representative);
        scanRounds++;
        scanRoundRays = scan.roundRays();
        scanRoundCells = scan.roundCells();
    }

    /**
     * Multipath factor from reflectors around the drone and the pilot and the
     * partial shading of the representative rays, smoothed per tick.
     */
    private void updateMultipath(LocalPlayer player, QuadcopterEntity drone) {
        Vec3 droneAntenna = antenna(drone);
        Vec3 eye = player.getEyePosition();
        double droneSide = Multipath.reflectors(droneAntenna.x, droneAntenna.y, droneAntenna.z, blockLoss);
        double pilotSide = Multipath.reflectors(eye.x, eye.y, eye.z, blockLoss);
        // A relayed link ignores the direct path's partial shading.
        double partialFraction = relayUsed ? 0.0
                : Multipath.partial(representative, representativeCount);
        float target = (float) Multipath.factor(droneSide, pilotSide, partialFraction);
        // A fixed 30% step per tick: from 0 toward 1 it reads 0.3, 0.51, 0.657 over three ticks.
        multipath += (target - multipath) * MULTIPATH_SMOOTHING;
    }

    // --- cleanup ---

    void onDisconnect(Minecraft mc) {
        // A lingering test override or sandbox source would drive the next session.
        testSource = null;
        overrideTestReceiver(false, null);
        testQuality = -1f;
        testTransmitter = null;
        deactivate();
        poses.clear();
    }

    /** Where the antenna sits: mid-height of the collision box. */
    static Vec3 antenna(QuadcopterEntity drone) {
        // Half the collision box height above the entity position.
        return drone.position().add(0.0, drone.getBbHeight() * 0.5, 0.0);
    }

    public enum LinkStatus {
        /** No drone session is active. */
        INACTIVE,
        /** Goggles worn and compatible with the flown system. */
        CONNECTED,
        /** No goggles worn. */
        NO_GOGGLES,
        /** Goggles worn, but of another VTX system. */
        WRONG_SYSTEM
    }
}
