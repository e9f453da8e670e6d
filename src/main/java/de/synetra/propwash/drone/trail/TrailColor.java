package de.synetra.propwash.drone.trail;

import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintSlot;
import de.synetra.propwash.drone.led.LedColor;

import org.jspecify.annotations.Nullable;

/**
 * Colour of a drone's trail, all as {@code 0x00RRGGBB}: the LED colour first, then the frame
 * paint, else a fixed pick from the LED palette by the drone's seed.
 */
public final class TrailColor {

    /** Share of white mixed into the halo, so the wide strip reads lighter than the core. */
    public static final float HALO_WHITE = 0.35f;

    private TrailColor() {
    }

    /** The trail colour by priority: LED, frame paint, seeded palette pick. */
    public static int pick(@Nullable LedColor led, DronePaint paint, long seed) {
        if (led != null) {
            return led.rgb();
        }
        if (paint.has(PaintSlot.FRAME)) {
            return paint.color(PaintSlot.FRAME).getAsInt();
        }
        LedColor[] palette = LedColor.values();
        return palette[(int) Math.floorMod(seed, (long) palette.length)].rgb();
    }

    /** The halo colour: {@code rgb} with {@link #HALO_WHITE} of white mixed in. */
    public static int halo(int rgb) {
        int r = mix((rgb >> 16) & 0xFF);
        int g = mix((rgb >> 8) & 0xFF);
        int b = mix(rgb & 0xFF);
        return (r << 16) | (g << 8) | b;
    }

    private static int mix(int channel) {
        return Math.round(channel + (255 - channel) * HALO_WHITE);
    }
}
