/*
 * Drives the configurator screen in a joined Fabric world, one world per test, each public static
 * method being run by the name its @Test method passes to ModClassLoader.run. The tests cover
 * opening on the screen's key, switching tabs, editing the tune and then discarding or saving it,
 * checking that the game's strings appear translated, refusing to open while the drone is armed in
 * the air, showing an error panel for a tab that throws while drawn, and searching for a setting.
 * Later checks in a test read state that earlier steps of the same test left behind, such as the
 * last tab and the saved template.
 */
package de.synetra.propwash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.PilotGuard;
import de.synetra.propwash.ui.client.UiConfig;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.ConfigTabs;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ConfiguratorTest {
    /**
     * Also pressed in refused, where the screen must stay closed.
     */
    static final int KEY = 14; // K, the configurator's key

    @Test
    void opensOnItsKeySwitchesTabSavesAndDiscards() throws Throwable {
        ModClassLoader.run("fabric", ConfiguratorTest.class, "opens");
    }

    public static void opens() throws Exception {
        ExampleHost host = Joined.start();
        Piloted.press(host, KEY);
        ConfiguratorScreen screen = (ConfiguratorScreen) host.client.gui.screen();
        // A first opening starts on the overview tab; the tab list must contain at least these
        // four ids, in any order.
        assertEquals("overview", screen.activeTab().id());
        assertTrue(screen.tabs().stream().map(t -> t.id()).toList().containsAll(List.of("pid", "rates", "keys", "osd")));
        screen.selectTab("pid");
        assertTrue(host.client.extractGui().texts().contains("P"), "PID tab drawn");
        String key = "rates.roll.rcRate";
        double before = screen.tune().value(key);
        // Raising rcRate by 0.1 through the screen's tune is what makes hasUnsavedChanges true;
        // discarding must then close the screen.
        screen.tune().set(key, before + 0.1);
        assertTrue(screen.hasUnsavedChanges());
        screen.discardAndClose();
        assertNull(host.client.gui.screen());
        // Reopening checks two things: the screen remembers pid as the last selected tab, and the
        // discarded edit never reached the stored tune.
        Piloted.press(host, KEY);
        screen = (ConfiguratorScreen) host.client.gui.screen();
        assertEquals("pid", screen.activeTab().id(), "reopens on the last tab");
        assertEquals(before, screen.tune().value(key));
        screen.tune().set(key, before + 0.1);
        screen.saveAndClose();
        // Without a drone the tune is kept as the template.
        assertEquals(before + 0.1, UiConfig.get().defaultTune.get(key), 0.01);
    }

    @Test
    void tabsShowTheGameStringsTranslated() throws Throwable {
        ModClassLoader.run("fabric", ConfiguratorTest.class, "gameStrings");
    }

    public static void gameStrings() throws Exception {
        ExampleHost host = Joined.start();
        // Matches untranslated keys such as "key.jump" or "options.x": one of the four prefixes, a
        // dot and a lowercase letter, with \b so that "monkey.a" does not match.
        Pattern raw = Pattern.compile("\\b(key|options|container|item)\\.[a-z]");
        for (String tab : List.of("receiver", "modes", "keys", "led_strip", "video_channel", "action_cam", "blackbox", "audio")) {
            // openTab returns whether the tab opened; the tab id serves as the failure message.
            assertTrue(ConfiguratorScreen.openTab(null, tab), tab);
            String drawn = host.client.extractGui().dump();
            assertFalse(raw.matcher(drawn).find(), tab + ": " + drawn);
        }
    }

    @Test
    void refusedWhileTheDroneIsArmedInTheAir() throws Throwable {
        ModClassLoader.run("fabric", ConfiguratorTest.class, "refused");
    }

    public static void refused() throws Exception {
        ExampleHost host = Joined.start();
        Piloted.fly(host, 100);
        // Two frames of input with all sticks centred: the first with the arm switch off, the next
        // with it on, so that the session sees the switch go from off to on.
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0, 0, 0), false, null);
        Piloted.frame(host); // the arm switch starts off
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0, 0, 0), true, null);
        for (int i = 0; i < 5; i++) { // the physics follow the wall clock: it falls for a tenth of a second
            Piloted.frame(host);
            Thread.sleep(20);
        }
        assertTrue(PilotSession.INSTANCE.armed());
        // With the drone armed 100 blocks up, the key opens no screen, and the guard names the
        // airborne case as its reason.
        Piloted.press(host, KEY);
        assertNull(host.client.gui.screen());
        assertEquals(ConfiguratorSafety.Decision.REFUSE_AIRBORNE, PilotGuard.evaluate());
    }

    @Test
    void failingTabShowsItsErrorPanel() throws Throwable {
        ModClassLoader.run("fabric", ConfiguratorTest.class, "failing");
    }

    public static void failing() throws Exception {
        ExampleHost host = Joined.start();
        // Registers a tab whose build does nothing, so the tab opens, but whose extract throws on
        // every draw.
        ConfigTabs.register(() -> new ConfigTab() {
            @Override public String id() { return "broken"; }
            @Override public Component title() { return Component.literal("Broken"); }
            @Override protected void build() { }
            @Override public void extract(GuiGraphicsExtractor g, int x, int y, float t) { throw new IllegalStateException("boom"); }
        });
        assertTrue(ConfiguratorScreen.openTab(null, "broken"));
        // The dump draws the open tab, which is when extract throws, so it must run before the
        // checks on tabErrors and tabReport; the error panel's title appears in the dump with its
        // quotes.
        String drawn = host.client.extractGui().dump();
        ConfiguratorScreen screen = ConfiguratorScreen.active();
        assertTrue(screen.tabErrors().get("broken").contains("boom"));
        assertTrue(drawn.contains("\"Tab error\""), drawn);
        assertTrue(screen.tabReport("broken").contains("IllegalStateException"));
    }

    @Test
    void searchFindsASettingAndJumpsToItsTab() throws Throwable {
        ModClassLoader.run("fabric", ConfiguratorTest.class, "search");
    }

    public static void search() throws Exception {
        ExampleHost host = Joined.start();
        Piloted.press(host, KEY);
        ConfiguratorScreen screen = (ConfiguratorScreen) host.client.gui.screen();
        screen.search().focus();
        // Typing "super rate" and picking the first hit must switch to the rates tab and leave a
        // setting highlighted.
        screen.search().type("super rate");
        screen.search().pick(0);
        assertEquals("rates", screen.activeTab().id());
        assertTrue(screen.highlighted() != null);
    }
}
