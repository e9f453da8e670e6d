/*
 * Records the piloted drone's FPV view into an MP4 clip, driven by client hooks: onClientTick
 * handles the record key, the radio switch, auto-record on arming, audio, diagnosis and stop
 * checks, while onRenderedFrame captures a frame whenever the frame clock has a slot due. State
 * moves from IDLE through RECORDING and STOPPING back to IDLE. completeStop finishes the job and
 * moves it to the saving list once no GPU readback is in flight. Frames arrive later in accept,
 * which copies them into a job buffer and feeds the stats and thumbnail. pollSaving announces each
 * job once its background save has finished, and camera charge is tracked on the client and
 * reported to the server only when it drops.
 */
package de.synetra.propwash.video.client.record;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.ActionCamSpec;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.net.CameraChargeC2S;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.KeyRepeatFilter;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.ui.client.theme.ThemedToast;
import de.synetra.propwash.video.FisheyeLens;
import de.synetra.propwash.video.ImageArea;
import de.synetra.propwash.video.client.FpvImage;
import de.synetra.propwash.video.client.FpvLens;
import de.synetra.propwash.video.record.Backpressure;
import de.synetra.propwash.video.record.BuiltinEncoder;
import de.synetra.propwash.video.record.CamPower;
import de.synetra.propwash.video.record.CameraLook;
import de.synetra.propwash.video.record.ClipInfo;
import de.synetra.propwash.video.record.EncoderChoice;
import de.synetra.propwash.video.record.FrameClock;
import de.synetra.propwash.video.record.FrameEncoder;
import de.synetra.propwash.video.record.FrameStats;
import de.synetra.propwash.video.record.PipelineStats;
import de.synetra.propwash.video.record.RecordTrigger;
import de.synetra.propwash.video.record.RecordingDiagnosis;
import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.RecordingJob;
import de.synetra.propwash.video.record.RecordingLibrary;
import de.synetra.propwash.video.record.RecordingQuality;
import de.synetra.propwash.video.record.Stabilizer;
import de.synetra.propwash.video.record.Thumbnail;
import de.synetra.propwash.video.record.external.HardwareEncoders;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Nimmt den aktuellen FPV-Flug mit der verbauten Action-Cam auf.
 *
 * * Start/Stop über {@link RecordingKeys#RECORD}, einen Sender-Schalter oder automatisch beim
 *      Armen. Automatisch gestartete Aufnahmen stoppen beim Disarmen.
 * * Pro gezeichnetem Frame nimmt {@link ActionCamCapture#capture} das Bild auf und reicht das
 *      fertige I420-Bild an den Schreiber weiter.
 * * Die Aufnahme stoppt, wenn der Render-Hook ausbleibt, das Pilotieren endet oder der Akku
 *      der Kamera bzw. der Flugakku leer ist.
 */
public final class ActionCamRecorder {

    /**
     * The one shared instance; the constructor is private, so every hook and UI caller works on
     * this same state.
     */
    public static final ActionCamRecorder INSTANCE = new ActionCamRecorder();

    /* Kennung der Toasts dieser Klasse */
    public static final String TOAST_TOKEN = "propwash_action_cam";

    /* Seitenverhältnis der Aufnahme (16:9). */
    public static final float ASPECT = 16f / 9f;

    /** Mindestabstand zwischen zwei Ladungsmeldungen an den Server. */
    private static final long CHARGE_SYNC_NANOS = 2_000_000_000L; // 2 s
    /* Läuft der Render-Hook so lange nach dem Start nicht, wird die Aufnahme gestoppt */
    private static final long HOOK_TIMEOUT_NANOS = 1_500_000_000L; // 1,5 s

    /**
     * Substring searched for in a failed job's error so that a clip that never got a frame shows a
     * "too short" toast instead of the normal failure report.
     */
    private static final String NO_FRAMES = "no frames captured";

    /**
     * Upper bound of 16 GiB for the frame spool; spoolCap lowers it further to the usable disk
     * space minus SPOOL_FREE_RESERVE.
     */
    private static final long SPOOL_CAP_BYTES = 16L * 1_024 * 1_024 * 1_024;

    /** Mindest-Restplatz der Platte, den die Aufnahme nie antastet. */
    private static final long SPOOL_FREE_RESERVE = 2L * 1_024 * 1_024 * 1_024;

    /* Ab dieser Ladung gilt der Flugakku als leer */
    private static final float FLIGHT_BATTERY_EMPTY = 1f / 1_000f;

    /** Zeitstempel im Clip-Namen. */
    private static final DateTimeFormatter NAMES =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
    /* Akzentfarbe der Aufnahme */
    public static final int REC_ACCENT = 0xFFE53935;

    /* Toast-Anzeigezeiten in Millisekunden */
    private static final long START_TOAST_MILLIS = 3_000L;
    private static final long STOP_TOAST_MILLIS = 3_500L;
    private static final long FAIL_TOAST_MILLIS = 4_500L;
    private static final long SAVED_TOAST_MILLIS = 6_000L;

    /* Erlaubte Abweichung zwischen Ton und Bild in Samples, bevor ausgeglichen wird */
    private static final long AUDIO_SLACK = 5_760L;

    /* Diagnose Update rate in ms */
    private static final long DIAGNOSIS_MILLIS = 1_000L;

    /**
     * GPU capture pass shared with callers through capturePass; its inFlight count decides when a
     * stop may complete, and a failure text from it ends the recording with ERROR.
     */
    private final ActionCamCapture capture = new ActionCamCapture();

    /** Übersetzt Schalterstellungen in Start/Stop-Befehle. */
    private final RecordTrigger trigger = new RecordTrigger();

    /** Nimmt den Ton für die Aufnahme auf. */
    private final AudioCapture audioCapture = new AudioCapture();

    /** Vorhandener Drain Puffer um Allokationen zu sparen. */
    private final short[] audioScratch = new short[96_000];

    /** Wieviele Audio Samples die aktuelle Aufnahme bekommen hat. */
    private long audioSubmitted;

    /** Noch zu verwerfende Tonsamples, wenn der Ton dem Bild vorausläuft. */
    private long audioSkip;

    /** Bibliothek des Aufnahmeordners, erst bei Bedarf angelegt. */
    private @org.jspecify.annotations.Nullable RecordingLibrary library;

    /* Vorschaubild-Datei der laufenden Aufnahme */
    private @Nullable Path thumbnail;
    /* Ein erstes Vorschaubild wurde schon geschrieben. */
    private boolean thumbnailFirst;
    /** Das endgültige Vorschaubild ist geschrieben, weitere Frames ersetzen es nicht mehr. */
    private boolean thumbnailFinal;

    /**
     * Updated once per due frame from the camera rotation; its warp goes into each capture, and it
     * is reset at start and in completeStop so no motion carries over between clips.
     */
    private final Stabilizer stabilizer = new Stabilizer();
    /**
     * Reused every frame in the order output X/Y, then source X/Y; the same array is handed to the
     * capture call, which is why lastTangents returns a copy.
     */
    private final float[] tangents = new float[4];
    /**
     * Jobs that have stopped recording but may still be writing; new ones are appended, pollSaving
     * removes them once finished, and the shutdown hook waits on them.
     */
    private final List<RecordingJob> saving = new ArrayList<>();

    /**
     * Sampled from every frame accept copies into a buffer; reset when a recording starts.
     */
    private final FrameStats stats = new FrameStats();

    /**
     * Filter handed to InputKeys.pressed for the record key on every tick.
     */
    private final KeyRepeatFilter recordKey = new KeyRepeatFilter();

    /**
     * Only tryStart sets RECORDING and only stop sets STOPPING; completeStop, watchRecording and
     * cancelAll are the ways back to IDLE.
     */
    private Phase phase = Phase.IDLE;

    /**
     * Running job; set by tryStart after RecordingJob.start succeeded and cleared by completeStop,
     * watchRecording or cancelAll.
     */
    private @Nullable RecordingJob job;

    /**
     * Decides which frame slots are due and holds the pause state; null whenever nothing is
     * recording, so recordedNanos and paused then report 0 and false.
     */
    private @Nullable FrameClock clock;

    /**
     * Set at start and not cleared on stop, so format() still returns the last clip's format after
     * it ends.
     */
    private @Nullable RecordingFormat format;

    /**
     * Camera type fixed at start; watchRecording stops the clip if the drone's camera no longer
     * matches it.
     */
    private @Nullable AccessoryType camera;
    /**
     * Drone being recorded; canCapture and watchRecording compare the live pilot session against
     * it by identity, and completeStop clears it.
     */
    private @Nullable QuadcopterEntity drone;

    /**
     * Chosen at start from the camera spec and the configuration; stays OFF for cameras without
     * stabilization.
     */
    private Stabilizer.Mode stabilization = Stabilizer.Mode.OFF;
    /* Qualität der laufenden Aufnahme */
    private RecordingQuality quality = RecordingQuality.DEFAULT;

    /* Ob die Aufnahme automatisch beim Armen gestartet wurde */
    private boolean automatic;

    /**
     * Armed state seen on the previous tick, so autoRecord reacts only to the change from disarmed
     * to armed and back.
     */
    private boolean lastArmed;


    /**
     * Clock time of the previous due frame; the difference to the next one is the time step handed
     * to the stabilizer.
     */
    private long lastCaptureElapsed;
    /* Aufnahmezeit der letzten Akkuentladung */
    private long lastDrainElapsed;
    /* Zeitpunkt des letzten Ladungsabgleichs mit dem Server */
    private long lastChargeSync;
    /* Kameraladung, auf dem Client laufend mitgeführt */
    private float cameraCharge = 1f;

    /**
     * Lowest charge already reported to the server; syncCharge only sends when the client value
     * has dropped below it.
     */
    private float sentCharge = 1f;

    /* Letzter Frame-Slot der Aufnahme, damit die Datei die richtige Länge bekommt */
    private long stopEndSlot;

    /**
     * Counts only frames that accept actually copied and submitted, not slots that were decimated
     * or dropped.
     */
    private long capturedFrames;

    /**
     * Path of the last clip announce reported as saved; stays set across later recordings until
     * the next success.
     */
    private @Nullable Path lastSaved;
    private @Nullable String lastError;
    /**
     * When set, replaces the configured format both in tryStart and in warmUp.
     */
    private @Nullable RecordingFormat testFormat;
    /**
     * Makes cleanOnce run a single time for this instance, even when that run failed.
     */
    private boolean cleaned;
    /**
     * Ensures only one JVM shutdown hook is registered however many recordings start.
     */
    private boolean shutdownHook;
    /* Zeitpunkt des letzten Render-Hook-Aufrufs */
    private long lastHookNanos;

    /**
     * Same instant the frame clock started at; watchRecording treats any hook call with an older
     * timestamp as not having happened since start.
     */
    private long startNanos;
    /**
     * Counts every render hook call in every phase; the difference between issue and arrival gives
     * the readback latency in frames.
     */
    private long renderFrame;
    /**
     * Zero means there is no previous active frame, so the first frame after start or after a
     * pause records no render interval.
     */
    private long lastActiveFrameNanos;
    /**
     * Starts at -1 so that the first taken slot reports zero skipped slots.
     */
    private long lastTakenSlot = -1L;
    /**
     * Millisecond time of the last heap sample, compared against a 500 ms interval in sampleHeap.
     */
    private long lastHeapSample;
    /**
     * Millisecond time of the last diagnosis; set at start so the first comparison happens one
     * interval later.
     */
    private long lastDiagnosis;
    /* Messstand der letzten Diagnose, Basis für die nächste */
    private PipelineStats.@Nullable Snapshot diagnosisBase;
    /* Warteschlangenlänge bei der letzten Diagnose */
    private int diagnosisBacklog;
    /** Warnung der letzten Sekunde. */
    private RecordingDiagnosis diagnosis = RecordingDiagnosis.NONE;

    /* Stärkste Warnung der laufenden Aufnahme */
    private RecordingDiagnosis worstDiagnosis = RecordingDiagnosis.NONE;
    /** Stärkste Warnung der zuletzt beendeten Aufnahme. */
    private RecordingDiagnosis lastWorst = RecordingDiagnosis.NONE;
    /* Zuletzt beendete Aufnahme */
    private @Nullable RecordingJob lastFinishedJob;
    /* Stabilisierungsstärke der laufenden Aufnahme */
    private float strength = 0.5f;

    /**
     * Last planned format whose hardware status warmUp asked for, so the query repeats only when
     * the planned format changes.
     */
    private @Nullable RecordingFormat warmedFormat;
    /**
     * Set by warmUp once an FPV session with a camera is seen; lets the idle render hook prewarm
     * the capture pass.
     */
    private boolean prewarm;
    /**
     * Hardware encoder status as found when the current recording started.
     */
    private HardwareEncoders.Status startStatus = HardwareEncoders.Status.NONE;

    /**
     * Private so INSTANCE stays the only recorder.
     */
    private ActionCamRecorder() {
    }

    public Phase phase() {
        return phase;
    }

    public boolean recording() {
        return phase == Phase.RECORDING;
    }

    /** Aufnahme läuft, ist aber gerade pausiert. */
    public boolean paused() {
        FrameClock c = clock;
        // Requires the RECORDING phase as well, so a clock paused during STOPPING does not count
        // as paused.
        return phase == Phase.RECORDING && c != null && c.paused();
    }

    /** Aufgezeichnete Zeit ohne Pausen in ns */
    public long recordedNanos() {
        FrameClock c = clock;
        // Reads the clock through a local copy; with no clock (idle, or after completeStop) it
        // reports 0.
        return c == null ? 0 : c.elapsedNanos(Util.getNanos());
    }

    @Nullable
    public RecordingFormat format() {
        return format;
    }

    public @Nullable AccessoryType camera() {
        return camera;
    }

    public RecordingQuality quality() {
        return quality;
    }

    public Stabilizer.Mode stabilization() {
        return stabilization;
    }

    /* Kameraladung laut Client */
    public float cameraCharge() {
        return cameraCharge;
    }

    /** Zuletzt verwendete Tangenten (Ausgabe X/Y, Quelle X/Y). */
    public float[] lastTangents() {
        // Returns a copy so callers cannot change the array that the next capture call reads.
        return tangents.clone();
    }

    public long capturedFrames() {
        return capturedFrames;
    }

    public long droppedFrames() {
        RecordingJob current = job;
        // No running job means no drops to report, so 0.
        return current == null ? 0 : current.progress().droppedFrames();
    }

    @Nullable
    public Path lastSaved() {
        return lastSaved;
    }

    @Nullable
    public String lastError() {
        return lastError;
    }

    public FrameStats stats() {
        return stats;
    }

    /**
     * Der gemeinsame Aufnahme-Durchgang dieser Klasse.
     */
    public ActionCamCapture capturePass() {
        return capture;
    }

    public List<RecordingJob.Progress> saving() {
        // Progress snapshot in list order, with the most recently ended job last.
        List<RecordingJob.Progress> out = new ArrayList<>(saving.size());
        for (RecordingJob pending : saving) {
            out.add(pending.progress());
        }
        return out;
    }

    public RecordingJob.@Nullable Progress current() {
        RecordingJob current = job;
        return current == null ? null : current.progress();
    }

    /** Aktuelle Warnung der Aufnahme. */
    public RecordingDiagnosis diagnosis() {
        return diagnosis;
    }

    /* Stabilisierungsstärke */
    public float strength() {
        return strength;
    }

    /* Encoder-Name der laufenden Aufnahme */
    public String encoderLabel() {
        RecordingJob current = job;
        return current == null ? "" : current.encoderLabel();
    }

    /* Hardware-Status beim Start der Aufnahme */
    public HardwareEncoders.Status startStatus() {
        return startStatus;
    }

    public boolean hardwareRecording() {
        RecordingJob current = job;
        return current != null && current.externalEncoder();
    }

    /** Hardware-Einstellungen aus der Konfiguration. */
    public static HardwareEncoders.Settings hardwareSettings(Minecraft minecraft) {
        // Hardware encoding is enabled only for the AUTO choice; the configured ffmpeg path and
        // the search folders are passed along.
        RecordingConfig config = RecordingConfig.get();
        return new HardwareEncoders.Settings(
                config.encoder == EncoderChoice.AUTO,
                config.ffmpegPath,
                ffmpegFolders(minecraft));
    }

    /* Ordner, in denen nach ffmpeg gesucht wird */
    public static List<Path> ffmpegFolders(Minecraft minecraft) {
        // A single folder, propwash/ffmpeg inside the game directory.
        return List.of(minecraft.gameDirectory.toPath().resolve("propwash").resolve("ffmpeg"));
    }

    /** Hardware-Encoder-Status für dieses Format. */
    public static HardwareEncoders.Status hardwareStatus(Minecraft minecraft, RecordingFormat format) {
        return HardwareEncoders.status(hardwareSettings(minecraft), format);
    }

    /** Messwerte der laufenden Aufnahme oder null. */
    public @Nullable PipelineStats pipelineStats() {
        RecordingJob current = job;
        return current == null ? null : current.stats();
    }

    /** Zieldatei der laufenden Aufnahme oder null */
    public @Nullable Path currentFile() {
        RecordingJob current = job;
        return current == null ? null : current.file();
    }

    /** Momentaufnahme der noch nicht gespeicherten Aufnahmen. */
    public List<SavingJob> savingJobs() {
        List<SavingJob> out = new ArrayList<>(saving.size());
        for (RecordingJob pending : saving) {
            out.add(new SavingJob(pending.file(), pending.format(), pending.progress()));
        }
        return out;
    }

    /** Bibliothek des Aufnahmeordners, erst bei Bedarf angelegt. */
    public RecordingLibrary library() {
        RecordingLibrary existing = library;
        if (existing == null) {
            // Created on first use and then kept; library work runs on the game's IO pool.
            existing = new RecordingLibrary(directory(Minecraft.getInstance()), Util.ioPool());
            library = existing;
        }
        return existing;
    }

    /* Erzwingt ein Aufnahmeformat für Tests */
    public void overrideFormat(@Nullable RecordingFormat format) {
        testFormat = format;
    }

    /* Ordner der Aufnahmen */
    public static Path directory(Minecraft minecraft) {
        return minecraft.gameDirectory.toPath().resolve("propwash").resolve("recordings");
    }

    /** Die verbaute Kamera der Drohne, falls vorhanden. */
    public static Optional<AccessoryType> cameraOf(@Nullable QuadcopterEntity drone) {
        if (drone == null) {
            return Optional.empty();
        }
        // A drone without a build accessory camera yields an empty Optional, as does a null drone.
        return drone.build().accessories().camera();
    }

    /* Aufnahmeformat für diese Kamera laut Konfiguration */
    public static RecordingFormat formatFor(ActionCamSpec spec) {
        RecordingConfig config = RecordingConfig.get();
        // Combines the camera spec with the configured height and frame rate.
        return RecordingFormat.forCamera(spec, config.height, config.fps);
    }

    /** Stabilisierung dieser Kamera laut Konfiguration. */
    public static Stabilizer.Mode stabilizationFor(ActionCamSpec spec) {
        // Only cameras whose spec supports stabilization get the configured mode; all others
        // record with OFF.
        return spec.stabilization() ? RecordingConfig.get().stabilization : Stabilizer.Mode.OFF;
    }


    public Result toggle(Minecraft minecraft) {
        // Only RECORDING counts as running here; during STOPPING the call goes to start, which
        // answers BUSY.
        if (phase == Phase.RECORDING) {
            stop(minecraft, StopReason.USER);
            return Result.STOPPED;
        }
        return start(minecraft, false);
    }


    public Result start(Minecraft minecraft, boolean automatic) {
        // Automatic starts stay silent on failure because autoRecord tries again on every arming;
        // only manual attempts show the reason in a toast.
        Result result = tryStart(minecraft, automatic);
        if (result != Result.STARTED && !automatic) {
            toast(
                    minecraft,
                    Component.translatable("propwash.video.record.toast.not_started"),
                    Component.translatable(result.translationKey()),
                    0xFFF0A030,
                    FAIL_TOAST_MILLIS);
        }
        return result;
    }

    private Result tryStart(Minecraft minecraft, boolean automatic) {
        // Already recording answers ALREADY; STOPPING answers BUSY until completeStop has run.
        if (phase != Phase.IDLE) {
            return phase == Phase.RECORDING ? Result.ALREADY : Result.BUSY;
        }

        // Checks run in a fixed order: session, camera, FPV view, camera charge, flight battery;
        // the first failing one decides the result and no state has been changed yet.
        PilotSession session = PilotSession.INSTANCE;
        QuadcopterEntity flown = session.drone();
        if (!session.isActive() || flown == null) {
            return Result.NO_SESSION;
        }
        Optional<AccessoryType> type = cameraOf(flown);
        Optional<ActionCamSpec> spec = type.flatMap(AccessoryType::camera);
        if (type.isEmpty() || spec.isEmpty()) {
            return Result.NO_CAMERA;
        }
        if (!session.isFpv()) {
            return Result.NOT_FPV;
        }
        float charge = flown.cameraCharge();
        if (CamPower.empty(charge, spec.get())) {
            return Result.CAMERA_EMPTY;
        }
        // Cameras without their own battery draw from the flight battery, so it must hold more
        // than one thousandth of a full charge.
        if (!spec.get().ownBattery() && flown.batteryCharge() <= FLIGHT_BATTERY_EMPTY) {
            return Result.NO_POWER;
        }

        // A failure left over from an earlier recording is cleared so the new one can try the
        // capture pass again.
        if (capture.failure() != null) {
            capture.retry();
        }
        RecordingFormat chosen = testFormat != null ? testFormat : formatFor(spec.get());
        Path dir = directory(minecraft);
        // Runs before the first file name is chosen so leftovers from an earlier game session are
        // gone first.
        cleanOnce(dir);
        // The timestamp has one-second resolution, so the name is unique only for starts at least
        // a second apart.
        Path file = dir.resolve("propwash_" + LocalDateTime.now().format(NAMES) + ".mp4");
        RecordingConfig config = RecordingConfig.get();
        long memory = config.memoryCapBytes();
        // While earlier clips are still saving, the new one gets half the memory cap but at least
        // 64 MiB; a 512 MiB cap becomes 256 MiB, a 100 MiB cap becomes 64 MiB.
        if (!saving.isEmpty()) {
            memory = Math.max(64L * 1_024 * 1_024, memory / 2);
        }
        HardwareEncoders.Status hardware = hardwareStatus(minecraft, chosen);
        // When the hardware status offers no encoder factory, the built-in encoder is used.
        FrameEncoder.Factory encoder = HardwareEncoders.factory(hardware).orElse(BuiltinEncoder.FACTORY);
        RecordingJob started;
        // If the job cannot start, the error is kept in lastError, FAILED is returned and the
        // phase stays IDLE with nothing else changed.
        try {
            started = RecordingJob.start(new RecordingJob.Options(
                    file,
                    dir.resolve(".spool"),
                    chosen,
                    config.threads(),
                    memory,
                    spoolCap(dir),
                    config.audio,
                    config.quality,
                    encoder));
        } catch (IOException | RuntimeException e) {
            Constants.LOG.error("Action-Cam: Aufnahme konnte nicht starten", e);
            lastError = e.getMessage();
            return Result.FAILED;
        }
        // The shutdown hook is registered only after a job exists, and only once.
        ensureShutdownHook();
        job = started;
        startStatus = hardware;
        format = chosen;
        camera = type.get();
        drone = flown;
        stabilization = stabilizationFor(spec.get());
        strength = config.strength();
        quality = started.quality();
        diagnosis = RecordingDiagnosis.NONE;
        worstDiagnosis = RecordingDiagnosis.NONE;
        diagnosisBase = null;
        diagnosisBacklog = 0;
        // The first diagnosis waits one full interval from the start.
        lastDiagnosis = Util.getMillis();
        stabilizer.reset();
        this.automatic = automatic;
        // Both values start at the drone's charge, so nothing is reported to the server until the
        // client-side drain lowers it.
        cameraCharge = charge;
        sentCharge = charge;
        capturedFrames = 0;
        lastError = null;
        // The clock is started at the same instant that the hook watchdog uses as start time.
        FrameClock c = new FrameClock(chosen.fps());
        long now = Util.getNanos();
        c.start(now);
        startNanos = now;
        clock = c;
        lastCaptureElapsed = 0;
        lastActiveFrameNanos = 0;
        // Reset so the first slot of this clip reports no skipped slots.
        lastTakenSlot = -1;
        lastDrainElapsed = 0;
        lastChargeSync = now;
        stats.reset();
        // Thumbnail path planned from the target file; announce moves it if the saved file ends up
        // at a different path.
        thumbnail = RecordingLibrary.thumbnailOf(file);
        thumbnailFirst = false;
        thumbnailFinal = false;
        audioSubmitted = 0;
        audioSkip = 0;
        // Audio is captured for the drone's entity id only when the job records sound; otherwise
        // any capture still listening is stopped.
        if (started.hasAudio()) {
            audioCapture.listen(flown.getId());
        } else {
            audioCapture.stop();
        }
        // The phase flips last, after every field the render hook reads has been set for this
        // clip.
        phase = Phase.RECORDING;

        Component detail = Component.translatable(
                "propwash.video.record.started",
                Component.translatable(type.get().translationKey()),
                chosen.label(),
                Component.translatable(stabilization.translationKey()));
        toast(
                minecraft,
                Component.translatable(automatic
                        ? "propwash.video.record.toast.started_auto"
                        : "propwash.video.record.toast.started"),
                detail,
                REC_ACCENT,
                START_TOAST_MILLIS);
        return Result.STARTED;
    }


    public void stop(Minecraft minecraft, StopReason reason) {
        // Only a running recording can be stopped; calls in IDLE or STOPPING do nothing.
        if (phase != Phase.RECORDING) {
            return;
        }

        FrameClock c = clock;
        // Buffered audio is pumped once more before the capture stops, so samples up to the stop
        // reach the job.
        pumpAudio();
        audioCapture.stop();
        // The end slot comes from the clock at the moment of stopping; completeStop passes it to
        // finish so the file gets the right length even though readbacks still arrive.
        stopEndSlot = c == null ? 0 : c.endSlot(Util.getNanos());
        // Forced so the final camera charge is sent without waiting for the two-second interval.
        syncCharge(true);
        phase = Phase.STOPPING;

        // A disconnect shows no toast; every other reason shows stopped or aborted depending on
        // its error flag.
        if (reason != StopReason.DISCONNECT) {
            toast(
                    minecraft,
                    Component.translatable(
                            reason.error ? "propwash.video.record.toast.aborted" : "propwash.video.record.toast.stopped"),
                    Component.translatable(reason.translationKey()),
                    reason.accent(),
                    STOP_TOAST_MILLIS);
        }
        // With readbacks still in flight the job stays in STOPPING and the render hook or tick
        // completes it later.
        if (capture.inFlight() == 0) {
            completeStop();
        }
    }


    public void onRenderedFrame(RenderTarget main) {
        // Timestamp read by the watchdog in watchRecording to see whether this hook runs at all.
        lastHookNanos = Util.getNanos();
        renderFrame++;
        switch (phase) {
            case IDLE -> {
                // Capture resources are freed only once no readback is pending, since pending
                // readbacks still use them.
                if (capture.holdsResources() && capture.inFlight() == 0) {
                    capture.release();
                }
                //Kaltstart Ruckler beim Aufnehmen verhindern
                if (prewarm && !capture.warmed()) {
                    // Prewarms the capture pass while idle to avoid the stutter of a cold start
                    // when recording begins.
                    capture.prewarm(main);
                }
            }
            case RECORDING -> captureFrame(main);
            case STOPPING -> {
                // STOPPING completes here on the first frame after the last readback has arrived.
                if (capture.inFlight() == 0) {
                    completeStop();
                }
            }
            default -> {
            }
        }
    }

    private void captureFrame(RenderTarget main) {
        RecordingJob current = job;
        FrameClock c = clock;
        RecordingFormat target = format;
        AccessoryType type = camera;
        // Any missing field means no clip is set up, so nothing is captured.
        if (current == null || c == null || target == null || type == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        long now = Util.getNanos();
        // Outside the recorded drone's view the clock is paused, so that time is neither recorded
        // nor drains the camera battery.
        if (!canCapture(minecraft)) {
            c.pause(now);
            // Cleared so the gap spent paused is not reported as one long render frame.
            lastActiveFrameNanos = 0;
            return;
        }
        c.resume(now);
        PipelineStats pipeline = current.stats();
        // Render intervals are only measured between two frames that both could capture.
        if (lastActiveFrameNanos > 0) {
            pipeline.renderFrame(now - lastActiveFrameNanos);
        }
        lastActiveFrameNanos = now;
        // Frames between due slots return here before any lens or stabilizer work is done.
        if (!c.due(now)) {
            return;
        }

        // A camera type without a spec falls back to the LIGHT look.
        ActionCamSpec spec = type.camera().orElse(ActionCamSpec.LIGHT);
        long elapsed = c.elapsedNanos(now);
        // Seconds of clock time since the previous due frame, never negative; at 60 fps this is
        // about 0.0167.
        double seconds = Math.max(0, elapsed - lastCaptureElapsed) * 1e-9;
        lastCaptureElapsed = elapsed;

        Camera camera = minecraft.gameRenderer.mainCamera();
        float fovY = camera.getFov();
        // The negated range test also catches NaN; any field of view outside 1 to 179 degrees is
        // replaced with 70.
        if (!(fovY > 1f && fovY < 179f)) {
            fovY = 70f;
        }
        /* Ausgabeausschnitt im Seitenverhältnis der Aufnahme aus dem gezeichneten Bild bestimmen */

        float aspect = main.height > 0 ? (float) main.width / main.height : ASPECT;
        // Half-angle tangents of the drawn image; a 70° vertical field gives tan 35° ≈ 0.700, and
        // a 16:9 window makes tanSourceX ≈ 1.245.
        float tanSourceY = (float) Math.tan(Math.toRadians(fovY) * 0.5);
        float tanSourceX = tanSourceY * aspect;
        float zoom = Stabilizer.zoom(stabilization, strength);
        ImageArea area = FpvImage.area(main.width, main.height);
        FisheyeLens lens = FpvLens.INSTANCE.rendered();
        // With a fisheye lens the flat tangent gives the image width and the height follows from
        // the pixel ratio; otherwise both come from the image area.
        float imageX = lens != null
                ? (float) lens.flatTangent()
                : (float) area.imageTangentX(tanSourceX);
        float wideY = lens != null
                ? imageX * main.height / main.width
                : (float) area.wideTangentY(tanSourceX, tanSourceY);
        // The largest 16:9 crop that fits both limits; with imageX 1.245 and wideY 0.700 both
        // limits give 0.700, and a zoom of 1.1 then yields tanOutY ≈ 0.636 and tanOutX ≈ 1.131.
        float baseY = Math.min(wideY, imageX / ASPECT);
        float tanOutY = baseY / zoom;
        float tanOutX = tanOutY * ASPECT;

        // Updated on every due frame, before a slot is taken, so the stabilizer also follows
        // frames that are skipped later.
        stabilizer.update(stabilization, strength, camera.rotation(), seconds,
                tanSourceX, tanSourceY, tanOutX, tanOutY);

        tangents[0] = tanOutX; // Tangenten des Ausgabebilds
        tangents[1] = tanOutY;
        tangents[2] = tanSourceX; // Tangenten des gezeichneten Bilds
        tangents[3] = tanSourceY;

        // A negative slot means the clock handed out none this time.
        long slot = c.take(now);
        if (slot < 0) {
            return;
        }
        // Reports the slots skipped since the last take; after slot 10 and then 13 that is 2, and
        // the very first take reports 0.
        pipeline.slot(lastTakenSlot < 0 ? 0 : slot - lastTakenSlot - 1);
        lastTakenSlot = slot;
        // Slots that the stride rejects still count as decimated with their capture time, but are
        // not read back.
        if (!Backpressure.keep(slot, current.captureStride())) {
            pipeline.decimated();
            pipeline.captured(Util.getNanos() - now);
            return;
        }

        /* Bildeigenschaft der Kamera auf den Zeichenvorgang übertragen */
        float sharpness = CameraLook.sharpness(spec);
        float noise = CameraLook.grain(spec, RecordingConfig.get().grain);
        // Noise seed from the slot, ranging 1 to 997; slot 1000 gives 4.
        float seed = (slot % 997) + 1;

        // Render frame at issue time, kept for measuring how many frames later the image arrives.
        long issuedFrame = renderFrame;

        // The callback holds this job and format, so a readback arriving after stop still goes to
        // the clip it was taken for.
        boolean issued = capture.capture(main, target, stabilizer.warp(), tangents,
                sharpness, noise, seed,
                view -> accept(current, target, slot, issuedFrame, view));
        pipeline.captured(Util.getNanos() - now);
        // A capture refused because the readback ring is full counts as a dropped frame of the
        // job.
        if (!issued && capture.ringFull()) {
            pipeline.ringFull();
            current.countDrop();
        }

        // A capture failure ends the recording as an error and keeps its message in lastError.
        if (capture.failure() != null) {
            lastError = capture.failure();
            stop(minecraft, StopReason.ERROR);
        }
    }

    private void accept(RecordingJob target, RecordingFormat frameFormat, long slot, long issuedFrame, GpuBufferSlice.MappedView view) {
        long started = Util.getNanos();
        // Buffers come from the job; without one the frame is lost.
        ByteBuffer buffer = target.acquire();
        if (buffer == null) {
            // Memory pressure is only counted while the job still records; frames arriving after
            // the job has stopped recording are dropped silently.
            if (target.recording()) {
                // Kein freier Puffer, das Bild geht verloren.
                target.stats().memoryFull();
            }
            return;
        }
        // Absolute put, so the buffer's position is unchanged when it is submitted.
        buffer.put(0, view.data(), 0, frameFormat.frameBytes());
        // Stats and the thumbnail read the frame before submit hands the buffer to the job.
        stats.sample(buffer, frameFormat, slot);
        thumbnailFrom(buffer, frameFormat, slot);
        capturedFrames++;
        target.submit(slot, buffer);
        /* Lesedauer und Abstand in Render-Frames zwischen Auftrag und Empfang des Bilds. */
        target.stats().readback(Util.getNanos() - started, renderFrame - issuedFrame);
    }

    /* Schreibt das Vorschaubild: gleich ein erstes, nach einer Sekunde das endgültige */
    private void thumbnailFrom(ByteBuffer i420, RecordingFormat frameFormat, long slot) {
        Path target = thumbnail;
        // Once the final thumbnail exists, frames no longer cost a conversion.
        if (target == null || thumbnailFinal) {
            return;
        }
        /* Ab einer Sekunde Aufnahme ist das Vorschaubild endgültig */
        boolean late = slot >= frameFormat.fps();
        // After the first thumbnail, frames are skipped until one second in; at 60 fps that is
        // slot 60, which writes the final one.
        if (thumbnailFirst && !late) {
            return;
        }
        // Flags are set before conversion, so a frame that fails to convert is not tried again at
        // the same stage.
        thumbnailFirst = true;
        thumbnailFinal = late;

        int[] pixels;
        try {
            pixels = Thumbnail.fromI420(
                    i420,
                    frameFormat.width(),
                    frameFormat.height(),
                    256,
                    144);
        } catch (RuntimeException e) {
            // Ein fehlendes Vorschaubild bricht die Aufnahme nicht ab
            Constants.LOG.warn("Action-Cam: Vorschaubild nicht erzeugt: {}", e.getMessage());
            return;
        }
        // 256 by 144 keeps the 16:9 shape of the recording.
        RecordingThumbnails.write(pixels, 256, 144, target);
    }

    private boolean canCapture(Minecraft minecraft) {
        // Nur in einer Welt und bei nicht pausiertem Spiel
        if (minecraft.level == null || minecraft.isPaused()) {
            return false;
        }

        // Nur aus der Pilotenkamera der aufgenommenen Drohne
        PilotSession session = PilotSession.INSTANCE;
        QuadcopterEntity flown = session.drone();
        // Requires FPV view on the very drone recorded and that drone as the camera entity, so
        // spectating another entity pauses the clip.
        return session.isFpv() && flown != null && flown == drone && minecraft.getCameraEntity() == flown;
    }


    private void completeStop() {
        // The finished job and its worst diagnosis are remembered so announce can log the
        // bottleneck for exactly this clip.
        RecordingJob current = job;
        lastFinishedJob = current;
        lastWorst = worstDiagnosis;
        diagnosis = RecordingDiagnosis.NONE;
        if (current != null) {
            //Datei erst hier abschließen wenn nach dem letzten Bild auch keine neuen mehr kommen können
            current.finish(stopEndSlot);
            // The job is finished with the end slot from stop and then waits in saving until
            // pollSaving announces it.
            saving.add(current);
        }
        // Format and camera are kept for the getters; only the fields tying the recorder to the
        // running clip are cleared.
        job = null;
        clock = null;
        drone = null;
        phase = Phase.IDLE;
        stabilizer.reset();
        // Only reached when no readback is in flight, so the capture resources can be freed.
        capture.release();
        audioCapture.stop();
    }

    public void onClientTick(Minecraft minecraft) {
        //Aufnahme-Taste schaltet die Flashback-Kamera, falls montiert, sonst diese Aufnahme
        if (InputKeys.pressed(RecordingKeys.RECORD, recordKey)) {
            // flashbackCamMounted is false while recording, so the key always stops a running
            // recording here even with that camera mounted.
            if (flashbackCamMounted()) {
                FlashbackCam.INSTANCE.toggle(minecraft);
            } else {
                toggle(minecraft);
            }
        }

        // Inputs and auto-record run before the phase checks, so a start or stop on this tick is
        // already seen by them.
        radioSwitch(minecraft);
        warmUp(minecraft);
        autoRecord(minecraft);

        // RECORDING pumps audio, samples the heap, diagnoses and checks stop conditions; STOPPING
        // completes once readbacks are drained.
        if (phase == Phase.RECORDING) {
            pumpAudio();
            sampleHeap();
            diagnose();
            watchRecording(minecraft);
        } else if (phase == Phase.STOPPING && capture.inFlight() == 0) {
            completeStop();
        }
        // Runs in every phase so clips finish saving even while idle.
        pollSaving(minecraft);
    }

    private void pumpAudio() {
        RecordingJob current = job;
        FrameClock c = clock;
        // Returns while no job records audio or the capture is not listening.
        if (current == null || c == null || !current.hasAudio() || !audioCapture.active()) {
            return;
        }

        // Drained even while paused so samples do not pile up and play back later.
        int count = audioCapture.drain(audioScratch);

        if (c.paused()) {
            /* Während der Pause wird der Ton verworfen */
            return;
        }
        // Samples still owed to audioSkip are dropped from the start of this batch.
        int start = 0;
        if (audioSkip > 0) {
            start = (int) Math.min(count, audioSkip);
            audioSkip -= start;
        }
        if (count > start) {
            current.submitAudio(audioScratch, start, count - start);
            audioSubmitted += count - start;
        }

        // Samples expected at 48 kHz for the clock time so far; two seconds give 96000.
        long expected = c.elapsedNanos(Util.getNanos()) * 48_000L / 1_000_000_000L;
        long lag = expected - audioSubmitted;
        // AUDIO_SLACK is 5760 samples, 120 ms at 48 kHz; with 96000 expected and 89000 submitted
        // the lag is 7000, so 4120 samples of silence bring it back to a 2880-sample, 60 ms lag.
        if (lag > AUDIO_SLACK) {
            /* Der Ton hinkt dem Bild hinterher: mit Stille auffüllen */
            int silence = (int) Math.min(Integer.MAX_VALUE, lag - 2_880L);
            current.submitSilence(silence);
            audioSubmitted += silence;
        } else if (lag < -AUDIO_SLACK) {
            // Sound running ahead by 7000 samples sets audioSkip to 4120, so later batches drop
            // that many and leave 2880 of lead.
            audioSkip = -lag - 2_880L;
        }
    }

    private void diagnose() {
        RecordingJob current = job;
        long now = Util.getMillis();
        // Runs at most once per DIAGNOSIS_MILLIS.
        if (current == null || now - lastDiagnosis < DIAGNOSIS_MILLIS) {
            return;
        }
        lastDiagnosis = now;

        // Each diagnosis judges only the change since the previous snapshot.
        PipelineStats.Snapshot snapshot = current.stats().snapshot();
        PipelineStats.Snapshot base = diagnosisBase;
        diagnosisBase = snapshot;
        // The first measurement and paused seconds only set a new base, so pause time does not
        // show up as a bottleneck.
        if (base == null || paused()) {
            // Erste Messung oder Pause: nur die Basis neu setzen.
            return;
        }

        RecordingJob.Backlog backlog = current.backlog();
        // The backlog is compared with the queue length of the previous diagnosis to see whether
        // it grows.
        RecordingDiagnosis next = RecordingDiagnosis.of(
                snapshot.since(base), backlog, diagnosisBacklog, encoderTip(current));
        diagnosisBacklog = backlog.queued();
        // Logs only when the limit changes to a real bottleneck, not on every second it persists.
        if (next.limit() != diagnosis.limit()
                && next.limit() != RecordingDiagnosis.Limit.NONE) {
            Constants.LOG.info("Action-Cam: Engpass {}", next.describe());
        }
        diagnosis = next;
        // Strict comparison keeps the first of several equally severe diagnoses.
        if (severity(next) > severity(worstDiagnosis)) {
            worstDiagnosis = next;
        }
    }

    /** Der Hinweis für den Encoder der Aufnahme. */
    private static RecordingDiagnosis.Tip encoderTip(RecordingJob current) {
        EncoderChoice choice = RecordingConfig.get().encoder;
        // ffmpeg counts as missing only when the job uses no hardware encoder, AUTO is chosen and
        // the hardware status reports NO_FFMPEG.
        boolean ffmpegMissing = !current.hardware()
                && choice == EncoderChoice.AUTO
                && hardwareStatus(Minecraft.getInstance(), current.format()).state()
                        == HardwareEncoders.State.NO_FFMPEG;
        return RecordingDiagnosis.encoderTip(
                current.hardware(), choice, ffmpegMissing, current.format());
    }

    private static int severity(RecordingDiagnosis diagnosis) {
        // Ranks the limits for worstDiagnosis; READBACK, DISK and MEMORY share the top rank.
        return switch (diagnosis.limit()) {
            case NONE -> 0;
            case GAME -> 1;
            case ENCODER -> 2;
            case READBACK, DISK, MEMORY -> 3;
        };
    }

    /* Macht den Aufnahme-Durchgang einsatzbereit, bevor die Aufnahme startet */
    private void warmUp(Minecraft minecraft) {
        // Only warms up while idle, in an active FPV session with a camera.
        if (phase != Phase.IDLE) {
            return;
        }
        PilotSession session = PilotSession.INSTANCE;
        if (!session.isActive() || !session.isFpv()) {
            return;
        }
        Optional<ActionCamSpec> spec =
                cameraOf(session.drone()).flatMap(AccessoryType::camera);
        if (spec.isEmpty()) {
            return;
        }
        // Lets the idle render hook prewarm the capture pass.
        prewarm = true;
        // Uses the same format choice as tryStart, so the warmed format matches the one a start
        // would pick.
        RecordingFormat planned = testFormat != null ? testFormat : formatFor(spec.get());
        // Hardware-Status für das geplante Format vorab ermitteln.
        if (RecordingConfig.get().encoder == EncoderChoice.AUTO && !planned.equals(warmedFormat)) {
            // Asked again only when the planned format changes, and only for the AUTO encoder
            // choice.
            warmedFormat = planned;
            hardwareStatus(minecraft, planned);
        }
    }

    /* Heap-Auslastung alle 500 ms erfassen */
    private void sampleHeap() {
        RecordingJob current = job;
        long now = Util.getMillis();
        // Heap usage goes to the job's stats at most every 500 ms.
        if (current != null && now - lastHeapSample >= 500) {
            lastHeapSample = now;
            current.stats().sampleHeap();
        }
    }

    /** An diese Aufnahme übergebene Tonsamples. */
    public long audioSubmitted() {
        return audioSubmitted;
    }

    private void radioSwitch(Minecraft minecraft) {
        RadioState radio = RadioState.INSTANCE;
        // The trigger turns the control kind, session state and switch state into a single action
        // for this tick.
        RecordTrigger.Action action = trigger.update(
                recordControl(),
                PilotSession.INSTANCE.isActive(),
                radio.isActive(SwitchFunction.RECORD));
        if (action == RecordTrigger.Action.NONE) {
            return;
        }
        // While idle with a flashback camera mounted, the switch drives that camera instead.
        if (flashbackCamMounted()) {
            FlashbackCam cam = FlashbackCam.INSTANCE;
            switch (action) {
                case START -> {
                    if (!cam.recording()) {
                        cam.start(minecraft, false);
                    }
                }
                case STOP -> cam.stop(minecraft, FlashbackCam.StopReason.USER);
                case TOGGLE -> cam.toggle(minecraft);
            }
            return;
        }
        // START acts only from IDLE and STOP only while recording, so a held switch does not
        // restart or repeat a stop.
        switch (action) {
            case START -> {
                if (phase == Phase.IDLE) {
                    start(minecraft, false);
                }
            }
            case STOP -> {
                if (phase == Phase.RECORDING) {
                    stop(minecraft, StopReason.USER);
                }
            }
            case TOGGLE -> toggle(minecraft);
        }
    }

    private boolean flashbackCamMounted() {
        PilotSession session = PilotSession.INSTANCE;
        // Only while this recorder is idle, so a running recording keeps its own controls.
        return phase == Phase.IDLE
                && session.isActive()
                && FlashbackCam.mounted(session.drone());
    }

    /** Art des Aufnahme-Bedienelements am verbundenen Sender. */
    public static RecordTrigger.Kind recordControl() {
        RadioState radio = RadioState.INSTANCE;
        // Without a connected radio or a device id there is no control to track.
        if (!radio.connected() || radio.deviceGuid() == null || radio.deviceGuid().isEmpty()) {
            return RecordTrigger.Kind.NONE;
        }
        DeviceProfile profile = InputConfig.get().profile(radio.deviceGuid());
        // A radio without a stored profile is treated as a switch.
        if (profile == null) {
            return RecordTrigger.Kind.SWITCH;
        }
        // A profile without a record binding has no control.
        SwitchAssignment binding = profile.binding(SwitchFunction.RECORD);
        if (binding == null) {
            return RecordTrigger.Kind.NONE;
        }
        return switch (binding.source) {
            case NONE -> RecordTrigger.Kind.NONE;
            // Toggle bindings latch; otherwise buttons act as buttons and axes as switches.
            case BUTTON -> binding.toggle ? RecordTrigger.Kind.LATCH : RecordTrigger.Kind.BUTTON;
            case AXIS -> binding.toggle ? RecordTrigger.Kind.LATCH : RecordTrigger.Kind.SWITCH;
        };
    }

    /** Automatische Aufnahme beim Armen, nur im FPV mit Kamera. */
    private void autoRecord(Minecraft minecraft) {
        PilotSession session = PilotSession.INSTANCE;
        // Armed only counts while the session is active.
        boolean armed = session.isActive() && session.armed();
        // Acts only with auto-record enabled, in FPV and with a camera fitted.
        if (RecordingConfig.get().autoRecord && session.isFpv() && cameraOf(session.drone()).isPresent()) {
            // Starts only on the change to armed and only from IDLE; stops only clips that
            // auto-record started, so a manually started clip survives disarming.
            if (armed && !lastArmed && phase == Phase.IDLE) {
                //Beim Armen automatisch starten
                start(minecraft, true);
            } else if (!armed && lastArmed && phase == Phase.RECORDING && automatic) {
                //Automatisch gestartete Aufnahme beim Disarmen stoppen
                stop(minecraft, StopReason.DISARMED);
            }
        }
        // Updated on every tick, also when auto-record is off, so enabling it mid-flight waits for
        // the next arming.
        lastArmed = armed;
    }

    private void watchRecording(Minecraft minecraft) {
        RecordingJob current = job;
        // A job that stopped on its own goes straight to saving and the phase returns to IDLE
        // without passing through STOPPING or completeStop.
        if (current == null || !current.running()) {
            RecordingJob.Progress progress = current == null ? null : current.progress();
            lastError = progress == null ? "" : progress.error();
            phase = Phase.IDLE;
            audioCapture.stop();
            if (current != null) {
                saving.add(current);
            }
            job = null;
            clock = null;
            return;
        }

        PilotSession session = PilotSession.INSTANCE;
        QuadcopterEntity flown = session.drone();
        // A different drone, an ended session or a removed drone end the clip as SESSION_END.
        if (!session.isActive() || flown == null || flown != drone || flown.isRemoved()) {
            stop(minecraft, StopReason.SESSION_END);
            return;
        }

        AccessoryType type = camera;
        ActionCamSpec spec = type == null ? null : type.camera().orElse(null);
        // A camera swapped or removed while recording also ends the clip.
        if (spec == null || cameraOf(flown).orElse(null) != type) {
            stop(minecraft, StopReason.SESSION_END);
            return;
        }

        FrameClock c = clock;
        long now = Util.getNanos();
        // Clock time excludes pauses, so the watchdog and the battery drain both ignore paused
        // time.
        long elapsed = c == null ? 0 : c.elapsedNanos(now);
        /* Ohne Render-Hook seit dem Start entstehen keine Bilder: Aufnahme abbrechen */
        if (elapsed > HOOK_TIMEOUT_NANOS && lastHookNanos < startNanos) {
            // After 1.5 s of recorded time without any render hook call since start no frame can
            // arrive, so the clip ends with an error.
            lastError = "render hook missing";
            Constants.LOG.warn("Action-Cam: Render-Hook läuft nicht (anderer Renderer?), Aufnahme gestoppt");
            stop(minecraft, StopReason.ERROR);
            return;
        }

        if (spec.ownBattery()) {
            RecordingFormat target = format;
            // Drains by the clock time since the last drain; the recording height feeds the drain
            // rate.
            double seconds = Math.max(0, elapsed - lastDrainElapsed) * 1e-9;
            lastDrainElapsed = elapsed;
            cameraCharge = CamPower.drain(
                    cameraCharge,
                    spec,
                    target == null ? RecordingFormat.DEFAULT.height() : target.height(),
                    seconds);
            // Sends the new charge at most every two seconds while recording.
            syncCharge(false);
            // An own camera battery running empty stops the clip; otherwise the flight battery
            // must stay above one thousandth and be fitted.
            if (CamPower.empty(cameraCharge, spec)) {
                stop(minecraft, StopReason.CAMERA_BATTERY);
            }
        } else if (flown.batteryCharge() <= FLIGHT_BATTERY_EMPTY || !flown.hasBattery()) {
            stop(minecraft, StopReason.FLIGHT_BATTERY);
        }
    }

    private void syncCharge(boolean force) {
        QuadcopterEntity flown = drone;
        AccessoryType type = camera;
        // Only cameras with their own battery report charge to the server.
        if (flown == null || type == null
                || !type.camera().map(ActionCamSpec::ownBattery).orElse(false)) {
            return;
        }
        long now = Util.getNanos();
        // A forced sync skips the two-second interval.
        if (!force && now - lastChargeSync < CHARGE_SYNC_NANOS) {
            return;
        }
        lastChargeSync = now;
        // Only drops are sent, so the server never receives a higher value than it had.
        if (cameraCharge < sentCharge) {
            sentCharge = cameraCharge;
            ClientNet.sendToServer(new CameraChargeC2S(flown.getId(), cameraCharge));
        }
    }

    private void pollSaving(Minecraft minecraft) {
        // Walks backwards so removing by index does not skip the next job.
        for (int i = saving.size() - 1; i >= 0; i--) {
            RecordingJob pending = saving.get(i);
            RecordingJob.Progress progress = pending.progress();
            if (!progress.finished()) {
                continue;
            }
            // Removed before announcing, so each finished job is reported once.
            saving.remove(i);
            announce(minecraft, pending, progress);
        }
    }


    private void announce(Minecraft minecraft, RecordingJob finished, RecordingJob.Progress progress) {
        // Refreshed first so the library lists the new clip or drops a failed one.
        library().refresh();
        // The thumbnail was written beside the planned file name.
        Path plannedThumbnail = RecordingLibrary.thumbnailOf(finished.file());
        if (progress.state() == RecordingJob.State.DONE && progress.result() != null) {
            Path file = progress.result();
            lastSaved = file;
            // The saved file may differ from the planned one, so the thumbnail follows it.
            RecordingThumbnails.move(plannedThumbnail, RecordingLibrary.thumbnailOf(file));
            RecordingFormat saved = finished.format();
            // Whole seconds from the slot count; 1830 slots at 60 fps give 30 s, and the divisor
            // is at least 1.
            long seconds = progress.totalSlots() / Math.max(1, saved.fps());
            String duration = ClipInfo.duration(seconds);
            String size = ClipInfo.size(progress.bytesWritten());
            MutableComponent link = Component.literal(file.getFileName().toString())
                    .withStyle(ChatFormatting.UNDERLINE)
                    .withStyle(style -> style.withClickEvent(new ClickEvent.OpenFile(file.toAbsolutePath())));
            Component message = Component.translatable(
                    "propwash.video.record.saved", link, duration, saved.label(), size);
            // Chat output needs a loaded world; the toast is shown in any case.
            if (minecraft.level != null) {
                minecraft.showDebugChat(message);
            }
            toast(minecraft,
                    Component.translatable("propwash.video.record.saved.title"),
                    Component.translatable("propwash.video.record.toast.saved", duration, saved.label(), size),
                    0xFF5BC85B,
                    SAVED_TOAST_MILLIS);
            PipelineStats.Snapshot measured = finished.stats().snapshot();
            Constants.LOG.info("Action-Cam: {} {} mit {}: {}",
                    saved.label(), file.getFileName(), finished.encoderLabel(), measured.summary());
            // lastWorst belongs to the last completed job only, so the bottleneck is logged only
            // for that clip.
            if (finished == lastFinishedJob && lastWorst.limit() != RecordingDiagnosis.Limit.NONE) {
                Constants.LOG.info("Action-Cam: stärkster Engpass {}", lastWorst.describe());
            }
            // A hardware encoder that failed mid-clip is marked broken, but the video up to that
            // point was saved and reported.
            if (finished.encoderFailed()) {
                HardwareEncoders.markBroken(progress.error());
                Constants.LOG.warn("Action-Cam: Hardware-Encoder ausgefallen, Video bis dahin gespeichert: {}",
                        progress.error());
                toast(minecraft,
                        Component.translatable("propwash.video.record.toast.hardware_failed"),
                        Component.translatable("propwash.video.record.toast.hardware_failed.detail"),
                        0xFFF0A030,
                        FAIL_TOAST_MILLIS);
            }
        } else {
            // Any unsuccessful outcome removes the planned thumbnail.
            RecordingThumbnails.delete(plannedThumbnail);
            // A clip with no frames only gets a "too short" toast and returns before the hardware
            // encoder is marked broken.
            if (progress.state() == RecordingJob.State.FAILED && progress.error().contains(NO_FRAMES)) {
                toast(minecraft,
                        Component.translatable("propwash.video.record.failed.title"),
                        Component.translatable("propwash.video.record.too_short"),
                        0xFFF0A030,
                        FAIL_TOAST_MILLIS);
                return;
            }
            // A failed save with the external encoder marks the hardware encoder broken.
            if (progress.state() == RecordingJob.State.FAILED && finished.externalEncoder()) {
                HardwareEncoders.markBroken(progress.error());
            }
            // Only FAILED is reported to the log, chat and a toast; any other unsuccessful state
            // just removes the thumbnail.
            if (progress.state() == RecordingJob.State.FAILED) {
                lastError = progress.error();
                Constants.LOG.error("Action-Cam: Video konnte nicht gespeichert werden: {}", progress.error());
                if (minecraft.level != null) {
                    minecraft.showDebugChat(
                            Component.translatable("propwash.video.record.failed", progress.error())
                                    .withStyle(ChatFormatting.RED));
                }
                toast(minecraft,
                        Component.translatable("propwash.video.record.failed.title"),
                        Component.literal(progress.error()),
                        0xFFF2665E,
                        SAVED_TOAST_MILLIS);
            }
        }
    }

    private static void toast(Minecraft minecraft, Component title, Component message, int accent, long millis) {
        // Every toast of this class uses the same token.
        ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN, title, message, accent, millis);
    }


    public void onDisconnect(Minecraft minecraft) {
        // Verbindung weg: laufende Aufnahme beenden.
        if (phase == Phase.RECORDING) {
            // DISCONNECT shows no toast.
            stop(minecraft, StopReason.DISCONNECT);
        }
        // Completes at once when no readback is pending, as the render hook may no longer run
        // after disconnecting.
        if (phase == Phase.STOPPING && capture.inFlight() == 0) {
            completeStop();
        }
        // Cleared so the first arming after reconnecting counts as a change and can start
        // auto-record.
        lastArmed = false;
    }


    /**
     * Cancels the running and all saving jobs and removes their thumbnails; no clip from before
     * this call is announced.
     */
    public void cancelAll() {
        RecordingJob current = job;
        if (current != null) {
            current.cancel();
            RecordingThumbnails.delete(RecordingLibrary.thumbnailOf(current.file()));
        }
        for (RecordingJob pending : saving) {
            pending.cancel();
            RecordingThumbnails.delete(RecordingLibrary.thumbnailOf(pending.file()));
        }
        // Cleared after cancelling, so pollSaving has nothing left to report.
        saving.clear();
        job = null;
        clock = null;
        drone = null;
        phase = Phase.IDLE;
        audioCapture.stop();
    }


    private void ensureShutdownHook() {
        if (shutdownHook) {
            return;
        }
        // Set before registering so a second start does not add another hook.
        shutdownHook = true;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs at JVM exit on its own thread and copies the saving list first.
            List<RecordingJob> pending = new ArrayList<>(saving);
            RecordingJob current = job;
            if (current != null) {
                // Laufende Aufnahme abschließen, damit sie beim Beenden noch gespeichert wird.
                current.finish(0);
                // The running clip is finished with end slot 0 and waited on along with the
                // others.
                pending.add(current);
            }
            // Höchstens 20 Sekunden auf das Speichern warten.
            long deadline = System.currentTimeMillis() + 20_000L;
            // One 20-second deadline is shared by all jobs, and each wait is at least 1 ms; an
            // interrupt stops all further waiting.
            for (RecordingJob waiting : pending) {
                try {
                    waiting.awaitDone(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "Propwash video shutdown"));
    }


    private void cleanOnce(Path dir) {
        if (cleaned) {
            return;
        }
        // Set before the work, so an IO error is logged and the cleanup is not tried again.
        cleaned = true;
        try {
            Files.createDirectories(dir);
            // Deletes unfinished part files in the recordings folder and spool frame files in
            // .spool.
            try (DirectoryStream<Path> parts = Files.newDirectoryStream(dir, "*.part")) {
                for (Path part : parts) {
                    Files.deleteIfExists(part);
                }
            }
            Path spool = dir.resolve(".spool");
            if (Files.isDirectory(spool)) {
                try (DirectoryStream<Path> frames = Files.newDirectoryStream(spool, "*.frames")) {
                    for (Path frame : frames) {
                        Files.deleteIfExists(frame);
                    }
                }
            }
            // Also prunes thumbnails in the recordings folder.
            RecordingLibrary.pruneThumbnails(dir);
        } catch (IOException e) {
            Constants.LOG.warn("Action-Cam: alte Teildateien nicht gelöscht: {}", e.getMessage());
        }
    }


    private static long spoolCap(Path dir) {
        try {
            // Usable space on the recordings folder's file store.
            long usable = Files.getFileStore(dir).getUsableSpace();
            // Stays 2 GiB below the usable space, within 0 and 16 GiB; 10 GiB free gives 8 GiB, 1
            // GiB free gives 0.
            return Math.max(0, Math.min(SPOOL_CAP_BYTES, usable - SPOOL_FREE_RESERVE));
        } catch (IOException e) {
            // Without file store information the cap is 0.
            return 0;
        }
    }

    /** Phase der Aufnahme. */
    public enum Phase {
        IDLE,
        RECORDING,
        /**
         * Stopped but still waiting for pending readbacks before completeStop runs.
         */
        STOPPING
    }

    /** Ergebnis eines Startversuchs, mit Übersetzungsschlüssel. */
    public enum Result {
        STARTED("started"),
        STOPPED("stopped"),
        ALREADY("already"),
        BUSY("busy"),
        NO_SESSION("no_session"),
        NO_CAMERA("no_camera"),
        NOT_FPV("not_fpv"),
        CAMERA_EMPTY("camera_empty"),
        NO_POWER("no_power"),
        FAILED("failed_start");

        /**
         * Suffix of the translation key.
         */
        private final String key;

        Result(String key) {
            this.key = key;
        }

        /**
         * All keys share this prefix, so FAILED maps to the key ending in failed_start.
         */
        public String translationKey() {
            return "propwash.video.record.result." + key;
        }
    }

    /** Warum eine Aufnahme endete. */
    public enum StopReason {
        USER("user", false),
        DISARMED("disarmed", false),
        SESSION_END("session_end", false),
        CAMERA_BATTERY("camera_battery", true),
        FLIGHT_BATTERY("flight_battery", true),
        DISCONNECT("disconnect", false),
        ERROR("error", true);

        private final String key;
        /**
         * Selects the aborted instead of the stopped toast title.
         */
        private final boolean error;

        StopReason(String key, boolean error) {
            this.key = key;
            this.error = error;
        }

        public String translationKey() {
            return "propwash.video.record.stop." + key;
        }

        public int accent() {
            // Battery stops and errors get their own accent colours; all other reasons share one.
            return switch (this) {
                case CAMERA_BATTERY, FLIGHT_BATTERY -> 0xFFF0A030;
                case ERROR -> 0xFFF2665E;
                default -> 0xFFFFBB00;
            };
        }
    }

    /** Noch nicht gespeicherte Aufnahme mit ihrem Fortschritt. */
    public record SavingJob(Path file, RecordingFormat format, RecordingJob.Progress progress) {
    }
}
