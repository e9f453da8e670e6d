// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The grindstone: two damaged items of a kind make one with their durability (enchantments are not modelled). */
public class GrindstoneMenu extends AbstractContainerMenu {
    private final Container resultSlots = new ResultContainer();
    final Container repairSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            GrindstoneMenu.this.slotsChanged(this);
        }
    };
    private final ContainerLevelAccess access;

    public GrindstoneMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public GrindstoneMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.GRINDSTONE, containerId);
        this.access = access;
        this.addSlot(new Slot(repairSlots, 0, 49, 19) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The game also accepts enchanted items and books here; this stub takes only
                // damageable ones.
                return stack.isDamageableItem();
            }
        });
        this.addSlot(new Slot(repairSlots, 1, 49, 40) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.isDamageableItem();
            }
        });
        this.addSlot(new Slot(resultSlots, 2, 129, 34) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack carried) {
                // The game also drops experience when the result is taken; this stub only empties
                // both inputs.
                repairSlots.setItem(0, ItemStack.EMPTY);
                repairSlots.setItem(1, ItemStack.EMPTY);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == repairSlots) {
            createResult();
        }
    }

    private void createResult() {
        resultSlots.setItem(0, computeResult(repairSlots.getItem(0), repairSlots.getItem(1)));
        broadcastChanges();
    }

    private ItemStack computeResult(ItemStack input, ItemStack additional) {
        // Unlike the game, a single item alone gives no result here, as enchantment removal is not
        // modelled.
        if (input.isEmpty() || additional.isEmpty() || input.getCount() > 1 || additional.getCount() > 1
                || !input.is(additional.getItem())) {
            return ItemStack.EMPTY;
        }
        int max = Math.max(input.getMaxDamage(), additional.getMaxDamage());
        int durability = input.getMaxDamage() - input.getDamageValue() + additional.getMaxDamage() - additional.getDamageValue()
                + max * 5 / 100;
        ItemStack result = input.copyWithCount(1);
        result.setDamageValue(Math.max(max - durability, 0));
        return result;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift-clicking moves nothing in this stub, unlike the game.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, repairSlots));
    }
}
