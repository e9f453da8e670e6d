package de.synetra.propwash.content.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.BatteryChargerMenu;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The battery station: four bays, each with a charge gauge whose height is the charge, a lamp
 * above the slot (pulsing while charging, steady green when full) and a percentage label, plus a
 * strip showing whether redstone boost is active. The texture draws the panel when present;
 * otherwise it is painted from flat fills.
 */
public class BatteryChargerScreen extends AbstractContainerScreen<BatteryChargerMenu> implements ThemedScreen {

    public static final Identifier TEXTURE = Constants.id("textures/gui/battery_charger.png");

    // the panel size the texture was drawn for; the fallback paints the same rectangle
    public static final int WIDTH = 176;
    public static final int HEIGHT = 207;

    /** The header height inside the panel. */
    private static final int HEADER_HEIGHT = 14;

    /** Translation key prefix. */
    private static final String KEY = "propwash.content.charger.";

    /** Gauge geometry: top and bottom of the charge bar. */
    private static final int BAR_TOP = 52;
    private static final int BAR_BOTTOM = 74;
    // bottom edge of the bay background and the row of the percentage labels
    private static final int BAY_BOTTOM = BAR_BOTTOM + 14;
    private static final int LABEL_Y = BAR_BOTTOM + 4;

    /** The lamp row, and how far each bay reaches left and right of its slot x. */
    private static final int LAMP_Y = 22;
    private static final int BAY_LEFT = 10;
    /**
     * Each bay spans 36 pixels, from 10 left of its slot x to 26 right of it.
     */
    private static final int BAY_RIGHT = 17 + 9;

    /** The redstone strip below the bays: its rectangle, icon position and text column. */
    private static final int STRIP_X0 = 7;
    private static final int STRIP_Y0 = 90;
    /**
     * This is 169, the right edge of the nine 18-pixel inventory columns starting at 7.
     */
    private static final int STRIP_X1 = 7 + 9 * 18; // the inventory's column span
    private static final int STRIP_Y1 = STRIP_Y0 + 21;
    private static final int STRIP_ICON_X = BAY_LEFT;
    private static final int STRIP_ICON_Y = STRIP_Y0 + 2;
    /**
     * The text column starts at 30, clear of the 16-pixel icon drawn at 10.
     */
    private static final int STRIP_TEXT_X = BAY_RIGHT + 4;
    private static final ItemStack REDSTONE = new ItemStack(Items.REDSTONE);

    private static final int STRIP_LINE_1 = STRIP_Y0 + 2;
    private static final int STRIP_LINE_2 = STRIP_Y0 + 11;

    public BatteryChargerScreen(BatteryChargerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
        // This sits just above the inventory grid, which the fallback draws starting at row 125.
        inventoryLabelY = 114;
    }

