package de.synetra.propwash.ui.client.theme;

import de.synetra.propwash.ui.ChromeLayout;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Drawing primitives for the theme.
 *
 * <p>Covers chrome ({@link #backdrop}, {@link #window}, {@link #headerBar}, {@link #footerBar},
 * {@link #panel}, the title treatments), form widgets ({@link #button}, {@link #field}, {@link #toggle},
 * {@link #checkbox}, {@link #sliderTrack}, {@link #scrollbar}), and small recipes ({@link #cycleArrows},
 * {@link #previewStage}, {@link #headerSubtitle}, {@link #badge}, {@link #selection}, {@link #valueBar}).
 */
public final class ThemeDraw {
	/** Pixel height of the reserved {@code more ↓} hint row. */
	public static final int MORE_BELOW_HEIGHT = 10;

	/**
	 * Button form. They differ only in face treatment; dimensions are identical.
	 *
	 * <ul>
	 *   <li>{@link #NORMAL} secondary/neutral action: quiet dark face.</li>
	 *   <li>{@link #PRIMARY} the committing action: accent face, dark text.</li>
	 *   <li>{@link #DANGER} destructive actions: red face.</li>
	 * </ul>
	 */
	public enum ButtonStyle {
		NORMAL,
		PRIMARY,
		DANGER
	}

	private ThemeDraw() {
	}

	/**
	 * A filled box with its four corner pixels clipped, painted in three fills. Boxes too small to clip
	 * fall back to a plain {@code fill}.
	 */
	public static void box(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
		// Below 3px on either axis there is no body left between the clipped corners, so the box
		// is drawn square. For a 10x6 box at the origin, the centre fill covers columns 1..9 at
		// full height and the side strips cover rows 1..5, which leaves the four corner pixels
		// empty.
		if (x1 - x0 < 3 || y1 - y0 < 3) {
			g.fill(x0, y0, x1, y1, color);
			return;
		}
		g.fill(x0 + 1, y0, x1 - 1, y1, color);
		g.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
		g.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
	}

	/** Corner-clipped 1px outline drawn inside the bounds; degrades to a plain outline on tiny boxes. */
	public static void boxOutline(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
		if (x1 - x0 < 3 || y1 - y0 < 3) {
			g.outline(x0, y0, x1 - x0, y1 - y0, color);
			return;
		}
		// Top and bottom edges skip the corner columns and the side edges skip the corner rows, so
		// the four corner pixels stay unpainted, matching box().
		g.fill(x0 + 1, y0, x1 - 1, y0 + 1, color);
		g.fill(x0 + 1, y1 - 1, x1 - 1, y1, color);
		g.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
		g.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
	}

	/** Clipped outer border plus inner fill: fields, toggle tracks, checkboxes. */
	public static void framedBox(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int fill, int border) {
		box(g, x0, y0, x1, y1, border);
		// Only fill the interior when there is at least one pixel inside the border.
		if (x1 - x0 > 2 && y1 - y0 > 2) {
			g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, fill);
		}
	}

	/**
	 * Notice frame with a left accent stripe. The caller's alpha applies to panel, border and accent
	 * alike, with a floor of 16 so a faded notice never disappears entirely.
	 */
	public static void notice(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int accent, float alpha) {
		// Math.round(NaN) is 0, so a NaN alpha also lands on the floor of 16. For example, alpha
		// 0.5 gives 128, and the panel then uses round(128 * 0.94) = 120.
		int a = Math.max(16, Math.round(Math.clamp(alpha, 0.0f, 1.0f) * 255.0f));
		g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, Palette.withAlpha(0xFF222222, Math.round(a * 0.94f)));
		g.outline(x0, y0, x1 - x0, y1 - y0, Palette.withAlpha(0xFF4C4C4C, a));
		// A 2px stripe just inside the left outline.
		g.fill(x0 + 1, y0 + 1, x0 + 3, y1 - 1, Palette.withAlpha(accent, a));
	}

	/** Raised tile: a gray gradient square with a lighter top edge inside a dark clipped border. */
	public static void iconTile(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		box(g, x0, y0, x1, y1, 0xFF0B0B0B);
		if (x1 - x0 > 2 && y1 - y0 > 2) {
			g.fillGradient(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF6E6E6E, 0xFF505050);
			g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0xFF858585);
		}
	}

	/** Full-screen dimming. */
	public static void backdrop(GuiGraphicsExtractor g, int width, int height) {
		g.fill(0, 0, width, height, 0xC8060606);
	}

	/** The app window: a single flat panel with a one-pixel dark border around it. */
	public static void window(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		// The border lies one pixel outside the given bounds, so callers need a 1px margin around
		// the window.
		g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF0B0B0B);
		g.fill(x0, y0, x1, y1, 0xFF1A1A1A);
	}

	/** One quiet border around the window. */
	public static void windowBorder(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		g.outline(x0, y0, x1 - x0, y1 - y0, 0xFF383838);
	}

	/** Header bar with an accent rule along its bottom edge. */
	public static void headerBar(GuiGraphicsExtractor g, int x0, int y0, int x1, int height) {
		g.fill(x0, y0, x1, y0 + height, 0xFF252525);
		g.fill(x0, y0 + height - 1, x1, y0 + height, 0xFFFFBB00);
	}

	/** Second header tier inside the window: a quieter bar with a muted bottom rule. */
	public static void subHeaderBar(GuiGraphicsExtractor g, int x0, int y0, int x1, int height) {
		g.fill(x0, y0, x1, y0 + height, 0xFF202020);
		g.fill(x0, y0 + height - 1, x1, y0 + height, 0xFF383838);
	}

	/** Footer strip beneath the body with a muted top rule. */
	public static void footerBar(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		g.fill(x0, y0, x1, y1, 0xFF252525);
		g.fill(x0, y0, x1, y0 + 1, 0xFF383838);
	}

	/** Wrapped row count of a footer text at the given width, at least one. */
	public static int footerLines(Font font, FormattedText text, int limit) {
		// Math.max(1, limit) keeps split() away from a zero or negative width. Empty text still
		// reserves one row.
		return Math.max(1, font.split(text, Math.max(1, limit)).size());
	}

	/**
	 * Render a balanced wrapped status block, 10px per row, starting at the top given by
	 * {@link ChromeLayout#statusTop}.
	 */
	public static void footerText(GuiGraphicsExtractor g, Font font, FormattedText text, int x, int footerTop,
			int footerHeight, int limit, int color) {
		List<FormattedCharSequence> lines = ThemeText.balanced(font, text, Math.max(1, limit));
		int top = ChromeLayout.statusTop(footerTop, footerHeight, lines.size());
		for (int i = 0; i < lines.size(); i++) {
			// A fixed 10px pitch per row, matching the row count handed to statusTop().
			ThemeText.text(g, font, lines.get(i), x, top + i * 10, color);
		}
	}

	/** Side-rail chrome with a muted right edge. */
	public static void sidebar(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		g.fill(x0, y0, x1, y1, 0xFF202020);
		g.fill(x1 - 1, y0, x1, y1, 0xFF383838);
	}

	/** Width of the brand block drawn by {@link #brand}. */
	public static int brandWidth(Font font) {
		// Must stay in step with brand(): same bold label, the same 3px gap, then the suffix.
		// brandedTitleX() relies on this width.
		return font.width(Component.literal("PROPWASH").withStyle(ChatFormatting.BOLD)) + 3
				+ font.width("FPV");
	}

	/** Position every page uses for its heading after the brand block and the standard 10px separator. */
	public static int brandedTitleX(Font font, int x0) {
		// Matches brandedHeader(), which places the brand at x0 + 8 and the title 10px past the
		// brand's right edge.
		return x0 + 8 + brandWidth(font) + 10;
	}

	/** Brand block in the accent color. Returns its right edge in screen pixels. */
	public static int brand(GuiGraphicsExtractor g, Font font, int x, int y) {
		Component name = Component.literal("PROPWASH").withStyle(ChatFormatting.BOLD);
		ThemeText.text(g, font, name, x, y, 0xFFFFBB00);
		int right = x + font.width(name) + 3;
		ThemeText.text(g, font, "FPV", right, y, 0xFFB0B0B0);
		return right + font.width("FPV");
	}

	/**
	 * Paint the branded header: bar, brand block, separator and the pixel-clipped title. Returns the
	 * title's right edge.
	 */
	public static int brandedHeader(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int height,
			Component title, int titleRight) {
		headerBar(g, x0, y0, x1, height);
		// Text is centred on height - 1 so the accent rule on the bottom row is left out.
		int textY = Metrics.textY(y0, height - 1);
		int titleX = brand(g, font, x0 + 8, textY) + 10;
		// The separator inset is (height - 8) / 2 kept within 3..5. A 20px bar gives 5, and a 12px
		// bar gives 3.
		int inset = Math.max(3, Math.min(5, (height - 8) / 2));
		// The separator sits in the middle of the 10px gap before the title.
		verticalSeparator(g, titleX - 5, y0 + inset, y0 + height - 1 - inset);
		// Clamped to 0 when titleRight lies left of the title start, so nothing is drawn.
		int room = Math.max(0, titleRight - titleX);
		ThemeText.fitted(g, font, title, titleX, textY, room, 0xFFE8E8E8);
		// Returns the width actually drawn, so a clipped title reports its clipped edge.
		return titleX + ThemeText.fittedWidth(font, title, room);
	}

	/** Secondary header title after {@code x}: a separator plus the clipped subtitle. Returns its right edge. */
	public static int headerSubtitle(GuiGraphicsExtractor g, Font font, int x, int y0, int height,
			Component subtitle, int right) {
		// Uses the same inset rule as brandedHeader(), so both separators line up.
		int inset = Math.max(3, Math.min(5, (height - 8) / 2));
		verticalSeparator(g, x + 5, y0 + inset, y0 + height - 1 - inset);
		int room = Math.max(0, right - x - 10);
		ThemeText.fitted(g, font, subtitle, x + 10, Metrics.textY(y0, height - 1), room,
				0xFF969696);
		return x + 10 + ThemeText.fittedWidth(font, subtitle, room);
	}

	/** A panel: flat fill with a muted outline. */
	public static void panel(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		g.fill(x0, y0, x1, y1, 0xFF222222);
		g.outline(x0, y0, x1 - x0, y1 - y0, 0xFF383838);
	}

	/** A panel title strip: an accent tab on the left edge, a muted outline, and the clipped title. */
	public static void panelTitle(GuiGraphicsExtractor g, Font font, Component title, int x0, int y0, int x1) {
		int h = 12;
		g.fill(x0, y0, x1, y0 + h, 0xFF2B2B2B);
		g.fill(x0, y0, x0 + 2, y0 + h, 0xFFFFBB00);
		g.outline(x0, y0, x1 - x0, h, 0xFF383838);
		// The title starts 6px in and is clipped 4px short of the right edge.
		ThemeText.fitted(g, font, title, x0 + 6, y0 + 2, x1 - x0 - 10, 0xFFE8E8E8);
	}

	/** Accent section title plus a rule beneath it. */
	public static void sectionTitle(GuiGraphicsExtractor g, Font font, Component title, int x, int y, int width) {
		ThemeText.fitted(g, font, title, x, y, width, 0xFFFFBB00);
		separator(g, x, x + width, y + 10);
	}

	/** Horizontal hairline separator. */
	public static void separator(GuiGraphicsExtractor g, int x0, int x1, int y) {
		g.fill(x0, y, x1, y + 1, 0xFF383838);
	}

	/** Vertical line that splits a zone into regions. */
	public static void verticalSeparator(GuiGraphicsExtractor g, int x, int y0, int y1) {
		g.fill(x, y0, x + 1, y1, 0xFF4C4C4C);
	}

	/** The button-face color for a style and state. */
	public static int buttonFace(ButtonStyle style, WidgetState state, boolean selected) {
		// The check order sets precedence: inactive, then pressed, then selected, then hovered.
		// Only NORMAL reacts to selected.
		return switch (style) {
			case NORMAL -> {
				if (!state.active()) {
					yield 0xFF262626;
				}
				if (state.pressed()) {
					yield 0xFF2A2A2A;
				}
				if (selected) {
					yield 0xFF6B5210;
				}
				if (state.hovered()) {
					yield 0xFF434343;
				}
				yield 0xFF353535;
			}
			// Disabled brand is muted but keeps its hue.
			case PRIMARY -> {
				if (!state.active()) {
					yield 0xFF6B5210;
				}
				if (state.pressed()) {
					yield 0xFFD99F00;
				}
				if (state.hovered()) {
					yield 0xFFFFCB3D;
				}
				yield 0xFFFFBB00;
			}
			case DANGER -> {
				if (!state.active()) {
					yield 0xFF262626;
				}
				if (state.pressed()) {
					yield 0xFF4A1C1A;
				}
				if (state.hovered()) {
					yield 0xFF7A2E2A;
				}
				yield 0xFF5A2320;
			}
		};
	}

	/** Text color matching {@link #buttonFace}: PRIMARY flips to dark-on-bright, the rest stay light. */
	public static int buttonText(ButtonStyle style, WidgetState state) {
		if (style == ButtonStyle.PRIMARY) {
			return state.active() ? 0xFF161616 : Palette.withAlpha(0xFF161616, 176);
		}
		return state.active() ? 0xFFE8E8E8 : 0xFF5E5E5E;
	}

	/**
	 * A button face: clipped corners, a faint top highlight on the NORMAL face, and a focus outline.
	 * Disabled faces get a muted outline around the face fill.
	 */
	public static void button(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, ButtonStyle style,
			WidgetState state, boolean selected) {
		// Inactive buttons return here, so they never get the highlight or the focus outline. The
		// face fills the inside of the outline.
		if (!state.active()) {
			boxOutline(g, x0, y0, x1, y1, style == ButtonStyle.PRIMARY ? 0xFF6B5210 : 0xFF4C4C4C);
			if (x1 - x0 > 2 && y1 - y0 > 2) {
				g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, buttonFace(style, state, selected));
			}
			return;
		}
		box(g, x0, y0, x1, y1, buttonFace(style, state, selected));
		// Faint top highlight on the unpressed NORMAL face, a little brighter on hover.
		if (state.active() && !state.pressed() && style == ButtonStyle.NORMAL && y1 - y0 > 4) {
			g.fill(x0 + 1, y0, x1 - 1, y0 + 1,
					state.hovered() ? Palette.withAlpha(0x00FFFFFF, 36) : Palette.withAlpha(0x00FFFFFF, 20));
		}
		// Drawn last so the outline sits over the face and the highlight. PRIMARY uses a light
		// outline because its face is already the accent.
		if (state.focused() && state.active()) {
			boxOutline(g, x0, y0, x1, y1, style == ButtonStyle.PRIMARY ? 0xFFE8E8E8 : 0xFFFFBB00);
		}
	}

	/** An input field: recessed fill, clipped frame brightening on hover and focus. */
	public static void field(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, WidgetState state) {
		int fill = fieldFill(state);
		// Border precedence is focus, then hover, and neither applies while inactive.
		int border = state.focused() && state.active() ? 0xFFFFBB00
				: state.hovered() && state.active() ? 0xFF4C4C4C
				: 0xFF383838;
		framedBox(g, x0, y0, x1, y1, fill, border);
	}

	/** Cycle (carousel) arrows: chevron glyphs at the left and right edges of the control. */
	public static void cycleArrows(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
			int x0, int x1, int textY, WidgetState state) {
		int color = !state.active() ? 0xFF5E5E5E
				: state.hot() ? 0xFFFFBB00 : 0xFF969696;
		ThemeText.text(g, font, "\u2039", x0 + 3, textY, color);
		ThemeText.textRight(g, font, "\u203A", x1 - 3, textY, color);
	}

	private static int fieldFill(WidgetState state) {
		if (!state.active()) {
			return 0xFF262626;
		}
		if (state.hovered()) {
			return 0xFF1C1C1C;
		}
		return 0xFF121212;
	}

	private static int sliderFill(WidgetState state) {
		if (!state.active()) {
			return 0xFF383838;
		}
		if (state.focused()) {
			return 0xFF7D6014;
		}
		return 0xFF6B5210;
	}

	/** A slider track: the field chrome plus a fill up to the handle position, and the handle itself. */
	public static void sliderTrack(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
			double fraction, WidgetState state) {
		// Focus is cleared for the field chrome so its border stays neutral. The focus outline is
		// drawn after the handle instead, because the full-height handle would cover it.
		field(g, x0, y0, x1, y1, state.withFocused(false));
		int center = Metrics.sliderHandleCenter(x0, x1 - x0, fraction);
		// Fill only once the handle centre is past the left border; the handle covers the rest.
		if (center > x0 + 1) {
			g.fill(x0 + 1, y0 + 1, center, y1 - 1, sliderFill(state));
		}
		// The handle is a small solid bar across the full track height.
		int half = 2;
		// Keep an edge handle entirely on the track.
		int hx0 = Math.max(x0, center - half);
		int hx1 = Math.min(x1, center + half);
		int handle = !state.active() ? 0xFF5E5E5E
				: (state.hot() || state.pressed() ? 0xFFFFCB3D : 0xFFFFBB00);
		g.fill(hx0, y0, hx1, y1, handle);
		if (state.focused() && state.active()) {
			boxOutline(g, x0, y0, x1, y1, 0xFFFFBB00);
		}
	}

	/** An on/off switch: a framed track whose knob sits at the right end when on, at the left when off. */
	public static void toggle(GuiGraphicsExtractor g, int x, int y, boolean on, WidgetState state) {
		int w = 20;
		int h = 10;
		int track = !state.active() ? 0xFF262626 : (on ? 0xFFFFBB00 : 0xFF121212);
		int border = state.focused() && state.active() ? 0xFFFFBB00
				: on && state.active() ? 0xFFFFBB00 : 0xFF4C4C4C;
		framedBox(g, x, y, x + w, y + h, track, border);
		// The knob is h - 2 = 8px wide. When on it spans x + 11..x + 19, one pixel inside the
		// right border, and when off it spans x + 1..x + 9.
		int knob = on ? x + w - h + 1 : x + 1;
		int knobColor = !state.active() ? 0xFF5E5E5E
				: (on ? 0xFF161616 : (state.hot() ? 0xFFE8E8E8 : 0xFFB0B0B0));
		box(g, knob, y + 1, knob + h - 2, y + h - 1, knobColor);
	}

	/** A checkbox: a framed well with a filled square mark when checked. */
	public static void checkbox(GuiGraphicsExtractor g, int x, int y, int size, boolean checked, WidgetState state) {
		int border = state.focused() && state.active() ? 0xFFFFBB00
				: state.hot() ? 0xFFB0B0B0 : 0xFF4C4C4C;
		framedBox(g, x, y, x + size, y + size, state.active() ? 0xFF121212 : 0xFF262626,
				border);
		if (checked) {
			// The inset is a quarter of size with a floor of 2. Size 10 gives a 6px mark and size
			// 16 gives 8px.
			int inset = Math.max(2, size / 4);
			g.fill(x + inset, y + inset, x + size - inset, y + size - inset,
					state.active() ? 0xFFFFBB00 : 0xFF5E5E5E);
		}
	}

	/** The list scrollbar: a thin track with a thumb, drawn only when content overflows. */
	public static void scrollbar(GuiGraphicsExtractor g, int x, int y, int height, int contentHeight,
			double offset, boolean dragging) {
		// This early return also guarantees that max below is positive, so offset / max never
		// divides by zero.
		if (contentHeight <= height || height <= 0) {
			return;
		}
		int w = 3;
		g.fill(x, y, x + w, y + height, 0xFF121212);
		// The long product keeps height * height from overflowing int. The thumb is height² /
		// content with a 12px floor: height 100 with content 400 gives 25px.
		int thumb = Math.max(12, (int) ((long) height * height / contentHeight));
		double max = contentHeight - height;
		// Offset 150 of max 300 gives fraction 0.5, so thumbY = y + round(75 * 0.5) = y + 38.
		int thumbY = y + (int) Math.round((height - thumb) * Math.clamp(offset / max, 0.0, 1.0));
		g.fill(x, thumbY, x + w, thumbY + thumb, dragging ? 0xFFFFBB00 : 0xFF4C4C4C);
	}

	/** Normalized value bar: a dark recess with a fill up to the clamped fraction. */
	public static void valueBar(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, double fraction, int color) {
		g.fill(x0, y0, x1, y1, 0xFF121212);
		// NaN would pass straight through Math.clamp, so any non-finite fraction is treated as 0.
		// For width 50 and f 0.33, the fill is round(16.5) = 17px.
		double f = Double.isFinite(fraction) ? Math.clamp(fraction, 0.0, 1.0) : 0.0;
		int fill = x0 + (int) Math.round((x1 - x0) * f);
		if (fill > x0) {
			g.fill(x0, y0, fill, y1, color);
		}
	}

	/** A dark framed track, outlined in the accent color when highlighted. */
	public static void track(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, boolean highlight) {
		g.fill(x0, y0, x1, y1, 0xFF121212);
		g.outline(x0, y0, x1 - x0, y1 - y0,
				highlight ? 0xFFFFBB00 : 0xFF4C4C4C);
	}

	/** Custom tooltip skin: dark fill, hairline border and a muted accent top edge. */
	public static void tooltipFrame(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		g.fill(x0, y0, x1, y1, 0xFF161616);
		g.outline(x0, y0, x1 - x0, y1 - y0, 0xFF4C4C4C);
		// The top edge overdraws the outline but skips the corner pixels.
		g.fill(x0 + 1, y0, x1 - 1, y0 + 1, 0xFF6B5210);
	}

	/**
	 * Preview stage: a dark gradient backdrop with a perspective floor below a horizon at two thirds of
	 * the height (horizontal rungs plus spokes converging toward the center), framed by a dark top/left
	 * edge and a lighter bottom/right edge. Cells smaller than 8px get a plain recess.
	 */
	public static void previewStage(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
		int width = x1 - x0;
		int height = y1 - y0;
		if (width < 8 || height < 8) { // too small for the stage: plain recess
			g.fill(x0, y0, x1, y1, 0xFF121212);
			return;
		}
		// The horizon sits at two thirds of the height (height 90 gives y0 + 60). depth stops
		// above the bottom frame row.
		int horizon = y0 + (height * 2) / 3;
		int depth = y1 - 1 - horizon;
		g.fillGradient(x0, y0, x1, y1, 0xFF252525, 0xFF0F0F0F);
		// Floor rungs, spaced wider toward the viewer.
		float[] rungs = {0.0f, 0.15f, 0.35f, 0.6f, 0.9f};
		for (float rung : rungs) {
			// Each rung is a fraction of depth, and rung 0.0 lies on the horizon itself.
			int ry = horizon + Math.round(depth * rung);
			g.fill(x0 + 1, ry, x1 - 1, ry + 1, 0xFF262626);
		}
		// try/finally always pairs enableScissor with disableScissor, even if drawing throws.
		g.enableScissor(x0 + 1, horizon, x1 - 1, y1 - 1); // keep spokes on the floor
		try {
			float vx = (x0 + x1) * 0.5f;
			// For width 100: spacing = max(12, 18) = 18, spokes = ceil(50 / 18) + 1 = 4, so i runs
			// over -4..4, drawing 9 spokes.
			float spacing = Math.max(12.0f, width * 0.18f);
			int spokes = (int) Math.ceil(width * 0.5f / spacing) + 1;
			for (int i = -spokes; i <= spokes; i++) {
				// Top points are spread at a quarter of the bottom spacing, so the spokes converge
				// toward the centre at the horizon.
				float topX = vx + i * spacing * 0.25f;
				float bottomX = vx + i * spacing;
				// Each spoke is a 1px fill rotated from its top point toward its bottom point.
				float dx = bottomX - topX;
				float dy = y1 - 1 - horizon;
				float length = (float) Math.sqrt(dx * dx + dy * dy);
				// The pose is pushed and popped per spoke so each rotation starts from the
				// unrotated transform.
				g.pose().pushMatrix();
				g.pose().translate(topX, horizon);
				g.pose().rotate((float) Math.atan2(dy, dx));
				// The length is rounded up so no spoke stops short of the bottom edge.
				g.fill(0, 0, (int) Math.ceil(length), 1, 0xFF262626);
				g.pose().popMatrix();
			}
		} finally {
			g.disableScissor();
		}
		// Frame: dark top/left edge, lighter bottom/right edge.
		g.fill(x0, y0, x1, y0 + 1, 0xFF0B0B0B);
		g.fill(x0, y0, x0 + 1, y1, 0xFF0B0B0B);
		g.fill(x0 + 1, y1 - 1, x1, y1, 0xFF383838);
		g.fill(x1 - 1, y0 + 1, x1, y1, 0xFF383838);
	}

	/** A small 4px dot with clipped corners, centered on the given point. */
	public static void dot(GuiGraphicsExtractor g, int cx, int cy, int color) {
		// Two overlapping 4x2 and 2x4 fills form a 4x4 square with its corners missing.
		g.fill(cx - 2, cy - 1, cx + 2, cy + 1, color);
		g.fill(cx - 1, cy - 2, cx + 1, cy + 2, color);
	}

	/** Status lamp: a gray-framed square filled with the given color, or a dark well when the color is 0. */
	public static void lamp(GuiGraphicsExtractor g, int x, int y, int width, int height, int color) {
		g.fill(x, y, x + width, y + height, 0xFF353535);
		if (width <= 2 || height <= 2) {
			return;
		}
		g.fill(x + 1, y + 1, x + width - 1, y + height - 1, color != 0 ? color : 0xFF121212);
	}

	/** The {@code more ↓} overflow hint: a small downward chevron plus the label. Returns the drawn width. */
	public static int moreBelow(GuiGraphicsExtractor g, Font font, int x, int y) {
		// width - 8 cannot overflow at Integer.MAX_VALUE, so this always takes the full-text path.
		return moreBelow(g, font, x, y, Integer.MAX_VALUE);
	}

	/** Pixel-width-bounded variant. Full text is used when it fits; otherwise the label is clipped. */
	public static int moreBelow(GuiGraphicsExtractor g, Font font, int x, int y, int width) {
		for (int i = 0; i < 3; i++) {
			// Three rows 5, 3 and 1 pixels wide form the chevron. The label starts 8px right of x.
			g.fill(x + i, y + 3 + i, x + 5 - i, y + 4 + i, 0xFFB0B0B0);
		}
		Component text = Component.translatable("propwash.ui.scroll.more");
		int natural = font.width(text);
		if (width - 8 >= natural) {
			ThemeText.text(g, font, text, x + 8, y, 0xFFB0B0B0);
			return 8 + natural;
		}
		// room never drops below 8, so with width under 16 the returned width can exceed the width
		// passed in.
		int room = Math.max(8, width - 8);
		ThemeText.fitted(g, font, text, x + 8, y, room, 0xFFB0B0B0);
		return 8 + Math.min(natural, room);
	}

	/** Miniature status LED with a soft green light spill around it when on. */
	public static void led(GuiGraphicsExtractor g, int x, int y, boolean on) {
		int s = 7;
		// A 7px LED in an 8px row: (8 - 7) / 2 is 0, so top equals y.
		int top = y + (8 - s) / 2;
		// Soft green spill: low-alpha squares drawn out behind a lit LED.
		if (on) {
			// The spill is painted before the body so the body overdraws it, leaving a 1px halo on
			// each side.
			int spill = Palette.withAlpha(0xFF5BC85B, 48);
			g.fill(x + 1, top - 1, x + s - 1, top + s + 1, spill);
			g.fill(x - 1, top + 1, x + s + 1, top + s - 1, spill);
		}
		// Three stacked fills of shrinking inset round the corners of the 7x7 body.
		g.fill(x + 2, top, x + s - 2, top + s, 0xFF5A5A5A);
		g.fill(x + 1, top + 1, x + s - 1, top + s - 1, 0xFF5A5A5A);
		g.fill(x, top + 2, x + s, top + s - 2, 0xFF5A5A5A);
		int core = on ? 0xFF5BC85B : 0xFF1E2E1E;
		g.fill(x + 2, top + 1, x + s - 2, top + s - 1, core);
		g.fill(x + 1, top + 2, x + s - 1, top + s - 2, core);
		g.fill(x + 2, top + 2, x + 3, top + 3, on ? 0xFF9ADB9A : 0xFF34463A);
	}

	/** Content badge: text on a clipped box. Returns the badge width. */
	public static int badge(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Component text,
			int x, int y0, int y1, int background, int foreground) {
		// 4px of padding on each side of the text.
		int w = font.width(text) + 8;
		box(g, x, y0, x + w, y1, background);
		ThemeText.text(g, font, text, x + 4, Metrics.textY(y0, y1 - y0), foreground);
		return w;
	}

	/**
	 * Row selection chrome: a light wash with an accent left bar when selected, a fainter wash on hover.
	 * Only the background is painted; the row text stays the caller's.
	 */
	public static void selection(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, boolean selected, boolean hovered) {
		if (selected) {
			g.fill(x0, y0, x1, y1, 0x24FFFFFF);
			g.fill(x0, y0, x0 + 3, y1, 0xFFFFBB00);
		} else if (hovered) {
			g.fill(x0, y0, x1, y1, 0x10FFFFFF);
		}
	}
}
