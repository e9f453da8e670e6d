package de.synetra.propwash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.sim.Axis;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TunePresetsTest {

    private static final Map<String, Float> DEFAULTS = Map.of();

    /** TuneTest shares a code through the panel; this reaches what it doesn't: the rates section's bounds and damaged codes. */
    @Test
    void ratesPresetLeavesOtherSectionsAndDamagedCodesAreRefused() {
        String center = TuneKeys.rateKey(Axis.ROLL, "centerRateDps");
        Map<String, Float> tune = TuneEdits.set(Map.of(), DEFAULTS, center, 150);
        // A PID value in the tune is not part of a rates preset.
        tune = TuneEdits.set(tune, DEFAULTS, TuneKeys.ANGLE_LIMIT, 40);
        Map<String, Float> values = TunePresets.capture(TunePresets.Section.RATES, tune, DEFAULTS);
        assertEquals(Map.of(center, 150f), values);

        // Applying resets the other rates lines but leaves other sections alone.
        Map<String, Float> other = TuneEdits.set(Map.of(), DEFAULTS, TuneKeys.rateKey(Axis.PITCH, "rcExpo"), 0.5);
        other = TuneEdits.set(other, DEFAULTS, TuneKeys.ANGLE_LIMIT, 30);
        Map<String, Float> applied = TunePresets.apply(TunePresets.Section.RATES, other, DEFAULTS, values);
        assertTrue(TunePresets.matches(TunePresets.Section.RATES, applied, DEFAULTS, values));
        assertFalse(TunePresets.matches(TunePresets.Section.RATES, other, DEFAULTS, values));
        assertEquals(30.0, TuneEdits.value(applied, DEFAULTS, TuneKeys.ANGLE_LIMIT), 1e-6);

        // Cut off anywhere, mangled, or with another prefix: nothing is decoded.
        String code = TunePresets.encode(TunePresets.Section.RATES, "Race day", values);
        for (int cut = TunePresets.PREFIX.length(); cut < code.length(); cut++) {
            assertEquals(Optional.empty(), TunePresets.decode(code.substring(0, cut)), "cut at " + cut);
        }
        int middle = code.length() / 2;
        assertEquals(Optional.empty(), TunePresets.decode(code.substring(0, middle) + "*" + code.substring(middle + 1)));
        assertEquals(Optional.empty(), TunePresets.decode("PWD1-" + code.substring(TunePresets.PREFIX.length())));
    }

    /** Resetting the source leaves manual PID as a whole: no stored term outlives it. */
    @Test
    void resettingThePidSourceDropsTheManualTerms() {
        Map<String, Float> tune = TuneEdits.set(Map.of(), DEFAULTS, TuneKeys.pidKey(Axis.ROLL, "p"), 61);
        assertTrue(TuneEdits.manualPid(tune, DEFAULTS));
        assertEquals(Map.of(), TuneEdits.reset(tune, DEFAULTS, TuneKeys.PID_SOURCE));
    }

    /** No job test fills the book: its cap, the name suffixes and an import under a taken name. */
    @Test
    void bookCapsAtThirtyTwoAndKeepsNamesUnique() {
        List<TunePresets.Preset> presets = List.of();
        for (int i = 1; i <= TunePresetBook.MAX_PRESETS; i++) {
            TunePresetBook.Change change = TunePresetBook.save(TunePresets.Section.PID, presets, "Quad " + i, Map.of());
            assertEquals(TunePresetBook.Outcome.SAVED, change.outcome());
            presets = change.presets();
        }
        TunePresetBook.Change full = TunePresetBook.save(TunePresets.Section.PID, presets, "One more", Map.of());
        assertEquals(TunePresetBook.Outcome.FULL, full.outcome());
        assertFalse(full.changed());
        assertEquals(32, full.presets().size());
        // Overwriting an existing name does not grow the list, so it still works when full.
        assertEquals(TunePresetBook.Outcome.UPDATED,
                TunePresetBook.save(TunePresets.Section.PID, presets, "Quad 3", Map.of()).outcome());

        assertEquals("Quad 1 2", TunePresetBook.uniqueName(presets, "Quad 1"));
        assertEquals(TunePresetBook.Outcome.TAKEN, TunePresetBook.rename(presets, "Quad 1", "Quad 2").outcome());
        List<TunePresets.Preset> two = presets.subList(0, 2);
        // An import under a taken name with other values gets the next free name.
        TunePresetBook.Change imported = TunePresetBook.importPreset(TunePresets.Section.PID, two, "Quad 1", "PID",
                Map.of(TuneKeys.ANGLE_LIMIT, 40f));
        assertEquals(TunePresetBook.Outcome.IMPORTED, imported.outcome());
        assertEquals("Quad 1 2", imported.name());
        assertEquals(TunePresetBook.Outcome.EXISTS, TunePresetBook.importPreset(TunePresets.Section.PID,
                imported.presets(), "Quad 1 2", "PID", Map.of(TuneKeys.ANGLE_LIMIT, 40f)).outcome());
        // The suffix always fits the name limit.
        String longName = "x".repeat(TunePresets.MAX_NAME_LENGTH);
        String unique = TunePresetBook.uniqueName(TunePresetBook.save(TunePresets.Section.PID, two, longName, Map.of()).presets(), longName);
        assertEquals("x".repeat(TunePresets.MAX_NAME_LENGTH - 2) + " 2", unique);
    }
}
