package de.synetra.propwash.guide.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class LessonRunTest {

    private static final TrainingFrame FRAME = new TrainingFrame(100, 64, -50, 0f, 1.0);

    /** Arms on the ground, climbs to the hover zone within a second, then hovers until {@code end}. */
    private static LessonRun hover(double end, double crashAt) {
        Lesson lesson = Curriculum.lesson("hover");
        assertNotNull(lesson);
        LessonRun run = new LessonRun(Course.flat(lesson, FRAME, TrainingScale.FULL), null);
        TrainingSample s = new TrainingSample();
        s.x = FRAME.x();
        s.z = FRAME.z();
        for (double t = 0; t <= end; t += 0.05) {
            s.time = t;
            s.armed = t > 0.1;
            s.y = FRAME.y() + Math.min(1.0, t) * Curriculum.CRUISE_HEIGHT;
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
}
