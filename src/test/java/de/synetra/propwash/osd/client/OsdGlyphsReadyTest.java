package de.synetra.propwash.osd.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;

class OsdGlyphsReadyTest {

    @Test
    void readyOnceATableIsInstalled() {
        OsdGlyphs glyphs = new OsdGlyphs(options -> Map.of(), Runnable::run);
        assertFalse(glyphs.ready());
        glyphs.update(OsdGlyphs.Options.of(false, false));
        assertTrue(glyphs.ready());
    }

    @Test
    void notReadyWhileOtherOptionsLoad() {
        // Tasks are held until run by hand, so the switch to other options stays open.
        List<Runnable> held = new ArrayList<>();
        Executor executor = held::add;
        OsdGlyphs glyphs = new OsdGlyphs(options -> Map.of(), executor);
        glyphs.update(OsdGlyphs.Options.of(false, false));
        held.removeFirst().run();
        glyphs.update(OsdGlyphs.Options.of(false, false));
        assertTrue(glyphs.ready());

        glyphs.update(OsdGlyphs.Options.of(true, false));
        assertFalse(glyphs.ready());
        held.removeFirst().run();
        glyphs.update(OsdGlyphs.Options.of(true, false));
        assertTrue(glyphs.ready());
    }
}
