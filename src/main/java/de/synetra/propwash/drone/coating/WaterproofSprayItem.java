package de.synetra.propwash.drone.coating;

import de.synetra.propwash.content.ItemHelp;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Waterproofing spray: coats a drone against water. Each use spends {@link CoatingRules#COST} durability, and the
 * tooltip shows the uses left.
 */
public final class WaterproofSprayItem extends Item {

    /** Help topic for the tooltip. */
    public static final String HELP = "waterproof_spray";

    public WaterproofSprayItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
        // Counts whole uses only: damage 35 shows 6, and anything from 91 up shows 0 in red.
        int left = CoatingRules.usesLeft(stack.getDamageValue());
        // COST is passed to the message as a second argument, after the count.
        ItemHelp.builder(HELP)
                .status(Component.translatable("propwash.help.waterproof_spray.uses", left, CoatingRules.COST)
                        .withStyle(left > 0 ? ChatFormatting.AQUA : ChatFormatting.RED))
                .appendTo(builder);
    }
}
