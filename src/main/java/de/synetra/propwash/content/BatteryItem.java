/*
 * Shows a battery's stored charge as an always-visible durability bar and as the first tooltip
 * line, with percent and open-circuit voltage. A warning line is added when the part's condition
 * is critical.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.PartInfo;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Ein Akku als Item: gespeicherter Ladezustand als Balken, Prozent und Spannung.
 */
public class BatteryItem extends PartItem {

    public BatteryItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    protected List<Component> status(ItemStack stack, PartInfo part) {
        List<Component> lines = super.status(stack, part);

        if (part instanceof BatteryType type) {
            // The charge line is inserted at index 0, so it sits above the part status lines from
            // the parent.
            lines.add(0, chargeLine(type, Batteries.charge(stack)));
            if (PartCondition.critical(stack)) {
                lines.add(Component.translatable("propwash.content.tooltip.puffed").withStyle(ChatFormatting.RED));
            }
        }

        return lines;
    }

    /**
     * Zeile mit Ladeprozent und Leerlaufspannung des Packs.
     */
    public static Component chargeLine(BatteryType type, float charge) {
        // The line is coloured by chargeColor, so its text colour follows the same thresholds as
        // the colour rule.
        return Component.translatable("propwash.help.status.charge",
                Batteries.percent(charge),
                Numbers.fixed(Batteries.openCircuitVoltage(type, charge), 1)
        ).withStyle(chargeColor(charge));
    }

    /** Farbe nach Ladestand: über 50 % grün, über 20 % gelb, sonst rot. */
    public static ChatFormatting chargeColor(float charge) {
        float c = Batteries.clamp(charge);
        // The bounds are exclusive, so 0.5 shows yellow and 0.2 shows red.
        return c > 0.5f ? ChatFormatting.GREEN : c > 0.2f ? ChatFormatting.YELLOW : ChatFormatting.RED;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide; for example a charge of 0.5 gives 6.5, which rounds to 7.
        return Mth.clamp(Math.round(13.0f * Batteries.charge(stack)), 0, 13);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return Batteries.barColor(Batteries.charge(stack));
    }
}
