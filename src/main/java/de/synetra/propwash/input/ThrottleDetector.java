package de.synetra.propwash.input;

import java.util.Arrays;

/**
 * Erkennt, welcher Stick des Senders der Gas-Stick ist, frei von Minecraft.
 *
 * <p>Gewählt wird erst, wenn ein Stick einen vollen Hub gelaufen ist und danach
 * lange genug am erreichten Ende liegen geblieben ist.
 */
public final class ThrottleDetector implements StickDetector
{
    /** Mindestspielraum einer Achse, unter dem ihre Bewegung als zu klein gilt. */
    public static final float RANGE_THRESHOLD = 1.2F;

    /** Spielraum, ab dem eine Achse als bewegt gilt. */
    public static final float MOVED = 0.2F;

    /** Anteil am Spielraum des führenden Sticks, den der zweitlebhafteste Stick
     *  höchstens erreichen darf, bevor die Wahl als mehrdeutig gilt. */
    public static final float DOMINANCE = 0.6F;

    /** Abstand, ab dem eine Umkehr der Laufrichtung überhaupt als neuer
     *  Lauf zählt, gegen Sensor-Zittern. */
    public static final float REVERSAL = 0.3F;

    /** Anteil am Spielraum, den ein Satz vom Kehrpunkt bis zum Ende mindestens
     *  zurücklegen muss. */
    public static final float FULL_STROKE = 0.8F;

    /** Anteil am Spielraum, der beim zweiten Satz als Vorlauf genügt; sonst gilt
     *  {@link #FULL_STROKE}. */
    public static final float LEAD_IN = 0.4F;

    /** Unter so viel Abstand (Anteil am Spielraum) von einem Ende zählt der Stick
     *  als dort liegend. */
    public static final float END_TOLERANCE = 0.15F;

    /** Mindestens so lange am Ende halten, bevor gewählt wird. */
    public static final long HOLD_NANOS = 1500000000L;

    /** So lange darf der Stick an einem Ende ruhen, bevor er als hängend gilt. */
    public static final long STUCK_NANOS  = 1500000000L;

    /** Noch kein Anker gesetzt. */
    private static final long UNSET = Long.MIN_VALUE;

    /** Achsen, die bei der Erkennung außen vor bleiben. */
    private final boolean[] excluded;

    /** Lage der Sticks beim Start. {@link Float#NaN}, wo keine Achse lag. */
    private final float[] startValue;


    /**
     * Erwartete Achse des hinterlegten Mappings, {@code -1}, wenn keines
     * da ist. */
    private final int expectedAxis;

    /**
     * Erwartete Richtung laut Mapping. */
    private final boolean expectedInvert;

    // Verlauf pro Achse: ob schon gesehen, niedrigster und höchster Wert.
    private final boolean[] seen;
    /**
     * range = hi - lo is used throughout. A stick swept from -1 to 1 gives range 2, which clears
     * RANGE_THRESHOLD (1.2).
     */
    private final float[] lo;
    private final float[] hi;

    /** Kehrpunkt, von dem der laufende Satz ausging. */
    private final float[] pivot;

    /** Das Ende, das der laufende Satz bisher erreicht hat. */
    private final float[] peak;

    /** Kehrpunkt vor dem letzten Satz. {@link Float#NaN}, wenn noch keine Umkehr lief. */
    private final float[] leadFrom;

    /** Richtung des laufenden Satzes: {@code -1}, {@code 0} = noch keiner, {@code 1}. */
    private final int[] direction;

    /** Wie viele Sätze pro Achse gezählt wurden. */
    private final int[] strokes;

    /** Achse mit dem größten Spielraum, {@code -1}, solange sich keine
     *  merklich bewegt hat. */
    private int leadingAxis = -1;

    /** Kandidat des laufenden Versuches, {@code -1} wenn keiner. */
    private int candidate = -1;

    /** Stand der Erkennung. */
    private DetectionStage stage = DetectionStage.WAITING;

    /** Zeitpunkt, seit dem der Kandidat am Ende liegt, sonst {@link #UNSET}. */
    private long holdSince = UNSET;

    /** Zeitpunkt, seit dem der Kandidat an einem Ende ruht, sonst {@link #UNSET}. */
    private long restSince = UNSET;

    /** Ob der Kandidat seit {@link #STUCK_NANOS} an einem Ende ruht. */
    private boolean stuck;

    /** Richtung des Kandidaten, bis zur Bestätigung gemerkt. */
    private boolean pendingInvert;

