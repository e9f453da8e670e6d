package de.synetra.propwash.content;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A plain crafting material. Its tooltip is a help page under {@code propwash.help.<id>.*}: the
 * item's own summary and "What" lines, the shared "Use" lines of {@value #SHARED_PREFIX} followed
 * by its own, and its own "Fits" lines under an "Ingredient for" header.
 */
public class MaterialItem extends Item {
    /** The section title for a material page's fits. */
    public static final String SECTION_INGREDIENT_FOR = "propwash.help.section.ingredient_for";
    /** The prefix of the help lines shared by every material. */
    public static final String SHARED_PREFIX = ItemHelp.PREFIX + "material";

    public MaterialItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Only the registry path is used, so items with the same path in different namespaces read
        // the same help keys.
        help(BuiltInRegistries.ITEM.getKey(this).getPath()).appendTo(tooltip);
    }

    /** The material help page for {@code propwash.help.<id>.*}. */
    public static ItemHelp.Builder help(String id) {
        String prefix = ItemHelp.PREFIX + id;
        // The explicit summary keeps this page's "Use" order: the shared material lines come
        // before the item's own lines.
        return ItemHelp.summary(prefix + ".summary")
                .what(prefix)
                .use(SHARED_PREFIX)
                .use(prefix)
                .fitsHeader(SECTION_INGREDIENT_FOR)
                .fits(out -> ItemHelp.numbered(prefix, "fits").forEach(line -> out.accept(ItemHelp.line(line))));
    }
}
