package de.synetra.propwash.race.client;

import de.synetra.propwash.race.CourseElement;
import de.synetra.propwash.race.GateSignal;
import de.synetra.propwash.race.GateSize;
import de.synetra.propwash.race.GateTilt;

import java.util.List;

/**
 * Pure edit state for the in-world gate editor.
 *
 * <p>This model owns the rows, the scroll step, the clamp and the variant rule as plain values,
 * independent of any screen.
 */
public final class GateEditModel {

    /** Degrees a single wheel notch turns a rotation. */
    public static final float WHEEL_DEGREES = 5f;

    /** Degrees a rotation moves per grid step with Shift held — one. */
    public static final float FINE_DEGREES = 1f;

    /** Ticks per grid step of the flash interval. */
    public static final int PULSE_STEP = 2;

    /** Fine grid step of the flash interval, for Shift. */
    public static final int FINE_PULSE_STEP = 1;

    /**
     * Measured in grid cells, not in degrees, ticks or blocks.
     */
    private static final double GRID_EPSILON = 1.0e-4;

    /** One row of the editor panel. */
    public enum Row {
        HEADING, PITCH, ROLL, VARIANT, WIDTH, HEIGHT, SIGNAL, PULSE, RACE_ONLY;

        /** Whether the row is a rotation given in degrees. */
        public boolean angle() {
            return this == HEADING || this == PITCH || this == ROLL;
        }

        /** Whether the row is a size given in blocks. */
        public boolean size() {
            return this == WIDTH || this == HEIGHT;
        }

        /** Whether the row belongs to the signal group (the second panel page). */
        public boolean signal() {
            return this == SIGNAL || this == PULSE || this == RACE_ONLY;
        }

        /** Whether the row is an on/off toggle rather than a number. */
        public boolean toggle() {
            return this == SIGNAL || this == RACE_ONLY;
        }
    }

    /** The titled groups of the editor panel. */
    public enum Section {
        ROTATION, SIZE, SIGNAL
    }

    private static final List<Row> GATE_ROWS = List.of(
            Row.HEADING, Row.PITCH, Row.ROLL,
            Row.WIDTH, Row.HEIGHT,
            Row.SIGNAL, Row.PULSE, Row.RACE_ONLY
    );

    private static final List<Row> ELEMENT_ROWS = List.of(
            Row.HEADING, Row.VARIANT,
            Row.WIDTH, Row.HEIGHT
    );

    /** A freeform element has no heading, tilt or size: only its bend and its signal. */
    private static final List<Row> FREEFORM_ROWS = List.of(
            Row.VARIANT,
            Row.SIGNAL, Row.PULSE, Row.RACE_ONLY
    );

    /** A pole has no tilt, width or signal. */
    private static final List<Row> POLE_ROWS = List.of(
            Row.HEADING, Row.VARIANT,
            Row.HEIGHT
    );

    private final CourseElement kind;
    private final List<Row> rows;
    private final int startVariant;

    private float heading;
    private float pitch;
    private float roll;
    private double width;
    private double height;
    private int variant;
    /**
     * Index into rows, starting at 0; every row list is non-empty, so selected() always has a row.
     */
    private int selected;

    private final GateSignal startSignal;
    private GateSignal signal;

    public GateEditModel(CourseElement kind, float heading, float pitch, float roll,
                         double width, double height, int variant) {
        this(kind, heading, pitch, roll, width, height, variant, GateSignal.DEFAULT);
    }

    public GateEditModel(CourseElement kind, float heading, float pitch, float roll,
                         double width, double height, int variant, GateSignal signal) {
        // The kind is assigned before the pose is set, because set reads kind.gate().
        this.kind = kind;
        this.rows = rows(kind);
        this.startVariant = kind.variant(variant);
        this.variant = startVariant;
        // The baseline is kept apart from the draft, so setSignal never disturbs the dirty check.
        this.startSignal = signal;
        this.signal = signal;
        set(heading, pitch, roll, width, height);
    }

    /** The rows the editor shows for a kind. */
    public static List<Row> rows(CourseElement kind) {
        if (kind.freeform()) return FREEFORM_ROWS;
        if (kind == CourseElement.GATE_POLE) return POLE_ROWS;
        return kind.gate() ? GATE_ROWS : ELEMENT_ROWS;
    }

