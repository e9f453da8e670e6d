package de.synetra.propwash.rescue.client;

import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.input.client.KeyNames;
import de.synetra.propwash.rescue.FailsafeAction;
import de.synetra.propwash.rescue.HomeMode;
import de.synetra.propwash.rescue.RescueSettings;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * The Autonomous Rescue tab: the flight parameters used to fly the aircraft home.
 */
public final class RescueConfigTab extends ConfigTab {

    public static final String ID = "rescue";

    /** Line height of the status lines below the grid (home position and key cheat-sheet). */
    private static final int STATUS_LINE = 12;

    private final List<AbstractWidget> widgets = new ArrayList<>();

    private RescueSettings edit;
    private RescueTabLayout layout;
    /** First visible grid row (vertical scroll). */
    private int scroll;
    private boolean draggingScrollbar;

    @Override public String id() { return ID; }
    @Override public Component title() { return Component.translatable("propwash.rescue.config.title"); }
    @Override public int order() { return 700; }

    @Override
    protected void build() {
        // Edits live in a copy kept across rebuilds, so unsaved changes survive re-layout; only
        // resetDefaults replaces it.
        if (edit == null) {
            edit = RescueConfigs.get().copy();
        }
        // Lambdas below capture this instance, so a later reset that replaces edit only reaches
        // new widgets after a rebuild.
        var e = edit;

        // build can run again on the same tab, so stale controls and an in-progress scrollbar drag
        // are dropped first.
        widgets.clear();
        draggingScrollbar = false;

        var failsafe = new RescueCycleButton<>(0, 14,
            Component.translatable("propwash.rescue.config.failsafe"),
            List.of(FailsafeAction.values()), e.failsafeAction,
            v -> Component.translatable(v.translationKey()),
            v -> Tooltip.create(Component.translatable(v.translationKey() + ".tooltip")),
            v -> set(s -> s.failsafeAction = v));
        var homeMode = new RescueCycleButton<>(0, 14,
            Component.translatable("propwash.rescue.config.home_mode"),
            List.of(HomeMode.values()), e.homeMode,
            v -> Component.translatable(v.translationKey()),
            v -> Tooltip.create(Component.translatable(v.translationKey() + ".tooltip")),
            v -> set(s -> s.homeMode = v));
        widgets.add(failsafe);
        widgets.add(homeMode);

        slider("altitude", 3, 100, 1, e.altitude,
            v -> meters(v, 0), v -> e.altitude = v);
        slider("speed", 2, 25, 0.5, e.speed,
            v -> Component.translatable("propwash.rescue.unit.mps", format(v, 1)), v -> e.speed = v);
        slider("descent", 0.5, 5, 0.1, e.descentRate,
            v -> Component.translatable("propwash.rescue.unit.mps", format(v, 1)), v -> e.descentRate = v);

        slider("min_distance", 0, 50, 1, e.minDistance,
            v -> meters(v, 0), v -> e.minDistance = v);

        toggle("obstacles", e.obstacleAvoidance, v -> e.obstacleAvoidance = v);
        slider("clearance", 0.5, 4, 0.1, e.clearance,
            v -> meters(v, 1), v -> e.clearance = v);

        toggle("stick_override", e.stickOverride, v -> e.stickOverride = v);
        // The setting is a fraction but the slider works in percent: 0.35 shows as 35 and writes
        // back 35 / 100.0.
        slider("override_threshold", 10, 90, 5, e.stickOverrideThreshold * 100,
            v -> Component.translatable("propwash.rescue.unit.percent", format(v, 0)),
            v -> e.stickOverrideThreshold = v / 100.0)
            .percentRange();

        toggle("auto_land", e.autoLand, v -> e.autoLand = v);

        // Every button shares one height and the panel one width, so the column count depends only
        // on the widest control: sized to the widest translation so every label fits untruncated.
        var font = Minecraft.getInstance().font;
        // 140 matches the slider width, so no column is ever narrower than a slider.
        int neededWidth = 140;
        for (AbstractWidget widget : widgets) {
            // Only cycle buttons are measured; sliders and toggles take whatever column width
            // results.
            if (widget instanceof RescueCycleButton<?> cycle) {
                neededWidth = Math.max(neededWidth, cycle.neededWidth(font));
            }
        }
        // Widgets are created at placeholder positions and widths; the layout sets the real width
        // here and applyScroll sets the position.
        layout = new RescueTabLayout(width, height, widgets.size(), neededWidth);
        for (AbstractWidget widget : widgets) {
            widget.setWidth(layout.columnWidth());
            host.addWidget(widget);
        }
        // Reuses the previous scroll row so a rebuild keeps the player's place.
        applyScroll(scroll); // clamps to content that grew/shrank and repositions
    }

