package de.synetra.propwash.drone.client;

import de.synetra.propwash.video.client.SpectateSession;

import net.minecraft.client.Minecraft;

public final class PilotView {
    /// Ticks during which use-key input stays swallowed after a use-key press while piloting.
    public static final int USE_LATCH_TICKS = 10;

    private static int useLatch;

    private PilotView() {}

    /// Whether a pilot session or a spectating view is active.
    public static boolean active() {
        return PilotSession.INSTANCE.isActive() || FpvView.spectating();
    }

    /// Whether the use-key state should be swallowed because the use key ended a session
    /// moments ago.
    public static boolean useLatched() {
        return useLatch > 0;
    }

    /**
     * The latch is set before stopping, so the same press is swallowed after the session ends. A
     * press with neither session active still latches.
     */
    public static void onUseKeyWhilePiloting() {
        useLatch = USE_LATCH_TICKS;
        if (PilotSession.INSTANCE.isActive()) {
            PilotSession.INSTANCE.requestStop();
        } else if (SpectateSession.INSTANCE.active()) {
            SpectateSession.INSTANCE.consumeEscape();
        }
    }

    static void onClientTick(Minecraft mc) {
        // Counts down once per client tick, so the ten-tick latch lasts half a second at 20 ticks
        // per second.
        if (useLatch > 0) {
            useLatch--;
        }
    }

    static void reset() {
        useLatch = 0;
    }
}