    @Override
    protected void init() {
        super.init();
        // Texture existence is cached. Clearing it on every init means a texture added or removed
        // by a resource reload is noticed the next time the screen opens.
        ThemedPanel.forget();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractBackground(graphics, mouseX, mouseY, a);
        int x = leftPos;
        int y = topPos;

        // blit draws nothing and returns false when the texture file is missing, which is the only
        // case the fallback paints.
        if (!ThemedPanel.blit(graphics, TEXTURE, x, y, WIDTH, HEIGHT)) {
            ThemedPanel.panel(graphics, x, y, WIDTH, HEIGHT);
            // each bay: dark background from above the lamp to below the label, the slot, and
            // an outline around the gauge
            for (int bay = 0; bay < 4; bay++) {
                int column = BatteryChargerMenu.SLOT_X[bay];
                graphics.fill(x + column - BAY_LEFT, y + LAMP_Y - 3, x + column + BAY_RIGHT, y + BAY_BOTTOM, -15000029);
                ThemedPanel.slot(graphics, x + column, y + 30);
                // The 14 by 24 outline spans slot x + 1 to + 15 and BAR_TOP - 1 to BAR_BOTTOM + 1.
                // That encloses the gauge fill at x + 2 to + 14 over 22 rows.
                graphics.outline(x + column + 1, y + BAR_TOP - 1, 14, 24, -12959929);
            }
            // the redstone strip's background
            graphics.fill(x + STRIP_X0, y + STRIP_Y0, x + STRIP_X1, y + STRIP_Y1, -15000029);

            ThemedPanel.inventory(graphics, x, y, 8, 125, 183);
        }
        // The header is drawn after either panel path, so it sits on top of both the texture and
        // the fallback.
        ThemeDraw.brandedHeader(graphics, font, x + 2, y + 2, x + WIDTH - 2, HEADER_HEIGHT, title, x + WIDTH - 8);

        // the gauges and lamps are redrawn every frame from the menu's batteries
        for (int bay = 0; bay < 4; bay++) {
            // Gauges and lamps are outside the texture check, so they draw over both the texture
            // and the fallback.
            drawChargeGauge(graphics, x + BatteryChargerMenu.SLOT_X[bay], y, menu.battery(bay));
            drawBayLamp(graphics, x + BatteryChargerMenu.SLOT_X[bay], y, menu.battery(bay));
        }
        // the redstone icon, dimmed while the station is not powered
        graphics.item(REDSTONE, x + STRIP_ICON_X, y + STRIP_ICON_Y);
        if (!menu.powered()) {
            // A 16 by 16 overlay exactly covers the item icon; alpha 176 of 255 leaves the
            // redstone faintly visible.
            graphics.fill(x + STRIP_ICON_X, y + STRIP_ICON_Y, x + STRIP_ICON_X + 16, y + STRIP_ICON_Y + 16, Palette.withAlpha(-15000029, 176));
        }
    }

    /**
     * The lamp color a bay shows at the given time: none for an empty bay, solid green when full,
     * and a 1 Hz pulse between dim and bright amber while charging.
     */
    public static int lampColor(ItemStack battery, long nowMs) {
        if (!Batteries.isBattery(battery)) {
            // Zero is the "no lamp" value; drawBayLamp skips drawing on it.
            return 0;
        }
        if (Batteries.isFull(Batteries.charge(battery))) {
            return 0xFF5BC85B; // full: solid green
        }
        // The sine swings from -1 to 1, so t runs from 0 to 1 with a period of 1000 ms. t is 1
        // (brightest) at 250 ms and 0 (dimmest) at 750 ms.
        float t = 0.5F + 0.5F * (float) Math.sin(nowMs / 1000.0 * Math.PI * 2.0); // 1 Hz
        return Palette.mix(0xFF6B5210, 0xFFFFBB00, t); // dim amber -> amber
    }

    private void drawBayLamp(GuiGraphicsExtractor graphics, int bayX, int y, ItemStack battery) {
        // The lamp's row is the literal 22, equal to LAMP_Y. The hover test uses LAMP_Y, so moving
        // the lamp means changing both.
        int color = lampColor(battery, Util.getMillis());
        if (color != 0) {
            // an 8x2 lamp centered above the slot
            graphics.fill(bayX + 4, y + 22, bayX + 12, y + 22 + 2, color);
        }
    }

    /** The bay's charge gauge: a bar in the charge's color, filled from the bottom by the charge. */
    private void drawChargeGauge(GuiGraphicsExtractor graphics, int bayX, int y, ItemStack battery) {
        if (!Batteries.isBattery(battery)) {
            return;
        }
        float charge = Batteries.charge(battery);
        final int inset = 2;
        int track = BAR_BOTTOM - BAR_TOP;
        // The track is 22 rows. A charge of 0.5 fills 11 of them, and any charge that rounds to 0
        // rows draws nothing.
        int fill = Math.round(track * charge);
        if (fill > 0) {
            // Setting the top byte forces the bar opaque, whatever alpha barColor returns.
            int packColor = 0xFF000000 | Batteries.barColor(charge);
            graphics.fill(bayX + inset, y + BAR_BOTTOM - fill, bayX + 16 - inset, y + BAR_BOTTOM, packColor);
        }
    }

