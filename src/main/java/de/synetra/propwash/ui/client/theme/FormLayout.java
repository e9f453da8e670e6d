package de.synetra.propwash.ui.client.theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * <p>Single-source layout for settings forms: sections, sizing, and the column flow are declared
 * once and drive widget bounds, section headers, and the scroll content height. Layout is a
 * pure function of the recorded steps, first at the responsive column count derived from the
 * width. When a placed control no longer fits its column beside its label, `fit()` replays the
 * same steps in a single, wider column.</p>
 */
public final class FormLayout {

	private final int left;
	private final int top;
	private final int available;
	private final List<Step> steps = new ArrayList<>();
	private final List<Section> sections = new ArrayList<>();

	private int columns;
	private int columnWidth;
	private int y;
	private int column;
	/**
	 * Once set, fit() never re-checks widths. Widgets placed later are laid out but not measured.
	 */
	private boolean fitted;

	/** A recorded layout action; replayed verbatim when the width needs are settled. */
	private record Step(@Nullable Component section, @Nullable AbstractWidget widget, boolean wide, int space, int height) {
	}

	private record Section(Component title, int y) {
	}

	public FormLayout(final int x, final int y, final int width) {
		this(x, y, width, Metrics.columns(width));
	}

	/** Pin the column count instead of deriving it from the width. */
	public FormLayout(final int x, final int y, final int width, final int columns) {
		this.left = x;
		this.top = y;
		this.y = y;
		this.available = width;
		// Clamped so a zero or negative count still yields one column.
		this.columns = Math.max(1, columns);
		this.columnWidth = Metrics.columnWidth(width, this.columns);
	}

	public int left() {
		return left;
	}

	public int columns() {
		return columns;
	}

	public int columnWidth() {
		return columnWidth;
	}

	/** Content width: the span from `left` to the last column's right edge. */
	public int width() {
		return columns * columnWidth + (columns - 1) * Metrics.GAP;
	}

	public int columnX(final int column) {
		return left + column * (columnWidth + Metrics.GAP);
	}

	/** Y of the next free row, past a half-filled current row. */
	public int cursor() {
		// A half-filled row counts as used, so anything placed next starts below it.
		return column == 0 ? y : y + Metrics.ROW_HEIGHT;
	}

	/** Insert a section header into the flow, closing a half-filled row. */
	public FormLayout section(final Component title) {
		// Each step is applied immediately, so bounds are usable at once. fit() may still move
		// every widget.
		steps.add(new Step(title, null, false, 0, 0));
		applySection(title);
		return this;
	}

	/** Place a control in the next grid cell. */
	public <T extends AbstractWidget> T place(final T widget) {
		steps.add(new Step(null, widget, false, 0, 0));
		applyWidget(widget, false, 0);
		return widget;
	}

	/** Place a control spanning the full form width on its own row. */
	public <T extends AbstractWidget> T placeWide(final T widget) {
		steps.add(new Step(null, widget, true, 0, 0));
		applyWidget(widget, true, 0);
		return widget;
	}

	/** Place a full-width control with an explicit height. */
	public <T extends AbstractWidget> T placeWide(final T widget, final int height) {
		steps.add(new Step(null, widget, true, 0, height));
		applyWidget(widget, true, height);
		return widget;
	}

	public void endRow() {
		steps.add(new Step(null, null, false, 0, 0));
		applyEndRow();
	}

	/** Vertical gap; closes a half-filled row. */
	public void space(final int pixels) {
		steps.add(new Step(null, null, false, pixels, 0));
		// The half-filled row is closed first, then the gap is added below it.
		applyEndRow();
		y += pixels;
	}

	/** The layout's bottom (resolving the single-column fallback) — scroll content height. */
	public int bottom() {
		fit();
		return cursor();
	}

	/** Settle the width needs; replays the layout at single-column width when required. Idempotent. */
	public void fit() {
		if (fitted) {
			return;
		}
		fitted = true;
		final Font font = Minecraft.getInstance().font;
		int widest = 0;
		for (final Step step : steps) {
			// Wide controls span the whole form, so they never force the single-column fallback.
			if (step.widget() != null && !step.wide()) {
				widest = Math.max(widest, needed(font, step.widget()));
			}
		}
		if (widest <= columnWidth) {
			return;
		}
		columns = 1;
		// The widest need is raised to COLUMN_MAX and limited by the available width. With 500 px
		// available, a need of 310 gives 310, a need of 200 gives 280, and 250 px available gives
		// 250.
		columnWidth = Math.max(1, Math.min(available, Math.max(Metrics.COLUMN_MAX, widest)));
		replay();
	}

	/**
	 * Minimum cell width a control needs to keep its split layout on one line: label, gap, and
	 * the value column ({@link LabeledValue#themeValue()} or the split message's value text plus
	 * room for the control, at least {@link Metrics#CONTROL_MIN}). Unsplit messages need their
	 * text plus padding.
	 */
	public static int needed(final Font font, final AbstractWidget widget) {
		final Component message = widget.getMessage();
		final ThemeText.Split split = widget instanceof LabeledValue labeled
				? new ThemeText.Split(labeled.themeLabel(), labeled.themeValue())
				: ThemeText.splitLabel(message);
		if (split == null) {
			// An unsplit message needs its text plus 12 px.
			return font.width(message) + 12;
		}
		final int control = Math.max(
				Metrics.CONTROL_MIN,
				font.width(split.value()) + 18 + 8
		);
		return font.width(split.label()) + Metrics.LABEL_GAP + 2 + control;
	}

	/** Re-run the recorded steps from scratch — used by `fit()` after switching to one column. */
	private void replay() {
		// Cleared because applySection() adds every header again during the replay.
		sections.clear();
		y = top;
		column = 0;
		for (final Step step : steps) {
			if (step.section() != null) {
				applySection(step.section());
			} else if (step.widget() != null) {
				applyWidget(step.widget(), step.wide(), step.height());
			} else {
				applyEndRow();
				y += step.space();
			}
		}
	}

	private void applySection(final Component title) {
		applyEndRow();
		// No gap before a section that sits at the very top.
		if (y > top) {
			y += Metrics.SECTION_GAP;
		}
		sections.add(new Section(title, y));
		y += Metrics.SECTION_HEIGHT;
	}

	private void applyWidget(final AbstractWidget widget, final boolean wide, final int height) {
		if (wide) {
			applyEndRow();
			final int tall = Math.max(Metrics.CONTROL_HEIGHT, height);
			widget.setRectangle(width(), tall, left, y);
			// A taller control pushes the next row down by its extra height. At height 40 the row
			// advances 16 + 26 = 42.
			y += Metrics.ROW_HEIGHT + tall - Metrics.CONTROL_HEIGHT;
			return;
		}
		widget.setRectangle(columnWidth, Metrics.CONTROL_HEIGHT, columnX(column), y);
		// After the last column the row wraps and the cursor moves down one stride.
		if (++column >= columns) {
			column = 0;
			y += Metrics.ROW_HEIGHT;
		}
	}

	private void applyEndRow() {
		if (column != 0) {
			column = 0;
			y += Metrics.ROW_HEIGHT;
		}
	}

	public void extract(final GuiGraphicsExtractor g, final Font font) {
		extract(g, font, 0);
	}

	/** Draw all section headers, translated by `offsetY` (scrolled content). */
	public void extract(final GuiGraphicsExtractor g, final Font font, final int offsetY) {
		// Forces fit() so headers are drawn at their final positions.
		fit();
		for (final Section section : sections) {
			ThemeDraw.sectionTitle(g, font, section.title(), left, section.y() + offsetY, width());
		}
	}
}
