/*
 * A map item whose tooltip always shows the `bando_map` help. It adds a dark grey "blank" status
 * line while the stack has no map id.
 */
package de.synetra.propwash.bando;

import de.synetra.propwash.content.ItemHelp;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Map item for bandos; shows a hint while the map is still blank. */
public class BandoMapItem extends MapItem {
    public static final String HELP = "bando_map";
    public static final String BLANK_KEY = "propwash.help.bando_map.status.blank";

    public BandoMapItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag tooltipFlag) {
        ItemHelp.Builder help = ItemHelp.builder(HELP);
        // A stack without `MAP_ID` is not yet tied to any map data, so the blank hint is shown.
        if (!stack.has(DataComponents.MAP_ID)) {
            help.status(Component.translatable(BLANK_KEY).withStyle(ChatFormatting.DARK_GRAY));
        }
        help.appendTo(builder);
    }
}