    /**
     * Keeps the two-argument form equivalent to passing no stored mapping: axis -1 never matches a
     * real axis, so only the start position can cause a confirmation.
     */
    public ThrottleDetector(float[] baseline, boolean[] excluded)
    {
        this(baseline, excluded, -1, false);
    }

    /**
     * Berücksichtigt das hinterlegte Mapping: weicht die erkannte Richtung auf
     * dessen Achse davon ab, wird nachgefragt. */
    public ThrottleDetector(float[] baseline, boolean[] excluded, int expectedAxis, boolean expectedInvert)
    {
        // The baseline length fixes how many axes are tracked. Extra entries in later filtered
        // arrays are ignored.
        int axes = baseline.length;
        // May be shorter than the baseline; skip() treats axes past its end as not excluded.
        this.excluded = excluded == null ? new boolean[0] : excluded.clone();
        this.startValue = baseline.clone();
        this.expectedAxis = expectedAxis;
        this.expectedInvert = expectedInvert;
        this.seen = new boolean[axes];
        this.lo = new float[axes];
        this.hi = new float[axes];
        this.pivot = new float[axes];
        this.peak = new float[axes];
        this.leadFrom = new float[axes];
        this.direction = new int[axes];
        this.strokes = new int[axes];
        // NaN means no reversal yet. update() needs a value here before it picks anything, so a
        // single stroke is never enough.
        Arrays.fill(leadFrom, Float.NaN);
        // Ausgangslage jeder gelesenen Achse übernehmen.
        for (int axis = 0; axis < axes; axis++) if (!Float.isNaN(baseline[axis])) start(axis, baseline[axis]);
    }

    /** Setzt den Verlauf einer Achse auf den gegebenen Wert zurück. */
    private void start(int axis, float value)
    {
        seen[axis] = true;
        lo[axis] = value;
        hi[axis] = value;
        pivot[axis] = value;
        peak[axis] = value;
        direction[axis] = 0;
        strokes[axis] = 0;
    }

    @Override
    public int leadingAxis()
    {
        return leadingAxis;
    }

    /** Der aktuelle Gaskandidat, {@code -1}, wenn keiner. */
    public int candidate()
    {
        return candidate;
    }

    @Override
    public DetectionStage stage()
    {
        return stage;
    }

    /** Ob der Kandidat seit {@link #STUCK_NANOS} an einem Ende ruht. */
    public boolean stuck()
    {
        return stuck;
    }

    /** Fortschritt des Haltens am Ende, {@code 1} während der Nachfrage. */
    @Override
    public float progress(long nowNanos)
    {
        if (stage == DetectionStage.CONFIRM) return 1F;

        // Example: 750 ms after holdSince gives 0.5. The result is capped at 1 once HOLD_NANOS has
        // passed.
        if (stage == DetectionStage.HOLDING && holdSince != UNSET) return Math.min(1F, (nowNanos - holdSince) / (float)  HOLD_NANOS);

        return 0F;
    }

    /** Niedrigster Wert, den die Achse je erreichte. */
    public float min(int axis)
    {
        return valid(axis) ? lo[axis] : 0F;
    }

    /** Hoechster Wert, den die Achse je erreichte. */
    public float max(int axis)
    {
        return valid(axis) ? hi[axis] : 0F;
    }

    /** Halber Spielraum der Achse, höchstens {@code 1}. */
    public float travel(int axis)
    {
        // Example: lo -1 and hi 1 give 1. A range above 2 is still capped at 1.
        return valid(axis) ? Math.min(1F, (hi[axis] - lo[axis]) * 0.5F) : 0F;
    }

    /** Das Ende, an dem der Kandidat gerade hält.
     *  {@link Float#NaN}, wenn keiner hält. */
    public float downEnd()
    {
        // The peak is the end the last stroke reached, and the pivot is where that stroke began.
        return holding() && valid(candidate) ? peak[candidate] : Float.NaN;
    }

    /** Der Kehrpunkt am anderen Ende des haltenden Kandidaten.
     *  {@link Float#NaN}, wenn keiner hält. */
    public float upEnd()
    {
        return holding() && valid(candidate) ? pivot[candidate] : Float.NaN;
    }

    /** Ob der Kandidat gerade am Ende hält oder nachgefragt wird. */
    private boolean holding()
    {
        return stage == DetectionStage.HOLDING || stage == DetectionStage.CONFIRM;
    }

