/*
 * Checks tune editing through the configurator in a joined Fabric world. In live, PID and rate
 * edits saved while a drone is piloted must reach the server's copy of that drone. In presets, the
 * rates tab's preset panel applies a built-in template, saves a named preset to its file, shares
 * it as a PWT1- code and refuses a bad code.
 */
package de.synetra.propwash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.TunePresetStore;
import de.synetra.propwash.ui.client.tab.PresetPanel;
import de.synetra.propwash.ui.client.tab.RatesTab;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TuneTest {

    @Test
    void pidAndRatesEditsAreSentForThePilotedDrone() throws Throwable {
        ModClassLoader.run("fabric", TuneTest.class, "live");
    }

    public static void live() throws Exception {
        ExampleHost host = Joined.start();
        // Piloting a drone makes the screen's tune live, so saved edits go to that drone and not
        // to the template.
        QuadcopterEntity drone = Piloted.fly(host, 100);
        assertTrue(ConfiguratorScreen.openTab(null, "pid"));
        ConfiguratorScreen screen = ConfiguratorScreen.active();
        assertTrue(screen.tune().live());
        screen.tune().set("pid.source", 1);
        screen.tune().set("pid.roll.p", 61);
        // The rates edit is made after switching tabs, so the single save must carry edits from
        // two tabs.
        screen.selectTab("rates");
        screen.tune().set("rates.roll.rcRate", 1.5);
        screen.saveAndClose();
        // One server tick lets the sent tune arrive; the server level's copy of the drone is then
        // looked up by id.
        host.tick();
        var tune = ((QuadcopterEntity) host.level.getEntity(drone.getId())).tune().values();
        assertEquals(61f, tune.get("pid.roll.p"), 0.01f);
        assertEquals(1.5f, tune.get("rates.roll.rcRate"), 0.01f);
    }

    @Test
    void presetsSaveApplyShareAndRefuseABadCode() throws Throwable {
        ModClassLoader.run("fabric", TuneTest.class, "presets");
    }

    public static void presets() throws Exception {
        ExampleHost host = Joined.start();
        assertTrue(ConfiguratorScreen.openTab(null, "rates"));
        ConfiguratorScreen screen = ConfiguratorScreen.active();
        PresetPanel presets = ((RatesTab) screen.activeTab()).presets();
        // select returns whether builtin:RACING was found; applying it must copy the template's
        // roll max rate into the tune.
        assertTrue(presets.select("builtin:RACING"));
        presets.apply();
        assertEquals(RateTemplate.RACING.tuneValues().get("rates.roll.maxRateDps"), screen.tune().value("rates.roll.maxRateDps"), 0.01);
        presets.setName("Mine");
        presets.save();
        host.tick(); // the panel rebuilds with the saved preset
        assertTrue(Files.readString(TunePresetStore.CONFIG.path()).contains("\"Mine\""));
        presets.copyCode();
        assertTrue(host.client.keyboardHandler.getClipboard().startsWith("PWT1-"));
        // Two deletes leave the stored rates list empty; pasting the code that copyCode put on the
        // clipboard then brings back Mine as its first entry.
        presets.delete();
        presets.delete();
        assertTrue(TunePresetStore.get().rates.isEmpty());
        presets.pasteCode();
        assertEquals("Mine", TunePresetStore.get().rates.get(0).name);
        // A code with the right prefix but no valid content is refused: the store keeps its one
        // preset and the GUI shows the refusal.
        presets.importCode("PWT1-nonsense");
        assertEquals(1, TunePresetStore.get().rates.size());
        String texts = host.client.extractGui().texts().toString();
        assertTrue(texts.contains("no valid preset"), texts);
    }
}
