package de.synetra.propwash.rescue.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.rescue.net.HomeResetC2S;

import net.minecraft.client.Minecraft;

/**
 * Sends a home reset request when the pilot presses the reset key or the radio's
 * Reset switch turns on, unless the game is paused.
 */
public final class HomeResetInput {

    /** Switch level at the last tick: the request fires on the rising edge only. */
    private static boolean switchActive;

    /**
     * Counts requests actually sent. clear() does not reset it.
     */
    private static int sent;

    private HomeResetInput() {}

    static void tick(Minecraft minecraft) {
        boolean requested = false;
        // All queued presses are consumed, so presses do not carry into later ticks. Several
        // presses in one tick send a single request.
        while (RescueKeys.RESET.consumeClick()) {
            requested = true;                              // drain every queued press
        }
        final boolean active = RadioState.INSTANCE.isActive(SwitchFunction.RESET);
        if (active && !switchActive) requested = true;     // rising edge of the switch
        // The latch updates even while paused, so a switch flipped during a pause does not fire
        // after resuming.
        switchActive = active;
        if (requested && !minecraft.isPaused()) request();
    }

    /** Shared by the keybind and the switch edge; returns whether a request was sent. */
    public static boolean request() {
        final PilotSession session = PilotSession.INSTANCE;
        final QuadcopterEntity drone = session.isActive() ? session.drone() : null;
        // Nothing is sent without an active drone, or when the server cannot receive this payload.
        if (drone == null || !ClientNet.canSend(HomeResetC2S.TYPE)) {
            return false;
        }
        ClientNet.sendToServer(new HomeResetC2S(drone.getId()));
        sent++;
        return true;
    }

    public static int sent() { return sent; }

    /** Leaving the world resyncs the latch to the switch level; a held switch must not fire on reconnect. */
    static void clear() {
        switchActive = RadioState.INSTANCE.isActive(SwitchFunction.RESET);
    }
}
