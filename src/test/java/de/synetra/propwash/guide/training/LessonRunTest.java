/*
 * Drives lesson runs and course placement with synthetic data. The hover helper feeds the hover
 * lesson a scripted climb-and-hold sample stream and returns the run so each test can inspect its
 * state and failure. The third test builds a copy of that lesson with two stacked probes and
 * checks placement against a fake terrain. All tests use one fixed training frame.
 */
package de.synetra.propwash.guide.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class LessonRunTest {

    /**
     * The hover helper reads the frame's x, y and z back as the starting position of every sample.
     */
    private static final TrainingFrame FRAME = new TrainingFrame(100, 64, -50, 0f, 1.0);

    /** Arms on the ground, climbs to the hover zone within a second, then hovers until {@code end}. */
    private static LessonRun hover(double end, double crashAt) {
        Lesson lesson = Curriculum.lesson("hover");
        assertNotNull(lesson);
        LessonRun run = new LessonRun(Course.flat(lesson, FRAME, TrainingScale.FULL), null);
        TrainingSample s = new TrainingSample();
        s.x = FRAME.x();
        s.z = FRAME.z();
        // Samples are 0.05 s apart from zero up to end, so an end of 8.0 gives roughly 160
        // updates.
        for (double t = 0; t <= end; t += 0.05) {
            s.time = t;
            // The samples at 0 and 0.05 s are disarmed, so arming happens within the sample stream
            // rather than before it.
            s.armed = t > 0.1;
            // Height rises linearly to CRUISE_HEIGHT above the frame by t = 1 and holds there; at
            // t = 0.5 it is half the cruise height.
            s.y = FRAME.y() + Math.min(1.0, t) * Curriculum.CRUISE_HEIGHT;
            // Once reached, crashCount stays 1 for every later sample; a crashAt of
            // POSITIVE_INFINITY is never reached, giving a crash-free run.
            if (t >= crashAt) s.crashCount = 1;
            run.update(s);
        }
        return run;
    }

    @Test
    void aHoverHeldInTheZoneScoresThreeStars() {
        LessonRun run = hover(8.0, Double.POSITIVE_INFINITY);
        assertEquals(LessonRun.State.SUCCESS, run.state());
        assertEquals(3, run.result().stars());
    }

    @Test
    void aCrashFailsTheRun() {
        LessonRun run = hover(8.0, 3.0);
        assertEquals(LessonRun.State.FAILED, run.state());
        assertEquals(LessonRun.Failure.CRASH, run.failure());
    }

    @Test
    void aShelfReachedOnlyByTheUpperOfTwoStackedProbesBlocksTheCourse() {
        Lesson hover = Curriculum.lesson("hover");
        assertNotNull(hover);
        // Two probes over the same spot: the lower one ends at 2.5 above the start, the upper one
        // begins there.
        Lesson lesson = new Lesson(hover.id(), hover.chapter(), hover.number(), hover.icon(),
                hover.rings(), hover.zones(), List.of(hover.pads().get(0)), hover.markers(),
                hover.pylons(), hover.goals(), hover.timeLimit(), hover.stars(), hover.path(),
                List.of(new Lesson.Probe(0, 2, 5, 0.5, 0.5, 0.5, 0),
                        new Lesson.Probe(0, 3, 5, 0.5, 0.5, 0.5, 0)),
                hover.bounds());
        // A top slab in the block row at 66: solid from 66.6 to 67, above the lower probe.
        Placement.Terrain terrain = new Placement.Terrain() {
            public boolean loaded(int x, int z) { return true; }
            // NaN marks every row except 66 as empty. The slab's bottom at 0.6 and top at 1.0 are
            // fractions within that block.
            public double solidTop(int x, int y, int z) { return y == 66 ? 1.0 : Double.NaN; }
            public double solidBottom(int x, int y, int z) { return y == 66 ? 0.6 : Double.NaN; }
        };
        Placement.Result result = Placement.check(lesson, FRAME, TrainingScale.FULL, terrain, 0);
        assertEquals(Placement.Status.BLOCKED, result.status());
        // With the start at 64, the lower probe ends at 66.5, short of the slab's 66.6, while the
        // upper probe from 66.5 overlaps it. The reported row is therefore the slab's row, 66.
        assertEquals(66, result.blockedY());
    }
}
