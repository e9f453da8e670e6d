package de.synetra.propwash.video.client.record;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.compat.flashback.client.FlashbackBridge;
import de.synetra.propwash.compat.flashback.client.FlashbackScene;
import de.synetra.propwash.compat.flashback.client.FlashbackUiScale;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.ui.client.theme.ThemedToast;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.client.VideoSettings;
import de.synetra.propwash.video.client.VideoState;
import de.synetra.propwash.video.record.ClipInfo;
import de.synetra.propwash.video.record.path.CameraPathBuffer;
import de.synetra.propwash.video.record.path.CameraTrack;
import de.synetra.propwash.video.record.path.FlashbackBudget;
import de.synetra.propwash.video.record.path.LiveTrackCounter;
import de.synetra.propwash.video.record.path.PathFrames;
import de.synetra.propwash.video.record.path.PathResampler;
import de.synetra.propwash.video.record.path.PathSample;
import de.synetra.propwash.video.record.path.Simplification;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * "Action-Cam für Flashback" — the recorder for Flashback.
 *
 * <p>While the drone is flown with a camera fitted, the flight is sampled every
 * frame and written out as a camera scene into the open Flashback recording.
 *
 * <p>The camera pose follows the mounted camera module: its body offsets and
 * uptilt, with the FOV re-derived as vertical FOV so the frame never scales.
 */
public final class FlashbackCam {
    public static final FlashbackCam INSTANCE = new FlashbackCam();

    /** Toast grouping token. */
    public static final String TOAST_TOKEN = "propwash_flashback_cam";
    /** Camera-marker colour (0xRRGGBB) — amber. */
    public static final int TRACK_COLOUR = 0xFFBB00;
    /** Aspect used to derive the vertical FOV. */
    public static final float EXPORT_ASPECT = 16f / 9f;
    /** Hard cap on one recording: 15 minutes at 20 Hz. */
    public static final int MAX_TICKS = 15 * 60 * 20;

    /** Initial keyframe-budget scale before the first take reads the UI scale. */
    private static final float BUDGET_SCALE = 2.0f;

    private static final long START_TOAST_MILLIS = 3_000L;
    private static final long STOP_TOAST_MILLIS = 6_000L;
    private static final long FAIL_TOAST_MILLIS = 5_000L;
    /** First sample waits until Flashback is actually writing — after this, the configuration is at fault. */
    private static final long READY_TIMEOUT_NANOS = 15_000_000_000L;

    /** The recorder phase: {@link #IDLE} when no take is being tracked. */
    public enum Phase {
        IDLE,
        /** Flashback is recording and the camera line is being tracked. */
        RECORDING
    }

    /** Why the last take was stopped — drives the finish toast and the status line. */
    public enum StopReason {
        USER("user", false),
        DISARMED("disarmed", false),
        SESSION_END("session_end", false),
        /** Flashback stopped under us or the recording is no longer reachable. */
        FLASHBACK_STOPPED("flashback_stopped", true),
        /** The 15-minute recording guard. */
        LIMIT("limit", true),
        DISCONNECT("disconnect", false);

        private final String key;
        private final boolean error;

        StopReason(String key, boolean error) {
            this.key = key;
            this.error = error;
        }

        public String translationKey() {
            return "propwash.video.flashback.stop." + this.key;
        }

        /** Stopped by something other than the pilot (or the automation he asked for). */
        public boolean error() {
            return this.error;
        }
    }

    /**
     * The result of one start attempt or {@link #toggle}.
     */
    public enum Result {
        STARTED("started"),
        STOPPED("stopped"),
        ALREADY("already"),
        /** A recording is being saved right now. */
        BUSY("busy"),
        NO_SESSION("no_session"),
        /** No camera fitted. */
        NO_CAMERA("no_camera"),
        NEEDS_FLASHBACK("needs_flashback"),
        /** The Flashback version next to this mod does not support the API. */
        INCOMPATIBLE("incompatible"),
        IN_REPLAY("in_replay"),
        /** Flashback is not recording and starting it automatically is switched off. */
        NOT_RECORDING("not_recording"),
        /** Flashback refused to start a recording or provide its recorder. */
        FLASHBACK_REFUSED("refused");

