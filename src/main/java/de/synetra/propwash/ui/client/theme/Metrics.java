package de.synetra.propwash.ui.client.theme;

/**
 * <p>Named sizing scale for the propwash widgets. Every magic number used by more than one widget lives
 * here so layout and draw constants have a single home.</p>
 */
public final class Metrics {

	private Metrics() {
	}

	/** 1px surface border (controls, panels, scrollbar lane). */
	public static final int BORDER = 1;

	/** Standard widget inset: label offsets, content margins, gaps from the panel edge. */
	public static final int PADDING = 6;

	/** Column gap: two-column form flow, label-to-value gap. */
	public static final int GAP = 6;

	/** Minecraft font line height — text centering. */
	public static final int TEXT_HEIGHT = 8;

	/** Content line step. */
	public static final int LINE_HEIGHT = 10;

	/** Compressed line step. */
	public static final int SMALL_LINE_HEIGHT = 7;

	/** Form rows: controls, toggles, search fields, tune param rows, value readouts. */
	public static final int CONTROL_HEIGHT = 14;

	/** Action buttons. */
	public static final int BUTTON_HEIGHT = 20;

	/** Row stride of the form flow. */
	public static final int ROW_HEIGHT = 16;

	/** Table row stride. */
	public static final int TABLE_ROW = 16;

	/** Table header band. */
	public static final int TABLE_HEADER = 11;

	/** Section title band: header + rule + gap before the first row. */
	public static final int SECTION_HEIGHT = 14;

	/** Extra gap before every section after the first. */
	public static final int SECTION_GAP = 6;

	/** Panel title band above a framed panel. */
	public static final int PANEL_TITLE_HEIGHT = 12;

	/** Screen header band. */
	public static final int HEADER_HEIGHT = 24;

	/** Subheader band. */
	public static final int SUBHEADER_HEIGHT = 14;

	public static final int FOOTER_HEIGHT = HEADER_HEIGHT;

	/** Sidebar/list row stride. */
	public static final int SIDEBAR_ROW = ROW_HEIGHT;

	/** Scrollbar lane width. */
	public static final int SCROLLBAR_WIDTH = 3;

	/** Gap between scroll content and the scrollbar lane. */
	public static final int CONTENT_INSET = PADDING;

	/** Mouse-wheel step per notch. */
	public static final int SCROLL_STEP = 18;

	/** Split-layout key column clamp bounds. */
	public static final int LABEL_MIN = 64;
	public static final int LABEL_MAX = 140;

	/** Breathing gap between the key column text and the value column. */
	public static final int LABEL_GAP = 4;

	/** Minimum value-column width kept by the split layout. */
	public static final int CONTROL_MIN = 40;

	/** Form column width bounds. */
	public static final int COLUMN_MIN = 190;
	public static final int COLUMN_MAX = 280;

	/** Width of each spinner arrow zone. */
	public static final int ARROW_WIDTH = 9;

	/** Toggle pill geometry. */
	public static final int TOGGLE_WIDTH = 20;
	public static final int TOGGLE_HEIGHT = 10;

	/** Checkbox box size. */
	public static final int CHECK_SIZE = 10;

	/** Slider handle and track inset. */
	public static final int SLIDER_HANDLE = 4;

	public static final int SLIDER_INSET = 4;

	/** Validation LED size. */
	public static final int LED_SIZE = 7;

	/** Item icon sprite size. */
	public static final int ICON_SPRITE = 13;

	/**
	 * <p>Shared label column width for a row: 11/20 of the row clamped to {@link #LABEL_MIN}..{@link #LABEL_MAX},
	 * leaving at least {@link #CONTROL_MIN} for the control and never negative.</p>
	 */
	public static int labelWidth(final int rowWidth) {
		// Widened to long so the multiply cannot overflow. Row 200 gives 110; row 100 gives 55,
		// raised to 64; row 400 gives 220, capped at 140.
		final int preferred = Math.clamp((long) rowWidth * 11 / 20, LABEL_MIN, LABEL_MAX);
		// CONTROL_MIN always wins over the label. Row 80 gives 40, and rows under 40 px give 0.
		return Math.max(0, Math.min(preferred, rowWidth - CONTROL_MIN));
	}

