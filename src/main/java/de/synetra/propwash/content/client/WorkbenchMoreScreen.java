/*
 * Shows the workbench's header button entries as a column of full-width rows inside a centred
 * themed window sized from the labels and the screen. init computes the window geometry and builds
 * one FlatButton per entry. When the rows overflow the list area, it also creates a ContentScroll
 * that adopts them and keeps its offset across re-inits. Row buttons are registered only as input
 * widgets and drawn by extractRenderState under a scissor, while mouse, wheel, key and focus
 * events go to the scroll before the base screen. Choosing a row returns to the parent screen,
 * then runs the entry's action. tick closes every screen once the player's open menu stops being
 * this workbench's.
 */
package de.synetra.propwash.content.client;

import de.synetra.propwash.content.DroneWorkbenchMenu;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.WidgetViews;
import de.synetra.propwash.ui.client.widget.ContentScroll;
import de.synetra.propwash.ui.client.widget.FlatButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Overflow list of the workbench's header buttons: a themed window with one
 * full-width row per button, scrolling when the rows do not fit, and a back
 * button returning to the workbench. Closes once the player's open menu is no
 * longer this workbench's.
 */
public final class WorkbenchMoreScreen extends Screen implements ThemedScreen, WidgetViews {

    private static final int WIDTH = 220;
    private static final int ROW = 18;

    private final Screen parent;
    private final DroneWorkbenchMenu menu;
    private final List<WorkbenchHost.Entry> entries;
    /** Row buttons in entry order, scroll-tracked. */
    private final List<FlatButton> buttons = new ArrayList<>();
    private @Nullable ContentScroll scroll;

    private int left;
    private int top;
    private int right;
    private int bottom;

    WorkbenchMoreScreen(Screen parent, DroneWorkbenchMenu menu, List<WorkbenchHost.Entry> entries) {
        super(Component.translatable("propwash.parts.workbench.more.tooltip"));
        this.parent = parent;
        this.menu = menu;
        // A private copy keeps entries index-aligned with buttons, which the tooltip loop relies
        // on.
        this.entries = List.copyOf(entries);
    }

    @Override
    protected void init() {
        // Re-init keeps the current scroll position.
        double offset = scroll == null ? 0.0 : scroll.offset();
        buttons.clear();
        scroll = null;
        // The needed width covers the title's position and width plus 6, and for each entry its
        // label plus 29 of padding. A 200-pixel label gives 229.
        int need = ThemeDraw.brandedTitleX(this.font, 0) + this.font.width(this.title) + 6;
        for (WorkbenchHost.Entry entry : entries) {
            need = Math.max(need, this.font.width(entry.label()) + 12 + 3 + 14);
        }
        // At least WIDTH, but never wider than the screen minus 4 on each side. A 200-wide screen
        // gives 192 even if the labels need more.
        int width = Math.min(Math.max(WIDTH, need), this.width - 8);
        int listHeight = entries.size() * ROW;
        // 54 is the 24 header, the 6 gap above the list, 6 below it and 18 for the back button
        // row, so the list area is exactly height minus 54.
        int chrome = 54;
        // Five entries ask for 90 + 54 = 144. A 100-tall screen clamps that to 92.
        int height = Math.min(chrome + listHeight, this.height - 8);
        this.left = (this.width - width) / 2;
        this.right = left + width;
        this.top = Math.max(4, (this.height - height) / 2);
        this.bottom = top + height;
        int x = left + 6;
        int w = width - 12;
        int listTop = top + 24 + 6;
        int listBottom = bottom - 6 - 18;
        // The list only scrolls when the height was clamped. In the 92-tall example the list area
        // is 38 pixels, and 90 pixels of rows do not fit.
        boolean scrolls = listTop + listHeight > listBottom;
        // Rows narrow by 5 to leave room for the scrollbar.
        int buttonWidth = scrolls ? w - 3 - 2 : w;
        int y = listTop;
        for (WorkbenchHost.Entry entry : entries) {
            // addWidget registers the row for input only, so the base render skips it and
            // extractRenderState draws it clipped.
            buttons.add(addWidget(new FlatButton(x, y, buttonWidth, 14, entry.label(),
                    FlatButton.Style.NORMAL, () -> {
                // Restoring the parent first lets a screen opened by the action replace the parent
                // instead of being overwritten by it.
                onClose();
                entry.onPress().run();
            })));
            y += ROW;
        }
        // The back button is a normal renderable below the list, outside any scroll view.
        addRenderableWidget(new FlatButton(x, listBottom + 4, w, 14,
                Component.translatable("gui.back"), FlatButton.Style.NORMAL, this::onClose));
        if (scrolls) {
            ContentScroll scroll = new ContentScroll(new ScreenRectangle(
                    left, listTop, width - 6 + 2, Math.max(0, listBottom - listTop)),
                    offset);
            scroll.adopt(buttons);
            // y ends one ROW past the last row. Subtracting 4 gives the bottom of the last 14-tall
            // button.
            scroll.contentBottom(y - 4);
            this.scroll = scroll;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphic, int mouseX, int mouseY, float partialTick) {
        // Dimmed backdrop, then the window and its header.
        ThemeDraw.backdrop(graphic, this.width, this.height);
        ThemeDraw.window(graphic, left, top, right, bottom);
        ThemeDraw.brandedHeader(graphic, this.font, left, top, right,
                24, this.title, right - 6);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphic, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphic, mouseX, mouseY, partialTick);
        // Outside the scroll view the pointer neither highlights rows nor
        // shows their tooltips; the rows are drawn clipped to the view.
        ContentScroll scroll = this.scroll;
        // Without a scroll view the whole screen counts as inside.
        boolean inside = scroll == null || scroll.view().containsPoint(mouseX, mouseY);
        if (scroll != null) {
            ScreenRectangle view = scroll.view();
            graphic.enableScissor(view.left(), view.top(), view.right(), view.bottom());
        }
        for (FlatButton button : buttons) {
            // Passing -1 coordinates suppresses hover highlighting for rows when the pointer is
            // outside the view.
            button.extractRenderState(graphic,
                    inside ? mouseX : -1, inside ? mouseY : -1, partialTick);
        }
        if (scroll != null) {
            scroll.extractScrollbar(graphic);
            graphic.disableScissor();
        }
        // A hovered row shows its full label together with its tooltip.
        for (int i = 0; i < buttons.size(); i++) {
            FlatButton button = buttons.get(i);
            Component tooltip = entries.get(i).tooltip();
            if (inside && button.isHovered() && ThemeText.shows(tooltip)) {
                ThemeText.tooltipLines(graphic, this.font,
                        List.of(entries.get(i).label(), tooltip), mouseX, mouseY);
            }
        }
    }

