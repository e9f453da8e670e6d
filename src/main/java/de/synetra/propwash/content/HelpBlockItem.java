/*
 * A block item whose tooltip help is keyed by its own registry path. It adds one "fits" line under
 * `propwash.help.<path>.fits`.
 */
package de.synetra.propwash.content;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** Block-Item, das seinen Hilfetext aus der Registry-ID ableitet. */
public class HelpBlockItem extends BlockItem {

  public HelpBlockItem(Block block, Properties properties) {
    super(block, properties);
  }

  @Override
  public void appendHoverText(ItemStack itemStack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag tooltipFlag) {
    // Only the path of the registry id is used, without the namespace: an id `namespace:name`
    // yields the `name` in every help key.
    String id = BuiltInRegistries.ITEM.getKey(this).getPath();
    ItemHelp.builder(id)
        .fits(out -> out.accept(ItemHelp.line("propwash.help." + id + ".fits")))
        .appendTo(builder);
  }
}
