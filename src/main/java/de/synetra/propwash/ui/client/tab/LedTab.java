/*
 * Lays out the LED form, preview and notes, and lets the user edit the LED values stored in the
 * drone's tune. build() places the widgets and records each row's offset from top() in fields.
 * extract() reads those fields every frame to draw the wrapped texts, the rotating preview and the
 * lamp row, so build() has to run before the first draw. Every widget writes through edit(), which
 * sanitizes the value and drops keys that equal their default. Changes that alter the layout or
 * enabled state (mode, headlight, reset) call host.rebuild(). ColorRow is the swatch picker used
 * for the colour row.
 */
package de.synetra.propwash.ui.client.tab;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.client.render.DronePreview;
import de.synetra.propwash.compat.iris.client.IrisCompat;
import de.synetra.propwash.compat.lambdynamiclights.LambDynamicLightsCompat;
import de.synetra.propwash.drone.led.LedAnimator;
import de.synetra.propwash.drone.led.LedColor;
import de.synetra.propwash.drone.led.LedMode;
import de.synetra.propwash.drone.led.LedSettings;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.FunctionKeys;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.PanelWidget;
import de.synetra.propwash.ui.client.widget.ScrollPanel;
import de.synetra.propwash.ui.client.widget.ValueSlider;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;

/**
 * LED settings of the drone's strip: mode, colour, brightness and headlight, stored in the drone's
 * preset like any other preset value.
 *
 * <p>Next to (or below) the form sits a rotating {@link DronePreview} of the drone, a row of
 * lamps in the colours the animator computes for each LED, and a note on what the strip does in
 * the world (LambDynamicLights, shader packs).
 */
public final class LedTab extends UiTab {

    /**
     * Value returned by id().
     */
    public static final String ID = "led_strip";

    /** Smallest height of the preview stage. */
    private static final int PREVIEW_MIN = 90;
    /** Width reserved for the preview column in the two-column layout. */
    private static final int PREVIEW_TWO_COLUMNS = 150;
    /** Width kept free for the value of the armed toggle, next to its label. */
    private static final int TOGGLE_SPACE = 48;
    /** Height of the lamp row under the preview. */
    private static final int STRIP_ROW = 26;
    private static final int STRIP_LAMPS = 12;
    /**
     * Base swatch size: ColorRow keeps SWATCH + 12 px free beside its label, and SWATCH / 2 is the
     * smallest cell a swatch may shrink to.
     */
    private static final int SWATCH = 12;

    /**
     * Preview-only state that is never written to the tune; it is passed to the animator and the
     * preview as the armed flag. build() does not reset it, so it keeps its value across rebuilds.
     */
    private boolean previewArmed;

    /**
     * Layout results of build(); the vertical values are offsets from top() that extract() adds
     * back when drawing.
     */
    private boolean twoColumns;
    private int column;
    private int statusTop;
    private int statusHeight;
    private int descTop;
    private int worldTop;
    private int worldTextTop;
    private int previewX0;
    private int previewX1;
    private int previewTop;
    private int previewHeight;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Component title() {
        return Component.translatable("propwash.ui.tab.led_strip");
    }

    @Override
    public int order() {
        return 520;
    }

    @Override
    public ConfigTab.Storage storage() {
        return ConfigTab.Storage.DRONE;
    }

    public LedSettings settings() {
        // Re-read from the working tune on each call, so every widget supplier sees the latest
        // edit.
        return LedSettings.of(tune().working());
    }

    public void edit(final String key, final float value) {
        // Sanitizing first makes the default comparison below match a value that only differs from
        // the default before clamping.
        final float clean = LedSettings.sanitize(key, value);
        tune().update(t -> {
            // update() expects a new map, so the current one is copied; TreeMap keeps the keys
            // sorted.
            final Map<String, Float> out = new TreeMap<>(t);
            // A value equal to its default is stored as an absent key, which keeps the tune sparse
            // and lets resetDefaults() work by removing keys.
            if (clean == LedSettings.defaultValue(key)) {
                out.remove(key);
            } else {
                out.put(key, clean);
            }
            return out;
        }, false);
    }

