package de.synetra.propwash.video.client.record;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.video.record.EncoderChoice;
import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.RecordingQuality;
import de.synetra.propwash.video.record.RecordingResources;
import de.synetra.propwash.video.record.Stabilizer;
import de.synetra.propwash.video.record.external.FfmpegLocator;
import de.synetra.propwash.video.record.path.KeyframeDensity;
import de.synetra.propwash.video.record.path.Simplification;

import org.jspecify.annotations.Nullable;

/** User-facing recorder configuration, stored as JSON. */
public final class RecordingConfig {
    /**
     * validate runs as the config's validator, so every loaded instance passes through it.
     */
    public static final JsonConfig<RecordingConfig> CONFIG =
            JsonConfig.create("action_cam", RecordingConfig.class, RecordingConfig::new, RecordingConfig::validate);

    /** Lowest/highest accepted custom memory cap, in MB. */
    public static final int MIN_MEMORY_MB = 64;
    public static final int MAX_MEMORY_MB = 8192;
    /** Highest accepted encoder thread count. */
    public static final int MAX_THREADS = 16;
    public static final int DEFAULT_STRENGTH = 50;
    /** Longest accepted custom ffmpeg path; longer ones are cleared. */
    public static final int MAX_PATH_LENGTH = 1024;

    public int height = 1080;
    public int fps = 60;
    public Stabilizer.Mode stabilization = Stabilizer.Mode.SMOOTH;
    /** Strength of [stabilization] in percent, 0 to 100. */
    public int stabilizationStrength = DEFAULT_STRENGTH;
    public RecordingQuality quality = RecordingQuality.DEFAULT;
    public boolean grain = true;
    public boolean autoRecord = false;
    public boolean audio = true;
    public boolean showIndicator = true;
    /** Which encoder to use; AUTO by default. */
    public EncoderChoice encoder = EncoderChoice.AUTO;
    /** A custom ffmpeg binary; empty means none is set. */
    public String ffmpegPath = "";
    /** Live-capture memory cap in MB; 0 means sized by the machine (see [RecordingResources]). */
    public int bufferMb = 0;
    /** Encoder threads; 0 means sized by the machine (see [RecordingResources]). */
    public int encoderThreads = 0;
    /** Whether Flashback flights are recorded automatically. */
    public boolean flashbackAutoRecord = true;
    /**
     * Path-simplification strength as a slider position in [0, 1] (see [Simplification.sliderOf]). Negative
     * means "not set yet": validate derives a position from the legacy field or the default.
     */
    public double flashbackSimplify = -1d;
    /** Cap dense paths to the keyframes the limit allows; on by default. */
    public boolean flashbackKeyframeLimit = true;
    /**
     * The old three-step field, still read so an upgraded config keeps its position:
     * validate converts it to [flashbackSimplify] and clears it.
     */
    public @Nullable KeyframeDensity flashbackDensity;

    public static RecordingConfig get() {
        return CONFIG.get();
    }

    /** A detached copy of the settings. */
    public RecordingConfig copy() {
        // The legacy flashbackDensity field stays null in the copy. validate clears it on every
        // instance anyway.
        final RecordingConfig copy = new RecordingConfig();
        copy.height = height;
        copy.fps = fps;
        copy.stabilization = stabilization;
        copy.stabilizationStrength = stabilizationStrength;
        copy.quality = quality;
        copy.grain = grain;
        copy.autoRecord = autoRecord;
        copy.audio = audio;
        copy.showIndicator = showIndicator;
        copy.encoder = encoder;
        copy.ffmpegPath = ffmpegPath;
        copy.bufferMb = bufferMb;
        copy.encoderThreads = encoderThreads;
        copy.flashbackAutoRecord = flashbackAutoRecord;
        copy.flashbackSimplify = flashbackSimplify;
        copy.flashbackKeyframeLimit = flashbackKeyframeLimit;
        return copy;
    }

    public void validate() {
        // A height or rate outside the supported lists falls back to the default rather than to
        // the nearest value.
        if (!RecordingFormat.HEIGHTS.contains(height)) height = 1080;
        if (!RecordingFormat.RATES.contains(fps)) fps = 60;
        if (stabilization == null) stabilization = Stabilizer.Mode.SMOOTH;
        if (quality == null) quality = RecordingQuality.DEFAULT;
        stabilizationStrength = Math.max(0, Math.min(100, stabilizationStrength));
        if (encoder == null) encoder = EncoderChoice.AUTO;
        ffmpegPath = FfmpegLocator.clean(ffmpegPath);
        // The path is cleaned first; only the cleaned length is checked against MAX_PATH_LENGTH.
        if (ffmpegPath.length() > MAX_PATH_LENGTH) ffmpegPath = "";
        // Zero or a negative value means machine-sized and is stored as 0. A positive value is
        // clamped into 64 to 8192, so 20 becomes 64.
        bufferMb = bufferMb <= 0 ? 0 : Math.max(MIN_MEMORY_MB, Math.min(MAX_MEMORY_MB, bufferMb));
        encoderThreads = Math.max(0, Math.min(MAX_THREADS, encoderThreads));
        // Written as a negated comparison so that NaN also counts as not set, along with negative
        // values.
        if (!(flashbackSimplify >= 0d)) {
            flashbackSimplify = flashbackDensity == null
                    ? Simplification.DEFAULT_SLIDER : Simplification.sliderOf(flashbackDensity);
        }
        // Only the upper bound is clamped here.
        flashbackSimplify = Math.min(1d, flashbackSimplify);
        // Clearing the legacy field means a later validate goes by flashbackSimplify alone.
        flashbackDensity = null;
    }

    /** The encoder's effective thread count: the override, else sized by the available processors. */
    public int threads() {
        if (encoderThreads > 0) return encoderThreads;
        return RecordingResources.encoderThreads(Runtime.getRuntime().availableProcessors());
    }

    /** The effective cap in bytes: the override, else sized from physical memory and the heap limit. */
    public long memoryCapBytes() {
        // The long multiplier keeps the product out of int range: 8192 MB is 8,589,934,592 bytes.
        if (bufferMb > 0) return bufferMb * 1024L * 1024L;
        final long heap = Runtime.getRuntime().maxMemory();
        // Runtime.maxMemory reports Long.MAX_VALUE when the heap has no limit, which is passed on
        // as 0.
        return RecordingResources.autoBuffer(RecordingResources.physicalMemory(),
                heap == Long.MAX_VALUE ? 0L : heap);
    }

    /** The path-simplification setting for the current slider position. */
    public Simplification flashbackSimplification() {
        return Simplification.ofSlider(this.flashbackSimplify);
    }

    /** The stabilization strength as a fraction from 0 to 1. */
    public float strength() {
        // For example, the default 50 gives 0.5.
        return this.stabilizationStrength / 100f;
    }
}
