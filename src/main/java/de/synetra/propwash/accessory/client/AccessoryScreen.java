/*
 * Container screen for the accessory menu, sized from the menu's row count. Each mount gets a row
 * whose slot line sits at 30 + row*30 from the panel top. extractBackground draws the row
 * backdrop, the slots and the fitted accessory's icon. extractLabels writes the accessory name and
 * current payload weight above the row. extractRenderState shows a tooltip when the icon column is
 * hovered. All three repeat that row formula and must stay in step with each other.
 */
package de.synetra.propwash.accessory.client;

import de.synetra.propwash.accessory.AccessoryBehaviors;
import de.synetra.propwash.accessory.AccessoryMenu;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.content.ContentItems;
import de.synetra.propwash.content.client.ThemedPanel;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Accessory menu: one row per mount with label, load and slots, player inventory below. */
public class AccessoryScreen extends AbstractContainerScreen<AccessoryMenu> implements ThemedScreen {
    private static final int HEADER_HEIGHT = 14;
    /** Vertical gap of the row label above its slot. */
    private static final int LABEL_OFFSET = 11;

    public AccessoryScreen(final AccessoryMenu menu, final Inventory inventory, final Component title) {
        // Width is fixed at 204; AccessoryMenu.height derives the height from the number of rows.
        super(menu, inventory, title, 204,
                AccessoryMenu.height(menu.rows().size()));
        // Inventory label just above the player inventory.
        this.inventoryLabelX = AccessoryMenu.inventoryX();
        // The label sits 10 px above the top of the player inventory.
        this.inventoryLabelY = menu.inventoryTop() - 10;
    }

    @Override
    protected void init() {
        super.init();
        ThemedPanel.forget();
    }

    @Override
    public void extractBackground(
            final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        final int x = leftPos;
        final int y = topPos;
        ThemedPanel.panel(graphics, x, y, imageWidth, imageHeight);
        final List<AccessoryMount> rows = menu.rows();
        for (int row = 0; row < rows.size(); row++) {
            final AccessoryMount mount = rows.get(row);
            // Row 0 puts slots at 30 and row 1 at 60. The backdrop spans from 13 px above that
            // line to 18 px below it, so row 0's backdrop starts 17 px below the panel top.
            final int rowY = 30 + row * 30;
            // Backdrop behind the whole row, label included.
            graphics.fill(x + 8 - 1, y + rowY - LABEL_OFFSET - 2,
                    x + imageWidth - 8 + 1, y + rowY + 18,
                    0xFF1B1E23);
            // Slots begin 34 px from the left edge and are 18 px apart, so slot 2 starts at 70.
            for (int slot = 0; slot < menu.size(mount); slot++) {
                ThemedPanel.slot(
                        graphics, x + 34 + slot * 18,
                        y + rowY);
            }
            final AccessoryType type = menu.accessory(mount);
            // An empty mount gets no icon, only its backdrop and slots.
            if (type != null) {
                graphics.item(ContentItems.stack(type), x + 8 + 4, y + rowY);
            }
        }
        // The inventory panel spans 58 px below inventoryTop.
        ThemedPanel.inventory(graphics, x, y,
                AccessoryMenu.inventoryX(), menu.inventoryTop(), menu.inventoryTop() + 58);
        // Title drawn as branded header bar.
        ThemeDraw.brandedHeader(graphics, font, x + 2, y + 2,
                x + imageWidth - 2, HEADER_HEIGHT, title, x + imageWidth - 8);
    }

    /**
     * Coordinates here are relative to the panel's top-left, whereas extractBackground adds
     * leftPos and topPos itself.
     */
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF8C949E, false);
        final List<AccessoryMount> rows = menu.rows();
        final QuadcopterEntity drone = menu.drone();
        for (int row = 0; row < rows.size(); row++) {
            final AccessoryMount mount = rows.get(row);
            // The label line is 11 px above the row's slots, so row 0's label is at 19.
            final int labelY = 30 + row * 30 - LABEL_OFFSET;
            final AccessoryType type = menu.accessory(mount);
            final Component label = type == null
                    ? Component.empty()
                    : ContentItems.stack(type).getHoverName();
            /* Name on the left, load right-aligned; the name is fitted
             * into the space left over by the load. */
            final int right = imageWidth - 8 - 2;
            // Stays 0 without a drone or accessory, so the load text still appears with 0. The
            // value is rounded to whole grams: 12.6 becomes 13.
            double grams = 0.0;
            if (drone != null && type != null) {
                final List<ItemStack> contents = drone.accessoryContents().at(mount);
                // Payload weight of the mount's current contents.
                grams = AccessoryBehaviors.INSTANCE.payloadGrams(type, contents);
            }
            final Component load = Component.translatable(
                    "propwash.accessory.menu.load", Math.round(grams));
            final int loadWidth = font.width(load);
            // The name gets the space left before the load, minus a gap. With imageWidth 204,
            // right is 194; a 40 px load makes the name at most 140 px wide from x 10. The name
            // then ends by 150, leaving 4 px before the load at 154.
            ThemeText.fitted(graphics, font, label, 10, labelY,
                    right - loadWidth - 6 - 8, 0xFFE6E8EC);
            graphics.text(font, load, right - loadWidth, labelY, 0xFF8C949E, false);
        }
    }

    @Override
    public void extractRenderState(
            final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        ThemeStats.frame(this);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Tooltip with mount name and hint when hovering a row's accessory slot.
        final int rx = mouseX - leftPos;
        final int ry = mouseY - topPos;
        final List<AccessoryMount> rows = menu.rows();
        for (int row = 0; row < rows.size(); row++) {
            final int rowY = 30 + row * 30;
            // The hit area covers x 8 to 31 and the 18 px of the slot line, which is the column
            // holding the accessory icon at 12. The tooltip's first key is built from the mount's
            // key.
            if (rx >= 8 && rx < 8 + 18 + 6 && ry >= rowY && ry < rowY + 18) {
                final AccessoryMount mount = rows.get(row);
                ThemeText.tooltipLines(graphics, font, List.of(
                        Component.translatable("propwash.content.workbench.slot.accessory_" + mount.key()),
                        Component.translatable("propwash.accessory.menu.hint")),
                        mouseX, mouseY);
            }
        }
    }
}
