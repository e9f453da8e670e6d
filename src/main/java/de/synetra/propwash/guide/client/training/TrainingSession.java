package de.synetra.propwash.guide.client.training;

import de.synetra.propwash.audio.client.AudioHooks;
import de.synetra.propwash.audio.client.Beep;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.guide.training.Chapter;
import de.synetra.propwash.guide.training.Course;
import de.synetra.propwash.guide.training.Curriculum;
import de.synetra.propwash.guide.training.Goal;
import de.synetra.propwash.guide.training.Lesson;
import de.synetra.propwash.guide.training.LessonRun;
import de.synetra.propwash.guide.training.Placement;
import de.synetra.propwash.guide.training.StarRule;
import de.synetra.propwash.guide.training.TrainingProgress;
import de.synetra.propwash.guide.training.TrainingSample;
import de.synetra.propwash.guide.training.TrainingScale;
import de.synetra.propwash.race.AssistReasons;
import de.synetra.propwash.race.RaceFormat;
import de.synetra.propwash.race.client.AssistText;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.trick.TrickType;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * The training runtime. It works on top of the ordinary {@link PilotSession};
 * the only thing a student adds is a chosen {@link Lesson}.
 *
 * <p>{@link #onFrame} is the whole sequencer. It places a course where
 * the drone rests, ticks the live run, and turns the run's events into
 * messages, beeps and the result banner.
 */
public final class TrainingSession {

    public static final TrainingSession INSTANCE = new TrainingSession();

    /** Token shared by the training toasts. */
    public static final Object TOAST_TOKEN = new Object();

    /** How far, in metres, the resting drone may be from the course anchor before the course is dropped. */
    public static final double MOVED = 3.0;

    /** Below this speed, in m/s, the drone counts as resting. */
    public static final double RESTING_SPEED = 0.6;
    /** Hold time, in nanoseconds, after a finished run before the next run starts. */
    public static final long RETRY_NANOS = 1_500_000_000L;
    /** Back-off between placement attempts. */
    public static final long PLACE_RETRY_NANOS = 2_000_000_000L;
    /** How long an overlay message stays for. */
    public static final long MESSAGE_NANOS = 2_800_000_000L;
    /** How long the finish banner stays for. */
    public static final long BANNER_NANOS = 7_000_000_000L;
    public static final int MAX_MESSAGES = 3;

    public enum Phase {
        /** No lesson selected. */
        IDLE,
        /** A lesson is selected; waiting for a drone. */
        WAITING,
        /** The drone is not resting; the course places when it lands. */
        AIRBORNE,
        /** The last placement attempt failed. */
        BLOCKED,
        /** Course placed, timing live. */
        ACTIVE
    }

    /** A transient overlay line. */
    public record Message(Component text, int color, long until) {}

    /**
     * The finish banner. {@code failure} is {@code null} on a pass;
     * {@code bestTime} and {@code previousTime} feed the record line.
     */
    public record Banner(boolean success, int stars, double time, double metric, boolean distance,
                         boolean assisted, boolean bestTime, double previousTime, boolean moreStars,
                         LessonRun.@Nullable Failure failure, long since) {}

    private final Deque<Message> messages = new ArrayDeque<>();
    /** The sample the live run reads, refilled every frame from the flying drone. */
    private final TrainingSample sample = new TrainingSample();
    /** The assist degradations currently holding, evaluated per frame. */
    private AssistReasons assistNow = AssistReasons.NONE;
    /** Union of the assists that held during the live run. */
    private AssistReasons runAssist = AssistReasons.NONE;
    /** Scratch vectors for the live-flight fill; reused to avoid per-frame allocation. */
    private final Vector3d velocity = new Vector3d();
    private final Quaterniond attitude = new Quaterniond();

    private @Nullable Lesson lesson;
    private Phase phase = Phase.IDLE;
    private @Nullable Course course;
    private @Nullable LessonRun run;
    private Placement.@Nullable Result placement;
    private TrainingScale scale = TrainingScale.FULL;
    /** The sim the placement was built for — a new airframe means a new course. */
    private @Nullable DroneSim tracked;

    private @Nullable Banner banner;

    /** When to retry placement, and where the drone stood when it last placed. */
    private long nextPlacement;
    private double placedX = Double.NaN;
    private double placedZ = Double.NaN;

    /** When the current run finished, for the gap before the next run. */
    private long finishedAt;

    /** Frames processed. */
    private long frames;

    /** Runs started. */
    private int runs;
    private TrainingSession() {}

    public @Nullable Lesson lesson() {
        return lesson;
    }
    
    public Phase phase() {
        return phase;
    }
    
    public @Nullable Course course() {
        return course;
    }
    
    public @Nullable LessonRun run() {
        return run;
    }

    /** The last placement outcome. */
    public Placement.@Nullable Result placement() {
        return placement;
    }

    public TrainingScale scale() {
        return scale;
    }

    /**
     * Everything that held at some point during the current run.
     * Reset whenever a new run starts.
     */
    public AssistReasons runAssist() {
        return runAssist;
    }

    /** The finish banner, or {@code null} once it has expired. */
    public @Nullable Banner banner() {
        Banner shown = banner;
        // Expiry is checked on read and the field is left set. A banner older than BANNER_NANOS (7
        // s) reads as null even though it is still stored.
        return shown == null || Util.getNanos() - shown.since() > BANNER_NANOS ? null : shown;
    }

    /** Live overlay messages, newest first, expired ones dropped. */
    public List<Message> messages() {
        long now = Util.getNanos();
        // Reading prunes expired messages from the deque itself, then hands out an unmodifiable
        // snapshot, so callers cannot change the stack.
        messages.removeIf(message -> message.until() <= now);
        return List.copyOf(messages);
    }

    public long frames() {
        return frames;
    }

    public int runs() {
        return runs;
    }

    public boolean active() {
        return lesson != null;
    }

    public TrainingSample sample() {
        return sample;
    }

    /**
     * Selects a lesson and enters training. Ends any live run first;
     * re-selecting the same lesson restarts its course.
     */
    public void select(Lesson next) {
        // A run that is still RUNNING is ended before its course is dropped. Runs that are READY
        // or already finished are simply discarded.
        if (run != null && run.state() == LessonRun.State.RUNNING) {
            run.end();
        }
        lesson = next;
        clearCourse();
        banner = null;
        messages.clear();
        phase = Phase.WAITING;
        Minecraft minecraft = Minecraft.getInstance();
        ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN,
                Component.translatable("propwash.guide.training.toast.selected"),
                Component.translatable("propwash.guide.training.hud.lesson", next.code(),
                        Component.translatable(next.titleKey())), 0xFFFFBB00, 3000L);
    }

    /** Leaves training. */
    public void stop() {
        if (run != null && run.state() == LessonRun.State.RUNNING) {
            run.end();
        }
        lesson = null;
        clearCourse();
        banner = null;
        messages.clear();
        phase = Phase.IDLE;
    }

    /** Hook for the disconnect callback: leaves training and forgets the tracked sim. */
    public void onDisconnect(Minecraft minecraft) {
        // stop() leaves the tracked sim alone. Clearing it here means the first frame after
        // reconnecting treats whatever sim is present as a new airframe.
        stop();
        tracked = null;
    }

    private void clearCourse() {
        course = null;
        run = null;
        placement = null;
        // Zero and NaN together make the next resting frame place a course at once, with no
        // back-off.
        nextPlacement = 0;
        placedX = Double.NaN;
        placedZ = Double.NaN;
    }

    /** Per-frame pump. */
    public void onFrame(Minecraft minecraft) {
        // Counted on every call, even with no lesson or while paused.
        frames++;
        Lesson current = lesson;
        if (current == null) {
            phase = Phase.IDLE;
            return;
        }
        // Without a level or player the phase is left unchanged, so the previous state shows until
        // the world is back.
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        PilotSession pilot = PilotSession.INSTANCE;
        DroneSim sim = pilot.sim();
        QuadcopterEntity drone = pilot.drone();
        if (sim == null || drone == null) {
            // No aircraft: a placed course goes with it.
            if (run != null && run.state() == LessonRun.State.RUNNING) {
                run.end();
            }
            clearCourse();
            tracked = null;
            phase = Phase.WAITING;
            return;
        }
        // Identity, not equality: any new sim instance forces a new course.
        if (sim != tracked) {
            // A new airframe gets a new course.
            tracked = sim;
            clearCourse();
        }
        // The pause check comes after the aircraft checks, so losing or swapping the drone still
        // clears the course while paused. Runs, placement and the sample stay frozen.
        if (minecraft.isPaused()) {
            return;
        }
        TrainingScale droneScale = TrainingScale.of(drone.build().frame().wheelbaseMm);
        if (course != null && droneScale != scale) {
            // The course was placed for another scale; the next rest places a fitting one.
            clearCourse();
        }
        // Assigned only after the mismatch check, so the check compares against the scale the
        // current course was placed for.
        scale = droneScale;
        // Must run before resting() and the run update, because both read the sample filled here.
        fill(drone, sim);
        long now = Util.getNanos();
        boolean resting = resting();

        if (course != null && run != null) {
            LessonRun active = run;
            LessonRun.State before = active.state();
            active.update(sample);
            // The assist union starts when the run leaves READY and grows only while it runs.
            if (before == LessonRun.State.READY && active.state() != LessonRun.State.READY) {
                runAssist = assistNow;
            } else if (active.state() == LessonRun.State.RUNNING) {
                runAssist = runAssist.plus(assistNow);
            }
            for (LessonRun.Event event : active.drainEvents()) {
                handle(minecraft, current, active, event, now);
            }
            // Horizontal distance only. Climbing above the anchor never counts as moving away.
            double fromAnchor = Math.hypot(drone.getX() - course.frame().x(),
                    drone.getZ() - course.frame().z());
            if (active.finished()) {
                // Wait a moment at rest after the finish before the next run.
                if (resting && now - finishedAt > RETRY_NANOS) {
                    if (fromAnchor > MOVED) {
                        clearCourse(); // resting away from the course: place a new one here
                    } else {
                        newRun(current);
                    }
                }
            } else if (active.state() == LessonRun.State.READY && resting && fromAnchor > MOVED) {
                // Moved away before the start: the next rest places at the new spot.
                clearCourse();
            }
        } else if (!resting) {
            // BLOCKED survives take-off, so a failed placement stays visible until the next
            // attempt.
            if (phase != Phase.BLOCKED) {
                phase = Phase.AIRBORNE;
            }
        } else {
            // NaN means nothing has been placed yet. Otherwise a shift of more than 0.5 m skips
            // the 2 s back-off, so landing somewhere else retries at once.
            boolean moved = !Double.isFinite(placedX)
                    || Math.hypot(drone.getX() - placedX, drone.getZ() - placedZ) > 0.5;
            if (now >= nextPlacement || moved) {
                place(minecraft, current, drone, now);
            }
        }
    }

    private boolean resting() {
        // Resting needs all three: disarmed, near the ground, and slower than 0.6 m/s. An armed
        // drone idling on the ground never places.
        return !sample.armed && sample.nearGround() && sample.speed() < RESTING_SPEED;
    }

    private void place(Minecraft minecraft, Lesson current, QuadcopterEntity drone, long now) {
        Placement.Result result = Placement.place(current, drone.getX(), drone.getY(), drone.getZ(),
                sample.yaw(), scale, new LevelTerrain(minecraft.level));
        // Position and back-off are recorded whether or not placement succeeded, so a blocked spot
        // is retried every 2 s or as soon as the drone moves.
        placement = result;
        placedX = drone.getX();
        placedZ = drone.getZ();
        nextPlacement = now + PLACE_RETRY_NANOS;
        if (!result.ok()) {
            phase = Phase.BLOCKED;
            return;
        }
        course = result.course();
        phase = Phase.ACTIVE;
        // phase is set to ACTIVE only here. A new run after a finish keeps it.
        newRun(current);
    }

    /** A fresh run on the placed course, against the file's reference splits. */
    private void newRun(Lesson current) {
        Course placed = course;
        if (placed == null) {
            return;
        }
        TrainingProgress progress = TrainingStore.progress();
        // Reference splits are kept per lesson and scale, so ring and lap deltas compare against
        // the same scale.
        run = new LessonRun(placed, progress.referenceSplits(current.id(), scale));
        // Reset here rather than at the start; the update loop then seeds the union when the run
        // leaves READY.
        runAssist = AssistReasons.NONE;
        runs++;
    }

    /** Fills the sample from the live drone and its sim. */
    private void fill(QuadcopterEntity drone, DroneSim sim) {
        Telemetry t = sim.telemetry();
        TrainingSample s = sample;
        sim.getVelocity(velocity);
        sim.getAttitude(attitude);
        s.time = t.time;
        s.x = drone.getX();
        s.footY = drone.getY();
        // Centre of the bounding box.
        s.y = drone.getY() + drone.getBbHeight() * 0.5;
        s.z = drone.getZ();
        s.vx = velocity.x;
        s.vy = velocity.y;
        s.vz = velocity.z;
        s.qx = attitude.x;
        s.qy = attitude.y;
        s.qz = attitude.z;
        s.qw = attitude.w;
        s.armed = t.armed;
        s.grounded = t.grounded;
        // An unknown height reads as infinitely high.
        s.heightAboveGround = Double.isFinite(t.heightAboveGround) ? Math.max(0.0, t.heightAboveGround) : Double.POSITIVE_INFINITY;
        s.crashCount = t.crashCount;
        s.impactCount = t.impactCount;
        s.throttle = t.throttleOut;
        // Half the box width, used as the drone's radius.
        s.radius = drone.getBbWidth() * 0.5;
        assistNow = AssistText.evaluate(PilotSession.INSTANCE, drone);
        s.assisted = assistNow.any();
    }

    private void message(Component text, int color) {
        // Newest goes first, and the oldest past MAX_MESSAGES (3) falls off the end.
        messages.addFirst(new Message(text, color, Util.getNanos() + MESSAGE_NANOS));
        while (messages.size() > MAX_MESSAGES) {
            messages.removeLast();
        }
    }

    public static String time(double seconds) {
        // Negative times clamp to zero. 1.234 s becomes 1_234_000_000 ns, shown with two decimals.
        return RaceFormat.time(Math.round(Math.max(0.0, seconds) * 1e9), 2);
    }

    public static String delta(double seconds) {
        // Unlike time(), the sign is kept so a delta can read as ahead or behind.
        return RaceFormat.delta(Math.round(seconds * 1e9), 2);
    }

    private static Component timed(String key, int number, double value, double delta) {
        MutableComponent text = Component.translatable(key, number, time(value));
        // A NaN delta, meaning no reference, leaves off the bracketed part.
        if (Double.isFinite(delta)) {
            text.append(" (" + delta(delta) + ")");
        }
        return text;
    }

    private void handle(Minecraft minecraft, Lesson current, LessonRun active, LessonRun.Event event, long now) {
        switch (event.type()) {
            case STARTED -> {
                banner = null;
                messages.clear();
                TrainingStore.progress().attempt(current.id());
                TrainingStore.save();
            }

            case RING -> {
                AudioHooks.beep(Beep.GATE);
                // No reference shows white. Matching or beating the reference (delta 0 or less)
                // shows green, and slower shows red.
                int color = !event.hasDelta() ? WHITE : event.delta() <= 0 ? GREEN : RED;
                // Ring indices are zero-based and shown from 1. Lap indices at line 436 are shown
                // as they come.
                message(timed("propwash.guide.training.event.ring", event.index() + 1, event.value(), event.delta()), color);
            }
            
            case MISSED -> message(Component.translatable("propwash.guide.training.event.missed", event.index() + 1), RED);
            case WRONG_WAY -> message(Component.translatable("propwash.guide.training.event.wrong_way", event.index() + 1), RED);
            case TOUCH -> message(Component.translatable("propwash.guide.training.event.touch", event.index() + 1), YELLOW);

            case MARKER -> {
                AudioHooks.beep(Beep.GATE);
                message(Component.translatable("propwash.guide.training.event.marker", event.index() + 1), GREEN);
            }

            case LAP -> {
                AudioHooks.beep(Beep.LAP);
                int color = !event.hasDelta() ? WHITE : event.delta() <= 0 ? GREEN : RED;
                message(timed("propwash.guide.training.event.lap", event.index(), event.value(), event.delta()), color);
            }

            case TRICK -> {
                TrickType[] types = TrickType.values();
                // The index is a TrickType ordinal. Out-of-range values are skipped silently, with
                // no beep and no message.
                if (event.index() >= 0 && event.index() < types.length) {
                    AudioHooks.beep(Beep.GATE);
                    message(Component.translatable("propwash.guide.training.event.trick",
                            Component.translatable(types[event.index()].translationKey())), GREEN);
                }
            }

            case TRICK_OUTSIDE -> {
                TrickType[] types = TrickType.values();
                if (event.index() >= 0 && event.index() < types.length) {
                    message(Component.translatable("propwash.guide.training.event.trick.outside",
                            Component.translatable(types[event.index()].translationKey())), YELLOW);
                }
            }

            case GOAL -> {
                // No beep for the last goal; the finish sounds instead.
                if (event.index() + 1 < current.goals().size()) {
                    AudioHooks.beep(Beep.LAP);
                }
            }

            case SUCCESS -> succeed(minecraft, current, active, now);

            case FAILED -> {
                finishedAt = now;
                LessonRun.Failure failure = active.failure();
                // A crash gets no disarm beep. Every other failure does.
                if (failure != LessonRun.Failure.CRASH) {
                    AudioHooks.beep(Beep.DISARM);
                }
                // Placeholders for a failure: 0 stars, NaN metric, -1 previous time, no record
                // line.
                banner = new Banner(false, 0, active.elapsed(), Double.NaN, false,
                        active.assisted(), false, -1, false, failure, now);
                TrainingStore.save();
            }
        }
    }

    private void succeed(Minecraft minecraft, Lesson current, LessonRun active, long now) {
        finishedAt = now;
        LessonRun.Result result = active.result();
        // finishedAt is set before this check, so a success without a result still waits out the
        // retry gap, only with no banner and nothing recorded.
        if (result == null) {
            return;
        }
        AudioHooks.beep(Beep.FINISH);
        TrainingProgress progress = TrainingStore.progress();
        TrainingProgress.Outcome outcome = progress.complete(current, scale, result);
        TrainingStore.save();
        boolean distance = current.stars().metric() == StarRule.Metric.PAD_DISTANCE;
        banner = new Banner(true, result.stars(), result.time(), result.metric(), distance,
                result.assisted(), outcome.bestTime(), outcome.previousTime(),
                outcome.moreStars() && outcome.previousStars() > 0, null, now);
        if (outcome.chapterDone()) {
            Chapter chapter = Curriculum.chapter(current.chapter());
            boolean all = allPassed(progress);
            Component title = Component.translatable(all
                    ? "propwash.guide.training.toast.done"
                    : "propwash.guide.training.toast.chapter");
            // text is null if the chapter is not found. When the whole curriculum is passed it is
            // dropped anyway, and only the title shows.
            Component text = chapter == null ? null : Component.translatable(
                    "propwash.guide.training.toast.chapter.text", Component.translatable(chapter.titleKey()));
            ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN,
                    title, all ? null : text,
                    0xFF5BC85B, 5000L);
        }
    }

    private static boolean allPassed(TrainingProgress progress) {
        for (Lesson lesson : Curriculum.lessons()) {
            // A lesson with zero stars counts as unpassed. An empty curriculum counts as all
            // passed.
            if (progress.stars(lesson.id()) <= 0) {
                return false;
            }
        }
        return true;
    }

    /** The run's current goal. */
    public @Nullable Goal goal() {
        LessonRun active = run;
        return active == null ? null : active.goal();
    }

    /** Clears the message stack. */
    public void clearMessages() {
        messages.clear();
    }

    /**
     * Colours are ARGB with full alpha.
     */
    public static final int GREEN = 0xFF55FF77;

    public static final int RED = 0xFFFF5555;
    public static final int YELLOW = 0xFFFFE066;
    public static final int WHITE = 0xFFFFFFFF;
}
