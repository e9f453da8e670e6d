package de.synetra.propwash.content.client;

import de.synetra.propwash.content.ContentBlocks;
import de.synetra.propwash.content.TooltipShift;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.Minecraft;

/**
 * Client-only half of the content layer: tooltip suppliers, menu screens, the charger's block
 * tints and the workbench child-screen watch.
 */
public final class ContentClient {

    /** Screen height a tooltip's frame takes, and the height of one tooltip line. */
    private static final int TOOLTIP_FRAME = 14;
    private static final int TOOLTIP_LINE = 10;

    private ContentClient() {
    }

    public static void init() {
        // common code cannot ask for key state or screen size, so the client supplies both
        TooltipShift.SHIFT = () -> Minecraft.getInstance().hasShiftDown();
        // The suppliers are evaluated per call, so they follow window resizes. A scaled height of
        // 240 gives (240 - 14) / 10 = 22 lines, and TooltipShift then spares 19.
        TooltipShift.LINES = () -> (Minecraft.getInstance().getWindow().getGuiScaledHeight() - TOOLTIP_FRAME) / TOOLTIP_LINE;
        ClientRegistrar.menuScreen(ContentBlocks.DRONE_WORKBENCH_MENU, DroneWorkbenchScreen::new);
        ClientRegistrar.menuScreen(ContentBlocks.BATTERY_CHARGER_MENU, BatteryChargerScreen::new);
        // the charger block's bays take the color of the pack in each
        ClientRegistrar.blockTints(ContentBlocks.BATTERY_CHARGER.block(), ChargerPackTint.layers());
        // return to the workbench when a child screen opened from it closes
        ClientBus.TICK_END.register(WorkbenchChildren::tick);
    }
}
