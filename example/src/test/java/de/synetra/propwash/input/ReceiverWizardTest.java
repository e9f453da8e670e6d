/*
 * Walks the receiver setup wizard from start to finish with a simulated radio: the mode and device
 * pages, one stick prompt per channel, calibration and the switches page. It then checks that the
 * device's profile is marked done and saved under its guid. The JUnit method runs wizard by name
 * under "fabric", and the frames helper advances the game and draws the GUI, which is when the
 * wizard samples the radio's axes.
 */
package de.synetra.propwash.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.input.client.SimulatedRadio;
import de.synetra.propwash.input.client.TransmitterInput;
import de.synetra.propwash.input.client.screen.ReceiverWizardScreen;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ReceiverWizardTest {

    @Test
    void wizardWalksItsStepsWithADevice() throws Throwable {
        ModClassLoader.run("fabric", ReceiverWizardTest.class, "wizard");
    }

    public static void wizard() throws Exception {
        ExampleHost host = Joined.start();
        SimulatedRadio radio = new SimulatedRadio("sim-guid", "Sim Radio", new DeviceProfile(), 8, 4);
        // From here the transmitter input reads this radio, so moving its axes is what the wizard
        // sees.
        TransmitterInput.INSTANCE.simulate(radio);
        InputKeys.RECEIVER_WIZARD.setKey(InputConstants.Type.KEYBOARD.getOrCreate(10)); // G, unbound by default
        // The key changed in code, so the key lookup is rebuilt before the press; without it G
        // would not reach the wizard mapping.
        KeyMapping.resetMapping();
        Piloted.press(host, 10);
        // The cast fails unless the press opened the wizard.
        ReceiverWizardScreen wizard = (ReceiverWizardScreen) host.client.gui.screen();
        assertEquals(ReceiverWizardScreen.Page.MODE, wizard.page());
        Piloted.click(host, "Next"); // stick mode 2
        Piloted.click(host, "Next"); // the device
        String drawn = host.client.extractGui().texts().toString();
        assertFalse(drawn.contains("propwash."), drawn); // the stick prompts are translated
        // The bound of 8 only caps the prompts; the loop ends early once the wizard has no current
        // channel left.
        for (int i = 0; i < 8 && wizard.currentChannel() != null; i++) {
            StickChannel channel = wizard.currentChannel();
            // The axis a default profile gives this channel is the one moved, so the prompt sees
            // the stick it asks for.
            int axis = new DeviceProfile().channel(channel).axis;
            radio.setAxis(axis, 1f);
            frames(host, 20);
            radio.setAxis(axis, channel == StickChannel.THROTTLE ? -1f : 0f); // the throttle is held down
            // At about 10 ms a frame, 170 frames hold the throttle low for roughly 1.7 s, against
            // about 0.2 s for the other channels.
            frames(host, channel == StickChannel.THROTTLE ? 170 : 20);
        }
        Piloted.click(host, "To calibration");
        Piloted.click(host, "Capture center");
        // Each of the four axes swings to -1, then +1, then back to 0, three frames each, so
        // calibration sees both ends and the center.
        for (int axis = 0; axis < 4; axis++) {
            for (float end : new float[] {-1f, 1f, 0f}) {
                radio.setAxis(axis, end);
                frames(host, 3);
            }
        }
        Piloted.click(host, "Apply calibration");
        Piloted.click(host, "Next");
        assertEquals(ReceiverWizardScreen.Page.SWITCHES, wizard.page());
        Piloted.click(host, "Finish");
        // Finish closes the wizard, leaving no screen open.
        assertNull(host.client.gui.screen());
        assertTrue(InputConfig.get().profile("sim-guid").setupDone);
        // The profile is checked both in memory and in the written config file.
        assertTrue(Files.readString(InputConfig.CONFIG.path()).contains("\"sim-guid\""));
    }

    /** Frames of the wizard at about 100 per second: it reads the device as it draws. */
    static void frames(ExampleHost host, int count) throws InterruptedException {
        // A count of 20 gives roughly 200 ms, plus the time of the tick and the draw.
        for (int i = 0; i < count; i++) {
            host.tick();
            host.client.extractGui();
            Thread.sleep(10);
        }
    }
}