    @Override
    public @Nullable ScreenRectangle widgetView(AbstractWidget widget) {
        // Gives clipping bounds only for row buttons while scrolling. The back button and an
        // unscrolled list get null.
        return scroll != null && buttons.contains(widget) ? scroll.view() : null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The scroll takes the wheel first, and the base screen only sees it if the scroll
        // declines.
        return (scroll != null && scroll.wheel(scrollY))
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        ContentScroll scroll = this.scroll;
        // Clicks on the scrollbar or view are consumed before any widget sees them.
        if (scroll != null && scroll.mouseClicked(click.x(), click.y())) {
            return true;
        }
        // A button scrolled out of the view must not take clicks outside it.
        if (scroll != null && !scroll.view().containsPoint((int) click.x(), (int) click.y())) {
            for (FlatButton button : buttons) {
                if (button.isMouseOver(click.x(), click.y())) {
                    // A click outside the view that lands on a hidden row is reported unhandled,
                    // and no widget receives it.
                    return false;
                }
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dragX, double dragY) {
        return (scroll != null && scroll.mouseDragged(click.y()))
                || super.mouseDragged(click, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (scroll != null) {
            // Any scrollbar drag ends, and the release still reaches the base screen either way.
            scroll.mouseReleased();
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // The base screen handles keys first, so a key it uses never also scrolls.
        if (super.keyPressed(key)) {
            return true;
        }
        ContentScroll scroll = this.scroll;
        if (scroll == null) {
            return false;
        }
        // Raw key codes: Home/End jump to the ends, Page Up/Page Down page up and down.
        return switch (key.key()) {
            case 74 -> scroll.edge(false);
            case 75 -> scroll.page(-1);
            case 77 -> scroll.edge(true);
            case 78 -> scroll.page(1);
            default -> false;
        };
    }

    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        super.setFocused(focused);
        // Keyboard traversal scrolls the target into view.
        if (scroll != null && focused instanceof FlatButton button && buttons.contains(button)) {
            scroll.reveal(button);
        }
    }

    @Override
    public void tick() {
        // Close everything once the player's open menu is no longer this workbench's.
        if (minecraft != null && minecraft.player != null
                && minecraft.player.containerMenu != menu) {
            // Closing to null ends the whole chain instead of returning to the parent.
            minecraft.gui.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Back, Escape and row presses return to the workbench screen rather than closing
            // everything.
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game from pausing while the list is open.
        return false;
    }
}
