package de.synetra.propwash.ui.client.tab;

import de.synetra.propwash.sim.Axis;
import de.synetra.propwash.ui.TuneKeys;
import de.synetra.propwash.ui.TuneParam;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.ui.client.TuneHost;
import de.synetra.propwash.ui.client.TuneModel;
import de.synetra.propwash.ui.client.UiConfig;
import de.synetra.propwash.ui.client.config.ConfigTab;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.ChoiceButton;
import de.synetra.propwash.ui.client.widget.NumberSpinner;
import de.synetra.propwash.ui.client.widget.ScrollPanel;
import de.synetra.propwash.ui.client.widget.ValueSlider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Shared building blocks for configurator categories: register widgets on the screen, wire knobs to {@link
 * TuneModel}, and manage the body's vertical scrolling.
 */
public abstract class UiTab extends ConfigTab {

	/** Form layout: rows of 16 px, fields 14 px tall. */
	protected static final int ROW = 16;
	protected static final int FIELD = 14;

	/** Gap between a left-aligned label and the control that follows it. */
	private static final int LABEL_PADDING = 6;

	/** Standalone context for tabs shown by any non-{@link TuneHost} host. */
	private @Nullable TuneModel fallbackTune;
	private @Nullable DroneContext fallbackContext;

	/** The live model from the host when available, else a default standalone model. */
	protected TuneModel tune() {
		// A TuneHost supplies the live model. Any other host gets one detached model, built on
		// first use and then reused, so edits persist while this tab exists.
		if (host instanceof TuneHost screen) {
			return screen.tune();
		}
		if (fallbackTune == null) {
			// Built from context(), so the craft is resolved before the model exists. The defaults
			// come from the config at that moment.
			fallbackTune = TuneModel.detached(context().build(), UiConfig.get().defaultTune);
		}
		return fallbackTune;
	}

	/** The craft and scene from the host (live tab) or a fresh world resolve (anywhere else). */
	protected DroneContext context() {
		if (host instanceof TuneHost screen) {
			return screen.context();
		}
		if (fallbackContext == null) {
			// Resolved once and cached. Later world changes are not picked up by this tab.
			fallbackContext = DroneContext.resolve(Minecraft.getInstance());
		}
		return fallbackContext;
	}

	protected Font font() {
		return host.font();
	}

	/** Ask the host screen to rebuild its tab bodies. */
	void requestRebuild() {
		host.rebuild();
	}

	/** Flash a status line on the host footer; a no-op for non-{@link ConfiguratorScreen} hosts. */
	protected void flash(Component message, int color) {
		if (host instanceof ConfiguratorScreen screen) {
			screen.flash(message, color);
		}
	}

	/** The body's vertical scroller (set in {@link #beginScroll}). */
	protected @Nullable ScrollPanel scroll;

	/** Vertical scroll offset, kept across widget rebuilds. */
	protected double scrollOffset;

	/**
	 * Start a vertically scrolling body: creates the tab's {@link ScrollPanel} over the body box at the saved offset.
	 * Widgets added via {@link #add} join the panel.
	 */
	protected ScrollPanel beginScroll() {
		// Opens at the saved offset so a rebuild keeps the scroll position. Call this before
		// add(); widgets added earlier never join the panel.
		scroll = new ScrollPanel(x, y, width, height, scrollOffset);
		return scroll;
	}

	/** Register the full scrollable content height once the body is laid out, and remember the resulting offset. */
	protected void endScroll(int contentHeight) {
		if (scroll != null) {
			scroll.setContentHeight(contentHeight);
			// Read back after the content height is set, so the saved offset is whatever the panel
			// settled on for the new height.
			scrollOffset = scroll.offset();
		}
	}

	/** Whether the body manages its own vertical scrolling. */
	@Override
	public boolean scrollsItself() {
		return scroll != null;
	}

	/** More content sits above / below the current scroll offset. */
	@Override
	public boolean contentAbove() {
		return scroll != null && scroll.offset() > 0;
	}

	@Override
	public boolean contentBelow() {
		return scroll != null && scroll.offset() < scroll.maxOffset();
	}

	/** Whether the scroll offset is aligned to a row. */
	@Override
	public boolean rowSnapped() {
		return scroll != null && scroll.snapped();
	}

	@Override
	public int clipBottom() {
		// With no panel there is no clipping, hence the maximum int.
		return scroll != null ? scroll.clipBottom() : Integer.MAX_VALUE;
	}

	/** Content top edge: the viewport top when scrolling, the box top otherwise. */
	protected int top() {
		return scroll != null ? scroll.top() : y;
	}

