package de.synetra.propwash.accessory.client;

import de.synetra.propwash.accessory.net.AccessoryActionC2S;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/** Reads the four accessory action channels from keys and radio switches and sends changes to the server. */
public final class AccessoryActionInput {
    public static final AccessoryActionInput INSTANCE = new AccessoryActionInput();

    /**
     * Four channels. KEYS.length bounds the channel loops, so masks never use more than the low
     * four bits.
     */
    private static final KeyMapping[] KEYS = new KeyMapping[4];

    static {
        for (int i = 0; i < KEYS.length; i++) {
            // Needs at least four entries in ACCESSORY_ACTIONS, otherwise class initialisation
            // fails.
            final KeyDefaults.Entry entry = KeyDefaults.ACCESSORY_ACTIONS.get(i);
            KEYS[i] = ClientRegistrar.keyMapping(entry.name(), entry.key());
        }
    }

    /** Makes sure the static initializer above runs, which registers the key mappings. */
    static void bootstrap() {
    }

    /** Channel n (1-based) to bit n-1. Written in {@link #tick}. */
    private int bits;
    /** Last state sent to the server, baseline for change detection. */
    private int sent;
    /** Which drone the baseline belongs to; a different drone resets the baseline. */
    private int droneId = -1;
    /** Number of action messages sent successfully. */
    private int sentCount;
    /** If set, the action mask is taken from this value instead of keys and switches, also with an open GUI. */
    private @Nullable Integer testBits;

    private AccessoryActionInput() {
    }

    /** 0 to 15 action channel bitmask as of the last tick. */
    public int bits() {
        return bits;
    }

    /** Is action channel n (1-based, 1 to 4) currently held? */
    public boolean held(final int number) {
        // Numbers outside 1 to 4 return false instead of shifting. For example, held(3) tests mask
        // 4.
        return number >= 1 && number <= 4 && (bits & (1 << (number - 1))) != 0;
    }

    /** How often an action change was sent. */
    public int sentCount() {
        return sentCount;
    }

    /** Overrides the action mask for tests; null ends the override. */
    public void setTestBits(final @Nullable Integer bits) {
        this.testBits = bits;
    }

    /**
     * Reads the action mask (keys and switches only while no screen is open, or {@link #testBits}),
     * sends changed channels for the piloted drone and stores the mask in {@link #bits}.
     * Without an active {@link PilotSession} everything is cleared.
     */
    void tick(final Minecraft minecraft) {
        final PilotSession session = PilotSession.INSTANCE;
        final QuadcopterEntity drone = session.isActive() ? session.drone() : null;
        // Without a piloted drone the state is cleared and nothing is sent.
        if (drone == null) {
            bits = 0;
            sent = 0;
            droneId = -1;
            return;
        }
        if (drone.getId() != droneId) {
            // Different drone: start again from an empty baseline.
            droneId = drone.getId();
            // Baseline 0 makes every channel still held on the new drone go out as a press below.
            sent = 0;
        }

        int now = 0;
        final Integer test = testBits;
        if (test != null) {
            // Masked to four bits, so 0x13 becomes 0x3.
            now = test & 0xF;
        } else if (minecraft.gui.screen() == null) {
            final RadioState radio = RadioState.INSTANCE;
            for (int i = 0; i < KEYS.length; i++) {
                if (KEYS[i].isDown() || radio.isActive(SwitchFunction.accessory(i + 1))) {
                    now |= 1 << i;
                }
            }
        }

        // Only channels that changed since the last send are transmitted.
        int changed = now ^ sent;
        for (int i = 0; i < KEYS.length; i++) {
            if ((changed & (1 << i)) == 0) {
                continue;
            }
            final boolean pressed = (now & (1 << i)) != 0;
            // Channels go out 1-based with the drone's reset epoch. sentCount counts only sends
            // that report success.
            if (ClientNet.sendToServer(
                    new AccessoryActionC2S(drone.getId(), drone.resetEpoch(), i + 1, pressed))) {
                sentCount++;
            }
        }
        // The baseline becomes now whatever the send results were.
        sent = now;
        bits = now;
    }

    /** At disconnect. */
    void reset() {
        bits = 0;
        sent = 0;
        droneId = -1;
        // Unlike the drone-less path in tick, disconnect also ends the test override.
        testBits = null;
    }
}
