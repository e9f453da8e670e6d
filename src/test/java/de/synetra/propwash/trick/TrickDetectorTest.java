/*
 * Checks trick detection on a synthetic pitch rotation. The fly helper feeds a fresh detector 100
 * hover frames, a steady turn, then 150 hover frames, each 10 ms apart. The tests look at the
 * tricks it emitted.
 */
package de.synetra.propwash.trick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrickDetectorTest {

    private static final double DT = 0.01;

    /** Feeds hover, a pitch turn of {@code degrees} over {@code seconds}, then hover again. */
    private static List<Trick> fly(double degrees, double seconds, boolean armed) {
        TrickDetector detector = new TrickDetector();
        List<Trick> out = new ArrayList<>();
        TrickSample s = new TrickSample();
        s.armed = armed;
        s.y = 20;
        s.throttle = 0.5;
        double t = 0;
        int turnFrames = (int) Math.round(seconds / DT);
        int total = 100 + turnFrames + 150;
        for (int i = 0; i < total; i++) {
            int inTurn = Math.min(Math.max(i - 100, 0), turnFrames);
            // The angle ramps linearly across the turn frames and holds its final value
            // afterwards; 360 degrees over 0.6 s is 60 frames of 6 degrees each.
            double angle = Math.toRadians(degrees) * inTurn / turnFrames;
            s.time = t;
            // A rotation of angle a about the x axis, as the unit quaternion (sin(a/2), 0, 0,
            // cos(a/2)).
            s.qx = Math.sin(angle / 2);
            s.qw = Math.cos(angle / 2);
            detector.update(s, out);
            t += DT;
        }
        return out;
    }

    @Test
    void aFullPitchTurnInTheAirIsAFlip() {
        List<Trick> tricks = fly(360, 0.6, true);
        assertEquals(1, tricks.size(), tricks.toString());
        assertEquals(TrickType.FLIP, tricks.get(0).type());
    }

    @Test
    void twoTurnsAreADoubleFlipAndDisarmedFlightScoresNothing() {
        assertTrue(fly(720, 1.0, true).stream().anyMatch(tr -> tr.type() == TrickType.DOUBLE_FLIP));
        assertTrue(fly(360, 0.6, false).isEmpty());
    }
}