    @Override
    protected void build() {
        final ScrollPanel panel = beginScroll();
        final int w = panel.innerWidth();
        // Two columns need at least 400 px; otherwise the preview goes below the form.
        twoColumns = w >= 400;
        // For example, w = 420 gives min(280, 420 - 150 - 12) = 258 px; w = 380 uses one column of
        // min(380, 280) = 280 px.
        column = twoColumns ? Math.min(280, w - PREVIEW_TWO_COLUMNS - 12) : Math.min(w, 280);
        final int left = x;
        int cy = 14;

        int widest = 0;
        // Measures the widest translated label so every form row shares one label width.
        for (final String key : new String[] {"propwash.ui.led.mode", "propwash.ui.led.color",
                "propwash.ui.led.brightness", "propwash.ui.led.headlight", "propwash.ui.led.preview_armed"}) {
            widest = Math.max(widest, font().width(Component.translatable(key)));
        }
        // The width is at least 64 and at most half the column; for example, widest = 90 in a 280
        // px column gives min(140, max(64, 96)) = 96.
        final int labelWidth = Math.min(column / 2, Math.max(64, widest + 6));

        statusTop = cy;
        // The status height is measured here so that extract() can draw the wrapped status into
        // exactly this space.
        statusHeight = ThemeText.wrappedHeight(font(), status(), column);
        cy += statusHeight + 6;

        final var mode = add(new ChoiceButton<>(left, top() + cy, column, 14,
                Component.translatable("propwash.ui.led.mode"), labelWidth, Arrays.asList(LedMode.values()),
                () -> settings().mode(),
                v -> {
                    edit("led.mode", v.ordinal());
                    // A rebuild is needed because the colour row's active flag and the mode
                    // description's height both depend on the mode.
                    host.rebuild();
                },
                v -> Component.translatable(v.translationKey()), () -> LedSettings.DEFAULT.mode()));
        mode.setTooltip(Tooltip.create(Component.translatable("propwash.ui.led.mode.tip")));
        cy += 16;

        final var colors = add(new ColorRow(left, top() + cy, column, 14,
                Component.translatable("propwash.ui.led.color"), labelWidth, () -> settings().color(),
                v -> edit("led.color", v.ordinal())));
        colors.setTooltip(Tooltip.create(Component.translatable("propwash.ui.led.color.tip")));
        // Rainbow ignores the chosen colour, so the row is disabled. This state is only set during
        // build, which is why a mode change rebuilds the tab.
        colors.active = settings().mode() != LedMode.RAINBOW;
        cy += 16;

        // The slider runs from 10 to 100 in steps of 5. Typed input is limited to the same range,
        // and the label shows the rounded percentage.
        final var brightness = add(new ValueSlider(left, top() + cy, column, 14,
                Component.translatable("propwash.ui.led.brightness"), labelWidth, 10.0, 100.0, 5.0,
                () -> settings().brightnessPercent(), v -> edit("led.brightnessPercent", (float) v),
                () -> LedSettings.DEFAULT.brightnessPercent(), v -> Math.round(v) + "%"))
                .typed(v -> v, 10.0, 100.0, false);
        brightness.setTooltip(Tooltip.create(Component.translatable("propwash.ui.led.brightness.tip")));
        cy += 16;

        final var headlight = add(ChoiceButton.toggle(left, top() + cy, column, 14,
                Component.translatable("propwash.ui.led.headlight"), labelWidth,
                () -> settings().headlight(),
                v -> {
                    // The headlight is stored as 1 or 0 in the float map; a rebuild refreshes the
                    // headlight sentence in the description.
                    edit("led.headlight", v ? 1 : 0);
                    host.rebuild();
                },
                ThemedWidgets::onOff, () -> LedSettings.DEFAULT.headlight()));
        headlight.setTooltip(Tooltip.create(Component.translatable("propwash.ui.led.headlight.tip")));
        // A larger step leaves space before the description text.
        cy += 20;

        descTop = cy;
        // The description and world note are measured with the column width that extract() draws
        // them with, so the recorded offsets line up.
        cy += ThemeText.wrappedHeight(font(), description(), column) + 8;

        worldTop = cy;
        cy += 14;
        worldTextTop = cy;
        cy += ThemeText.wrappedHeight(font(), worldText(), column) + 8;

        if (twoColumns) {
            previewX0 = left + column + 12;
            previewX1 = left + w;
            previewTop = 0;
            // The stage height fits beside the form: cy minus the section header, lamp row, toggle
            // and margin, capped at the column width, with PREVIEW_MIN as the floor. For example,
            // cy = 300 and a 200 px column give min(232, 200) = 200.
            previewHeight = Math.max(PREVIEW_MIN, Math.min(cy - 14 - STRIP_ROW - 16 - 12, previewX1 - previewX0));
        } else {
            previewX0 = left;
            previewX1 = left + Math.min(w, 280);
            previewTop = cy;
            // Three fifths of the width, capped at 140, with PREVIEW_MIN as the floor; 280 px
            // gives 168, capped to 140, and 120 px gives 72, raised to 90.
            previewHeight = Math.max(PREVIEW_MIN, Math.min(140, (previewX1 - previewX0) * 3 / 5));
        }

        // The toggle sits below the 14 px section header, the stage and the lamp row, plus a 4 px
        // gap.
        final int toggleTop = previewTop + 14 + previewHeight + STRIP_ROW + 4;
        final int previewWidth = previewX1 - previewX0;
        // The toggle is as wide as the preview above it; its label only takes the width it needs,
        // leaving room for the value.
        final var armedLabel = Component.translatable("propwash.ui.led.preview_armed");
        // For example, with a 150 px preview and a 100 px label, min(106, 150 - 48) = 102; the
        // outer max keeps a very narrow preview from giving a negative width.
        final int armedLabelWidth = Math.max(0, Math.min(font().width(armedLabel) + 6, previewWidth - TOGGLE_SPACE));
        final var armed = add(ChoiceButton.toggle(previewX0, top() + toggleTop, previewWidth, 14,
                armedLabel, armedLabelWidth, () -> previewArmed, v -> previewArmed = v, ThemedWidgets::onOff, null));
        armed.setTooltip(Tooltip.create(Component.translatable("propwash.ui.led.preview_armed.tip")));
        // In two columns the preview can end below the form, so the scroll height covers whichever
        // column is taller.
        cy = Math.max(cy, toggleTop + 16) + 4;

        endScroll(cy);
    }