    /** The tab's controls, in build order. */
    List<AbstractWidget> widgets() {
        // A copy, so callers can't add or remove this tab's controls.
        return List.copyOf(widgets);
    }

    /** First visible grid row — the tab's vertical scroll position. */
    int scroll() {
        return scroll;
    }

    /** Largest reachable scroll position; 0 when everything fits. */
    int maxScroll() {
        return layout == null ? 0 : layout.maxScroll();
    }

    int columns() {
        return layout == null ? 0 : layout.columns();
    }

    /** True when both status lines ({@code home} + cheat-sheet) are currently drawn. */
    boolean statusVisible() {
        return layout != null && layout.statusVisible(scroll);
    }

    /** Scrolls to grid row {@code row}, clamped. */
    void scrollTo(int row) {
        if (layout != null) {
            applyScroll(row);
        }
    }

    /** Scrolls so the given control is on-screen; false if it doesn't belong to this tab. */
    @Override
    public boolean reveal(AbstractWidget widget) {
        int index = widgets.indexOf(widget);
        if (index < 0 || layout == null) {
            return false;
        }
        if (!layout.visible(index, scroll)) {
            int row = index / layout.columns();
            // Scrolling up puts the row at the top; scrolling down puts it on the bottom line,
            // e.g. row 7 with 4 visible rows gives scroll 4, showing rows 4 to 7.
            applyScroll(row < scroll ? row : row - layout.visibleRows() + 1);
        }
        return true;
    }

    /** Scrolls to {@code row} and re-flows every control inside the viewport, hiding the rest. */
    private void applyScroll(int row) {
        // Every caller may pass an out-of-range row; the layout clamps it.
        scroll = layout.clampScroll(row);
        var parent = host.screen();
        var focused = parent.getFocused();
        for (int i = 0; i < widgets.size(); i++) {
            var widget = widgets.get(i);
            // Layout offsets are relative to the tab origin.
            widget.setPosition(x + layout.left(i), y + layout.top(i, scroll));
            widget.visible = layout.visible(i, scroll);
            // Hiding a control out from under the cursor mustn't strand it as the focused widget:
            // a stale focus keeps routing keyboard input to something the player can't see.
            if (!widget.visible && widget == focused) {
                parent.setFocused(null);
            }
        }
    }

    @Override
    public void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (host == null || layout == null) {
            return; // not built yet
        }
        if (layout.scrollable()) {
            int left = x + layout.scrollbarLeft();
            // A 3-pixel track; the thumb is drawn in a different colour while being dragged.
            graphics.fill(left, y, left + 3, y + height, -15592942);
            int thumbTop = y + layout.thumbTop(height, scroll);
            graphics.fill(left, thumbTop, left + 3, thumbTop + layout.thumbHeight(height),
                draggingScrollbar ? -17664 : -11776948);
        }

        // Columns are separated by 6 pixels, e.g. 2 columns of 150 give 306.
        int sectionWidth = layout.columns() * layout.columnWidth() + (layout.columns() - 1) * 6;
        ThemeDraw.sectionTitle(graphics, host.font(), Component.translatable("propwash.rescue.config.section"), x, y, sectionWidth);

        if (!layout.statusVisible(scroll)) {
            return; // the status block scrolled out of view with the grid
        }
        int statusY = y + layout.statusTop(scroll);