    /**
     * Coordinates here are panel-relative, unlike extractBackground, which adds leftPos and topPos
     * itself.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, ThemedPanel.MUTED, false);
        // the strip text explains the boost state the redstone icon shows
        boolean on = menu.powered();
        // The text starts at 30, and 30 + 137 = 167 ends two pixels inside the strip's right edge
        // at 169.
        int stripWidth = 137;
        ThemeText.fitted(graphics, font, Component.translatable(KEY + (on ? "boost_on" : "boost_off")), STRIP_TEXT_X, STRIP_LINE_1, stripWidth, ThemedPanel.TEXT);
        ThemeText.fitted(graphics, font, Component.translatable(KEY + (on ? "boost_on_hint" : "boost_off_hint")), STRIP_TEXT_X, STRIP_LINE_2, stripWidth, ThemedPanel.MUTED);
        // the charge percentage under each bay, or a dash for an empty bay
        for (int bay = 0; bay < 4; bay++) {
            ItemStack battery = menu.battery(bay);
            String label = Batteries.isBattery(battery)
                    ? Component.translatable("propwash.content.tooltip.unit.percent", Batteries.percent(Batteries.charge(battery))).getString()
                    : "—";
            // Adding 8 is the center of the 16-pixel slot; subtracting half the text width centers
            // the label on it.
            int labelX = BatteryChargerMenu.SLOT_X[bay] + 8;
            int color = Batteries.isBattery(battery) ? ThemedPanel.TEXT : ThemedPanel.MUTED;
            graphics.text(font, label, labelX - font.width(label) / 2, LABEL_Y, color, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        ThemeStats.frame(this);
        super.extractRenderState(graphics, mouseX, mouseY, a);
        // hover hints for the strip and the bays
        List<Component> tooltip = stationTooltip(mouseX - leftPos, mouseY - topPos);
        ThemeText.tooltipLines(graphics, font, tooltip, mouseX, mouseY);
    }

    /**
     * The tooltip for a panel-relative position: the strip explains the redstone state, and each
     * bay (its gauge area or its lamp) reads its pack: empty, full, or the remaining seconds while
     * charging ("?" when unknown).
     */
    private List<Component> stationTooltip(int lx, int ly) {
        List<Component> lines = new ArrayList<>();
        // All ranges are half-open, matching the fill rectangles' exclusive right and bottom
        // edges.
        if (lx >= STRIP_X0 && lx < STRIP_X1 && ly >= STRIP_Y0 && ly < STRIP_Y1) {
            lines.add(Component.translatable(KEY + (menu.powered() ? "redstone_on" : "redstone_off")));
            return lines;
        }
        for (int bay = 0; bay < 4; bay++) {
            int column = BatteryChargerMenu.SLOT_X[bay];
            // A bay reacts over rows 48 to 87 (gauge and label) and rows 20 to 25 (lamp). The gap
            // between these bands shows no tooltip.
            boolean onBay = lx >= column - BAY_LEFT && lx < column + BAY_RIGHT
                    && ((ly >= BAR_TOP - 4 && ly < BAY_BOTTOM) || (ly >= LAMP_Y - 2 && ly < LAMP_Y + 4));
            if (!onBay) {
                continue;
            }
            ItemStack battery = menu.battery(bay);
            if (!Batteries.isBattery(battery)) {
                lines.add(Component.translatable(KEY + "empty"));
            } else if (Batteries.isFull(Batteries.charge(battery))) {
                lines.add(Component.translatable(KEY + "full"));
            } else {
                // -1 means the time is unknown and is shown as "?".
                int seconds = menu.remainingSeconds(bay);
                lines.add(Component.translatable(KEY + "charging",
                        seconds == -1 ? "?" : seconds));
            }
        }
        return lines;
    }

}