        private final String key;

        Result(String key) {
            this.key = key;
        }

        public String translationKey() {
            return "propwash.video.flashback.result." + this.key;
        }

        /** The toast title for starts that did not happen. */
        public String titleKey() {
            return switch (this) {
                case NEEDS_FLASHBACK -> "propwash.video.flashback.toast.needs_title";
                default -> "propwash.video.flashback.toast.not_started";
            };
        }

        public int accent() {
            return switch (this) {
                case NEEDS_FLASHBACK, NOT_RECORDING -> -1007568;
                default -> -891298;
            };
        }
    }

    /** What a finished take brought across — the drawer and the toast describe it. */
    public record Handover(UUID replay, int sceneIndex, String scene,
                           int startTick, int endTick,
                           int keyframes, int fovKeyframes,
                           boolean finishedRecording, StopReason reason,
                           int wantedKeyframes, int maxKeyframes,
                           boolean capped, double tolerancePosition, double toleranceAngle,
                           double fill) {
    }

    /** The path of the take being captured. */
    private CameraPathBuffer buffer = new CameraPathBuffer();
    /** How many scenes each replay already received this session (scene names only). */
    private final Map<UUID, Integer> flights = new HashMap<>();
    /** Reused scratch vectors — the frame critical path stays allocation-free. */
    private final Vector3d position = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f lens = new Vector3f();

    private Phase phase = Phase.IDLE;
    private @Nullable QuadcopterEntity drone;
    private @Nullable Object recorder;
    private @Nullable UUID replay;
    /** The craft nameplate at start (scene name), or null for an unnamed drone. */
    private @Nullable String droneName;
    /** The take switched Flashback on itself — this is what it must switch off again. */
    private boolean startedFlashback;
    /** The take started itself on arm; switches itself off on disarm. */
    private boolean automatic;
    /** Edge detector for the automatic start — arm transitions only. */
    private boolean lastArmed;
    private boolean waiting;
    private long startNanos;

    /** A take being saved in the background, {@code null} when idle. */
    private @Nullable CompletableFuture<Handover> saving;
    /** Drawer: the last handover, {@code null} before the first take. */
    private @Nullable Handover lastHandover;
    /** Drawer + debug dump: the take's path, {@code null} before the first take. */
    private @Nullable CameraPathBuffer lastPath;
    /** The last take's keyframe tracks — with {@link #lastPath}, the input and output of one {@link #build}. */
    private @Nullable CameraTrack lastTrack;
    /** The most recent failure message, cleared on the next successful start. */
    private @Nullable String lastError;

    /** Drawer: how the last start attempt ended — includes the no-op ones that never set a phase. */
    private @Nullable Result lastResult;

    /** Drawer: samples landed this take. */
    private long samples;
    /** Live keyframe counter for the budget block — set during recording, {@code null} otherwise. */
    private @Nullable LiveTrackCounter counter;
    /** The keyframe-budget scale of the current take, read from the UI scale at start. */
    private float budgetScale = BUDGET_SCALE;
    /** Whether the keyframe limit is switched on — like {@link #budgetScale}, per take. */
    private boolean limitActive = true;

    /**
     * While set, budget() returns this value as is, whatever the phase; pass null to go back to
     * live measurement.
     */
    private @Nullable Budget budgetOverride;

    /**
     * Whether the drone has a Flashback camera fitted.
     */
    public static boolean mounted(@Nullable QuadcopterEntity drone) {
        return drone != null && drone.build().accessories().flashbackCam().isPresent();
    }

    public Phase phase() {
        return this.phase;
    }

    /** Flashback is recording and a take is being tracked right now. */
    public boolean recording() {
        return this.phase == Phase.RECORDING;
    }

    /**
     * Recording, but no sample has landed yet.
     */
    public boolean waiting() {
        return this.phase == Phase.RECORDING && this.waiting;
    }

