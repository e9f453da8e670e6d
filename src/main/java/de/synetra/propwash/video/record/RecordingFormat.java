package de.synetra.propwash.video.record;

import de.synetra.propwash.build.ActionCamSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * One recording format: a size plus a frame rate. Everything downstream keys
 * off this pair (the queue slot size, the encoder, the MP4 track), so it is
 * validated here.
 *
 * <p>The width must be a positive multiple of 8 and the height a positive
 * multiple of 4.</p>
 */
public record RecordingFormat(int width, int height, int fps) {

    /** The offered heights. 720 is the floor. */
    public static final List<Integer> HEIGHTS = List.of(720, 1080, 1440);

    /** The offered frame rates. 30 is the floor. */
    public static final List<Integer> RATES = List.of(30, 60);

    /** How far up the offered heights may go, whatever the camera delivers. */
    public static final int MAX_HEIGHT = 1440;

    /**
     * Resolves to 1920x1080 at 60 fps.
     */
    public static final RecordingFormat DEFAULT = of(1080, 60);

    public RecordingFormat {
        if (width <= 0 || height <= 0 || width % 8 != 0 || height % 4 != 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        if (fps <= 0) {
            throw new IllegalArgumentException("fps " + fps);
        }
    }

    /** Builds a 16:9 format of the given height, with the height snapped
     *  down to a multiple of 4 and the width rounded to a multiple of 8. */
    public static RecordingFormat of(int height, int fps) {
        // Snaps down and never below 4: 1082 becomes 1080, 3 becomes 4.
        height = Math.max(4, height / 4 * 4);
        // 720 gives 1280, 1080 gives 1920, 1440 gives 2560; the minimum of 8 covers tiny heights.
        int width = Math.max(8, Math.round(height * 16f / 9f / 8f) * 8);
        return new RecordingFormat(width, height, fps);
    }

    /** The heights offered for this camera: what it delivers, but never
     *  more than {@link #MAX_HEIGHT}. */
    public static List<Integer> heightsFor(ActionCamSpec spec) {
        List<Integer> result = new ArrayList<>();
        for (int height : HEIGHTS) {
            // Capped by both the camera and MAX_HEIGHT.
            if (height <= Math.min(MAX_HEIGHT, spec.maxHeight())) {
                result.add(height);
            }
        }
        // never empty: a camera below 720 still gets the lowest height
        if (result.isEmpty()) {
            result.add(HEIGHTS.get(0));
        }
        return List.copyOf(result);
    }

    /** The frame rates offered for this camera: what it delivers and
     *  nothing on top. */
    public static List<Integer> ratesFor(ActionCamSpec spec) {
        List<Integer> result = new ArrayList<>();
        for (int rate : RATES) {
            if (rate <= spec.maxFps()) {
                result.add(rate);
            }
        }
        // A camera below 30 fps still gets the floor rate, so the list is never empty.
        if (result.isEmpty()) {
            result.add(RATES.get(0));
        }
        return List.copyOf(result);
    }

    /** The highest height and frame rate at or below the given targets,
     *  available for {@code spec}. */
    public static RecordingFormat forCamera(ActionCamSpec spec, int wantedHeight, int wantedFps) {
        // Starts at the floor, so a wanted value below every offer still yields the lowest. Relies
        // on the lists being ascending; the last match wins.
        int bestHeight = HEIGHTS.get(0);
        for (int candidate : heightsFor(spec)) {
            if (candidate <= wantedHeight) {
                bestHeight = candidate;
            }
        }
        int bestFps = RATES.get(0);
        for (int candidate : ratesFor(spec)) {
            if (candidate <= wantedFps) {
                bestFps = candidate;
            }
        }
        return of(bestHeight, bestFps);
    }

    /** Bytes of one YUV420 frame. Each recording sizes its queue slots to its
     *  own format, so a lower resolution costs proportionally less memory. */
    public int frameBytes() {
        // One full-size luma plane plus two quarter-size chroma planes; 1920x1080 takes 3,110,400
        // bytes.
        return width * height * 3 / 2;
    }

    /**
     * Target bitrate, scaled with pixel rate, with fewer bits per pixel
     * above 30 fps.
     *
     * <p>Rounded to the nearest 100 kbit/s.</p>
     */
    public long bitrate() {
        // Computed in double so the pixel rate cannot overflow an int. 1080p60: 124,416,000 × 0.26
        // ≈ 32.35 Mbit/s, rounded to 32,300,000.
        double pixels = (double) width * height * fps;
        double bitsPerPixel = fps > 30 ? 0.26 : 0.34;
        double rate = pixels * bitsPerPixel;
        return Math.round(rate / 100_000) * 100_000L;
    }

    /** Nanoseconds between two frames at this rate. */
    public long frameNanos() {
        // Integer division truncates: 60 fps gives 16,666,666 ns.
        return 1_000_000_000L / fps;
    }

    /** Short label for menus and logs, e.g. "1080p60". */
    public String label() {
        return height + "p" + fps;
    }
}
