package de.synetra.propwash.video.record.mp4;

import java.util.List;

/**
 * Properties read back from an mp4 file.
 * The sample/chunk tables are validated during parsing:
 * offsets|sizes match, every sample lies inside mdat, stts covers
 * all samples and the first and last samples start with a plausible NAL header.
 * The audio fields are zero/empty when the file has no sound track.
 * The edit-list fields (audioEditMediaTime, audioEditDuration) decide
 * how much sound is audible.
 */
public record Mp4Info(List<String> topLevelBoxes, String handler, String codec,
                      int width, int height, int movieTimescale, long movieDuration,
                      int mediaTimescale, long mediaDuration,
                      long sampleDurationTotal, int sampleCount, int syncSampleCount,
                      boolean startsWithSync,
                      int profile, int level, byte[] sps,
                      String audioCodec, int audioSampleRate, int audioChannels,
                      long audioMediaDuration, int audioSampleCount, int audioObjectType,
                      long audioEditMediaTime, long audioEditDuration,
                      byte[] audioConfig, int trackCount) {

    /**
     * Returns 0 when the timescale is zero or negative instead of dividing by it.
     */
    public double durationSeconds() {
        return mediaTimescale <= 0 ? 0.0 : (double) mediaDuration / mediaTimescale;
    }

    public double movieSeconds() {
        return movieTimescale <= 0 ? 0.0 : (double) movieDuration / movieTimescale;
    }

    public double frameRate() {
        double seconds = durationSeconds();
        // For example, 300 samples over 10 s give 30.0.
        return seconds <= 0.0 ? 0.0 : sampleCount / seconds;
    }

    public boolean hasAudio() {
        // The reader passes an empty codec when there is no sound track.
        return !audioCodec.isEmpty();
    }

    /** Audible length per the edit list (fallback: media duration past the edit start). */
    public double audioSeconds() {
        if (audioSampleRate <= 0) {
            return 0.0;
        }
        // The edit duration is in movie timescale units, not audio ones; 5000 at a movie timescale
        // of 1000 is 5.0 s.
        if (audioEditDuration > 0 && movieTimescale > 0) {
            return (double) audioEditDuration / movieTimescale;
        }
        // audioSampleRate is the audio media timescale. For example, (96000 - 1024) / 48000 ≈ 1.98
        // s.
        return (double) Math.max(0, audioMediaDuration - audioEditMediaTime) / audioSampleRate;
    }
}