    /**
     * Recording, but paused: either no sample has landed yet or Flashback is paused.
     */
    public boolean paused() {
        return this.phase == Phase.RECORDING && (this.waiting || FlashbackBridge.paused());
    }

    /** A take is being written out. */
    public boolean saving() {
        return this.saving != null;
    }

    /** The recorded span in seconds. */
    public double recordedSeconds() {
        // 20 ticks per second, e.g. a span of 600 ticks reads as 30 s.
        return this.buffer.spanTicks() / 20.0;
    }

    /** Samples landed in the current take. */
    public long samples() {
        return this.samples;
    }

    /** The replay currently being recorded to, {@code null} while idle. */
    public @Nullable UUID replay() {
        return this.replay;
    }

    public @Nullable Handover lastHandover() {
        return this.lastHandover;
    }

    /**
     * The last take's raw camera path.
     */
    public @Nullable CameraPathBuffer lastPath() {
        return this.lastPath;
    }

    /**
     * The last take's camera keyframes — together with {@link #lastPath} the
     * input and output of {@link #build}.
     */
    public @Nullable CameraTrack lastTrack() {
        return this.lastTrack;
    }

    /**
     * The budget block's input.
     *
     * @param fill how full the list is — 1.0 is exactly at the limit
     * @param keyframes camera keyframes in the list right now
     * @param maxKeyframes what Flashback itself accepts at the configured scale
     * @param limit the keyframe limit is switched on for this take
     * @param scale the budget scale this was measured at
     */
    public record Budget(double fill, int keyframes, int maxKeyframes,
                         boolean limit, float scale) {
        /**
         * Strictly greater: exactly at the cap (fill 1.0) is not over.
         */
        public boolean over() {
            return this.keyframes > this.maxKeyframes;
        }
    }

    /** Test seam for {@link #budget} — pins the returned value. */
    public void overrideBudget(@Nullable Budget budget) {
        this.budgetOverride = budget;
    }

    /**
     * What the budget block shows: measured against Flashback's own cap at the
     * take's scale. Only available during recording (or when overridden),
     * {@code null} otherwise.
     */
    public @Nullable Budget budget() {
        Budget forced = this.budgetOverride;
        if (forced != null) {
            return forced;
        }
        LiveTrackCounter liveCounter = this.counter;
        if (this.phase == Phase.RECORDING && liveCounter != null) {
            // FOV keyframes are floored at 2, the same floor build() uses, so the live cap and the
            // cap of the final fit are computed the same way.
            int fov = Math.max(2, liveCounter.fovKeyframes());
            int keyframes = liveCounter.cameraKeyframes();
            return new Budget(FlashbackBudget.fill(keyframes, fov, this.budgetScale), keyframes,
                    FlashbackBudget.maxCameraKeyframes(this.budgetScale, fov), this.limitActive, this.budgetScale);
        }
        return null;
    }

    public @Nullable String lastError() {
        return this.lastError;
    }

    public @Nullable Result lastResult() {
        return this.lastResult;
    }

    /** Start or stop a take. */
    public Result toggle(Minecraft mc) {
        if (this.phase == Phase.RECORDING) {
            this.stop(mc, StopReason.USER);
            return Result.STOPPED;
        }
        // Returns STOPPED as soon as the take ends; the save may still fail afterwards.
        return this.start(mc, false);
    }

    /**
     * Starts a take, starting a Flashback recording first when none runs and the
     * config allows it. Only manual starts toast a failure.
     */
    public Result start(Minecraft mc, boolean auto) {
        Result result = this.tryStart(mc, auto);
        // Remembered for the drawer before the toast goes out — the status line
        // shows the last start's result.
        this.lastResult = result;
        // Automatic starts fail silently. Their result is still stored in lastResult for the
        // status line.
        if (result != Result.STARTED && !auto) {
            toast(mc, Component.translatable(result.titleKey()),
                    Component.translatable(result.translationKey(),
                            FlashbackBridge.problem() != null ? FlashbackBridge.problem() : ""),
                    result.accent(), FAIL_TOAST_MILLIS);
        }
        return result;
    }