	/** Content width: the scroll panel's inner width when scrolling, the full body otherwise. */
	protected int innerWidth() {
		return scroll != null ? scroll.innerWidth() : width;
	}

	@Override
	public boolean mouseScrolled(final double mx, final double my, final double hDelta, final double vDelta) {
		// Consumed only when the cursor is over the panel and the panel actually moved. Otherwise
		// false lets other handlers take the wheel.
		if (scroll != null && scroll.rect().containsPoint((int) mx, (int) my) && scroll.scroll(vDelta)) {
			scrollOffset = scroll.offset();
			return true;
		}
		return false;
	}

	@Override
	public boolean reveal(final AbstractWidget widget) {
		if (scroll != null && scroll.reveal(widget)) {
			scrollOffset = scroll.offset();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
		// Double clicks are treated like single clicks.
		return scroll != null && scroll.mouseClicked(event.x(), event.y());
	}

	@Override
	public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
		if (scroll != null && scroll.mouseDragged(event.y())) {
			scrollOffset = scroll.offset();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(final MouseButtonEvent event) {
		if (scroll != null) {
			scroll.mouseReleased();
		}
		// Always false, so the release still reaches other listeners after ending a drag.
		return false;
	}

	/** Draw the tab's scrollbar (no-op without a scroll panel). */
	protected void extractScrollbar(final GuiGraphicsExtractor g) {
		if (scroll != null) {
			scroll.extractScrollbar(g);
		}
	}

	/** Register a widget on the host and, when the body scrolls, on the scroll panel. */
	protected <T extends AbstractWidget> T add(final T widget) {
		// Always registered on the host. The panel only sees widgets added after beginScroll().
		host.addWidget(widget);
		if (scroll != null) {
			scroll.add(widget);
		}
		return widget;
	}

	/** Component shorthand for building labels in a form row. */
	protected static Component tr(final String key, final Object... args) {
		return Component.translatable(key, args);
	}

	/** Localized label for a registry tuning key ({@code propwash.ui.tune.<key>}). */
	public static MutableComponent label(final String tuneKey) {
		return Component.translatable("propwash.ui.tune." + tuneKey);
	}

	/**
	 * Hover tooltip for a tuning row ({@code propwash.ui.tune.<key>.tip}), with a reset hint; `null` when the key's tip
	 * is missing. The label comes first in the accent color, then the description, then the muted hint.
	 */
	public static @Nullable Tooltip tip(final String tuneKey) {
		final String key = "propwash.ui.tune." + tuneKey + ".tip";
		if (!Language.getInstance().has(key)) {
			return null;
		}
		return Tooltip
				.create(Component.empty()
								.append(ThemeText.accent(label(tuneKey)))
								.append("\n")
								.append(Component.translatable(key))
								.append("\n")
								.append(ThemeText.muted(Component.translatable("propwash.ui.hint.reset"))));
	}

	/** Localized name of an enum value ({@code propwash.ui.enum.<class>.<constant>}). */
	public static Component enumName(final Enum<?> constant) {
		// Locale.ROOT keeps keys stable under any default locale. Otherwise a language with
		// special casing could rewrite letters in the key.
		return Component.translatable(
				"propwash.ui.enum." +
						constant.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT) +
						"." +
						constant.name().toLowerCase(Locale.ROOT)
		);
	}

	/** Format a parameter value for display: localized enum/bool name, "Off", or number plus unit. */
	public static String format(final TuneParam p, final double value) {
		if (p.kind() == TuneParam.Kind.ENUM) {
			final List<? extends Enum<?>> constants = p.constants();
			// Rounds to the nearest constant and clamps into range. With 3 constants, 2.6 gives 2
			// and -1 gives 0. For an empty list the index is 0 but is never used.
			final int i = (int) Math.max(0, Math.min(constants.size() - 1, Math.rint(value)));
			return constants.isEmpty() ? "" : enumName(constants.get(i)).getString();
		}
		if (p.kind() == TuneParam.Kind.BOOL) {
			// Values of 0.5 and above count as on.
			return Component.translatable(value >= 0.5 ? "propwash.ui.value.on" : "propwash.ui.value.off").getString();
		}
		// Off is checked before number formatting, so an Off value never shows with its unit.
		if (p.isOff(value)) {
			return Component.translatable("propwash.ui.value.off").getString();
		}
		final String number = p.formatNumber(value);
		final String unit = p.unit();
		if (unit.isEmpty()) {
			return number;
		}
		// Percent and degree attach directly, as in "50%". Other units get a space, as in "12 x".
		return (!unit.equals("%") && !unit.equals("\u00b0")) ? number + " " + unit : number + unit;
	}

	/** Width of the label column for a group of left-aligned rows: longest label, padded, capped at 5/8 of the column. */
	protected int labelWidth(final List<String> tuneKeys, final int columnWidth) {
		int widest = 0;
		for (final String key : tuneKeys) {
			widest = Math.max(widest, font().width(label(key)));
		}
		// Integer cap at 5/8 of the column. A 200 px column caps labels at 125 px, even if a label
		// is wider.
		return Math.min(widest + LABEL_PADDING, columnWidth * 5 / 8);
	}

	/** Adds a labeled slider for a continuous parameter. "Off"-allowing parameters map Off to their slider minimum. */
	protected ValueSlider slider(final String key, final int x, final int y, final int width, final int labelWidth) {
		final TuneParam p = TuneModel.param(key);
		final ValueSlider s = new ValueSlider(
				x, y, width, FIELD, label(key), labelWidth,
				p.sliderMin(), p.max(), p.step(),
				() -> {
					final double v = tune().value(key);
					// The slider cannot show Off, so Off is drawn at the slider minimum.
					return p.isOff(v) ? p.sliderMin() : v;
				},
				v -> tune().set(key, v),
				() -> {
					final double d = tune().defaultValue(key);
					return p.isOff(d) ? p.sliderMin() : d;
				},
				v -> format(p, p.sanitize(v)));
		// When Off is allowed, the typed range starts at display(0) instead of the minimum.
		s.typed(p::fromDisplay, p.display(p.allowOff() ? 0.0 : p.min()), p.display(p.max()), p.displayDecimals() > 0);
		s.setTooltip(tip(key));
		return add(s);
	}

	/** Adds a labeled spinner for a numeric parameter. */
	protected NumberSpinner spinner(final String key, final int x, final int y, final int width) {
		final TuneParam p = TuneModel.param(key);
		final NumberSpinner s = new NumberSpinner(
				x, y, width, FIELD, label(key),
				() -> tune().value(key),
				n -> tune().step(key, n),
				v -> tune().set(key, v),
				() -> tune().defaultValue(key),
				v -> p.formatNumber(v),
				p::fromDisplay,
				p.step() * 0.001
		);
		s.range(p.display(p.min()), p.display(p.max()));
		// Parameters shown without decimals accept only whole numbers.
		if (p.displayDecimals() == 0) {
			s.integers();
		}
		s.setTooltip(tip(key));
		return add(s);
	}

	/** Adds a labeled cycling selector for an integer/enum parameter. {@code afterChange} runs after a user edit. */
	protected ChoiceButton<Integer> choice(
			final String key, final int x, final int y, final int width, final int labelWidth, final Runnable afterChange
	) {
		final TuneParam p = TuneModel.param(key);
		final List<Integer> values = new ArrayList<>();
		// Options run from 0 to the truncated maximum, inclusive. A max of 3.0 gives 0, 1, 2, 3.
		for (int i = 0; i <= (int) p.max(); i++) {
			values.add(i);
		}
		final ChoiceButton<Integer> c = new ChoiceButton<>(
				x, y, width, FIELD, label(key), labelWidth,
				values,
				() -> tune().choice(key),
				v -> {
					tune().set(key, v);
					// Runs after the value is stored, so the callback sees the new value.
					afterChange.run();
				},
				v -> Component.literal(format(p, v)),
				() -> (int) Math.rint(tune().defaultValue(key))
		);
		c.setTooltip(tip(key));
		return add(c);
	}

	/** Adds a labeled On/Off toggle for a boolean parameter. */
	protected ChoiceButton<Boolean> toggle(final String key, final int x, final int y, final int width, final int labelWidth) {
		final ChoiceButton<Boolean> c = ChoiceButton.toggle(
				x, y, width, FIELD, label(key), labelWidth,
				() -> tune().flag(key),
				v -> tune().set(key, v ? 1 : 0),
				v -> Component.translatable(v ? "propwash.ui.value.on" : "propwash.ui.value.off"),
				() -> tune().defaultValue(key) >= 0.5
		);
		c.setTooltip(tip(key));
		return add(c);
	}

	/** Draws a section header at {@code x}, {@code y} spanning {@code width}. */
	protected void section(final GuiGraphicsExtractor g, final Component title, final int x, final int y, final int width) {
		ThemeDraw.sectionTitle(g, font(), title, x, y, width);
	}

	/** Localized axis name for an axis index. */
	protected static String axisLabel(final int axis) {
		// The index must lie within Axis.values(); anything else throws.
		return Component.translatable("propwash.ui.axis." + TuneKeys.axisName(Axis.values()[axis])).getString();
	}

}
