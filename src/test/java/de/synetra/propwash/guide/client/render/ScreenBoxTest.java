package de.synetra.propwash.guide.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.guide.scene.ScenePos;

import org.junit.jupiter.api.Test;

class ScreenBoxTest {

    private static final ScreenBox BOX = new ScreenBox("drone", 10, 20, 30, 60,
            new ScenePos(1, 2, 3), new ScenePos(3, 3, 7));

    @Test
    void containsWithinTheMarginOnEveryAxis() {
        assertTrue(BOX.contains(new ScenePos(2, 2.5f, 5), 0));
        assertTrue(BOX.contains(new ScenePos(0.5f, 3.5f, 7.5f), 0.5f));
        assertFalse(BOX.contains(new ScenePos(0.4f, 2.5f, 5), 0.5f));
        assertFalse(BOX.contains(new ScenePos(2, 2.5f, 7.6f), 0.5f));
    }

    @Test
    void volumeIsTheWorldBoxVolume() {
        assertEquals(2f * 1f * 4f, BOX.volume());
    }

    @Test
    void overlapIsTheSharedScreenArea() {
        // 20..40 against 10..30 shares 10 in x; 0..30 against 20..60 shares 10 in y.
        assertEquals(100f, BOX.overlap(20, 0, 40, 30));
        assertEquals(20f * 40f, BOX.overlap(0, 0, 100, 100));
        assertEquals(0f, BOX.overlap(31, 20, 40, 60));
        assertEquals(0f, BOX.overlap(0, 0, 5, 5));
    }
}
