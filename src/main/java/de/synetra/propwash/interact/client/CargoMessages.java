package de.synetra.propwash.interact.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.CargoMass;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Explains why a cargo drop did nothing. */
public final class CargoMessages {
    /** The cargo toast's token, so repeated refusals share one toast. */
    public static final Object TOAST_TOKEN = new Object();

    /**
     * How long the toast stays on screen.
     */
    private static final long TOAST_MILLIS = 2500L;

    private CargoMessages() {}

    /**
     * A drop press that dropped nothing. With a gripper on board the message says the cargo bay is
     * empty, without one it names the missing gripper.
     */
    static void nothingToDrop(QuadcopterEntity drone) {
        Minecraft mc = Minecraft.getInstance();
        // Without a local player nothing is shown.
        if (mc.player == null) {
            return;
        }
        String key = CargoMass.hasGripper(drone.build())
                ? "propwash.interact.cargo.empty"
                : "propwash.interact.cargo.no_gripper";
        // Reusing TOAST_TOKEN replaces the pending toast instead of stacking a new one for each
        // press.
        ThemedToast.show(mc.gui.toastManager(), TOAST_TOKEN, Component.translatable(key),
                null, -1007568, TOAST_MILLIS);
    }
}