        var home = RescueState.INSTANCE.home();
        // Coordinates are rounded to whole blocks for display.
        Component homeText = home == null
            ? Component.translatable("propwash.rescue.config.status.no_home")
            : Component.translatable("propwash.rescue.config.status.home",
                Math.round(home.x), Math.round(home.y), Math.round(home.z));
        ThemeText.text(graphics, host.font(), homeText, x, statusY, -1513240);

        // Shows which keys trigger a rescue and set the home point.
        Component keys = Component.translatable("propwash.rescue.config.status.keys",
            KeyNames.of(RescueKeys.RESCUE), KeyNames.of(RescueKeys.SET_HOME));
        ThemeText.text(graphics, host.font(), keys, x, statusY + STATUS_LINE, -5197648);
    }

    @Override
    public boolean scrollsItself() {
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returning false leaves the event to the parent when this tab can't or shouldn't scroll.
        if (layout == null || !layout.scrollable() || scrollY == 0 || !inside(mouseX, mouseY)) {
            return false;
        }
        int rows = layout.scrollRows(scrollY);
        // Positive scrollY (wheel up) moves towards the first row.
        applyScroll(scroll + (scrollY > 0 ? -rows : rows));
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicking anywhere on the scrollbar jumps there and starts a drag.
        if (layout != null && layout.overScrollbar(event.x() - x, event.y() - y, height)) {
            draggingScrollbar = true;
            applyScroll(layout.scrollAt(event.y() - y, height));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!draggingScrollbar || layout == null) {
            return false;
        }
        applyScroll(layout.scrollAt(event.y() - y, height));
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only the release that ends this tab's own drag is consumed.
        if (!draggingScrollbar) {
            return false;
        }
        draggingScrollbar = false;
        return true;
    }

    private boolean inside(double mouseX, double mouseY) {
        // Half-open bounds, so the pixel at x + width belongs to the next region.
        return mouseX >= x && mouseX < x + width
            && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void resetDefaults() {
        // host.changed() runs before rebuild so the dirty state sees the new defaults; rebuild
        // then binds fresh widgets to them.
        edit = new RescueSettings();
        if (host != null) {
            host.changed();
            host.rebuild();
        }
    }

    @Override
    public void save() {
        if (edit == null) {
            return;
        }
        // Only a copy is sanitized, so the edit buffer keeps exactly what the player set.
        var copy = edit.copy();
        copy.sanitize();
        RescueConfigs.CONFIG.set(copy);
    }

    /** Applies one edit and re-evaluates the dirty state. */
    private void set(Consumer<RescueSettings> change) {
        // Every control funnels through here so the host re-checks dirty state after each change.
        change.accept(edit);
        if (host != null) {
            host.changed();
        }
    }

    /** Adds a slider labelled {@code <label>: <value>} bound to {@code key}'s edit field. */
    private StepSlider slider(String key, double min, double max, double step, double value,
                              DoubleFunction<Component> format, DoubleConsumer setter) {
        Component label = Component.translatable("propwash.rescue.config." + key);
        var slider = new StepSlider(0, 0, 140, 14, min, max, step, value,
            v -> CommonComponents.optionNameValue(label, format.apply(v)),
            v -> set(s -> setter.accept(v)));
        slider.setTooltip(Tooltip.create(Component.translatable("propwash.rescue.config." + key + ".tooltip")));
        widgets.add(slider);
        return slider;
    }

    /** Adds an on/off toggle labelled {@code key}, with the setting's tooltip, bound to its edit field. */
    private void toggle(String key, boolean value, Consumer<Boolean> setter) {
        var tooltip = Tooltip.create(Component.translatable("propwash.rescue.config." + key + ".tooltip"));
        widgets.add(RescueCycleButton.onOff(0, 14,
            Component.translatable("propwash.rescue.config." + key), value, tooltip,
            v -> set(s -> setter.accept(v))));
    }

    /** Formats a distance with the metre unit. */
    private static Component meters(double v, int decimals) {
        return Component.translatable("propwash.rescue.unit.meters", format(v, decimals));
    }

    private static String format(double v, int decimals) {
        return Numbers.fixed(v, decimals).getString();
    }
}