    /** The panel section a row sits under. */
    public static Section section(Row row) {
        if (row.signal()) return Section.SIGNAL;
        return row.size() ? Section.SIZE : Section.ROTATION;
    }

    /** The panel page a row sits on: rotation and size on the first page, signal on the second. */
    public static int page(Row row) {
        return row.signal() ? 1 : 0;
    }

    /** The panel page showing the selection. */
    public int page() {
        return page(selected());
    }

    /** The number of panel pages. */
    public int pages() {
        int pages = 0;
        // Pages are the highest page index plus one: lists without signal rows give 1, lists with
        // them give 2.
        for (Row row : rows) pages = Math.max(pages, page(row) + 1);
        return pages;
    }

    /** The rows of one page, in panel order. */
    public List<Row> rows(int page) {
        return rows.stream().filter(row -> page(row) == page).toList();
    }

    /** Show a page, selecting its first row. */
    public void showPage(int page) {
        // floorMod wraps the page, so -1 shows the last page and pages() shows the first.
        List<Row> shown = rows(Math.floorMod(page, pages()));
        if (!shown.isEmpty()) select(shown.getFirst());
    }

    /** The drafted signal. */
    public GateSignal signal() {
        return signal;
    }

    /** The signal the element arrived with (the baseline for the dirty check). */
    public GateSignal startSignal() {
        return startSignal;
    }

    /** Whether the drafted signal differs from the element's, compared whole. */
    public boolean signalChanged() {
        // Comparing whole means the signal counts as changed even when a field is set back by a
        // different route, as long as any field still differs.
        return !signal.equals(startSignal);
    }

    /** Overwrite the drafted signal. */
    public void setSignal(GateSignal signal) {
        this.signal = signal;
    }

    public CourseElement kind() {
        return kind;
    }

    public List<Row> rows() {
        return rows;
    }

    public float heading() {
        return heading;
    }

    public float pitch() {
        return pitch;
    }

    public float roll() {
        return roll;
    }

    public double width() {
        return width;
    }

    public double height() {
        return height;
    }

    public int variant() {
        return variant;
    }

    public int startVariant() {
        return startVariant;
    }

    /** The current value of a row. */
    public double value(Row row) {
        return switch (row) {
            case HEADING -> heading;
            case PITCH -> pitch;
            case ROLL -> roll;
            case WIDTH -> width;
            case HEIGHT -> height;
            case VARIANT -> variant;
            case SIGNAL -> signal.enabled() ? 1 : 0;
            case PULSE -> signal.pulseTicks();
            case RACE_ONLY -> signal.raceOnly() ? 1 : 0;
        };
    }

    /**
     * Set the whole pose at once, normalizing every value.
     *
     * <p>Heading wraps into [0, 360); pitch clamps to [-90, 90]; a non-gate has no tilt, so
     * tumbling or rolling it does nothing; sizes snap to an opening. A non-finite heading or
     * pitch reads as zero.
     */
    public void set(float heading, float pitch, float roll, double width, double height) {
        // A non-gate's tilt is dropped before normalizing, so whatever pitch or roll it was given
        // is never stored.
        if (!kind.gate()) {
            pitch = 0f;
            roll = 0f;
        }
        this.heading = wrapHeading(heading);
        // NaN is replaced before clamping, so infinities and NaN both become level.
        this.pitch = Math.clamp(Float.isFinite(pitch) ? pitch : 0f, -90f, 90f);
        this.roll = GateTilt.wrap(roll);
        this.width = GateSize.snapOpening(width);
        this.height = GateSize.snapOpening(height);
    }

    /** Set one row, clamping the way {@link #set} does. */
    public void set(Row row, double value) {
        switch (row) {
            case HEADING -> set((float) value, pitch, roll, width, height);
            case PITCH -> set(heading, (float) value, roll, width, height);
            case ROLL -> set(heading, pitch, (float) value, width, height);
            case WIDTH -> set(heading, pitch, roll, value, height);
            case HEIGHT -> set(heading, pitch, roll, width, value);
            case VARIANT -> setVariant((int) Math.round(value));
            // Toggles are stored as 1 or 0, so 0.5 splits them; change flips them through this
            // path.
            case SIGNAL -> signal = signal.withEnabled(value >= 0.5);
            // A non-finite pulse falls back to 10 ticks instead of rounding to an undefined int.
            case PULSE -> signal = signal.withPulse((int) Math.round(
                    Double.isFinite(value) ? value : 10.0));
            case RACE_ONLY -> signal = signal.withRaceOnly(value >= 0.5);
        }
    }

