package de.synetra.propwash.guide.training;

import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.LapTracker;
import de.synetra.propwash.trick.Trick;
import de.synetra.propwash.trick.TrickSample;
import de.synetra.propwash.trick.TrickSession;
import de.synetra.propwash.trick.TrickType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Ablauf einer Lektion Ziel um Ziel, als Zeitspur anstatt als Schnappschuss.
 *
 * <p>Ein Crash, eine Zeitüberschreitung, das Verlassen des Geländes oder ein unerlaubtes Entschärfen
 * beenden den Lauf mit einem Grund.
 */
public final class LessonRun {

    /** Längstes Segment zwischen zwei Proben, das noch auf Gatterdurchflüge geprüft wird. */
    public static final double MAX_SEGMENT = 24.0;

    /** Obergrenze für einen Zeitschritt. */
    public static final double MAX_FRAME_SECONDS = 0.25;

    /** Größter Höhenabstand zwischen Fuß und Pad, der noch als Landung zählt. */
    public static final double LAND_HEIGHT = 1.0;

    public static final long NANOS = 1_000_000_000L;

    /** Toleranz in Sekunden, um die ein Zonenbesuch bei der Trickprüfung verlängert wird. */
    public static final double ZONE_GRACE = 0.25;

    /** Wie lange ein beendeter Zonenbesuch in Sekunden aufbewahrt wird. */
    public static final double ZONE_MEMORY = 30.0;

    /**
     * READY lasts until the arming edge, and SUCCESS and FAILED are final.
     */
    public enum State { READY, RUNNING, SUCCESS, FAILED }

    public enum Failure {
        /**
         * FAILED events carry the ordinal as index, so the order of these constants is part of the
         * event format.
         */
        CRASH, TIMEOUT, LEFT_AREA, DISARMED, TOO_EARLY, TOUCHED, OUTSIDE_PAD, ENDED;

