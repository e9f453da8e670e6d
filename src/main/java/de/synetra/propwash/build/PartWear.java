package de.synetra.propwash.build;

import java.util.Arrays;

/**
 * Verschleiß der Bauteile einer Konfiguration. Arme, Motoren und Propeller tragen je
 * Standort einen eigenen Wert, Stack, Video und Akku je einen.
 *
 * <p>Alle Werte liegen auf einem Raster von tausendstel Schritten zwischen 0 (zerstört)
 * und 1 (neu).
 *
 * <p>Immutabel: jede Änderung liefert eine neue Instanz. Ein vollständig neuer Zustand
 * kommt aus den Fabrikmethoden immer als {@link #PRISTINE} zurück.
 */
public final class PartWear {
    /** Anzahl der Standorte (Arme, Motoren, Propeller). */
    public static final int POSITIONS = 4;
    /** Standorte. */
    public static final int FRONT_LEFT = 0;
    public static final int FRONT_RIGHT = 1;
    public static final int REAR_LEFT = 2;
    public static final int REAR_RIGHT = 3;
    // Platzplan der Bauteilplätze.
    public static final int SLOT_FRAME = 0;
    public static final int SLOT_STACK = 1;
    /**
     * Motors take slots 2 to 5 and props slots 6 to 9, each at SLOT_* + position. SLOTS must stay
     * one past the last slot.
     */
    public static final int SLOT_MOTOR = 2;     // SLOT_MOTOR + Standort
    public static final int SLOT_PROP = 6;      // SLOT_PROP + Standort
    public static final int SLOT_VIDEO = 10;
    public static final int SLOT_BATTERY = 11;
    public static final int SLOTS = 12;

    /** Neuer Zustand. */
    public static final float NEW = 1f;
    /** Unter diesem Wert gilt ein Bauteil als beschädigt. */
    public static final float DAMAGED_BELOW = 0.9f;
    /** Unter diesem Wert gilt ein Bauteil als kritisch. */
    public static final float CRITICAL_BELOW = 0.4f;
    /** Rasterweite aller Werte: tausendstel Schritte. */
    public static final int STEPS = 1000;
    /** Kleinste darstellbare Veränderung. */
    public static final float STEP = 0.001f;

    /**
     * Built through the constructor, since of compares every new value against this instance.
     */
    public static final PartWear PRISTINE = new PartWear(
            full(), NEW, full(), full(), NEW, NEW);

    /** Sim-Motornummer (0…3) je Standort {@link #FRONT_LEFT}…{@link #REAR_RIGHT}; die
     *  Zuordnung ist ihre eigene Umkehrung. */
    private static final int[] SIM_MOTOR_BY_POSITION = {3, 1, 2, 0};

    private final float[] arms;     // je Standort
    private final float stack;
    private final float[] motors;   // je Standort
    private final float[] props;    // je Standort
    private final float video;
    private final float battery;

    /**
     * Stores the arrays without copying. Immutability holds because of passes only fresh arrays
     * from quantize, and PRISTINE passes fresh arrays from full.
     */
    private PartWear(float[] arms, float stack, float[] motors, float[] props,
                     float video, float battery) {
        this.arms = arms;
        this.stack = stack;
        this.motors = motors;
        this.props = props;
        this.video = video;
        this.battery = battery;
    }

    /** Quantisiert jeden Wert auf das Raster und liefert {@link #PRISTINE}, sobald alles
     *  neu ist. */
    public static PartWear of(float[] arms, float stack, float[] motors, float[] props,
                              float video, float battery) {
        // quantize copies every array, so later changes to the caller's arrays do not reach this
        // instance. A null array or a length other than 4 throws IllegalArgumentException.
        var wear = new PartWear(quantize(arms), quantize(stack), quantize(motors),
                quantize(props), quantize(video), quantize(battery));
        // Every all-new result shares the single PRISTINE instance.
        if (wear.equals(PRISTINE)) {
            return PRISTINE;
        }
        return wear;
    }

    /** Gleicher Wert an allen Standorten je Bauteil. */
    public static PartWear uniform(float frame, float stack, float motor, float prop,
                                   float video, float battery) {
        // The frame value goes to all four arms.
        return of(filled(frame), stack, filled(motor), filled(prop), video, battery);
    }

    /** Liest ein Feld mit zwölf Bauteilplätzen ein; der Rahmenplatz gilt für alle Arme. */
    public static PartWear fromSlots(float[] slots) {
        if (slots == null || slots.length != SLOTS) {
            throw new IllegalArgumentException("Erwartet " + SLOTS + " Bauteilplätze");
        }
        var motors = new float[POSITIONS];
        var props = new float[POSITIONS];
        System.arraycopy(slots, SLOT_MOTOR, motors, 0, POSITIONS);
        System.arraycopy(slots, SLOT_PROP, props, 0, POSITIONS);
        // The frame slot fills every arm, so differences between arms are lost. After slots() and
        // fromSlots, every arm holds the former worst arm.
        return of(filled(slots[SLOT_FRAME]), slots[SLOT_STACK], motors, props,
                slots[SLOT_VIDEO], slots[SLOT_BATTERY]);
    }