    /** Set the variant, clamped to the shapes of the kind. */
    public void setVariant(int value) {
        this.variant = kind.variant(value);
    }

    public Row selected() {
        return rows.get(selected);
    }

    public int selectedIndex() {
        return selected;
    }

    /** Select a row, if the kind shows it. */
    public void select(Row row) {
        int index = rows.indexOf(row);
        // A row the kind lacks leaves the selection where it was.
        if (index >= 0) selected = index;
    }

    /** Move the selection, wrapping. */
    public void moveSelection(int delta) {
        // Wraps both ways: -1 from the first row lands on the last.
        selected = Math.floorMod(selected + delta, rows.size());
    }

    /** Scroll the selected row. Shift narrows the grid step of rotations and of the interval. */
    public void scroll(int notches, boolean fine) {
        change(selected(), notches, fine);
    }

    /** Change a row by wheel notches. No-op for rows the kind lacks. */
    public void change(Row row, int notches, boolean fine) {
        // Zero notches and absent rows return before anything changes, so the variant and toggles
        // stay put.
        if (notches == 0 || !rows.contains(row)) return;
        if (row == Row.VARIANT) {
            // A freeform element has two bends, so an odd notch count takes the other one and an
            // even count is no movement at all; every other shape steps through its variants.
            setVariant(kind.freeform()
                    ? (Math.floorMod(notches, 2) == 1 ? kind.opposite(variant) : variant)
                    : variant + notches);
            return;
        }
        if (row.toggle()) {
            // Any odd notch count flips the toggle; an even count leaves it.
            if (Math.floorMod(notches, 2) == 1) set(row, value(row) >= 0.5 ? 0 : 1);
            return;
        }
        if (row == Row.PULSE) {
            set(row, onGrid(value(row), fine ? FINE_PULSE_STEP : PULSE_STEP, notches));
            return;
        }
        // Rotations step five degrees, Shift one. Sizes step in half blocks.
        double step = row.angle() ? (fine ? FINE_DEGREES : WHEEL_DEGREES) : 0.5;
        set(row, onGrid(value(row), step, notches));
    }

    /** Turn the heading by a relative amount. */
    public void turn(float degrees) {
        set(heading + degrees, pitch, roll, width, height);
    }

    /** Level pitch and roll and set the heading and size. */
    public void reset(float defaultHeading, double defaultWidth, double defaultHeight) {
        set(defaultHeading, 0f, 0f, defaultWidth, defaultHeight);
    }

    /** Move a value by grid notches, from the value's own cell so a drifted value lands on the grid. */
    public static double onGrid(double value, double step, int notches) {
        // Stepping from the value's own cell means 7 with step 5 goes up to 10 and down to 5,
        // never to 12 or 2; up floors the cell and down ceils it.
        double cells = value / step;
        // The epsilon lets a value a hair below a grid line count as on it: 9.99996 with step 5 is
        // 1.999992 cells, floors to 2, and one notch up gives 15 rather than 10.
        double base = notches > 0 ? Math.floor(cells + GRID_EPSILON) : Math.ceil(cells - GRID_EPSILON);
        return (base + notches) * step;
    }

    /** Fold an angle into [0, 360). */
    public static float wrapHeading(float heading) {
        if (!Float.isFinite(heading)) return 0f;
        // Float % keeps the sign of the dividend, so -30 gives -30 here and 330 after the next
        // line.
        float wrapped = heading % 360f;
        // Adding 0f turns a -0f remainder into +0f, which the < 0f test lets through.
        wrapped = wrapped < 0f ? wrapped + 360f : wrapped + 0f;
        // A tiny negative plus 360f can round to exactly 360f in float, which would leave the [0,
        // 360) range.
        return wrapped >= 360f ? 0f : wrapped;
    }
}
