package de.synetra.propwash.race;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityDimensions;

/**
 * The gate size presets: an outer width and height, a frame thickness around the inner opening, and a depth.
 * Also holds the rules for snapping and packing free opening sizes.
 */
public enum GateSize implements StringRepresentable {
    /**
     * Opening is width or height minus two frames: SMALL gives 3 - 2 * 0.5 = 2.
     */
    SMALL(3.0F, 3.0F, 0.5F, 0.5F),
    MEDIUM(4.0F, 4.0F, 0.5F, 0.5F),
    LARGE(6.0F, 4.0F, 0.5F, 0.5F);

    /**
     * Serialised by getSerializedName, which gives the lower-case key.
     */
    public static final Codec<GateSize> CODEC = StringRepresentable.fromEnum(GateSize::values);

    /** The smallest allowed opening edge. */
    public static final double MIN_OPENING = 1.0;

    /** The largest allowed opening edge. */
    public static final double MAX_OPENING = 16.0;

    /** Openings snap to half-block increments. */
    public static final double OPENING_STEP = 0.5;

    private final float width;
    private final float height;
    private final float frame;
    private final float depth;

    private final EntityDimensions dimensions;

    GateSize(float width, float height, float frame, float depth) {
        this.width = width;
        this.height = height;
        this.frame = frame;
        this.depth = depth;
        // The hitbox uses the outer width and height only; depth is not part of it.
        this.dimensions = EntityDimensions.fixed(width, height);
    }

    /** The stable lower-case string key. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return key();
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    /** The frame thickness around the inner opening. */
    public float frame() {
        return frame;
    }

    public float depth() {
        return depth;
    }

    public EntityDimensions dimensions() {
        return dimensions;
    }

    /** The clear inner opening width &mdash; full width minus the frame on both sides. */
    public double openingWidth() {
        return width - 2.0 * frame;
    }

    /** The clear inner opening height &mdash; full height minus the frame top and bottom. */
    public double openingHeight() {
        return height - 2.0 * frame;
    }

    /**
     * The outer edge for an opening: the snapped opening plus the frame on both sides.
     */
    public double outer(double opening) {
        // Example for a 0.5 frame: outer(2.3) snaps to 2.5, then adds 1.0 for 3.5.
        return snapOpening(opening) + 2.0 * frame;
    }

    /**
     * Whether the given width and height match this preset's, within a small tolerance.
     */
    public boolean standard(double width, double height) {
        return Math.abs(width - this.width) < 1.0e-6
                && Math.abs(height - this.height) < 1.0e-6;
    }

    /**
     * Snap a requested opening to the nearest {@link #OPENING_STEP}, clamped to {@link #MIN_OPENING}&ndash;
     * {@link #MAX_OPENING}. A non-finite request collapses to the minimum.
     */
    public static double snapOpening(double value) {
        if (!Double.isFinite(value)) return MIN_OPENING;
        // Math.round rounds halves up: 1.25 / 0.5 = 2.5 rounds to 3, giving 1.5.
        double snapped = Math.round(value / OPENING_STEP) * OPENING_STEP;
        return Math.max(MIN_OPENING, Math.min(MAX_OPENING, snapped));
    }

    /**
     * Encode both opening dimensions into one int, each counted in half-block steps:
     * {@code (openingWidth << 8) | openingHeight}.
     */
    public static int packOpening(double openingWidth, double openingHeight) {
        // At most 16 / 0.5 = 32 steps, so each dimension fits in 8 bits. Example: 2.0 by 3.5 gives
        // w 4 and h 7, packed as 0x0407 = 1031.
        final int w = (int) Math.round(snapOpening(openingWidth) / OPENING_STEP);
        final int h = (int) Math.round(snapOpening(openingHeight) / OPENING_STEP);
        return (w << 8) | h;
    }

    /** Opening width decoded from {@link #packOpening(double, double)}, snapped to the step grid. */
    public static double unpackOpeningWidth(int packed) {
        // Only 8 bits are read, and the result is re-snapped. A zero field decodes to MIN_OPENING
        // 1.0, and fields above 32 steps clamp to 16.
        return snapOpening(((packed >> 8) & 0xFF) * OPENING_STEP);
    }

    /** Opening height decoded from {@link #packOpening(double, double)}, snapped to the step grid. */
    public static double unpackOpeningHeight(int packed) {
        return snapOpening((packed & 0xFF) * OPENING_STEP);
    }

    public static GateSize byOrdinal(int ordinal) {
        GateSize[] values = values();
        // An ordinal outside the range falls back to MEDIUM.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MEDIUM;
    }

    public static GateSize byKey(String key) {
        for (GateSize value : values()) {
            if (value.key().equals(key)) {
                return value;
            }
        }
        // An unknown or null key falls back to MEDIUM.
        return MEDIUM;
    }
}