    private Result tryStart(Minecraft mc, boolean auto) {
        if (this.phase == Phase.RECORDING) {
            return Result.ALREADY;
        }
        // Only one take is saved at a time.
        if (this.saving != null) {
            return Result.BUSY;
        }
        PilotSession pilot = PilotSession.INSTANCE;
        QuadcopterEntity active = pilot.drone();
        if (!pilot.isActive() || active == null) {
            return Result.NO_SESSION;
        }
        if (!mounted(active)) {
            return Result.NO_CAMERA;
        }
        // Any status other than ABSENT or INCOMPATIBLE falls through to the replay and recording
        // checks.
        switch (FlashbackBridge.status()) {
            case ABSENT -> {
                return Result.NEEDS_FLASHBACK;
            }
            case INCOMPATIBLE -> {
                return Result.INCOMPATIBLE;
            }
            default -> {
            }
        }
        if (FlashbackBridge.inReplay()) {
            return Result.IN_REPLAY;
        }
        // No Flashback recording yet: start one if the config allows it, and
        // remember that it was ours.
        boolean ourRecording = false;
        if (!FlashbackBridge.recording()) {
            if (!RecordingConfig.get().flashbackAutoRecord) {
                return Result.NOT_RECORDING;
            }
            if (!FlashbackBridge.startRecording()) {
                return Result.FLASHBACK_REFUSED;
            }
            // Marks the recording as this take's, so stop() may finish it again.
            ourRecording = true;
        }
        Object currentRecorder = FlashbackBridge.recorder();
        UUID currentReplay = currentRecorder == null ? null : FlashbackBridge.replayId(currentRecorder);
        // The recorder and replay id are both needed: the recorder identifies the recording on
        // every frame and tick, and the replay id is the scene target.
        if (currentRecorder == null || currentReplay == null) {
            return Result.FLASHBACK_REFUSED;
        }

        this.phase = Phase.RECORDING;
        this.recorder = currentRecorder;
        this.replay = currentReplay;
        this.drone = active;
        // An unnamed drone stores null, which selects the unnumbered scene name pattern.
        this.droneName = active.hasCustomName() && active.getCustomName() != null
                ? active.getCustomName().getString() : null;
        this.startedFlashback = ourRecording;
        this.automatic = auto;
        // The budget settings are re-read per take.
        RecordingConfig config = RecordingConfig.get();
        this.counter = new LiveTrackCounter(config.flashbackSimplification());
        this.limitActive = config.flashbackKeyframeLimit;
        this.budgetScale = FlashbackUiScale.budgetScale(mc);
        this.buffer.clear();
        this.samples = 0;
        // Stays true until the first sample is accepted; the ready timeout watches it.
        this.waiting = true;
        this.lastError = null;
        this.startNanos = Util.getNanos();

        // Shows the next flight number without reserving it. The count only advances in stop()
        // once a take reaches the save, so a discarded take's number is used again by the next
        // take.
        int flight = this.flights.getOrDefault(currentReplay, 0) + 1;
        FlashbackBridge.addMarker(TRACK_COLOUR,
                Component.translatable("propwash.video.flashback.marker", flight).getString());
        toast(mc,
                Component.translatable(auto
                        ? "propwash.video.flashback.toast.started_auto"
                        : "propwash.video.flashback.toast.started"),
                Component.translatable(ourRecording
                        ? "propwash.video.flashback.toast.started_with_recording"
                        : "propwash.video.flashback.toast.started_detail"),
                -1754827, START_TOAST_MILLIS);
        return Result.STARTED;
    }