    /**
     * Beantwortet die Nachfrage für den Kandidaten: {@code heldEndIsDown} sagt, ob das
     * gehaltene Ende unten liegt. {@code null}, wenn keine Nachfrage läuft. */
    public Detection confirm(boolean heldEndIsDown)
    {
        if (stage != DetectionStage.CONFIRM || !valid(candidate)) return null;

        // Example: with pendingInvert true, answering "down" yields invert true and "up" yields
        // false. The stage stays CONFIRM, so repeated calls return the same result.
        return new Detection(candidate, heldEndIsDown == pendingInvert);
    }

    /** Ob die Achse beim Start an einem ihrer Enden lag. */
    public boolean startedAtEnd(int axis)
    {
        return startEnd(axis) != 0;
    }

    /** An welchem Ende die Achse beim Start lag: {@code -1} unten,
     *  {@code 1} oben, {@code 0} an keinem. */
    private int startEnd(int axis)
    {
        if (!valid(axis) || axis >= startValue.length || Float.isNaN(startValue[axis])) return 0;

        float range = hi[axis] - lo[axis];

        // Below the threshold the ends are not far enough apart to tell a start at an end from a
        // start in the middle.
        if (range < RANGE_THRESHOLD) return 0;

        // Example: range 2 gives tolerance 0.3, so a start up to lo + 0.3 counts as the low end.
        float tolerance = range * END_TOLERANCE;
        float start = startValue[axis];

        boolean low = start <= lo[axis] + tolerance;
        boolean high = start >= hi[axis] - tolerance;

        if (low == high) return 0; // mittendrin oder der ganze Weg -> nichts

        return high ? 1 : -1;
    }

    /** Ob die erkannte Richtung der Startlage oder dem hinterlegten Mapping widerspricht. */
    boolean conflicts(int axis, boolean invert)
    {
        // A start at the high end agrees only with invert true, and a start at the low end only
        // with invert false. A start in the middle leaves only the mapping check.
        int end = startEnd(axis);
        // Das Startende passt nicht zur erkannten Richtung.
        if (end != 0 && (end > 0) != invert) return true;
        // Das hinterlegte Mapping erwartet auf dieser Achse die andere Richtung.
        return axis == expectedAxis && invert != expectedInvert;
    }

    /** Ob die Achse existiert und schon einen Wert lieferte. */
    private boolean valid(int axis)
    {
        return axis >= 0 && axis < seen.length && seen[axis];
    }

    /** Ob die Achse außen vor bleibt. */
    private boolean skip(int axis)
    {
        return axis < excluded.length && excluded[axis];
    }

    /** Schreibt die Bewegung dieser Achse mit: Grenzen, Richtungen, Sätze. */
    private void track(int axis, float filtered)
    {
        // An axis that was NaN at start begins its history with its first real value and counts no
        // movement yet.
        if (!seen[axis])
        {
            start(axis, filtered); // erster Wert dieser Achse
            return;
        }

        // lo and hi only ever widen. Only start() narrows them again.
        lo[axis] = Math.min(lo[axis], filtered);
        hi[axis] = Math.max(hi[axis], filtered);

        int dir = direction[axis];
        if (dir == 0)
        {
            // Noch kein Satz: die erste Bewegung um REVERSAL legt die Richtung fest.
            if (filtered - lo[axis] >= REVERSAL)
            {
                direction[axis] = 1;
                pivot[axis] = lo[axis];
                peak[axis] = filtered;
                strokes[axis] = 1;
            }
            else if (hi[axis] - filtered >= REVERSAL)
            {
                direction[axis] = -1;
                pivot[axis] = hi[axis];
                peak[axis] = filtered;
                strokes[axis] = 1;
            }
            return;
        }

        // Weiter in Laufrichtung verschiebt das Ende, eine Umkehr um REVERSAL
        // beginnt einen neuen Satz.
        if (dir * (filtered - peak[axis]) > 0) peak[axis] = filtered;
        else if (Math.abs(peak[axis] - filtered) >= REVERSAL)
        {
            // The old pivot is kept so that pivot minus leadFrom measures the stroke before the
            // current one.
            leadFrom[axis] = pivot[axis];
            pivot[axis] = peak[axis];
            peak[axis] = filtered;
            direction[axis] = -dir;
            strokes[axis]++;
        }
    }

