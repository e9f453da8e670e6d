package de.synetra.propwash.race;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

// How a gate is mounted: the surface it attaches to and how many quarter turns the mount has.
public enum GateMount implements StringRepresentable {
    /**
     * The declaration order is the ordinal used by pack and byOrdinal, so reordering or inserting
     * constants changes how stored values decode. The constant names, through key, are the codec's
     * stored names.
     */
    STANDING(Surface.FLOOR, 4),
    FLOOR_FLAT(Surface.FLOOR, 2),
    WALL_DIVE(Surface.WALL, 2),
    WALL_SIDE(Surface.WALL, 2),
    WALL_WINDOW(Surface.WALL, 2),
    HANGING(Surface.CEILING, 4),
    CEILING_FLAT(Surface.CEILING, 2);

    public static final Codec<GateMount> CODEC = StringRepresentable.fromEnum(GateMount::values);
    public static final double HANG_DROP = 1.0;
    // Packed form: the ordinal in the low bits, the flip flag in bit 7
    private static final int FLIP_BIT = 1 << 7;
    /**
     * The mask is 127, so ordinals up to 127 fit. For example, WALL_SIDE (ordinal 3) flipped packs
     * to 3 | 128 = 131.
     */
    private static final int ORDINAL_MASK = FLIP_BIT - 1;

    public enum Surface {
        FLOOR,
        WALL,
        CEILING;

        // The mount a gate gets by default on this surface
        public GateMount defaultMount() {
            return switch (this) {
                case FLOOR -> STANDING;
                case WALL -> WALL_DIVE;
                case CEILING -> HANGING;
            };
        }

        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        // Out-of-range ordinals fall back to FLOOR
        public static Surface byOrdinal(int ordinal) {
            Surface[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FLOOR;
        }
    }

    private final Surface surface;
    private final int turns;

    GateMount(Surface surface, int turns) {
        this.surface = surface;
        this.turns = turns;
    }

    public Surface surface() {
        return surface;
    }

    // Number of quarter turns this mount can take
    public int turns() {
        return turns;
    }

    // Two-turn mounts can be flipped
    public boolean reversible() {
        return turns == 2;
    }

    public boolean upright() {
        // upright and horizontal are disjoint, and together they cover every mount.
        return this == STANDING || this == HANGING || this == WALL_SIDE || this == WALL_WINDOW;
    }

    public boolean horizontal() {
        return this == FLOOR_FLAT || this == CEILING_FLAT || this == WALL_DIVE;
    }

    // Only standing gates can carry another gate on top
    public boolean stackable() {
        return this == STANDING;
    }

    // Standing and dive gates rest on their bar; every other mount uses the mounted base
    public GateStacking.Base base() {
        return this == STANDING || this == WALL_DIVE ? GateStacking.Base.BAR : GateStacking.Base.MOUNTED;
    }

    // Next mount on the same surface, or this one when the surface has no other
    public GateMount next() {
        GateMount[] values = values();
        // The search wraps through all values and reaches this mount last, so STANDING gives
        // FLOOR_FLAT and WALL_WINDOW gives WALL_DIVE.
        for (int step = 1; step <= values.length; step++) {
            GateMount candidate = values[(ordinal() + step) % values.length];
            if (candidate.surface == surface) {
                return candidate;
            }
        }
        return this;
    }

    public String key() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return key();
    }

    // Out-of-range ordinals fall back to STANDING
    public static GateMount byOrdinal(int ordinal) {
        GateMount[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : STANDING;
    }

    // Unknown keys fall back to STANDING
    public static GateMount byKey(String key) {
        for (GateMount mount : values()) {
            if (mount.key().equals(key)) {
                return mount;
            }
        }
        return STANDING;
    }

    // The flip only counts for reversible mounts
    public static boolean normalizeFlip(GateMount mount, boolean flipped) {
        return mount.reversible() && flipped;
    }

    public static int pack(GateMount mount, boolean flipped) {
        return mount.ordinal() | (normalizeFlip(mount, flipped) ? FLIP_BIT : 0);
    }

    public static GateMount unpackMount(int packed) {
        return byOrdinal(packed & ORDINAL_MASK);
    }

    public static boolean unpackFlipped(int packed) {
        // A flip bit on a mount that isn't reversible decodes as false. For example, 128 gives
        // STANDING, not flipped.
        return normalizeFlip(unpackMount(packed), (packed & FLIP_BIT) != 0);
    }
}
