/*
 * Describes one recording file and formats its fields for display. The capture time comes from
 * recordedAt when it was parsed from the file name, and otherwise from the file's modification
 * time in the caller's zone. The static duration and size helpers are the same formatters the
 * instance methods delegate to, and they also work on raw values.
 */
package de.synetra.propwash.video.record;

import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Everything known about one recording, with display formatting.
 */
public record ClipInfo(Path file,
                       long sizeBytes,
                       long modifiedMillis,
                       @Nullable LocalDateTime recordedAt,
                       double seconds,
                       int width,
                       int height,
                       double fps,
                       boolean audio,
                       boolean readable) {

    /**
     * Must match the whole name; an optional numeric suffix such as "_2" before ".mp4" is also
     * accepted.
     */
    private static final Pattern NAME = Pattern.compile("propwash_(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2})-(\\d{2})-(\\d{2})(?:_\\d+)?\\.mp4");

    public String fileName() {
        return file.getFileName().toString();
    }

    /** When it was taken: the recorded time if known, else the file's modification time. */
    public LocalDateTime when(ZoneId zone) {
        if (recordedAt != null) {
            return recordedAt;
        }
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(modifiedMillis), zone);
    }

    /** `1080p60`, `720p30`; just `1080p` without a frame rate, nothing without a height. */
    public String format() {
        if (height <= 0) {
            return "";
        }
        // For example, fps 59.94 rounds to 60 and gives "1080p60", while fps 0 gives "1080p".
        long rate = Math.round(fps);
        return rate > 0 ? height + "p" + rate : height + "p";
    }

    public String duration() {
        // Rounds to whole seconds first: 89.6 s becomes 90 and gives "1:30".
        return duration(Math.round(seconds));
    }

    public String size() {
        return size(sizeBytes);
    }

    /** Reads the capture date out of the default `propwash_2026-09-22_14-31-07.mp4` pattern. */
    @Nullable
    public static LocalDateTime parseRecordedAt(String fileName) {
        Matcher matcher = NAME.matcher(fileName);
        if (!matcher.matches()) {
            return null;
        }
        // The regex only checks digit counts, so a month of 13 or a day of 32 passes it.
        // LocalDateTime.of then throws, and the result is null.
        try {
            return LocalDateTime.of(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)),
                    Integer.parseInt(matcher.group(6)));
        } catch (DateTimeException e) {
            return null;
        }
    }

    /** `h:mm:ss` from an hour up, `m:ss` below. */
    public static String duration(long totalSeconds) {
        long seconds = Math.max(0, totalSeconds);
        if (seconds >= 3600) {
            // For example, 3725 s gives "1:02:05" and 125 s gives "2:05"; negative input reads as
            // 0:00.
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String size(long bytes) {
        long value = Math.max(0, bytes);
        if (value < 1024L * 1024L) {
            // Rounds up, so 1 byte shows as "1 KB", 1536 bytes as "2 KB", and 0 as "0 KB".
            return String.format(Locale.ROOT, "%d KB", (value + 1023) / 1024);
        }
        if (value < 1024L * 1024L * 1024L) {
            // For example, 1,572,864 bytes gives "1.5 MB". Locale.ROOT keeps the decimal point
            // regardless of the user's locale.
            return String.format(Locale.ROOT, "%.1f MB", value / (1024.0 * 1024.0));
        }
        return String.format(Locale.ROOT, "%.2f GB", value / (1024.0 * 1024.0 * 1024.0));
    }
}