    @Override
    public void extract(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        final int left = x;
        final int top = top();
        final LedSettings settings = settings();

        section(g, Component.translatable("propwash.ui.led.section.strip"), left, top, column);
        final boolean missing = stripMissing();
        // The status turns orange when the strip is missing.
        ThemeText.wrapped(g, font(), status(), left, top + statusTop, column, missing ? 0xFFF0A030 : 0xFFB0B0B0);
        ThemeText.wrapped(g, font(), description(), left, top + descTop, column, 0xFF969696);

        section(g, Component.translatable("propwash.ui.led.section.world"), left, top + worldTop, column);
        ThemeText.wrapped(g, font(), worldText(), left, top + worldTextTop, column, 0xFFB0B0B0);

        final int px0 = previewX0;
        final int px1 = previewX1;
        final int py = top + previewTop;
        section(g, Component.translatable("propwash.ui.led.section.preview"), px0, py, px1 - px0);
        final int stageTop = py + 14;
        final int stageBottom = stageTop + previewHeight;
        ThemeDraw.previewStage(g, px0, stageTop, px1, stageBottom);
        // The preview turns 18 degrees per second, one full turn every 20 seconds, and the same
        // clock drives the LED animation.
        final double seconds = Util.getMillis() / 1000.0;
        final boolean armed = previewArmed;
        // Without a strip, the lamps stay dark even though the preview keeps turning.
        final boolean lit = !stripMissing();
        DronePreview.render(g, previewBuild(), px0, stageTop, px1, stageBottom,
                (float) (seconds * 18.0 % 360.0), settings, armed, seconds);
        stripLamps(g, settings, armed, lit, seconds, px0, stageBottom + 4, px1);
        extractScrollbar(g);
    }

    /**
     * The strip, lamp for lamp, along the bottom of the preview column, in the colours the
     * animator computes for each LED of the selected mode.
     */
    private void stripLamps(final GuiGraphicsExtractor g, final LedSettings settings, final boolean armed, final boolean lit,
            final double seconds, final int x0, final int y, final int x1) {
        final boolean installed = lit;
        // When no strip is installed, the default strip's LED count is used, so the row keeps its
        // size.
        final int count = strip().map(t -> t.ledCount).orElse(AccessoryType.LED_STRIP.ledCount);
        final var input = new LedAnimator.Input(armed, true, 1.0f, seconds);
        final Component label = Component.translatable(
                installed ? "propwash.ui.led.strip_label" : "propwash.ui.led.strip_label_missing");
        ThemeText.fitted(g, font(), label, x0, y, x1 - x0, installed ? 0xFFB0B0B0 : 0xFF5E5E5E);
        final int row = y + 12;
        final int gap = 3;
        // Each lamp is 4 to 14 px wide. For example, a 200 px row with 12 LEDs gives (200 - 33) /
        // 12 = 13; the total is 12 × 13 + 11 × 3 = 189, so the row starts 5 px in. max(1, count)
        // avoids dividing by zero.
        final int width = Math.max(4, Math.min(14, (x1 - x0 - gap * (count - 1)) / Math.max(1, count)));
        final int total = count * width + (count - 1) * gap;
        int x = x0 + (x1 - x0 - total) / 2;
        for (int i = 0; i < count; i++) {
            // A dark lamp gets 0, which lampColor() maps to 0, so no glow is drawn.
            final int argb = lit ? LedAnimator.color(settings, i, count, input) : 0;
            final int color = lampColor(argb);
            if (color != 0) {
                // A faint coloured pool under every lit lamp, and not a flat square.
                final int glow = Palette.withAlpha(color, Math.round(96 * (argb >>> 24) / 255.0f));
                g.fill(x - 2, row, x + width + 2, row + 8, glow);
                g.fill(x, row - 2, x + width, row + 10, glow);
            }
            ThemeDraw.lamp(g, x, row, width, 8, color);
            x += width + gap;
        }
    }

