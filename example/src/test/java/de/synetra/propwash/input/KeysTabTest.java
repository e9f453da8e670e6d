/*
 * Rebinds the configurator key from the configurator's keys tab and checks both the written
 * options file and that the new key opens the configurator in play. The JUnit method only hands
 * over to ModClassLoader.run under "fabric", which calls rebind by its name, so rebind must stay
 * public, static and named as passed.
 */
package de.synetra.propwash.input;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.input.client.screen.KeysTab;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.UiClient;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class KeysTabTest {

    @Test
    void keysTabRebindsAKeyAndWritesTheOptions() throws Throwable {
        ModClassLoader.run("fabric", KeysTabTest.class, "rebind");
    }

    public static void rebind() throws Exception {
        ExampleHost host = Joined.start();
        assertTrue(ConfiguratorScreen.openTab(null, "keys"));
        ConfiguratorScreen screen = ConfiguratorScreen.active();
        ((KeysTab) screen.activeTab()).startListening(UiClient.configuratorKey());
        Piloted.press(host, 13); // J
        // Saving closes the screen, and the options file is read only after this, so the new
        // binding must already be on disk.
        screen.saveAndClose();
        String options = Files.readString(host.client.gameDirectory.toPath().resolve("options.txt"));
        // Options store each mapping as "key_" plus its name, a colon, then the key's name.
        assertTrue(options.contains("key_key.propwash.configurator:key.keyboard.j"), options);
        // A second press after the screen closed shows the binding is live, not only written.
        Piloted.press(host, 13);
        assertInstanceOf(ConfiguratorScreen.class, host.client.gui.screen());
    }
}