	/**
	 * <p>Per-row split width: prefer the shared {@link #labelWidth(int)} (so siblings stay aligned), but
	 * grow toward the label's needed width while that still leaves {@link #CONTROL_MIN} on the right.</p>
	 */
	public static int labelWidth(final int rowWidth, final int textWidth) {
		final int base = labelWidth(rowWidth);
		// Label text plus LABEL_GAP plus 2 px.
		final int needed = textWidth + LABEL_GAP + 2;
		if (needed <= base) {
			return base;
		}
		// Never below the shared width. With row 200 and text 120: base 110, needed 126, so 126,
		// since 160 is still left over.
		return Math.max(base, Math.min(needed, rowWidth - CONTROL_MIN));
	}

	/**
	 * <p>Like {@link #labelWidth(int, int)} but also reserving {@code controlNeed} px for a right-hand
	 * control, shrinking the label no further than its needed width.</p>
	 */
	public static int labelWidth(final int rowWidth, final int textWidth, final int controlNeed) {
		int width = labelWidth(rowWidth, textWidth);
		final int needed = textWidth + LABEL_GAP + 2;
		// Shrinks only a label wider than its text needs, and never below that need.
		if (rowWidth - width < controlNeed && width > needed) {
			width = Math.max(needed, rowWidth - controlNeed);
		}
		return width;
	}

	/** Whether a row is wide enough for a separate label column. */
	public static boolean hasLabelColumn(final int rowWidth) {
		// 64 + 4 + 40 = 108 px at minimum.
		return rowWidth >= LABEL_MIN + LABEL_GAP + CONTROL_MIN;
	}

	/** Vertically centered text position inside a control row. */
	public static int textY(final int top, final int height) {
		// Integer centering: top 0 and height 14 give 3.
		return top + (height - TEXT_HEIGHT) / 2;
	}

	/** Column count for a form that is `width` px wide: two once {@link #COLUMN_MIN}-wide columns fit. */
	public static int columns(final int width) {
		// Two columns from 2 × 190 + 6 = 386 px.
		return width >= 2 * COLUMN_MIN + GAP ? 2 : 1;
	}

	/** Width of one of `columns` equal form columns across `width` px (gap-compensated, capped). */
	public static int columnWidth(final int width, final int columns) {
		final int cols = Math.max(1, columns);
		// 500 px over 2 columns gives 247. 800 px gives 397, capped at 280. The result is at least
		// 1 for tiny or negative widths.
		return Math.max(1, Math.min(COLUMN_MAX, (width - (cols - 1) * GAP) / cols));
	}

	/**
	 * <p>Cursor-follow fraction for a slider handle on a track inset by {@link #SLIDER_INSET} per side,
	 * so the handle's center tracks the cursor.</p>
	 */
	public static double sliderFraction(final double mouseX, final int trackLeft, final int trackWidth) {
		// A span of at least 1 prevents division by zero on tracks narrower than both insets.
		final double span = Math.max(1.0, trackWidth - 2.0 * SLIDER_INSET);
		return Math.clamp((mouseX - trackLeft - SLIDER_INSET) / span, 0.0, 1.0);
	}

	/** Handle center x for a track spanning {@code trackWidth} px with {@link #SLIDER_INSET} px inset per side. */
	public static int sliderHandleCenter(final int trackLeft, final int trackWidth, final double fraction) {
		// NaN or infinite fractions place the handle at the left end.
		final double f = Double.isFinite(fraction) ? Math.clamp(fraction, 0.0, 1.0) : 0.0;
		return trackLeft + SLIDER_INSET + (int) Math.round(f * Math.max(0, trackWidth - 2 * SLIDER_INSET));
	}
}