    /** Werte je Bauteilplatz; die Arme gehen als schlechtester Arm ein (siehe {@link #fromSlots}). */
    public float[] slots() {
        var slots = new float[SLOTS];
        for (int slot = 0; slot < SLOTS; slot++) {
            slots[slot] = slot(slot);
        }
        return slots;
    }

    /** Neue Werte für alle Propeller. */
    public PartWear withProps(float[] props) {
        return of(arms, stack, motors, props, video, battery);
    }

    /** Standort → Sim-Motornummer. */
    public static int simMotor(int position) {
        // floorMod wraps instead of throwing: position -1 reads entry 3, so sim motor 0, and
        // position 5 reads entry 1, so sim motor 1.
        return SIM_MOTOR_BY_POSITION[Math.floorMod(position, POSITIONS)];
    }

    /** Sim-Motornummer → Standort. */
    public static int positionOfSimMotor(int motor) {
        return SIM_MOTOR_BY_POSITION[Math.floorMod(motor, POSITIONS)];
    }

    /** Rundet auf das Schrittraster; nicht endliche Werte ergeben 0. Idempotent. */
    public static float quantize(float condition) {
        // NaN, both infinities, zero and negative values, including -0, give +0. Stored values are
        // therefore never NaN or -0.
        if (!Float.isFinite(condition) || condition <= 0f) {
            return 0f;
        }
        if (condition >= NEW) {
            return 1f;
        }
        // For example, 0.12345 becomes 123 steps and then 0.123. 0.0004 rounds to 0 steps and
        // counts as broken.
        return fromSteps(toSteps(condition));
    }

    /** Wert als Anzahl Schritte, auf 0…{@link #STEPS} begrenzt. */
    public static int toSteps(float condition) {
        if (!Float.isFinite(condition)) {
            return 0;
        }
        // Clamps before rounding, so the result stays within 0 to 1000. For example, 0.4567 gives
        // 457.
        return Math.round(Math.max(0f, Math.min(NEW, condition)) * STEPS);
    }

    public static float fromSteps(int steps) {
        // Out-of-range step counts are clamped, so 1050 gives 1 and -3 gives 0.
        return Math.max(0, Math.min(STEPS, steps)) / (float) STEPS;
    }

    /** Ob ein Bauteil zerstört ist. */
    public static boolean broken(float condition) {
        // On the grid, anything under half a step has already become 0.
        return condition <= 0f;
    }

    /** Ob ein Bauteil beschädigt ist. */
    public static boolean damaged(float condition) {
        // Exactly 0.9 is not damaged; the comparison is strict.
        return condition < DAMAGED_BELOW;
    }

    /** Ob ein Zustand kritisch ist. */
    public static boolean critical(float condition) {
        return condition < CRITICAL_BELOW;
    }

    /** Verschleiß des Arms an diesem Standort. */
    public float arm(int position) {
        return arms[checked(position)];
    }

    /** Rahmenverschleiß insgesamt: der schlechteste Arm. */
    public float frame() {
        return min(arms);
    }

    public float stack() {
        return stack;
    }

    public float motor(int position) {
        return motors[checked(position)];
    }

    public float prop(int position) {
        return props[checked(position)];
    }

    public float video() {
        return video;
    }

    public float battery() {
        return battery;
    }

    /** Schlechtester Motor. */
    public float worstMotor() {
        return min(motors);
    }

    public float worstProp() {
        return min(props);
    }

    /** Schlechtester Wert der ganzen Konfiguration. */
    public float worst() {
        return Math.min(
                Math.min(frame(), stack),
                Math.min(Math.min(worstMotor(), worstProp()), Math.min(video, battery)));
    }

    /** Ob alle Bauteile neu sind. */
    public boolean isNew() {
        return equals(PRISTINE);
    }

    private static int count(float[] values, float below) {
        int n = 0;
        for (float value : values) {
            if (value < below) {
                n++;
            }
        }
        return n;
    }

    /** Anzahl beschädigter Propeller. */
    public int damagedProps() {
        return count(props, DAMAGED_BELOW);
    }

    /** Anzahl zerstörter Propeller. */
    public int brokenProps() {
        // Half a step as threshold: on the grid only exactly 0 lies below it. The count therefore
        // matches broken().
        return count(props, 0.0005f);
    }