    /**
     * Blends the animator's colour over the unlit lamp colour, weighted by its alpha, and returns
     * it opaque. {@code 0} for a lamp that is dark.
     */
    static int lampColor(final int argb) {
        // For example, 0x80FF0000 gives a level of about 0.502; red becomes 18 + 237 × 0.502 = 137
        // and green becomes 18 − 18 × 0.502 = 9.
        final float level = (argb >>> 24) / 255.0f;
        if (level <= 0) {
            return 0;
        }
        final int off = 0xFF121212;
        return ARGB.color(0xFF,
                Math.round(ARGB.red(off) + (ARGB.red(argb) - ARGB.red(off)) * level),
                Math.round(ARGB.green(off) + (ARGB.green(argb) - ARGB.green(off)) * level),
                Math.round(ARGB.blue(off) + (ARGB.blue(argb) - ARGB.blue(off)) * level));
    }

    /**
     * {@code true} when the build has no strip while there is a drone or a live tune to judge;
     * without either, nothing counts as missing.
     */
    private boolean stripMissing() {
        return strip().isEmpty() && (context().hasDrone() || tune().live());
    }

    /**
     * What the preview draws: the drone's build, with the LED strip fitted when nothing counts as
     * missing, the build has no strip, and the frame has a free mount for one.
     */
    private DroneBuild previewBuild() {
        final DroneBuild build = context().build();
        if (stripMissing() || !LedSettings.strip(build).isEmpty()) {
            return build;
        }
        // The strip is added only if the frame offers its mount and nothing already occupies it.
        if (!build.frame().accessoryMounts.contains(AccessoryType.LED_STRIP.mount)
                || !build.accessories().at(AccessoryType.LED_STRIP.mount).isEmpty()) {
            return build;
        }
        return build.withAccessory(AccessoryType.LED_STRIP);
    }

    private Optional<AccessoryType> strip() {
        return LedSettings.strip(context().build());
    }

    private Component status() {
        final DroneContext context = context();
        // With neither a drone nor a live tune, the installed/missing check would mean nothing, so
        // a neutral message is shown instead.
        if (!context.hasDrone() && !tune().live()) {
            return Component.translatable("propwash.ui.led.no_drone");
        }
        // The message names the installed strip type and its LED count.
        return strip().map(t -> Component.translatable("propwash.ui.led.installed",
                        Component.translatable(t.translationKey()), t.ledCount))
                .orElseGet(() -> Component.translatable("propwash.ui.led.missing"));
    }

    private Component description() {
        final LedSettings settings = settings();
        final Component mode = Component.translatable("propwash.ui.led.desc." + settings.mode().key());
        final Component headlight = Component.translatable(
                settings.headlight() ? "propwash.ui.led.headlight_desc" : "propwash.ui.led.headlight_off");
        final Component toggle = Component.translatable("propwash.ui.led.switch_hint",
                Component.translatable(SwitchFunction.LEDS_OFF.translationKey()),
                FunctionKeys.keyLabel(SwitchFunction.LEDS_OFF));
        // Mode, headlight and the LEDS_OFF switch hint are joined as three paragraphs separated by
        // blank lines.
        return Component.empty().append(mode).append("\n\n")
                .append(headlight).append("\n\n").append(toggle);
    }

