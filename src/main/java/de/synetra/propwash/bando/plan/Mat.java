package de.synetra.propwash.bando.plan;

/** Block choices for a bando plan. */
public enum Mat {
    EMPTY(Kind.NONE),
    AIR(Kind.NONE),
    WATER(Kind.NONE),
    FOUNDATION(Kind.STRUCTURE),
    FLOOR(Kind.STRUCTURE),
    WALL(Kind.STRUCTURE),
    WALL_ALT(Kind.STRUCTURE),
    COLUMN(Kind.STRUCTURE),
    BEAM(Kind.STRUCTURE),
    BRACE(Kind.STRUCTURE),
    ROOF(Kind.STRUCTURE),
    ROOF_STEP(Kind.STRUCTURE),
    CATWALK(Kind.STRUCTURE),
    RAIL(Kind.STRUCTURE),
    PIPE(Kind.STRUCTURE),
    TANK(Kind.STRUCTURE),
    STACK(Kind.STRUCTURE),
    TRIM(Kind.STRUCTURE),
    CHAIN(Kind.ATTACHED),
    LADDER(Kind.ATTACHED),
    WINDOW(Kind.ATTACHED),
    DEBRIS(Kind.LOOSE),
    DEBRIS_LOW(Kind.LOOSE),
    CARGO(Kind.LOOSE),
    YARD(Kind.LOOSE),
    FOLIAGE(Kind.ATTACHED),
    VINE(Kind.DECOR),
    MOSS(Kind.DECOR),
    FLOAT(Kind.DECOR),
    CHEST(Kind.LOOSE);

    public enum Kind { NONE, STRUCTURE, ATTACHED, LOOSE, DECOR }

    /**
     * values() returns a fresh copy on each call, so the array is built once and reused by byId.
     */
    private static final Mat[] VALUES = values();

    public static Mat byId(int id) {
        // Ids are ordinals, so reordering or inserting constants changes which Mat a stored id
        // means. An id outside 0..size-1 throws ArrayIndexOutOfBoundsException.
        return VALUES[id];
    }

    private final Kind kind;

    Mat(Kind kind) {
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /** Empty cells, air, water and decor do not block flight paths. */
    public boolean blocksFlight() {
        // WATER has Kind.NONE, so it never blocks flight.
        return kind != Kind.NONE && kind != Kind.DECOR;
    }

    /** Anything but EMPTY has been set by the plan. */
    public boolean placed() {
        return this != EMPTY;
    }

    /** Structural, loose and attached pieces can hold up what rests on them. */
    public boolean holdsUp() {
        return kind == Kind.STRUCTURE || kind == Kind.LOOSE || kind == Kind.ATTACHED;
    }

    /** Holding piece whose top face is flat. */
    public boolean flatTop() {
        // NONE and DECOR fail holdsUp, so they are never flat-topped.
        return holdsUp()
                && this != ROOF && this != ROOF_STEP && this != DEBRIS_LOW
                && this != RAIL && this != BRACE && this != CHAIN && this != LADDER && this != WINDOW
                && this != CHEST;
    }

    /** Flat-topped piece that can carry others; foliage excluded. */
    public boolean carries() {
        return flatTop() && this != FOLIAGE;
    }

    /** Pieces placed as slabs. */
    public boolean slab() {
        return this == ROOF || this == CATWALK || this == DEBRIS_LOW;
    }
}
