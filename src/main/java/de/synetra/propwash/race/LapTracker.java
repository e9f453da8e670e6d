package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tracks a drone through a {@link GateGeometry gated} course and produces timed
 * laps, a running total, penalties and comparison data.
 *
 * <p>The tracker never looks at the wall clock: every call takes the caller's
 * {@link System#nanoTime} so the full lap logic is unit-testable with a
 * simulated clock. Position is fed by the caller, normally once per telemetry
 * frame, and expressed in the same frame as the gate centres.
 *
 * <h2>Lap logic</h2>
 * A segment between two consecutive position samples is tested against every
 * gate ({@link GateGeometry#crossing}), so a drone passing several gates in one
 * frame is caught. Gate {@code 0} is the start/finish line:
 * <ul>
 *   <li><b>IDLE</b> - the first gate-0 crossing starts the race;</li>
 *   <li><b>COUNTDOWN</b> - the race starts at GO; crossing gate 0 before that
 *       is a false start;</li>
 *   <li><b>RACING</b> - crossings are only valid in course order; a wrong gate
 *       is reported as missed. Crossing gate 0 completes the lap and opens the
 *       next one until the lap target is reached;</li>
 *   <li><b>FINISHED</b> - the total stays for {@link #RESTART_COOLDOWN_NANOS},
 *       then the next gate-0 crossing starts a fresh race.</li>
 * </ul>
 *
 * <p>Segments longer than {@link #MAX_SEGMENT} are treated as a reset and
 * ignored. A run without progress ends after the timeout, one far from every
 * gate ends as {@link AbortReason#LEFT_COURSE}.
 */
public final class LapTracker {

    /** No value yet. */
    public static final long NONE = -1L;
    /**
     * Course id meaning no course is set; clearCourse installs it together with an empty gate
     * list.
     */
    public static final int NO_COURSE = 0;
    public static final long SECOND = 1_000_000_000L;

    /** No crossing for this long while racing: cancel the run. */
    public static final long DEFAULT_TIMEOUT_NANOS = 120_000_000_000L;

    /** Pause after a finish before a gate-0 crossing starts a new race. */
    public static final long RESTART_COOLDOWN_NANOS = 3_000_000_000L;

    /** Positions further apart than this between samples are treated as a reset, not a crossing. */
    public static final double MAX_SEGMENT = 24.0;

    /** Time penalty for crossing the line before the countdown ends, added to the first lap and the total. */
    public static final long FALSE_START_PENALTY_NANOS = 3_000_000_000L;

    /** A position farther than this from every gate centre is off course. */
    public static final double LEAVE_DISTANCE = 96.0;

    /**
     * Tracker lifecycle. COUNTDOWN is entered through {@link #beginCountdown};
     * the race itself only runs once "GO" sounds - crossing the line during the
     * countdown is a false start.
     */
    public enum Phase { IDLE, COUNTDOWN, RACING, FINISHED }

    /**
     * Kind of an {@link Event}. Gate indices are zero-based, laps one-based,
     * {@code nanos} is absolute {@link System#nanoTime} and the meaning of
     * {@code valueNanos} depends on the type.
     */
    public enum EventType {
        /** A countdown second passed ({@code valueNanos} = seconds left). */
        COUNTDOWN,
        /** Countdown expired - the race starts now. */
        GO,
        /** The race clock started. */
        START,
        /** Gate cleared; the split so far and its delta are in {@code valueNanos}/{@code deltaNanos}. */
        GATE,
        /** Gate 0 cleared; {@code valueNanos} = the completed lap. */
        LAP,
        /** The last lap finished; {@code valueNanos} = the total race time. */
        FINISH,
        /** A gate other than the next one was passed; {@code gate} = expected, {@code valueNanos} = the gate passed. */
        MISSED,
        /** A gate was passed backwards through its opening. */
        WRONG_WAY,
        /** An obstacle was passed on its wrong side. */
        WRONG_SIDE,
        /** Gate 0 was crossed before the countdown ended; {@code valueNanos} = penalty. */
        FALSE_START,
        /** The run was cancelled; the reason is in {@link Event#reason}. */
        ABORT
    }

    /** Why a run ended, carried by {@link EventType#ABORT} events. */
    public enum AbortReason { RESTART, TIMEOUT, LEFT_COURSE, COURSE_CHANGED, SESSION_ENDED, RESET }

    /** One event; {@code deltaNanos} is non-zero only for comparison data, {@code best} marks a session-best lap. */
    public record Event(EventType type, int lap, int gate, long nanos, long valueNanos, long deltaNanos,
                        boolean best, AbortReason reason) {
        /**
         * An exact tie with the reference also gives 0, so a tie reads as having no delta.
         */
        public boolean hasDelta() {
            return deltaNanos != 0;
        }
    }

    /**
     * Grows until drainEvents empties it.
     */
    private final List<Event> events = new ArrayList<>();
    private void emit(EventType type, int lap, int gate, long nanos, long valueNanos, long deltaNanos,
                      boolean best, AbortReason reason) {
        events.add(new Event(type, lap, gate, nanos, valueNanos, deltaNanos, best, reason));
    }

    /**
     * Held as an immutable copy made in setCourse. While it is empty, no segment is checked and no
     * countdown can begin.
     */
    private List<GateGeometry> gates = List.of();
    /** Stage progress per element: 0 = nothing passed yet, the stage count = completed passage. */
    private int[] stages = new int[0];
    private int courseId = NO_COURSE;

    private Phase phase = Phase.IDLE;
    /** Laps per run; 0 means the run never finishes on its own (endless). */
    private int lapTarget = 3;
    private long timeoutNanos = DEFAULT_TIMEOUT_NANOS;

    // last position sample
    private boolean hasLast;
    private double lastX, lastY, lastZ;
    private long lastNanos;

    // current run
    private int lap;
    private int nextGate;
    private boolean holeshotPending;
    private long raceStart;
    /**
     * Lap 1 runs from the race start, which is GO for a standing start. Later laps run from the
     * gate-0 crossing that closed the previous lap.
     */
    private long lapStart;
    /**
     * Only in-order crossings refresh this, so passing gates out of order does not hold off the
     * timeout.
     */
    private long lastProgress;
    private long finishedAt;

    // results
    private long lastLap = NONE;
    private long bestLap = NONE;
    private long totalNanos = NONE;
    private long splitDelta;
    /**
     * One slot per element of the lap in progress, NONE until cleared. Slot 0 takes the lap time
     * when the lap completes.
     */
    private long[] splits = new long[0];
    // fastest lap on the current course, survives aborts
    private long sessionBest = NONE;
    private long[] sessionBestSplits = new long[0];
    // external comparison; takes precedence over the session best
    private long[] referenceSplits = new long[0];
    // false-start penalty of the run in progress, added to the total
    private long penalty;
    private boolean falseStart;
    private final List<Long> lapTimes = new ArrayList<>();

    // countdown bookkeeping
    private long countdownEnd;
    /**
     * Last whole second announced. It starts one above the first value so that value is announced
     * too.
     */
    private int countdownAnnounced;

    public LapTracker() {
    }

    // ----- configuration ---------------------------------------------------

    public void setLapTarget(int laps) {
        // Negative targets clamp to 0, which means an endless run.
        this.lapTarget = Math.max(0, laps);
    }

    public int lapTarget() {
        return lapTarget;
    }

    public void setTimeoutNanos(long timeoutNanos) {
        // Clamped to at least one second, so a zero or negative value cannot cancel a run on its
        // first sample.
        this.timeoutNanos = Math.max(SECOND, timeoutNanos);
    }

    /**
     * Sets the active course. A different layout or course aborts the run in
     * progress and drops the external reference; a different course also drops
     * the results and the session best, a layout with another gate count only
     * the session best.
     */
    public void setCourse(int courseId, List<GateGeometry> gates, long nowNanos) {
        boolean changed = courseId != this.courseId || !sameLayout(gates, this.gates);
        if (!changed) {
            return;
        }
        // Aborting first lets the ABORT event carry the old course's lap and gate, before any
        // result is reset.
        if (phase == Phase.RACING || phase == Phase.COUNTDOWN) {
            abort(nowNanos, AbortReason.COURSE_CHANGED);
        }
        if (courseId != this.courseId) {
            sessionBest = NONE;
            sessionBestSplits = new long[0];
            lastLap = NONE;
            bestLap = NONE;
            totalNanos = NONE;
            lapTimes.clear();
            // Also drops a FINISHED result that belongs to the previous course.
            phase = Phase.IDLE;
        } else if (gates.size() != this.gates.size()) {
            sessionBest = NONE;
            sessionBestSplits = new long[0];
        }
        this.courseId = courseId;
        // Copied so later changes to the caller's list cannot alter the active course. List.copyOf
        // also rejects null elements.
        this.gates = List.copyOf(gates);
        // Fresh all-zero progress, sized to the new course.
        this.stages = new int[this.gates.size()];
        this.referenceSplits = new long[0];
    }

    /** Whether {@code gates} describe the same layout as {@code other}. */
    private static boolean sameLayout(List<GateGeometry> gates, List<GateGeometry> other) {
        return gates.equals(other);
    }

    /** Drops the course (and any running run). */
    public void clearCourse(long nowNanos) {
        setCourse(NO_COURSE, List.of(), nowNanos);
    }

    public int courseId() {
        return courseId;
    }

    public List<GateGeometry> gates() {
        return gates;
    }

    // ----- run control -----------------------------------------------------

    /**
     * Starts the countdown: after {@code durationNanos} the race begins (GO).
     * Crossing gate 0 before then is a false start ({@link EventType#FALSE_START},
     * {@link #FALSE_START_PENALTY_NANOS} on the first lap). No-op without a course
     * or while a run is in progress; returns whether it started.
     */
    public boolean beginCountdown(long nowNanos, long durationNanos) {
        // IDLE and FINISHED may start a countdown; only a live run or countdown refuses.
        if (gates.isEmpty() || phase == Phase.RACING || phase == Phase.COUNTDOWN) {
            return false;
        }
        phase = Phase.COUNTDOWN;
        // A negative duration counts as zero, so the tick below fires GO at once.
        countdownEnd = nowNanos + Math.max(0L, durationNanos);
        // Whole seconds rounded up, plus one. For example, 3 s gives 4, so the first tick
        // announces 3.
        countdownAnnounced = (int) ((durationNanos + SECOND - 1) / SECOND) + 1;
        falseStart = false;
        // Ticks immediately so the first second is announced, or GO fires, within this call.
        tickCountdown(nowNanos);
        return true;
    }

    /** Abandons a running race or countdown without stamping a total; harmless when idle. */
    public void abort(long nowNanos, AbortReason reason) {
        // Only a live run emits ABORT; a FINISHED result stays as it is.
        if (phase == Phase.RACING || phase == Phase.COUNTDOWN) {
            phase = Phase.IDLE;
            emit(EventType.ABORT, lap, nextGate, nowNanos, 0, 0, false, reason);
        }
        holeshotPending = false;
        falseStart = false;
        // Staged progress is dropped even when idle, so a half-done passage cannot complete later.
        Arrays.fill(stages, 0);
    }

    /** Breaks the position chain without affecting the run. */
    public void resetPosition() {
        hasLast = false;
    }

    // ----- position updates ------------------------------------------------

    /**
     * Feeds one position sample at {@code nowNanos}, detects crossings, advances
     * the countdown and ends a race on timeout or when it leaves the course.
     */
    public void update(long nowNanos, double x, double y, double z) {
        // Needs a previous sample and a strictly later time, so interpolation always spans a
        // positive interval. The sample itself is still stored below.
        if (hasLast && nowNanos > lastNanos) {
            checkSegment(nowNanos, x, y, z);
        }
        // Runs after the crossings. onCrossing fires GO itself for a crossing timed at or after
        // countdownEnd.
        if (phase == Phase.COUNTDOWN) {
            tickCountdown(nowNanos);
        }

        // Stored even when the segment was rejected as too long, so the next segment starts from
        // here.
        hasLast = true;
        lastX = x;
        lastY = y;
        lastZ = z;
        lastNanos = nowNanos;

        // Checked after the crossings, so a gate cleared in this very segment refreshes
        // lastProgress before the timeout test.
        if (phase == Phase.RACING && nowNanos - lastProgress > timeoutNanos) {
            abort(nowNanos, AbortReason.TIMEOUT);
        } else if (phase == Phase.RACING && farFromCourse(x, y, z)) {
            abort(nowNanos, AbortReason.LEFT_COURSE);
        }
    }

    /** Whether the position is farther than {@link #LEAVE_DISTANCE} from every gate centre. */
    public boolean farFromCourse(double x, double y, double z) {
        // With no gates, no position counts as off course.
        if (gates.isEmpty()) {
            return false;
        }
        // Compared squared to avoid a square root per gate: 96 becomes 9216.
        double limit = LEAVE_DISTANCE * LEAVE_DISTANCE;
        for (GateGeometry gate : gates) {
            double dx = gate.x() - x;
            double dy = gate.y() - y;
            double dz = gate.z() - z;
            if (dx * dx + dy * dy + dz * dz <= limit) {
                return false;
            }
        }
        return true;
    }

    /** Advances countdown and timeout without a position sample. */
    public void tick(long nowNanos) {
        // Without a position only time-based rules apply; leaving the course is judged in update.
        if (phase == Phase.COUNTDOWN) {
            tickCountdown(nowNanos);
        } else if (phase == Phase.RACING && nowNanos - lastProgress > timeoutNanos) {
            abort(nowNanos, AbortReason.TIMEOUT);
        }
    }

    /** Announces countdown seconds and fires GO; passage of the line is judged in {@link #onCrossing}. */
    private void tickCountdown(long nowNanos) {
        long remaining = countdownEnd - nowNanos;
        if (remaining <= 0) {
            // Stamped at countdownEnd rather than nowNanos, so a late tick does not shift the race
            // clock. This is a standing start.
            startRace(countdownEnd, true);
            emit(EventType.GO, 1, 0, countdownEnd, 0, 0, false, null);
            return;
        }
        // Rounds up: 2.1 s left announces 3, and 0.4 s announces 1.
        int seconds = (int) ((remaining + SECOND - 1) / SECOND);
        // Each second is announced once, however often this is called.
        if (seconds < countdownAnnounced) {
            countdownAnnounced = seconds;
            emit(EventType.COUNTDOWN, 0, 0, nowNanos, seconds, 0, false, null);
        }
    }

    /**
     * Reused for every segment. Each entry is {t, element index, type, stage}, where t is the
     * fraction along the segment. Types: 1 forward gate, 0 wrong way, 2 stage forward, 3 stage
     * back, 4 foul.
     */
    private final List<double[]> crossings = new ArrayList<>();

    private void checkSegment(long nowNanos, double x, double y, double z) {
        double dx = x - lastX;
        double dy = y - lastY;
        double dz = z - lastZ;
        // A jump longer than MAX_SEGMENT (24, compared squared as 576) is a reset, and no crossing
        // is tested across it.
        if (dx * dx + dy * dy + dz * dz > MAX_SEGMENT * MAX_SEGMENT || gates.isEmpty()) {
            return;
        }
        crossings.clear();
        int active = activeElement();
        for (int i = 0; i < gates.size(); i++) {
            GateGeometry gate = gates.get(i);
            // Elements that are not plain gates are judged through their staged passages.
            if (!gate.gate()) {
                elementCrossings(gate, i, active, x, y, z);
                continue;
            }
            double t = gate.crossing(lastX, lastY, lastZ, x, y, z, true);
            if (t >= 0) {
                crossings.add(new double[]{t, i, 1, 0});
            } else if (phase == Phase.RACING && i == nextGate) {
                double back = gate.crossing(lastX, lastY, lastZ, x, y, z, false);
                if (back >= 0) {
                    crossings.add(new double[]{back, i, 0, 0});
                }
            }
        }
        if (crossings.isEmpty()) {
            return;
        }
        // all crossings lie within this segment, only their order matters
        crossings.sort((a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0])
                : a[1] != b[1] ? Double.compare(a[1], b[1]) : Double.compare(a[2], b[2]));
        long span = nowNanos - lastNanos;
        // Applied in segment order; ties go to the lower element index, then the lower type.
        // Several gates in one frame therefore advance nextGate one after another.
        for (double[] crossing : crossings) {
            // Example: a span of 20 ms and t = 0.25 give lastNanos + 5 ms.
            long time = lastNanos + Math.round(span * crossing[0]);
            int gate = (int) crossing[1];
            double type = crossing[2];
            if (type == 1) {
                onCrossing(gate, time);
            } else if (type == 0) {
                emit(EventType.WRONG_WAY, lap, gate, time, 0, 0, false, null);
            } else {
                onStage(gate, type, (int) crossing[3], time);
            }
        }
    }

    /** The element that may count forward; 0 (start line) while not racing. */
    private int activeElement() {
        return phase == Phase.RACING ? nextGate : 0;
    }

    /**
     * Crossings of a stage element: forward passages from its current stage on,
     * a backward pass of the last completed stage, and - on the active element
     * while racing - wrong-way and foul passages.
     */
    private void elementCrossings(GateGeometry gate, int index, int active, double x, double y, double z) {
        boolean racing = phase == Phase.RACING;
        // other elements only count while racing and when their kind makes passages strict misses
        if (index != active && (!racing || !gate.kind().strictMiss())) {
            return;
        }
        List<Passage> passages = gate.stages();
        // Clamped so the start index stays inside the passage list.
        int stage = Math.min(stages[index], passages.size() - 1);
        // Tests every remaining passage, so several stages in one segment are caught. onStage
        // accepts them only in order.
        for (int s = stage; s < passages.size(); s++) {
            double t = passages.get(s).crossing(lastX, lastY, lastZ, x, y, z, true);
            if (t >= 0) {
                crossings.add(new double[]{t, index, 2, s});
            }
        }
        // Going back through the last completed passage undoes one stage (type 3).
        if (stage > 0) {
            double back = passages.get(stage - 1).crossing(lastX, lastY, lastZ, x, y, z, false);
            if (back >= 0) {
                crossings.add(new double[]{back, index, 3, stage - 1});
            }
        }
        // a backward pass through the first passage of a freeform element is wrong way
        if (racing && index == active && gate.freeform()) {
            double back = passages.getFirst().crossing(lastX, lastY, lastZ, x, y, z, false);
            if (back >= 0) {
                crossings.add(new double[]{back, index, 0, 0});
            }
        }
        // fouls only count on the active element
        if (racing && index == active) {
            for (Passage foul : gate.fouls(stage)) {
                double t = foul.crossing(lastX, lastY, lastZ, x, y, z, true);
                if (t >= 0) {
                    crossings.add(new double[]{t, index, 4, 0});
                }
            }
        }
    }

    /** Applies stage progress for the array element {@code gate} at {@code time}. */
    private void onStage(int gate, double type, int stage, long time) {
        // Ignores indices outside the progress array.
        if (gate >= stages.length) {
            return;
        }
        if (type == 2) {
            // A passage out of order is ignored; progress moves one stage at a time.
            if (stages[gate] != stage) {
                return;
            }
            stages[gate] = stage + 1;
            // Completion is measured by the kind's stage count.
            if (stages[gate] >= gates.get(gate).kind().stages()) {
                // Reset before counting, so the element is ready for the next lap.
                stages[gate] = 0;
                onCrossing(gate, time);
            }
        } else if (type == 3) {
            if (stages[gate] == stage + 1) {
                stages[gate] = stage;
            }
        } else if (type == 4 && phase == Phase.RACING && gate == nextGate) {
            // a foul resets the element's progress
            stages[gate] = 0;
            emit(EventType.WRONG_SIDE, lap, gate, time, 0, 0, false, null);
        }
    }

    /** Progress of array element {@code element}, 0 (ready) when out of range. */
    public int stage(int element) {
        return element >= 0 && element < stages.length ? stages[element] : 0;
    }

    // ----- crossing logic --------------------------------------------------

    private void onCrossing(int gate, long time) {
        // A crossing at or after GO starts the race first, even if the tick that fires GO has not
        // run yet. It is then judged as a race crossing, not a false start.
        if (phase == Phase.COUNTDOWN && time >= countdownEnd) {
            tickCountdown(time);
        }
        switch (phase) {
            case IDLE -> {
                if (gate == 0) {
                    // Flying start: no holeshot, the clock starts on this crossing, and gate 1 is
                    // due next.
                    startRace(time, false);
                    emit(EventType.START, 1, 0, time, 0, 0, false, null);
                }
            }
            case COUNTDOWN -> {
                // Reported once per countdown; startRace applies the penalty at GO.
                if (gate == 0 && !falseStart) {
                    falseStart = true;
                    emit(EventType.FALSE_START, 0, gate, time, FALSE_START_PENALTY_NANOS, 0, false, null);
                }
            }
            case RACING -> onRacingCrossing(gate, time);
            case FINISHED -> {
                // gate 0 only when the pause is over
                if (gate == 0 && time - finishedAt >= RESTART_COOLDOWN_NANOS) {
                    startRace(time, false);
                    emit(EventType.START, 1, 0, time, 0, 0, false, null);
                }
            }
        }
    }

    private void onRacingCrossing(int gate, long time) {
        // The wrong gate is reported; nextGate and lastProgress stay unchanged.
        if (gate != nextGate) {
            emit(EventType.MISSED, lap, nextGate, time, gate, 0, false, null);
            return;
        }
        lastProgress = time;
        int count = gates.size();
        if (holeshotPending) {
            // first pass of the start line after a standing start; no lap yet
            holeshotPending = false;
            // On a single-gate course 1 % 1 = 0, so gate 0 is due again and every pass is a lap.
            nextGate = 1 % count;
            // Clears any partial stage progress on the element that is now due.
            stages[nextGate] = 0;
            // lapStart is still at GO, so the value is the time from GO to the line.
            emit(EventType.GATE, lap, gate, time, time - lapStart, 0, false, null);
            return;
        }
        if (gate == 0) {
            completeLap(time);
            return;
        }
        // Lap-1 splits include the false-start penalty, matching the lap time.
        long split = time - lapStart + lapPenalty();
        splits[gate] = split;
        long[] referenceSplits = reference();
        // A reference too short gives no delta. So does a NONE entry, through the check below.
        long reference = gate < referenceSplits.length ? referenceSplits[gate] : NONE;
        // Example: a split of 12.4 s against 12.0 s gives +0.4 s, which is slower.
        splitDelta = reference >= 0 ? split - reference : 0;
        nextGate = (gate + 1) % count;
        stages[nextGate] = 0;
        emit(EventType.GATE, lap, gate, time, split, splitDelta, false, null);
    }

    private void completeLap(long time) {
        // Example: a lap from 10 s to 42 s with a 3 s penalty on lap 1 gives 35 s.
        long lapTime = time - lapStart + lapPenalty();
        splits[0] = lapTime;
        long[] referenceSplits = reference();
        // Element 0 of a reference holds its lap time.
        long reference = referenceSplits.length > 0 ? referenceSplits[0] : NONE;
        splitDelta = reference >= 0 ? lapTime - reference : 0;
        // bestLap is per run and reset by startRace; sessionBest survives runs on the same course.
        boolean raceBest = bestLap < 0 || lapTime < bestLap;
        if (raceBest) {
            bestLap = lapTime;
        }
        boolean sessionBestLap = sessionBest < 0 || lapTime < sessionBest;
        if (sessionBestLap) {
            sessionBest = lapTime;
            // Cloned because splits is refilled with NONE for the next lap.
            sessionBestSplits = splits.clone();
        }
        lastLap = lapTime;
        lapTimes.add(lapTime);
        emit(EventType.LAP, lap, 0, time, lapTime, splitDelta, sessionBestLap, null);

        // A target of 0 never finishes.
        if (lapTarget > 0 && lap >= lapTarget) {
            phase = Phase.FINISHED;
            // Example: GO at 10 s, finish at 70 s and a false start give 63 s.
            totalNanos = time - raceStart + penalty;
            finishedAt = time;
            emit(EventType.FINISH, lap, 0, time, totalNanos, 0, false, null);
        } else {
            lap++;
            lapStart = time;
            nextGate = 1 % gates.size();
            Arrays.fill(splits, NONE);
            Arrays.fill(stages, 0);
        }
    }

    private void startRace(long time, boolean standing) {
        phase = Phase.RACING;
        lap = 1;
        raceStart = time;
        lapStart = time;
        lastProgress = time;
        // after a false start the drone is already past the line: the race runs
        // from GO with the penalty; otherwise the first gate-0 pass is the holeshot
        boolean passed = standing && falseStart;
        holeshotPending = standing && !passed;
        nextGate = holeshotPending ? 0 : 1 % gates.size();
        // The penalty stays for the whole run; it is added to lap 1 and to the total.
        penalty = passed ? FALSE_START_PENALTY_NANOS : 0;
        // Cleared so a later countdown does not inherit it.
        falseStart = false;
        lastLap = NONE;
        bestLap = NONE;
        totalNanos = NONE;
        splitDelta = 0;
        lapTimes.clear();
        // A new array rather than a refill, since the gate count may have changed with the course.
        splits = new long[gates.size()];
        Arrays.fill(splits, NONE);
        Arrays.fill(stages, 0);
        // Best splits from a layout of another size cannot be compared split by split. An empty
        // array also resets here.
        if (sessionBestSplits.length != gates.size()) {
            sessionBest = NONE;
            sessionBestSplits = new long[0];
        }
    }

    /** Penalty carried by the current lap - non-zero for lap 1 only. */
    private long lapPenalty() {
        // Example: with a false start, lap 1 carries 3 s and lap 2 carries 0.
        return lap == 1 ? penalty : 0;
    }

    private long[] reference() {
        // An external reference counts only when it matches the course length. Otherwise the
        // session best is used; if that is empty, deltas are 0.
        return referenceSplits.length == gates.size() && referenceSplits.length > 0
                ? referenceSplits : sessionBestSplits;
    }

    // ----- comparison ------------------------------------------------------

    /**
     * Sets the comparison lap (splits in array-element order, as recorded by
     * this tracker); when its length matches the course it takes precedence
     * over this tracker's own session best. Pass {@code null} to fall back to
     * the session best.
     */
    public void setReference(long[] splits) {
        // Copied so later changes to the caller's array cannot shift deltas; null clears the
        // reference.
        this.referenceSplits = splits == null ? new long[0] : splits.clone();
    }

    /** Whether an external reference matching the course is set. */
    public boolean hasReference() {
        return referenceSplits.length == gates.size() && referenceSplits.length > 0;
    }

    // ----- queries ---------------------------------------------------------

    public long penaltyNanos() {
        return penalty;
    }

    /** The penalty added to the current lap - 0 unless racing or finished. */
    public long lapPenaltyNanos() {
        // After a finish lap keeps its last value, so only a one-lap race still reports the
        // penalty here.
        return racing() || phase == Phase.FINISHED ? lapPenalty() : 0;
    }

    /** Whether a false start is banked in the running countdown. */
    public boolean falseStarted() {
        return phase == Phase.COUNTDOWN && falseStart;
    }

    /** Time of the lap in progress without penalty, 0 unless racing. */
    public long lapElapsedNanos(long nowNanos) {
        // Clamped so a time before the lap start reads 0.
        return racing() ? Math.max(0, nowNanos - lapStart) : 0;
    }

    /** Returns and clears the events collected so far. */
    public List<Event> drainEvents() {
        if (events.isEmpty()) {
            // Nothing to copy; a shared empty list is returned.
            return List.of();
        }
        // Snapshot taken before clearing, so the returned list stays intact.
        List<Event> drained = List.copyOf(events);
        events.clear();
        return drained;
    }

    public Phase phase() {
        return phase;
    }

    public boolean racing() {
        return phase == Phase.RACING;
    }

    /** The current lap (1-based) while a run is going, 0 otherwise. */
    public int lap() {
        return racing() ? lap : 0;
    }

    /** Time of the lap in progress plus its penalty, 0 unless racing. */
    public long currentLapNanos(long nowNanos) {
        return racing() ? Math.max(0, nowNanos - lapStart) + lapPenalty() : 0;
    }

    /** Race time plus penalties, 0 while idle, frozen when finished. */
    public long raceNanos(long nowNanos) {
        if (racing()) {
            return Math.max(0, nowNanos - raceStart) + penalty;
        }
        // A finished run returns its frozen total; idle returns 0.
        return phase == Phase.FINISHED ? totalNanos : 0;
    }

    /** Last completed lap time, or {@link #NONE}. */
    public long lastLapNanos() {
        return lastLap;
    }

    /** Fastest completed lap of the current run, or {@link #NONE}. */
    public long bestLapNanos() {
        return bestLap;
    }

    /** Fastest lap for the active course, or {@link #NONE}. */
    public long sessionBestNanos() {
        return sessionBest;
    }

    /** Total result of the finished run, or {@link #NONE}. */
    public long totalNanos() {
        return totalNanos;
    }

    /** Completed-lap times of the current run, in order. */
    public List<Long> lapTimes() {
        return List.copyOf(lapTimes);
    }

    public int nextGate() {
        // -1 whenever no run is going.
        return racing() ? nextGate : -1;
    }

    /** Number of gates in the active course, 0 unless racing (for progress display). */
    public int gateCount() {
        return racing() ? gates.size() : 0;
    }

    /** Whether the next gate-0 crossing marks the holeshot (no lap yet). */
    public boolean holeshot() {
        return racing() && holeshotPending;
    }

    /**
     * Split vs. reference at the last cleared gate - positive = slower, 0 when
     * not racing or finished or without a reference. The last lap's delta
     * survives into the finished phase, like the times.
     */
    public long splitDeltaNanos() {
        return racing() || phase == Phase.FINISHED ? splitDelta : 0;
    }

    /** Time to go before GO during {@link Phase#COUNTDOWN}, else {@link #NONE}. */
    public long countdownRemainingNanos(long nowNanos) {
        return phase == Phase.COUNTDOWN ? Math.max(0, countdownEnd - nowNanos) : NONE;
    }
}