    /**
     * Ends the take and writes the scene into the recording. The track is built
     * on a background thread; the scene is handed to Flashback on the client
     * thread (see {@link FlashbackBridge#writeScene}).
     *
     * @param reason drives the toast; error-class reasons lead with the cut take
     */
    public void stop(Minecraft mc, StopReason reason) {
        if (this.phase != Phase.RECORDING) {
            return;
        }
        UUID takenReplay = this.replay;
        // Flashback is only finished if this take started it, auto-record is still on at stop
        // time, and Flashback still holds the same recorder.
        boolean finishFlashback = this.startedFlashback
                && RecordingConfig.get().flashbackAutoRecord
                && reason != StopReason.FLASHBACK_STOPPED
                // Flashback may have switched itself off already — only a
                // recording that still is ours gets finished.
                && FlashbackBridge.recorder() == this.recorder;
        Object takenRecorder = this.recorder;
        // From here on the pilot is no longer recording: the critical path is freed
        // immediately, the save runs in the background.
        CameraPathBuffer path = this.buffer;
        this.buffer = new CameraPathBuffer();
        this.lastPath = path;
        String takenDroneName = this.droneName;
        LiveTrackCounter liveCounter = this.counter;
        // The take's tolerance passes to the build as plain values.
        Simplification simplification = liveCounter == null
                ? RecordingConfig.get().flashbackSimplification() : liveCounter.tolerance();
        boolean limit = this.limitActive;
        float scale = this.budgetScale;
        this.reset();

        // A take spanning under one tick is dropped without advancing the flight count. A
        // Flashback recording started for it is still finished.
        if (takenReplay == null || path.spanTicks() < 1.0) {
            if (finishFlashback) {
                FlashbackBridge.finishRecording();
            }
            // A cause recorded before the stop (cleared at every start) is kept and shown instead.
            String cause = this.lastError;
            this.lastError = cause != null ? cause : "too short";
            toast(mc, Component.translatable("propwash.video.flashback.toast.discarded"),
                    Component.translatable(cause != null ? reason.translationKey()
                            : "propwash.video.flashback.toast.too_short"),
                    -1007568, STOP_TOAST_MILLIS);
            return;
        }

        // merge stores and returns the new count. For example, the first saved take on a replay
        // gets 1 and the second gets 2.
        int flight = this.flights.merge(takenReplay, 1, Integer::sum);
        String sceneName = takenDroneName == null
                ? Component.translatable("propwash.video.flashback.scene", flight).getString()
                : Component.translatable("propwash.video.flashback.scene_named", takenDroneName, flight).getString();
        String cameraTrackName = Component.translatable("propwash.video.flashback.track.camera").getString();
        String fovTrackName = Component.translatable("propwash.video.flashback.track.fov").getString();

        UUID saveReplay = takenReplay;
        float saveScale = scale;
        double eye = 1.62f;
        // The build runs on the background executor and handOver then runs on the client thread,
        // with Minecraft as the executor. If build throws, handOver never runs and the failure
        // goes straight to the completion handler below.
        CompletableFuture<Handover> task = CompletableFuture
                .supplyAsync(() -> build(path, simplification, limit, saveScale),
                        Util.backgroundExecutor())
                // The hand-over runs on the client thread.
                .thenApplyAsync(built -> handOver(mc, saveReplay, new FlashbackScene(
                        sceneName, cameraTrackName, fovTrackName, TRACK_COLOUR,
                        eye, built.track()), built, saveScale, reason,
                        finishFlashback), mc);
        this.saving = task;
        task.whenCompleteAsync((handover, error) -> {
            // Clears the marker only if it still points at this task, so a later save is never
            // marked as finished by an earlier one.
            if (this.saving == task) {
                this.saving = null;
            }
            if (error != null) {
                // Covers failures where handOver never got to finish the recording, such as an
                // exception in build. The recorder identity check keeps a recording that is no
                // longer this take's from being finished.
                if (finishFlashback && takenRecorder != null
                        && FlashbackBridge.recorder() == takenRecorder) {
                    FlashbackBridge.finishRecording();
                }
                // Completion handlers on a dependent stage receive the failure wrapped in a
                // CompletionException, so the stored text and the toast show the wrapper's
                // message, which names the original exception.
                this.lastError = error.toString();
                Constants.LOG.error("Action-Cam (Flashback): Kamerapfad konnte nicht übergeben werden", error);
                toast(mc, Component.translatable("propwash.video.flashback.toast.failed"),
                        Component.literal(String.valueOf(error.getMessage())),
                        -891298, FAIL_TOAST_MILLIS);
            }
        }, mc);
    }