        /** Name in Kleinbuchstaben als Schlüssel. */
        public String key() {
            // Locale.ROOT keeps the key independent of the default locale, e.g. the Turkish
            // dotless i.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Was seit dem letzten {@link #drainEvents} geschah. */
    public enum EventType {
        /** Lauf hat begonnen. */
        STARTED,
        /** Gatter durchflogen. {@code value} ist die Zeit. */
        RING,
        /** Gatter übersprungen. */
        MISSED,
        /** Gatter verkehrt durchflogen. */
        WRONG_WAY,
        /** Ring berührt. Im strengen Ziel ein Fehlschlag. */
        TOUCH,
        /** Marker nach Haltezeit erledigt. */
        MARKER,
        /** Runde beendet. {@code value} ist die Rundenzeit, {@code delta} die Abweichung zur Referenz. */
        LAP,
        /** Trick erkannt, in der Zone. {@code index} ist die Trickart. */
        TRICK,
        /** Trick erkannt, außerhalb der Zone. Zählt nicht. */
        TRICK_OUTSIDE,
        /** Ziel erreicht, weiter zum nächsten. */
        GOAL,
        /** Lauf bestanden, {@code index} sind die Sterne. */
        SUCCESS,
        /** Lauf gescheitert, {@code index} ist der Grund. */
        FAILED,
    }

    /**
     * Eintrag im Verlauf. {@code delta} ist nur bei Gatter- und Rundenzeiten gegen eine Referenz gesetzt;
     * sonst {@code NaN}.
     */
    public record Event(EventType type, int index, double value, double delta) {
        public boolean hasDelta() {
            // False for NaN and also for infinite values.
            return Double.isFinite(delta);
        }
    }

    /** Auswertung. {@code splits} sind die Ringzeiten ab dem Start. */
    public record Result(int stars, double metric, double time, boolean assisted, double[] splits) {
        public Result {
            // Copied in and out, so callers cannot change the stored splits.
            splits = splits.clone();
        }

        public double[] splits() {
            return splits.clone();
        }
    }

    private final Course course;
    private final Lesson lesson;
    private final double[] reference;

    private final List<Event> events = new ArrayList<>();

    private final TrickSession tricks = new TrickSession();
    private final TrickSample trickSample = new TrickSample();
    private final LapTracker laps = new LapTracker();

    private final List<Double> splits = new ArrayList<>();
    private final List<Double> lapTimes = new ArrayList<>();
    // Zeitbereiche [Eintritt, Austritt] der Zonenbesuche.
    private final List<double[]> zoneVisits = new ArrayList<>();

    private State state = State.READY;
    private @Nullable Failure failure;
    private @Nullable Result result;

    /** Index des aktuellen Ziels. */
    private int goal;
    private double start = Double.NaN;
    private double now;
    private double end = Double.NaN;

    private boolean assisted;
    private boolean hasLast;
    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean wasArmed;
    private int lastCrash;

    /** Scharf geschaltete Zeit im Arm-Ziel. */
    private double armedTime;
    /** Zeit in der Hoverzone, nicht am Boden. */
    private double zoneTime;
    private int markerStep;
    /** Wie lange Zone, Richtung und Höhe zugleich stimmen. */
    private double holdTime;
    private double headingError = Double.NaN;

    private int nextRing;
    // Damit ein verpasstes Gatter nur einmal gemeldet wird.
    private int missedAt = -1;
    // Damit eine Berührung nur einmal gemeldet wird.
    private int touchedRing = -1;
    private double padDistance = Double.NaN;

    private int trickCount;
    private int comboNow;
    private int comboBest;
    private @Nullable TrickType lastTrick;

    private int lapsDone;
    private boolean lapsStarted;
    private boolean inZone;

    public LessonRun(Course course, double @Nullable [] referenceSplits) {
        this.course = course;
        this.lesson = course.lesson();
        // Without reference splits every ring delta is NaN.
        this.reference = referenceSplits == null ? new double[0] : referenceSplits.clone();
        // Sets up goal 0 so goal() and the display work before the start.
        enterGoal();
    }

    // ----- Einrichtung --------------------------------------------------------

    public Course course() {
        return course;
    }

    public Lesson lesson() {
        return lesson;
    }

    // ----- Zustand --------------------------------------------------------------

    public State state() {
        return state;
    }

    public @Nullable Failure failure() {
        return failure;
    }

    public @Nullable Result result() {
        return result;
    }

    public boolean finished() {
        return state == State.SUCCESS || state == State.FAILED;
    }

    public int goalIndex() {
        return goal;
    }

    /** Aktuelles Ziel oder {@code null} nach dem letzten Ziel. */
    public @Nullable Goal goal() {
        return goal < lesson.goals().size() ? lesson.goals().get(goal) : null;
    }

    /** Laufzeit seit dem Start, nach dem Ende eingefroren. */
    public double elapsed() {
        if (Double.isNaN(start)) return 0;
        double until = Double.isNaN(end) ? now : end;
        // Clamped at 0 in case the clock lies before the start.
        return Math.max(0, until - start);
    }

    public double timeLimit() {
        return lesson.timeLimit() * course.scale().time();
    }

    /** Ob während des Laufs eine Flughilfe aktiv war. */
    public boolean assisted() {
        return assisted;
    }

    // ----- Lerntelemetrie ------------------------------------------------------

    /** Wie lange im Arm-Ziel scharf geschaltet war. */
    public double armedTime() {
        return armedTime;
    }

    public double zoneTime() {
        return zoneTime;
    }

    public boolean inZone() {
        return inZone;
    }

    public int markerStep() {
        return markerStep;
    }

    /** Wie lange Zone, Richtung und Höhe ununterbrochen stimmen. */
    public double holdTime() {
        return holdTime;
    }

    /** Vorzeichenbehaftete Abweichung vom Kurs zum Marker. */
    public double headingError() {
        return headingError;
    }

    public int nextRing() {
        return nextRing;
    }

    public double padDistance() {
        return padDistance;
    }

    public int trickCount() {
        return trickCount;
    }

    public int comboBest() {
        return comboBest;
    }

    public int comboNow() {
        return comboNow;
    }

    public @Nullable TrickType lastTrick() {
        return lastTrick;
    }

    // ----- Runden ---------------------------------------------------------------

    public int lapsDone() {
        return lapsDone;
    }

    public boolean lapsStarted() {
        return lapsStarted;
    }

    /** Aktuelle Runde des Rundenzählers. */
    public int lap() {
        return laps.lap();
    }

    /** Laufende Rundenzeit in Sekunden. */
    public double lapTime() {
        return laps.currentLapNanos(nanos(now)) / 1e9;
    }

    /** Ringzeiten seit dem Start. */
    public List<Double> splits() {
        return List.copyOf(splits);
    }

    public List<Double> lapTimes() {
        return List.copyOf(lapTimes);
    }

    /** Die Trickerkennung des Laufs. */
    public TrickSession trickSession() {
        return tricks;
    }

    /** Änderungen seit dem letzten Drain. */
    public List<Event> drainEvents() {
        // Returns a copy and clears the buffer, so each event is delivered once.
        if (events.isEmpty()) return List.of();
        List<Event> drained = List.copyOf(events);
        events.clear();
        return drained;
    }

    // ----- Für die Anzeige -------------------------------------------------------

    /** Die Ringe, die als nächste anzufliegen sind, in Flugreihenfolge. */
    public List<GateGeometry> upcomingRings() {
        Goal current = goal();
        if (current instanceof Goal.Rings rings) {
            return course.rings(rings.from() + nextRing, rings.to());
        }
        if (current instanceof Goal.Laps laps) {
            List<GateGeometry> gates = course.rings(laps.from(), laps.to());
            if (gates.isEmpty()) return List.of();
            // Ab dem nächsten Gatter, vor dem Start ab Index 0.
            int next = this.laps.racing() ? this.laps.nextGate() : 0;
            List<GateGeometry> ordered = new ArrayList<>();
            // Rotate so the next gate comes first. With 4 gates and next at 2 the order is 2, 3,
            // 0, 1.
            for (int i = 0; i < gates.size(); i++) ordered.add(gates.get((next + i) % gates.size()));
            return ordered;
        }
        return List.of();
    }

    /** Gatternummer, die als nächste fällig ist, {@code -1} ohne Gatterziel. */
    public int activeRing() {
        Goal current = goal();
        if (current instanceof Goal.Rings rings) return rings.from() + nextRing;
        if (current instanceof Goal.Laps laps) return laps.from() + (this.laps.racing() ? this.laps.nextGate() : 0);
        return -1;
    }

    /** Ob ein Gatter schon erledigt ist. */
    public boolean ringDone(int index) {
        for (int g = 0; g < lesson.goals().size(); g++) {
            Goal goal = lesson.goals().get(g);
            if (goal instanceof Goal.Rings rings && index >= rings.from() && index < rings.to()) {
                // && binds tighter than ||. A ring counts as done if it belongs to an earlier
                // goal, if it comes before the next ring of the current goal, or once the run has
                // succeeded.
                return g < this.goal || g == this.goal && index < rings.from() + nextRing || state == State.SUCCESS;
            }
            if (goal instanceof Goal.Laps laps && index >= laps.from() && index < laps.to()) {
                return g < this.goal || state == State.SUCCESS;
            }
        }
        return false;
    }

    // ----- Zeit ------------------------------------------------------------------

    /** Beendet einen laufenden Lauf von außen als Fehlschlag. */
    public void end() {
        // A run still waiting for arming, or already finished, is left as it is.
        if (state == State.RUNNING) fail(Failure.ENDED);
    }

    private long nanos(double seconds) {
        // Rounded to the nearest nanosecond, e.g. 1.5 s becomes 1_500_000_000.
        return Math.round(seconds * 1e9);
    }

    // ----- Update ------------------------------------------------------------------

    public void update(TrainingSample s) {
        // Time step for the goal timers, clamped to 0..0.25 s. The first sample and a backward
        // clock give 0, and a 2 s stall counts only 0.25 s, so holds never jump.
        double dt = hasLast ? Math.clamp(s.time - now, 0, MAX_FRAME_SECONDS) : 0;
        now = s.time;

        s.fill(trickSample);
        // Trick detection runs on every sample in every state, so it is current when a trick goal
        // starts.
        tricks.update(trickSample);

        switch (state) {
            case READY -> {
                // A run starts only on an arming edge after at least one earlier sample. A drone
                // already armed on the first sample must disarm and rearm.
                if (s.armed && !wasArmed && hasLast) begin(s);
            }
            case RUNNING -> running(s, dt);
            default -> {
            }
        }

        // The last state is stored after the goal logic, so crossings and the disarm edge compare
        // this sample with the previous one.
        wasArmed = s.armed;
        hasLast = true;
        lastX = s.x;
        lastY = s.y;
        lastZ = s.z;
    }

    private void begin(TrainingSample s) {
        state = State.RUNNING;
        start = s.time;
        lastCrash = s.crashCount;
        assisted = s.assisted;
        events.add(new Event(EventType.STARTED, 0, 0, Double.NaN));
        // Entering goal 0 again at the start time resets any progress and sets up the lap tracker
        // with the real start instead of time 0.
        enterGoal();
    }

    private void running(TrainingSample s, double dt) {
        // Eine einmal verwendete Flughilfe bleibt für den ganzen Lauf vermerkt.
        if (s.assisted) assisted = true;

        // Crash, Zeit und Gelände gelten für den ganzen Lauf und kommen vor jedem Ziel.
        if (s.crashCount > lastCrash) {
            fail(Failure.CRASH);
            return;
        }
        if (elapsed() > timeLimit()) {
            fail(Failure.TIMEOUT);
            return;
        }
        if (course.outside(s.x, s.y, s.z)) {
            fail(Failure.LEFT_AREA);
            return;
        }

        Goal current = goal();
        // Without a current goal only the run-wide checks above apply.
        if (current == null) return;

        // Entschärfen beendet den Lauf, außer das Ziel erlaubt es.
        boolean disarmed = wasArmed && !s.armed;
        if (disarmed && !current.acceptsDisarm()) {
            fail(Failure.DISARMED);
            return;
        }

        boolean done = switch (current) {
            case Goal.Arm arm -> arm(arm, s, dt, disarmed);
            case Goal.Hover hover -> hover(hover, s, dt);
            case Goal.Heading heading -> heading(heading, s, dt);
            case Goal.Rings rings -> rings(rings, s);
            case Goal.Laps laps -> laps(laps, s);
            case Goal.Land land -> land(land, s, disarmed);
            case Goal.Tricks tricks -> tricks(tricks, s);
            case Goal.Combo combo -> combo(combo, s);
        };

        // A goal handler may already have failed the run, and then no GOAL event is emitted.
        if (state != State.RUNNING) return;
        if (done) {
            // The index is the goal just completed, and the next goal is entered in the same
            // sample.
            events.add(new Event(EventType.GOAL, goal, elapsed(), Double.NaN));
            goal++;
            if (goal >= lesson.goals().size()) succeed();
            else enterGoal();
        }
    }

    /** Beginnt ein neues Ziel. Fortschritt des vorigen wird verworfen, die letzte Position nicht. */
    private void enterGoal() {
        // Splits and lap times are not reset here, so split indices and reference lookups run
        // across all goals of the run.
        armedTime = 0;
        zoneTime = 0;
        markerStep = 0;
        holdTime = 0;
        headingError = Double.NaN;
        nextRing = 0;
        missedAt = -1;
        touchedRing = -1;
        trickCount = 0;
        comboNow = 0;
        comboBest = 0;
        inZone = false;
        zoneVisits.clear();
        lapsDone = 0;
        lapsStarted = false;

        Goal current = goal();
        if (current instanceof Goal.Laps laps) {
            // Rundenzähler auf die Gatter dieses Ziels einrichten.
            this.laps.setLapTarget(laps.laps());
            // The tracker timeout is at least one second, so a limit of 0.4 s becomes
            // 1_000_000_000 ns.
            this.laps.setTimeoutNanos(nanos(Math.max(1, timeLimit())));
            // The first argument is the one-based goal index.
            this.laps.setCourse(1 + goal, course.rings(laps.from(), laps.to()), nanos(now));
            this.laps.setReference(new long[0]);
            this.laps.resetPosition();
        }
    }

    // ----- Ziele --------------------------------------------------------------

    private boolean arm(Goal.Arm arm, TrainingSample s, double dt, boolean disarmed) {
        if (s.armed) {
            armedTime += dt;
            return false;
        }
        // Not armed now and not on the previous sample, so keep waiting.
        if (!disarmed) return false;

        // Zu früh entschärft.
        if (armedTime + 1e-9 < arm.seconds()) {
            fail(Failure.TOO_EARLY);
            return false;
        }
        // Entschärfen in der Luft zählt nicht.
        if (!s.nearGround()) {
            fail(Failure.DISARMED);
            return false;
        }
        return true;
    }

    private boolean hover(Goal.Hover hover, TrainingSample s, double dt) {
        inZone = course.inZone(hover.zone(), s.x, s.y, s.z);
        // Zone time accumulates across visits and is not reset when the drone leaves the zone.
        if (inZone && !s.nearGround()) zoneTime += dt;
        return zoneTime + 1e-9 >= hover.seconds();
    }

    private boolean heading(Goal.Heading heading, TrainingSample s, double dt) {
        inZone = course.inZone(heading.zone(), s.x, s.y, s.z);
        // An empty marker list completes the goal at once.
        if (markerStep >= heading.markers().size()) return true;

        int marker = heading.markers().get(markerStep);
        double target = TrainingFrame.yawOf(
                course.markerX(marker) - s.x, course.markerZ(marker) - s.z);
        headingError = TrainingFrame.delta(s.yaw(), target);

        if (inZone && Math.abs(headingError) <= heading.tolerance() && !s.nearGround()) {
            holdTime += dt;
        } else {
            // Any sample outside the zone, the tolerance or the altitude restarts the hold, so a
            // marker needs one unbroken hold.
            holdTime = 0;
        }

        if (holdTime + 1e-9 >= heading.hold()) {
            events.add(new Event(EventType.MARKER, markerStep, elapsed(), Double.NaN));
            markerStep++;
            // Each marker needs its own full hold.
            holdTime = 0;
        }
        return markerStep >= heading.markers().size();
    }

    /** Ob der Sprung seit der letzten Probe kurz genug für eine Durchflugprüfung ist. */
    private boolean segmentValid(TrainingSample s) {
        // The first sample has no segment.
        if (!hasLast) return false;
        double dx = s.x - lastX;
        double dy = s.y - lastY;
        double dz = s.z - lastZ;
        // Squared distances avoid a root, so the limit is 24² = 576.
        return dx * dx + dy * dy + dz * dz <= MAX_SEGMENT * MAX_SEGMENT;
    }

    private boolean rings(Goal.Rings rings, TrainingSample s) {
        List<GateGeometry> gates = course.rings();

        if (segmentValid(s)) {
            // Frühester Durchflug unter den noch offenen Gattern.
            double bestT = Double.POSITIVE_INFINITY;
            int bestRing = -1;
            // Only gates from the expected one onward are searched, and the earliest crossing
            // along the segment decides.
            for (int i = rings.from() + nextRing; i < rings.to(); i++) {
                double t = gates.get(i).crossing(lastX, lastY, lastZ, s.x, s.y, s.z, true);
                if (t >= 0 && t < bestT) {
                    bestT = t;
                    bestRing = i;
                }
            }

            int expected = rings.from() + nextRing;
            // Only the expected gate advances. A later gate crossed first is reported as missed
            // once, and the expected gate stays due.
            if (bestRing == expected) {
                double time = elapsed();
                splits.add(time);
                int index = splits.size() - 1;
                // A delta needs a positive reference at the run-wide split index, e.g. the third
                // split compares to reference[2].
                double delta = index < reference.length && reference[index] > 0 ? time - reference[index] : Double.NaN;
                events.add(new Event(EventType.RING, bestRing, time, delta));
                nextRing++;
                missedAt = -1;
                touchedRing = -1;
            } else if (bestRing > expected && missedAt != expected) {
                missedAt = expected;
                events.add(new Event(EventType.MISSED, expected, elapsed(), Double.NaN));
            } else if (expected < rings.to() && gates.get(expected).crossing(
                    lastX, lastY, lastZ, s.x, s.y, s.z, false) >= 0) {
                events.add(new Event(EventType.WRONG_WAY, expected, elapsed(), Double.NaN));
            }
        }

        // Eine Berührung des fälligen Rings wird einmal gemeldet, im strengen Ziel ist sie ein Fehlschlag.
        int expected = rings.from() + nextRing;
        if (expected < rings.to()) {
            GateGeometry ring = gates.get(expected);
            if (Course.touches(ring, s.x, s.y, s.z, s.radius) && touchedRing != expected) {
                touchedRing = expected;
                events.add(new Event(EventType.TOUCH, expected, elapsed(), Double.NaN));
                if (rings.strict()) {
                    fail(Failure.TOUCHED);
                    return false;
                }
            }
        }

        return rings.from() + nextRing >= rings.to();
    }

    private boolean laps(Goal.Laps goal, TrainingSample s) {
        // This local shadows the field now and holds the sample time in nanoseconds.
        long now = nanos(s.time);
        // A jump longer than MAX_SEGMENT resets the tracker position before it sees the new point.
        if (!segmentValid(s)) laps.resetPosition();
        laps.update(now, s.x, s.y, s.z);

        boolean finished = false;
        for (LapTracker.Event event : laps.drainEvents()) {
            double time = elapsed();
            switch (event.type()) {
                case START -> {
                    lapsStarted = true;
                    events.add(new Event(EventType.RING, goal.from(), time, Double.NaN));
                }
                case GATE -> {
                    // Gate and lap events carry the tracker's own times, not elapsed().
                    double split = event.valueNanos() / 1e9;
                    double delta = event.hasDelta() ? event.deltaNanos() / 1e9 : Double.NaN;
                    // Gate indices from the tracker are relative to the goal, hence the offset by
                    // goal.from().
                    events.add(new Event(EventType.RING, goal.from() + event.gate(), split, delta));
                }
                case LAP -> {
                    lapsDone++;
                    double lapTime = event.valueNanos() / 1e9;
                    double delta = event.hasDelta() ? event.deltaNanos() / 1e9 : Double.NaN;
                    lapTimes.add(lapTime);
                    events.add(new Event(EventType.LAP, lapsDone, lapTime, delta));
                }
                // Remaining events of the same drain are still reported after FINISH.
                case FINISH -> finished = true;
                case MISSED ->
                        events.add(new Event(EventType.MISSED, goal.from() + event.gate(), time, Double.NaN));
                case WRONG_WAY ->
                        events.add(new Event(EventType.WRONG_WAY, goal.from() + event.gate(), time, Double.NaN));
                default -> {
                }
            }
        }
        return finished;
    }

    private boolean land(Goal.Land land, TrainingSample s, boolean disarmed) {
        // Measured on every sample, so a PAD_DISTANCE rating in succeed() uses the distance from
        // the landing sample.
        padDistance = course.padDistance(land.pad(), s.x, s.z);
        if (!disarmed) return false;

        // Auf dem Pad heißt: im Radius und nahe der Padhöhe.
        boolean onPad = padDistance <= course.padRadius(land.pad())
                && Math.abs(s.footY - course.padHeight(land.pad())) <= LAND_HEIGHT;

        // Entschärfen in der Luft ist immer ein Fehlschlag.
        if (!s.nearGround()) {
            fail(Failure.DISARMED);
            return false;
        }
        // Because the air check comes first, an airborne disarm off the pad reports DISARMED
        // rather than OUTSIDE_PAD.
        if (!onPad) {
            fail(Failure.OUTSIDE_PAD);
            return false;
        }
        return true;
    }

    /** Verfolgt Ein- und Austritte in die Zone. */
    private void trackZone(int zone, TrainingSample s) {
        boolean inside = course.inZone(zone, s.x, s.y, s.z);
        if (inside && !inZone) {
            // An open visit ends at infinity until the zone is left.
            zoneVisits.add(new double[]{s.time, Double.POSITIVE_INFINITY});
        } else if (!inside && inZone && !zoneVisits.isEmpty()) {
            zoneVisits.getLast()[1] = s.time;
        }
        inZone = inside;
        // Closed visits that ended more than 30 s ago are dropped, and open visits always stay. A
        // visit ended at 10 s is dropped once the time passes 40 s.
        zoneVisits.removeIf(visit -> visit[1] < s.time - ZONE_MEMORY);
    }

    /** Ob irgendwann zwischen {@code from} und {@code to} in der Zone gesessen wurde, mit Toleranz. */
    public boolean inZoneDuring(double from, double to) {
        for (double[] visit : zoneVisits) {
            // Overlap test widened by ZONE_GRACE at both ends. A visit [5, 8] still matches a
            // trick from 8.2 to 8.4, because 8.25 ≥ 8.2.
            if (visit[0] - ZONE_GRACE <= to && visit[1] + ZONE_GRACE >= from) return true;
        }
        return false;
    }

    /** Meldet einen erkannten Trick. {@code true}, wenn er während eines Zonenbesuchs geflogen wurde. */
    private boolean trickInZone(Trick trick) {
        // min() keeps the interval ordered even if the start lies after the trick time.
        boolean inside = inZoneDuring(Math.min(trick.start(), trick.time()), trick.time());
        lastTrick = trick.type();
        events.add(new Event(
                inside ? EventType.TRICK : EventType.TRICK_OUTSIDE, trick.type().ordinal(), elapsed(), Double.NaN));
        return inside;
    }

    private boolean tricks(Goal.Tricks goal, TrainingSample s) {
        trackZone(goal.zone(), s);

        for (Trick trick : tricks.score().awarded()) {
            // A trick event is emitted for every trick, but only in-zone tricks of an accepted
            // type raise the count.
            if (!trickInZone(trick)) continue;
            if (goal.accepts(trick.type())) trickCount++;
        }
        return trickCount >= goal.count();
    }

    private boolean combo(Goal.Combo goal, TrainingSample s) {
        trackZone(goal.zone(), s);

        for (Trick trick : tricks.score().awarded()) {
            // Ein Trick außerhalb der Zone bricht die Kombo ab.
            if (trickInZone(trick)) {
                trickCount++;
                comboNow++;
            } else {
                comboNow = 0;
            }
        }
        // Nicht mehr als die laufende Kombo der Trickerkennung.
        comboNow = Math.min(comboNow, tricks.score().comboCount());
        // comboBest keeps the highest value reached, so a later break does not undo a reached
        // combo.
        comboBest = Math.max(comboBest, comboNow);
        return comboBest >= goal.tricks();
    }

    // ----- Ende ------------------------------------------------------------------

    private void succeed() {
        // Freezing end keeps elapsed() and the result time stable after success.
        end = now;
        state = State.SUCCESS;

        double time = elapsed();
        StarRule rule = lesson.stars();
        double metric = rule.metric() == StarRule.Metric.PAD_DISTANCE ? padDistance : time;
        int stars = rule.stars(metric, course.scale(), assisted);

        double[] split = new double[splits.size()];
        for (int i = 0; i < split.length; i++) split[i] = splits.get(i);
        result = new Result(stars, metric, time, assisted, split);

        events.add(new Event(EventType.SUCCESS, stars, time, Double.NaN));
    }

    private void fail(Failure reason) {
        // The first reason wins, and later failures in the same or later samples are ignored.
        if (finished()) return;
        end = now;
        state = State.FAILED;
        failure = reason;
        events.add(new Event(EventType.FAILED, reason.ordinal(), elapsed(), Double.NaN));
    }

    /** Die Referenzzeiten, gegen die {@code delta} gebildet wird. */
    public double[] referenceSplits() {
        return Arrays.copyOf(reference, reference.length);
    }
}