    /** Lesen je Bauteilplatz, siehe {@code SLOT_*}: Arme an der schlechtesten Stelle. */
    public float slot(int slot) {
        // The frame slot reads the worst arm. Slots outside 0 to 11 throw.
        if (slot == SLOT_FRAME) {
            return frame();
        }
        if (slot == SLOT_STACK) {
            return stack;
        }
        if (slot >= SLOT_MOTOR && slot < SLOT_MOTOR + POSITIONS) {
            return motors[slot - SLOT_MOTOR];
        }
        if (slot >= SLOT_PROP && slot < SLOT_PROP + POSITIONS) {
            return props[slot - SLOT_PROP];
        }
        if (slot == SLOT_VIDEO) {
            return video;
        }
        if (slot == SLOT_BATTERY) {
            return battery;
        }
        throw new IndexOutOfBoundsException("Bauteilplatz " + slot);
    }

    /** Neuer Wert eines Bauteilplatzes, Pendant zu {@link #slot}: der Rahmenplatz setzt
     *  alle Arme, Motor- und Propellerplätze nur ihren Standort. */
    public PartWear withSlot(int slot, float condition) {
        // Sets all four arms to the same value and overwrites differing arm values.
        if (slot == SLOT_FRAME) {
            return of(filled(condition), stack, motors, props, video, battery);
        }
        if (slot == SLOT_STACK) {
            return withStack(condition);
        }
        if (slot >= SLOT_MOTOR && slot < SLOT_MOTOR + POSITIONS) {
            return withMotor(slot - SLOT_MOTOR, condition);
        }
        if (slot >= SLOT_PROP && slot < SLOT_PROP + POSITIONS) {
            return withProp(slot - SLOT_PROP, condition);
        }
        if (slot == SLOT_VIDEO) {
            return withVideo(condition);
        }
        if (slot == SLOT_BATTERY) {
            return withBattery(condition);
        }
        throw new IndexOutOfBoundsException("Bauteilplatz " + slot);
    }

    public PartWear withArm(int position, float condition) {
        // An invalid position throws IndexOutOfBoundsException before any copy is stored.
        return of(replaced(arms, position, condition), stack, motors, props, video, battery);
    }

    public PartWear withStack(float condition) {
        return of(arms, condition, motors, props, video, battery);
    }

    public PartWear withMotor(int position, float condition) {
        return of(arms, stack, replaced(motors, position, condition), props, video, battery);
    }

    public PartWear withProp(int position, float condition) {
        return of(arms, stack, motors, replaced(props, position, condition), video, battery);
    }

    public PartWear withVideo(float condition) {
        return of(arms, stack, motors, props, condition, battery);
    }

    public PartWear withBattery(float condition) {
        return of(arms, stack, motors, props, video, condition);
    }

    /** Kopie der Armwerte je Standort. */
    public float[] arms() {
        // Returns a copy, so callers cannot change the internal arrays.
        return arms.clone();
    }

    public float[] motors() {
        return motors.clone();
    }

    public float[] props() {
        return props.clone();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PartWear w)) {
            return false;
        }
        // Stored values are never NaN or -0, so Float.compare and Arrays.equals compare
        // consistently.
        return Float.compare(stack, w.stack) == 0
                && Float.compare(video, w.video) == 0
                && Float.compare(battery, w.battery) == 0
                && Arrays.equals(arms, w.arms)
                && Arrays.equals(motors, w.motors)
                && Arrays.equals(props, w.props);
    }

    @Override
    public int hashCode() {
        int h = Arrays.hashCode(arms);
        h = 31 * h + Float.hashCode(stack);
        h = 31 * h + Arrays.hashCode(motors);
        h = 31 * h + Arrays.hashCode(props);
        h = 31 * h + Float.hashCode(video);
        return 31 * h + Float.hashCode(battery);
    }

    @Override
    public String toString() {
        return "PartWear[arms=" + Arrays.toString(arms)
                + ", stack=" + stack
                + ", motors=" + Arrays.toString(motors)
                + ", props=" + Arrays.toString(props)
                + ", video=" + video
                + ", battery=" + battery + "]";
    }

    private static int checked(int position) {
        if (position < 0 || position >= POSITIONS) {
            throw new IndexOutOfBoundsException("Position " + position);
        }
        return position;
    }

    private static float min(float[] values) {
        // Starting at NEW is valid because every stored value is at most 1.
        float min = NEW;
        for (float value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    private static float[] full() {
        return filled(NEW);
    }

    private static float[] filled(float value) {
        var values = new float[POSITIONS];
        Arrays.fill(values, value);
        return values;
    }

    private static float[] replaced(float[] values, int position, float condition) {
        var copy = values.clone();
        copy[checked(position)] = condition;
        return copy;
    }

    private static float[] quantize(float[] values) {
        // Always returns a new array, so no instance shares an array with a caller.
        if (values == null || values.length != POSITIONS) {
            throw new IllegalArgumentException("Erwartet " + POSITIONS + " Werte");
        }
        var copy = new float[POSITIONS];
        for (int i = 0; i < POSITIONS; i++) {
            copy[i] = quantize(values[i]);
        }
        return copy;
    }
}
