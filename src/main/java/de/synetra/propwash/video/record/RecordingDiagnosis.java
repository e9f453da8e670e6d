package de.synetra.propwash.video.record;

import java.util.Locale;

/**
 * What limits a recording, and what the menu recommends in response.
 * A pure function of the live {@link PipelineStats} snapshot, the current
 * backlog of the capture queue and the backlog of the previous sample.
 *
 * <p>The limits each have a different cure: a slow
 * {@linkplain Limit#GAME game}, a slow {@linkplain Limit#ENCODER encoder},
 * a slow {@linkplain Limit#READBACK readback}, and a backed-up
 * {@linkplain Limit#DISK disk} or {@linkplain Limit#MEMORY memory}.</p>
 */
public record RecordingDiagnosis(Limit limit, Tip tip, int targetFps, double gameFps,
                                 double encoderFps, long lostFrames,
                                 int backlogFrames, double saveSeconds) {

    /** What limits the recording. */
    public enum Limit {
        NONE,
        GAME,
        READBACK,
        ENCODER,
        DISK,
        MEMORY;

        /** The stable name used in the log. */
        public String key() {
            // Locale.ROOT keeps the lowercase key the same whatever the default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The single recommendation shown in the menu. */
    public enum Tip {
        NONE,
        FRAME_RATE,
        GRAPHICS,
        HARDWARE,
        ENABLE_HARDWARE,
        LOWER,
        BUSY,
        DISK,
        SPACE;

        /** The stable name used in the log. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Whether this is one of the hardware or lowering recommendations. */
        public boolean suggestsLower() {
            return this == HARDWARE || this == ENABLE_HARDWARE || this == LOWER;
        }
    }

    /** Share of gap slots in the measuring window above which the game is
     *  considered the limit. */
    public static final double GAME_GAP_SHARE = 0.05;

    /** Spool write time per frame, in milliseconds, above which the disk
     *  counts as the limit. */
    public static final double SPOOL_SLOW_MS_PER_FRAME = 0.8;

    /** The no-recording value: nothing limits anything. */
    public static final RecordingDiagnosis NONE =
            new RecordingDiagnosis(Limit.NONE, Tip.NONE, 0, 0.0, 0.0, 0L, 0, 0.0);

    /**
     * @param window one stats snapshot covering the measuring window
     * @param backlog the current backlog of the capture queue
     * @param previousBacklog the queued frames of the previous sample
     * @param encoderTip what helps if the encoder limits ({@link #encoderTip})
     */
    public static RecordingDiagnosis of(PipelineStats.Snapshot window,
                                        RecordingJob.Backlog backlog,
                                        int previousBacklog, Tip encoderTip) {
        // Clamped to at least 1 so the backlog and gap tests below have a positive rate even when
        // the window reports 0 fps.
        int targetFps = Math.max(1, window.fps());
        double encoderFps = window.encoderFps();
        // Seconds the encoder needs to work off the queue, e.g. 120 queued frames at 40 encoded
        // per second give 3.0 s. Stays 0 until the encoder has a rate, so there is no division by
        // zero.
        double saveSeconds = encoderFps > 0 ? backlog.queued() / encoderFps : 0;
        long memoryLoss = window.memoryDrops() + window.decimated();

        // The checks run in a fixed order and the first match wins: lost memory frames, then
        // readback drops, then encoder backlog, then game gaps.
        if (memoryLoss > 0) {
            // A failed or full spool makes the lost frames a storage
            // problem, not an encoder one.
            if (backlog.spoolFailed() || backlog.spoolFull()) {
                return new RecordingDiagnosis(Limit.MEMORY, Tip.SPACE, targetFps, window.gameFps(),
                        encoderFps, memoryLoss, backlog.queued(), saveSeconds);
            }
            // Only when the spool actually carried frames: writing them
            // took longer than the per-frame budget.
            if (window.spoolWrites() > 0
                    && window.spoolWriteMs() * targetFps > SPOOL_SLOW_MS_PER_FRAME * 1000) {
                // Reached when spoolWriteMs times targetFps exceeds 800; at 60 fps that means
                // spoolWriteMs above about 13.3.
                return new RecordingDiagnosis(Limit.DISK, Tip.DISK, targetFps, window.gameFps(),
                        encoderFps, memoryLoss, backlog.queued(), saveSeconds);
            }
            // Frames are lost here with the disk healthy: the memory
            // reserve is too small for what this setting produces.
            return new RecordingDiagnosis(Limit.MEMORY, encoderTip, targetFps, window.gameFps(),
                    encoderFps, memoryLoss, backlog.queued(), saveSeconds);
        }
        // Frames dropped because the readback ring was full never reached
        // the encoder.
        if (window.ringFullDrops() > 0) {
            return new RecordingDiagnosis(Limit.READBACK, Tip.GRAPHICS, targetFps, window.gameFps(),
                    encoderFps, window.ringFullDrops(), backlog.queued(), saveSeconds);
        }
        // More than one second of frames is queued and the queue has not shrunk since the last
        // sample. At 60 fps, 75 queued after 70 counts as ENCODER; 75 after 80 means the encoder
        // is catching up, so the checks go on.
        if (backlog.queued() > targetFps && backlog.queued() >= previousBacklog) {
            return new RecordingDiagnosis(Limit.ENCODER, encoderTip, targetFps, window.gameFps(),
                    encoderFps, 0, backlog.queued(), saveSeconds);
        }
        // Needs more than half a second of measured slots (integer half: 60 gives 30) before a gap
        // share above 5% blames the game. Above 30 fps lowering the frame rate is suggested,
        // otherwise the graphics.
        if (window.slots() > targetFps / 2 && window.gapShare() > GAME_GAP_SHARE) {
            Tip tip = targetFps > 30 ? Tip.FRAME_RATE : Tip.GRAPHICS;
            return new RecordingDiagnosis(Limit.GAME, tip, targetFps, window.gameFps(),
                    encoderFps, window.gameGapSlots(), backlog.queued(), saveSeconds);
        }
        // Unlike the NONE constant, this still carries the real rates and backlog for the log.
        return new RecordingDiagnosis(Limit.NONE, Tip.NONE, targetFps, window.gameFps(),
                encoderFps, 0, backlog.queued(), saveSeconds);
    }

    /** Which lowering steps are still on offer for a format. */
    public enum Lower {
        NONE,
        RESOLUTION,
        FRAME_RATE,
        BOTH;

        public static Lower of(RecordingFormat format) {
            // Compared with the first entry, the floor. 1080p30 gives RESOLUTION, 720p60
            // FRAME_RATE, 720p30 NONE.
            boolean size = format.height() > RecordingFormat.HEIGHTS.getFirst();
            boolean rate = format.fps() > RecordingFormat.RATES.getFirst();
            return size ? (rate ? BOTH : RESOLUTION) : (rate ? FRAME_RATE : NONE);
        }

        /** The next offered height below the one of {@code format}, or the
         *  lowest offered height. */
        public static int lowerHeight(RecordingFormat format) {
            int result = RecordingFormat.HEIGHTS.getFirst();
            // Relies on HEIGHTS being ascending: the last height below the format's wins. 1440
            // gives 1080, 900 gives 720, and 720 stays 720 because nothing is below it.
            for (int height : RecordingFormat.HEIGHTS) {
                if (height < format.height()) {
                    result = height;
                }
            }
            return result;
        }
    }

    /**
     * What helps if the encoder limits: enabling hardware encoding, making
     * it available, lowering the format, or nothing left to lower.
     */
    public static Tip encoderTip(boolean hardwareInUse, EncoderChoice choice,
                                 boolean ffmpegMissing, RecordingFormat format) {
        // Checked before the ffmpeg test, so choosing the builtin encoder always yields
        // ENABLE_HARDWARE when hardware is not in use.
        if (!hardwareInUse && choice == EncoderChoice.BUILTIN) {
            // the builtin encoder was chosen, so hardware encoding is off
            return Tip.ENABLE_HARDWARE;
        }
        if (!hardwareInUse && ffmpegMissing) {
            return Tip.HARDWARE;
        }
        // a format already at its floor has nothing left to lower
        return Lower.of(format) == Lower.NONE ? Tip.BUSY : Tip.LOWER;
    }

    /** True when the recording is already losing frames. */
    public boolean losing() {
        // GAME and ENCODER are left out: a slow game leaves gaps that get repeated, and an encoder
        // backlog is still queued, not lost.
        return limit == Limit.READBACK
                || limit == Limit.DISK
                || limit == Limit.MEMORY;
    }

    /** The line for the log. */
    public String describe() {
        // Locale.ROOT makes the decimals use a dot in the log.
        return String.format(Locale.ROOT,
                "%s (Tipp %s): Spiel %.1f FPS, Encoder %.1f B/s bei Ziel %d, verloren %d, "
                        + "Rückstand %d Bilder ≈ %.1f s",
                limit, tip, gameFps, encoderFps, targetFps, lostFrames, backlogFrames, saveSeconds);
    }
}