    /**
     * Nimmt die Achswerte auf und meldet den Gaskanal, sobald ein Stick einen
     * vollen Satz gelaufen ist und lange genug am Ende hält. */
    @Override
    public Detection update(float[] filtered, long now)
    {
        // Uses the shorter length so that neither array is indexed past its end.
        int axes = Math.min(filtered.length, seen.length);

        int leader = -1;
        float topRange = 0F;
        float secondRange = 0F;

        for (int axis = 0; axis < axes; axis++)
        {
            if (skip(axis) || Float.isNaN(filtered[axis])) continue;
            track(axis, filtered[axis]);

            float range = hi[axis] - lo[axis];
            // A strictly greater range is needed to lead. On a tie the lower axis stays leader and
            // the other counts as second.
            if (range > topRange)
            {
                secondRange = Math.max(secondRange, topRange);
                topRange = range;
                leader = axis;
            }
            else secondRange = Math.max(secondRange, range);
        }

        // The leader must exceed MOVED (0.2); otherwise the stage is WAITING.
        this.leadingAxis = leader >= 0 && topRange > MOVED ? leader : -1;

        if (leadingAxis < 0) return idle(DetectionStage.WAITING);

        // Ein zweiter Stick bewegt sich fast so viel: die Wahl ist mehrdeutig.
        if (secondRange > MOVED && secondRange > topRange * DOMINANCE) return idle(DetectionStage.AMBIGUOUS);

        // Ambiguity is checked first. Example: top 2 with second 1.3, which is above 2 × 0.6 =
        // 1.2, is AMBIGUOUS even if the top range is small.
        if (topRange < RANGE_THRESHOLD) return idle(DetectionStage.TOO_SMALL);

        candidate = leader;
        float current = filtered[leader];

        // Example: range 2 gives tolerance 0.3 around the ends.
        float tolerance = topRange * END_TOLERANCE;

        // Ein voller Satz braucht einen Hub von FULL_STROKE des Spielraums; der
        // Vorlauf davor genügt beim zweiten Satz schon mit LEAD_IN.
        boolean full = direction[leader] != 0 && Math.abs(peak[leader] - pivot[leader]) >= topRange * FULL_STROKE;

        // With exactly two strokes, the stroke before is the first movement, which may start
        // mid-travel. For range 2 it needs 0.8 instead of 1.6.
        float lead = strokes[leader] == 2 ? LEAD_IN : FULL_STROKE;

        boolean led = !Float.isNaN(leadFrom[leader]) && Math.abs(pivot[leader] - leadFrom[leader]) >= topRange * lead;

        // Der aktuelle Wert muss am erreichten Ende liegen.
        boolean home = Math.abs(current - peak[leader]) <= tolerance;

        if (!full || !led || !home)
        {
            // Kein voller Satz am Ende: nichts zu wählen, nur prüfen, ob der Stick an einem Ende ruht.
            this.stage = DetectionStage.ONE_END;
            this.holdSince = UNSET;

            // Strictly inside both tolerances counts as away. A value at either end counts as
            // resting.
            boolean away = current > lo[leader] + tolerance && current < hi[leader] - tolerance;

            if (away)
            {
                this.restSince = UNSET;
                this.stuck = false;
            }
            else
            {
                if (restSince == UNSET) restSince = now;
                // Stuck turns true 1.5 s after resting began and stays so until the stick leaves
                // the end.
                this.stuck = now - restSince >= STUCK_NANOS;
            }
            return null;
        }

        // A full stroke held at its end is never reported as stuck.
        this.restSince = UNSET;
        this.stuck = false;

        // Am Ende: erst nach HOLD_NANOS wählen.
        if (holdSince == UNSET) holdSince = now;
        // Example: with holdSince at 0, updates before 1.5 s return null and progress() climbs
        // toward 1.
        if (now - holdSince < HOLD_NANOS)
        {
            this.stage = DetectionStage.HOLDING;
            return null;
        }

        // Lief der letzte Satz aufwärts, gilt die Achse als invertiert.
        boolean headsDown = direction[leader] > 0;

        // Widerspruch zu Startlage oder Mapping: nachfragen.
        if (conflicts(leader, headsDown))
        {
            // Remembered so that confirm() can combine it with the pilot's answer.
            this.stage = DetectionStage.CONFIRM;
            this.pendingInvert = headsDown;
            return null;
        }

        // holdSince is kept, so every further update at the end returns a Detection again.
        this.stage = DetectionStage.HOLDING;
        return new Detection(leader, headsDown);
    }

    /** Setzt die Kandidatenwahl zurück und wechselt in den gegebenen Stand. */
    private Detection idle(DetectionStage stage)
    {
        this.stage = stage;
        // Clearing the candidate makes downEnd() and upEnd() return NaN.
        this.candidate = -1;
        this.holdSince = UNSET;
        this.restSince = UNSET;
        this.stuck = false;
        return null;
    }

    @Override
    public String toString()
    {
        return "ThrottleDetector[stage=" + stage + " candidate=" + candidate + "]";
    }
}
