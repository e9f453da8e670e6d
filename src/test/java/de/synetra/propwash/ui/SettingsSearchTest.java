/*
 * Checks SettingsSearch over small entry lists built by the setting helper. It covers umlaut and
 * symbol folding, highlight spans, the rule that every query token must match, and the result
 * limit.
 */
package de.synetra.propwash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsSearchTest {

    private static SettingsSearch.Entry setting(String id, String tab, String label) {
        return new SettingsSearch.Entry(id, SettingsSearch.Kind.SETTING, tab, tab, label,
                List.of(), List.of(), List.of());
    }

    private static final List<SettingsSearch.Entry> ENTRIES = List.of(
            setting("throttle_limit", "rates", "Gasbegrenzung"),
            setting("mouse_sensitivity", "receiver", "Mausempfindlichkeit"),
            setting("goggles_brightness", "video", "Brillenhelligkeit"));

    @Test
    void aFoldedUmlautFindsTheLabelAndItsTab() {
        // Typed without the umlaut, "Mause" meets the label's "Mäuse": both fold to "mause".
        List<SettingsSearch.Hit> hits = SettingsSearch.search("Mause empf",
                List.of(setting("mouse", "receiver", "Mäuse-Empfindlichkeit")),
                SettingsSearch.Synonyms.NONE, SettingsSearch.DEFAULT_LIMIT);
        assertEquals(1, hits.size());
        assertEquals("receiver", hits.get(0).entry().tabId());
        assertEquals(0, hits.get(0).matchStart());
    }

    @Test
    void aMatchedLastWordIsHighlightedWithoutTheTrailingSymbol() {
        // "Gasbegrenzung (%)" folds to "gasbegrenzung": the highlight ends after the "g".
        List<SettingsSearch.Hit> hits = SettingsSearch.search("gasbegrenzung",
                List.of(setting("throttle_limit", "rates", "Gasbegrenzung (%)")),
                SettingsSearch.Synonyms.NONE, SettingsSearch.DEFAULT_LIMIT);
        assertEquals(1, hits.size());
        // 13 is the length of "gasbegrenzung", so the span stops before " (%)".
        assertEquals(13, hits.get(0).matchEnd());
    }

    @Test
    void everyTokenMustMatchAndTheLimitHolds() {
        // "gas" occurs only in the first label and "helligkeit" only in the third, so no entry
        // holds both tokens.
        assertTrue(SettingsSearch.search("gas helligkeit", ENTRIES, SettingsSearch.Synonyms.NONE, 8).isEmpty());
        // "keit" occurs in both "Mausempfindlichkeit" and "Brillenhelligkeit", so a limit of 1
        // cuts two matches down to one.
        assertEquals(1, SettingsSearch.search("keit", ENTRIES, SettingsSearch.Synonyms.NONE, 1).size());
        // Each umlaut folds to its vowel plus e, ß folds to ss, and the hyphen becomes a space.
        assertEquals("ae oe ue ss", SettingsSearch.fold("Ä-Ö Ü ß", true).text());
    }
}