    /**
     * The offline half of a take: re-parametrise the path per tick and fit the
     * keyframe tracks within Flashback's keyframe cap when the limit is on.
     * Touches no client object — this is the part that runs on the background thread.
     */
    public static CameraTrack.Built build(CameraPathBuffer path, Simplification simplification,
                                          boolean limitActive, float budgetScale) {
        // The path is resampled per tick first, and the FOV keyframes of that resampled path set
        // the camera keyframe cap.
        PathFrames frames = PathFrames.of(PathResampler.perTick(path));
        // The number of FOV keyframes steers the cap.
        int estimate = Math.max(2, CameraTrack.fovKeys(frames.poses()).size());
        int max = FlashbackBudget.maxCameraKeyframes(budgetScale, estimate);
        // With the limit off, the fit is unconstrained; the handover still reports fill against
        // the real cap.
        int budget = limitActive ? max : Integer.MAX_VALUE;
        return CameraTrack.build(frames, simplification, budget);
    }

    /**
     * The Flashback half of a take, on the client thread: vet the finished track,
     * write the scene, record the handover, toast.
     */
    private Handover handOver(Minecraft mc, UUID toReplay, FlashbackScene scene,
                              CameraTrack.Built built, float budgetScale,
                              StopReason reason, boolean finishFlashback) {
        CameraTrack track = scene.track();
        this.lastTrack = track;
        // Throwing here lands in stop()'s error branch. The recording is finished first, because
        // that branch only finishes it while Flashback still holds the same recorder.
        if (!track.usable()) {
            // Without enough pose samples no curve results.
            if (finishFlashback) {
                FlashbackBridge.finishRecording();
            }
            throw new IllegalStateException("camera path too short");
        }
        int sceneIndex;
        try {
            sceneIndex = FlashbackBridge.writeScene(toReplay, scene);
        } catch (FlashbackBridge.FlashbackException e) {
            if (finishFlashback) {
                FlashbackBridge.finishRecording();
            }
            throw new IllegalStateException(e.getMessage(), e);
        }
        // The scene is written before the recording is finished, so it goes into that recording.
        if (finishFlashback) {
            FlashbackBridge.finishRecording();
        }

        // Uses the track's actual FOV keyframe count, without the floor of 2 used while fitting.
        int maxKeyframes = FlashbackBudget.maxCameraKeyframes(budgetScale, track.fov().size());
        Handover handover = new Handover(toReplay, sceneIndex, scene.name(),
                track.startTick(), track.endTick(), track.camera().size(), track.fov().size(), finishFlashback,
                reason, built.wantedKeyframes(), maxKeyframes, built.capped(),
                built.used().position(), built.used().angle(),
                FlashbackBudget.fill(track.camera().size(), track.fov().size(), budgetScale));
        this.lastHandover = handover;
        Constants.LOG.info(
                "Action-Cam (Flashback): Szene \"{}\" an Flashback übergeben (Aufnahme {}, Ticks {}–{}, {} Keyframes)",
                scene.name(), toReplay, track.startTick(), track.endTick(), track.camera().size());

        Component message = Component.translatable(
                finishFlashback
                        ? "propwash.video.flashback.toast.saved_finished"
                        : "propwash.video.flashback.toast.saved_detail",
                scene.name(), ClipInfo.duration(Math.round(track.durationSeconds())), track.camera().size());
        int accent = -17664;
        // A capped fit reports its thinning. The over-cap warning can only show otherwise, e.g.
        // when the limit is off.
        if (handover.capped()) {
            // The keyframe count and tolerance the fit settled on.
            message = Component.empty().append(message).append(" ")
                    .append(Component.translatable("propwash.video.flashback.toast.thinned",
                            track.camera().size(),
                            SimplificationText.centimetres(handover.tolerancePosition()),
                            SimplificationText.degrees(handover.toleranceAngle())));
        } else if (handover.fill() > 1.0) {
            // The track is over Flashback's keyframe cap.
            message = Component.empty().append(message).append(" ")
                    .append(Component.translatable("propwash.video.flashback.toast.too_big"));
            accent = -1007568;
        }
        // Error-class reasons use a title that leads with the reason the take was cut.
        toast(mc, Component.translatable(reason.error()
                        ? "propwash.video.flashback.toast.saved_after"
                        : "propwash.video.flashback.toast.saved",
                Component.translatable(reason.translationKey())),
                message, accent, STOP_TOAST_MILLIS);
        return handover;
    }

