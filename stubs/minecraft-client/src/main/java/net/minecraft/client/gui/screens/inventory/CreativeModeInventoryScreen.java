// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * The creative inventory, as far as looking goes: the tabs with stacks as icons in a row above a
 * panel that shows the selected tab's title and its stacks nine a row, five rows at a time (the
 * wheel scrolls). The tabs' contents are built when it opens and again whenever their parameters
 * were dropped.
 */
public class CreativeModeInventoryScreen extends Screen {
    private static final int COLUMNS = 9;
    private static final int ROWS = 5;
    /**
     * The game's creative panel is 195 by 136 with a scroll bar; this stub's panel is smaller and
     * scrolls only by wheel.
     */
    private static final int WIDTH = 176;
    private static final int HEIGHT = 112;
    private final List<CreativeModeTab> tabs = new ArrayList<>();
    private @Nullable CreativeModeTab selected;
    private int scrollRow;
    private int leftPos;
    private int topPos;

    public CreativeModeInventoryScreen() {
        super(Component.empty());
    }

    @Override
    protected void init() {
        leftPos = (width - WIDTH) / 2;
        topPos = (height - HEIGHT) / 2;
        refreshTabs();
    }

    @Override
    public void tick() {
        refreshTabs();
    }

    private void refreshTabs() {
        // Only the permission decides on operator items here; the game also requires its
        // operator-items-tab option to be switched on.
        boolean operator = minecraft.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        if (!CreativeModeTabs.tryRebuildTabContents(FeatureFlags.DEFAULT_FLAGS, operator, minecraft.level.registryAccess())
                && !tabs.isEmpty()) {
            return;
        }
        tabs.clear();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            if (!tab.getDisplayItems().isEmpty()) {
                tabs.add(tab);
            }
        }
        if (!tabs.contains(selected)) {
            selected = tabs.isEmpty() ? null : tabs.getFirst();
            scrollRow = 0;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.fill(leftPos, topPos, leftPos + WIDTH, topPos + HEIGHT, 0xFFC6C6C6);
        ItemStack hovered = ItemStack.EMPTY;
        for (int i = 0; i < tabs.size(); i++) {
            CreativeModeTab tab = tabs.get(i);
            int x = leftPos + 6 + i * 28;
            graphics.fill(x - 4, topPos - 24, x + 20, topPos, tab == selected ? 0xFFC6C6C6 : 0xFF8B8B8B);
            graphics.item(tab.getIconItem(), x, topPos - 20);
            if (inBox(x, topPos - 20, mouseX, mouseY)) {
                graphics.setTooltipForNextFrame(font, tab.getDisplayName(), mouseX, mouseY);
            }
        }
        if (selected == null) {
            return;
        }
        graphics.text(font, selected.getDisplayName(), leftPos + 8, topPos + 6, 0xFF404040, false);
        List<ItemStack> items = List.copyOf(selected.getDisplayItems());
        for (int slot = 0; slot < COLUMNS * ROWS && scrollRow * COLUMNS + slot < items.size(); slot++) {
            int x = leftPos + 8 + slot % COLUMNS * 18;
            int y = topPos + 18 + slot / COLUMNS * 18;
            ItemStack stack = items.get(scrollRow * COLUMNS + slot);
            graphics.item(stack, x, y);
            if (inBox(x, y, mouseX, mouseY)) {
                hovered = stack;
            }
        }
        if (!hovered.isEmpty()) {
            graphics.setTooltipForNextFrame(font,
                    getTooltipFromItem(minecraft, hovered).stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
        }
    }

    private static boolean inBox(int x, int y, double mouseX, double mouseY) {
        return mouseX >= x - 1 && mouseX < x + 17 && mouseY >= y - 1 && mouseY < y + 17;
    }

    /** A click on a tab's icon selects that tab. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (int i = 0; i < tabs.size(); i++) {
            if (inBox(leftPos + 6 + i * 28, topPos - 20, event.x(), event.y())) {
                selected = tabs.get(i);
                scrollRow = 0;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (selected == null) {
            return false;
        }
        int rows = (selected.getDisplayItems().size() + COLUMNS - 1) / COLUMNS;
        scrollRow = Math.max(0, Math.min(rows - ROWS, scrollRow - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
