// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

/** A screen over a container menu: a centred panel with the menu's slots and labels. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int imageWidth;
    protected int imageHeight;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected @Nullable Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        this(menu, playerInventory, title, 176, 166);
    }

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        // Only slot items and labels are drawn in this stub; the game also draws the panel
        // background, a highlight on the hovered slot and the carried stack.
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                graphics.item(slot.getItem(), slot.x, slot.y);
                if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                    hoveredSlot = slot;
                }
            }
        }
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        // The game shows this tooltip only while the menu carries nothing, and also passes the
        // stack's tooltip image and style; this stub passes only the text lines.
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            List<Component> lines = getTooltipFromContainerItem(hoveredSlot.getItem());
            List<net.minecraft.util.FormattedCharSequence> seq = new ArrayList<>();
            for (Component line : lines) {
                seq.add(line.getVisualOrderText());
            }
            graphics.setTooltipForNextFrame(font, seq, mouseX, mouseY);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return getTooltipFromItem(minecraft, stack);
    }

    protected boolean isHovering(int x, int y, int w, int h, double mouseX, double mouseY) {
        double rx = mouseX - leftPos;
        double ry = mouseY - topPos;
        return rx >= x - 1 && rx < x + w + 1 && ry >= y - 1 && ry < y + h + 1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Only a plain pickup or quick move on a slot is sent here; the game also handles dragging
        // across slots, double-click gathering and clicks outside the panel.
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, event.x(), event.y())) {
                slotClicked(slot, slot.index, event.button() == 3 ? 1 : 0,
                        minecraft.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
                return true;
            }
        }
        return false;
    }

    /** Clicks a slot through the game mode, as the game does (with shift held, a quick move). */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (minecraft.gameMode != null && minecraft.player != null) {
            minecraft.gameMode.handleContainerClick(menu.containerId, slotId, button, input, minecraft.player);
        }
    }

    public void tick() {
        super.tick();
        if (minecraft.player != null && minecraft.player.isAlive()) {
            containerTick();
        } else {
            onClose();
        }
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }
}