    /**
     * Leaves flights, saving, the last results, samples, budgetScale and limitActive alone; the
     * drawer keeps showing them after the take.
     */
    private void reset() {
        this.phase = Phase.IDLE;
        this.buffer.clear();
        this.drone = null;
        this.recorder = null;
        this.replay = null;
        this.droneName = null;
        this.startedFlashback = false;
        this.automatic = false;
        this.waiting = false;
        this.counter = null;
    }

    /**
     * The newest sample in the buffer, or {@code null} when it is empty.
     */
    @Nullable PathSample latestSample() {
        // Null on an empty buffer; otherwise the last element appended.
        return this.buffer.isEmpty() ? null : this.buffer.get(this.buffer.size() - 1);
    }

    // ----- Per-frame sampling -----

    /**
     * Appends one sample per frame while the drone is flown — {@link #onClientTick}
     * only enforces the caps and tracks the budget.
     *
     * <p>The clock is Flashback's written tick count plus the partial tick
     * ({@code getGameTimeDeltaPartialTick} with the freeze flag off).
     */
    public void onFrame(Minecraft mc, DeltaTracker deltaTracker) {
        if (this.phase != Phase.RECORDING) {
            return;
        }
        // Frames are only skipped here; ending the take on a lost recorder or drone is left to
        // onClientTick.
        Object currentRecorder = FlashbackBridge.recorder();
        if (currentRecorder == null || currentRecorder != this.recorder
                || mc.level == null || mc.isPaused() || !FlashbackBridge.writing()) {
            return;
        }
        PilotSession pilot = PilotSession.INSTANCE;
        QuadcopterEntity active = pilot.drone();
        if (!pilot.isActive() || active == null || active != this.drone) {
            return;
        }
        // A negative count means Flashback has no usable tick count yet; the frame is skipped.
        int ticks = FlashbackBridge.writtenTicks(currentRecorder);
        if (ticks < 0) {
            return;
        }
        // Fractional Flashback tick, e.g. 120 written ticks plus a partial tick of 0.25 gives
        // 120.25.
        double tick = ticks + deltaTracker.getGameTimeDeltaPartialTick(false);

        pilot.comPosition(this.position);
        pilot.bodyOrientation(this.rotation);

        // Camera position = centre of mass plus the lens offset rotated into the
        // body frame; the orientation adds the camera uptilt about the local X axis.
        this.lens.set((float) pilot.lensRightOffset(),
                (float) pilot.lensUpOffset(),
                (float) -pilot.lensForwardOffset());
        // The offset is rotated by the body orientation before the uptilt is applied, so it
        // follows the frame, not the tilted lens.
        this.rotation.transform(this.lens);
        this.rotation.rotateX((float) Math.toRadians(pilot.cameraUptiltDeg()));

        // The FOV written is the vertical FOV derived from the current horizontal one.
        double verticalFov = FovMath.verticalFromHorizontal(horizontalFov(mc, pilot, active),
                EXPORT_ASPECT);

        // Only accepted samples count and clear the waiting flag.
        boolean added = this.buffer.add(new PathSample(tick,
                this.position.x + this.lens.x, this.position.y + this.lens.y, this.position.z + this.lens.z,
                this.rotation.x, this.rotation.y, this.rotation.z, this.rotation.w, verticalFov));
        if (added) {
            this.samples++;
            this.waiting = false;
        }
    }