    /**
     * What the strip does in the world: whether LambDynamicLights is present, plus a note when a
     * shader pack is active.
     */
    private Component worldText() {
        final Component real = Component.translatable(LambDynamicLightsCompat.present()
                ? "propwash.ui.led.world.ldl_present" : "propwash.ui.led.world.ldl_missing");
        // A shader-pack note is added when a pack is active, checked with the current time.
        if (IrisCompat.shaderPackActive(Util.getNanos())) {
            return Component.empty().append(real).append("\n\n")
                    .append(Component.translatable("propwash.ui.led.world.shaders"));
        }
        return real;
    }

    @Override
    public void resetDefaults() {
        // Removing every LED key brings each value back to its default, since an absent key means
        // default.
        tune().update(t -> {
            final var out = new TreeMap<>(t);
            LedSettings.KEYS.forEach(out::remove);
            return out;
        }, false);
        // A rebuild refreshes the widgets, the colour row's active state and the text heights.
        host.rebuild();
    }

    /**
     * One swatch per {@link LedColor}, filled with the colour itself. A click picks a swatch; the
     * left and right keys step through the colours.
     */
    static final class ColorRow extends PanelWidget {

        private final int labelWidth;
        private final Supplier<LedColor> getter;
        private final Consumer<LedColor> setter;

        ColorRow(final int x, final int y, final int width, final int height, final Component label, final int labelWidth,
                final Supplier<LedColor> getter, final Consumer<LedColor> setter) {
            super(x, y, width, height, label);
            // Capped so a wide label cannot push the swatches off the row.
            this.labelWidth = Math.max(0, Math.min(labelWidth, width - SWATCH - 12));
            this.getter = getter;
            this.setter = setter;
        }

        private int cell() {
            final int available = width - labelWidth;
            // The space after the label is split evenly among the colours, at most 14 and at least
            // 6 px per cell; for example, 184 px shared by 8 colours would give 23, capped to 14.
            return Math.max(SWATCH / 2, Math.min(14, available / LedColor.values().length));
        }

        int indexAt(final double mouseX) {
            final int cell = cell();
            // floor() makes clicks on the label negative; those, and clicks past the last cell,
            // give -1.
            final int index = (int) Math.floor((mouseX - getX() - labelWidth) / cell);
            return index >= 0 && index < LedColor.values().length ? index : -1;
        }

        public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
            final int index = indexAt(event.x());
            if (index >= 0) {
                // Only a click on a swatch changes the colour; a click on the label does nothing.
                setter.accept(LedColor.values()[index]);
            }
        }

        public boolean keyPressed(final KeyEvent event) {
            final LedColor[] values = LedColor.values();
            final int current = getter.get().ordinal();
            if (event.isLeft()) {
                // Adding values.length before the modulo stops the index from going negative, so
                // left from the first colour wraps to the last.
                setter.accept(values[(current + values.length - 1) % values.length]);
                return true;
            }
            if (event.isRight()) {
                setter.accept(values[(current + 1) % values.length]);
                return true;
            }
            // Other keys are left unhandled for the surrounding screen.
            return false;
        }

        protected void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
            final WidgetState state = state();
            ThemedWidgets.label(g, font(), getMessage(), getX(), getY(), height, labelWidth, state);
            final int cell = cell();
            // The swatch is 2 px smaller than its cell, leaving a gap, and it never grows taller
            // than the row.
            final int size = Math.min(cell - 2, height - 2);
            final int y0 = getY() + (height - size) / 2;
            final LedColor selected = getter.get();
            // The hover index is only computed while the mouse is over the widget.
            final int hovered = isHovered() ? indexAt(mouseX) : -1;
            for (final LedColor color : LedColor.values()) {
                final int x0 = getX() + labelWidth + color.ordinal() * cell;
                final boolean chosen = color == selected;
                // Border priority: grey when inactive, gold for the chosen colour, translucent
                // white when hovered, otherwise dark grey.
                final int border = !active ? 0xFF383838
                        : chosen ? 0xFFFFBB00
                        : hovered == color.ordinal() ? 0xA0FFFFFF : 0xFF4C4C4C;
                g.fill(x0, y0, x0 + size, y0 + size, border);
                // The swatch is filled with the colour itself.
                final int fill = active ? 0xFF000000 | color.rgb() : 0xFF262626;
                // A 2 px inset on the chosen swatch makes its gold border thicker.
                final int inset = chosen ? 2 : 1;
                g.fill(x0 + inset, y0 + inset, x0 + size - inset, y0 + size - inset, fill);
            }
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput output) {
            // Narration reads the label followed by the translated name of the current colour.
            output.add(NarratedElementType.TITLE,
                    Component.empty().append(getMessage()).append(": ")
                            .append(Component.translatable(getter.get().translationKey())));
        }
    }
}