    /**
     * The current horizontal FOV, mode-correct: the live video FOV in FPV,
     * otherwise the configured FOV for the worn goggles and the flown video system.
     */
    static double horizontalFov(Minecraft mc, PilotSession pilot, QuadcopterEntity active) {
        if (pilot.isFpv()) {
            return VideoState.INSTANCE.horizontalFov();
        }
        return VideoSettings.get().horizontalFov(mc.player == null ? null
                        : ContentIds.wornGogglesSystem(mc.player).orElse(null),
                active.build().flight().video());
    }

    // ----- Per-tick supervision (caps + disconnects) -----

    public void onClientTick(Minecraft mc) {
        // Runs before the phase check so that arm edges are seen while idle too.
        autoRecord(mc);
        if (this.phase != Phase.RECORDING) {
            return;
        }
        Object currentRecorder = FlashbackBridge.recorder();
        if (currentRecorder == null || currentRecorder != this.recorder) {
            // Flashback stopped or switched to another recording — the take ends.
            this.stop(mc, StopReason.FLASHBACK_STOPPED);
            return;
        }
        PilotSession pilot = PilotSession.INSTANCE;
        QuadcopterEntity active = pilot.drone();
        if (!pilot.isActive() || active == null || active != this.drone || active.isRemoved()) {
            this.stop(mc, StopReason.SESSION_END);
            return;
        }
        if (!mounted(active)) {
            // The camera was removed mid-session — end the take.
            this.stop(mc, StopReason.SESSION_END);
            return;
        }
        // The cap is on the recorded tick span, not on wall time: 15 × 60 × 20 = 18,000 ticks.
        if (this.buffer.spanTicks() >= MAX_TICKS) {
            this.stop(mc, StopReason.LIMIT);
            return;
        }
        // A recording that never delivers a sample within the timeout is treated
        // as Flashback not writing.
        if (this.waiting && this.buffer.isEmpty()
                && Util.getNanos() - this.startNanos > READY_TIMEOUT_NANOS
                // A Flashback or game pause legitimately keeps the writer idle.
                && !FlashbackBridge.paused()
                && !mc.isPaused()) {
            this.lastError = "flashback not writing";
            this.stop(mc, StopReason.FLASHBACK_STOPPED);
            return;
        }

        LiveTrackCounter liveCounter = this.counter;
        if (liveCounter != null) {
            liveCounter.update(this.buffer);
        }
    }

    /**
     * Automatic start on arm and stop on disarm, when enabled in the config.
     * Only takes that started automatically are stopped on disarm.
     */
    private void autoRecord(Minecraft mc) {
        PilotSession pilot = PilotSession.INSTANCE;
        boolean armed = pilot.isActive() && pilot.armed();
        // When this gate is closed, lastArmed is still updated below. Arming while it is closed
        // therefore does not start a take once it opens; only a fresh disarm-to-arm edge does.
        if (RecordingConfig.get().autoRecord && mounted(pilot.drone()) && FlashbackBridge.ready()) {
            // Skipping while a save runs avoids a BUSY result that would only be recorded
            // silently.
            if (armed && !this.lastArmed && this.phase == Phase.IDLE && this.saving == null) {
                this.start(mc, true);
            } else if (!armed && this.lastArmed && this.phase == Phase.RECORDING && this.automatic) {
                this.stop(mc, StopReason.DISARMED);
            }
        }
        this.lastArmed = armed;
    }

    public void onDisconnect(Minecraft mc) {
        if (this.phase == Phase.RECORDING) {
            this.stop(mc, StopReason.DISCONNECT);
        }
        // Cleared so that being armed after reconnecting counts as a new arm edge.
        this.lastArmed = false;
    }

    // ----- Helpers -----

    /** The camera module of a craft, if any — typed access for the screens. */
    public static Optional<AccessoryType> cameraOf(@Nullable QuadcopterEntity drone) {
        return drone == null ? Optional.empty() : drone.build().accessories().flashbackCam();
    }

    private static void toast(Minecraft mc, Component title, Component message, int accentColour, long millis) {
        ThemedToast.show(mc.gui.toastManager(), TOAST_TOKEN, title, message, accentColour, millis);
    }
}
