package de.synetra.propwash.ui.client.theme;

import de.synetra.propwash.ui.TextFit;
import de.synetra.propwash.ui.TooltipPlacement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.BelowOrAboveWidgetTooltipPositioner;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * Schriftdarstellung der Oberfläche: Farben und Stufen, Kürzen mit Ellipse, Stauchen,
 * Laufschrift, Kleinschrift, Tooltips und ausgewogener Umbruch.
 */
public final class ThemeText {
	private static final String ELLIPSIS = "\u2026";
	private static final String LABEL_SEPARATOR = ": ";
	private static final float SMALL_SCALE = 0.75F;
	private static final int DASH_STEP = 3;

	/** Horizontale Ausrichtung einer Zeile in {@link #line}. */
	public enum Align { LEFT, CENTER, RIGHT }

	/** Beschriftung und Wert, getrennt an {@code ": "} (siehe {@link #splitLabel}). */
	public record Split(Component label, Component value) {}

	private ThemeText() {}

	public static MutableComponent colored(final Component text, final int color) {
		// The mask drops the alpha byte and keeps only the 24 RGB bits.
		return text.copy().withColor(color & 0xFFFFFF);
	}

	public static MutableComponent accent(final Component text) {
		return colored(text, 0xFFFFBB00);
	}

	public static MutableComponent muted(final Component text) {
		return colored(text, 0xFFB0B0B0);
	}

	/** Text mit einem Rand aus vier um ein Pixel versetzten Kopien in der Randfarbe. */
	public static void outlined(final GuiGraphicsExtractor g, final Font font, final Component s,
			final int x, final int y, final int color, final int outline) {
		// The four offset copies are drawn first so the main text lies on top of the outline.
		g.text(font, s, x - 1, y, outline, false);
		g.text(font, s, x + 1, y, outline, false);
		g.text(font, s, x, y - 1, outline, false);
		g.text(font, s, x, y + 1, outline, false);
		g.text(font, s, x, y, color, false);
	}

	public static void text(final GuiGraphicsExtractor g, final Font font, final String s,
			final int x, final int y, final int color) {
		g.text(font, s, x, y, color, false);
	}

	public static void text(final GuiGraphicsExtractor g, final Font font, final Component s,
			final int x, final int y, final int color) {
		g.text(font, s, x, y, color, false);
	}

	public static void text(final GuiGraphicsExtractor g, final Font font, final FormattedCharSequence s,
			final int x, final int y, final int color) {
		g.text(font, s, x, y, color, false);
	}

	/**
	 * Stufe eines Textes: welche Farbe, ob fett und wie groß gegen die Vorgabe
	 * ({@link #text}).
	 */
	public enum Style {
		TITLE(0xFFE8E8E8, true, 1.0f),
		SECTION(0xFFFFBB00, false, 1.0f),
		BODY(0xFFE8E8E8, false, 1.0f),
		LABEL(0xFFB0B0B0, false, 1.0f),
		HINT(0xFF969696, false, 1.0f),
		ACCENT(0xFFFFBB00, false, 1.0f),
		SMALL(0xFFB0B0B0, false, 0.75f);

		private final int color;
		private final boolean bold;
		private final float scale;

		Style(final int color, final boolean bold, final float scale) {
			this.color = color;
			this.bold = bold;
			this.scale = scale;
		}

		public int color() {
			return this.color;
		}

		public boolean bold() {
			return this.bold;
		}

		public float scale() {
			return this.scale;
		}
	}

	/** Text in seiner Stufe, oben-links am Punkt; fett und skaliert, wie die Stufe es verlangt. */
	public static void text(final GuiGraphicsExtractor g, final Font font, final Component s,
			final int x, final int y, final Style style) {
		// Bold is applied to a copy, so the caller's component keeps its style.
		final Component shown = style.bold() ? s.copy().withStyle(ChatFormatting.BOLD) : s;

		if (style.scale() == 1.0f) {
			g.text(font, shown, x, y, style.color(), false);

			return;
		}

		g.pose().pushMatrix();
		// Translating first and drawing at 0,0 keeps the top-left point fixed while scaling.
		g.pose().translate(x, y);
		g.pose().scale(style.scale(), style.scale());
		g.text(font, shown, 0, 0, style.color(), false);
		g.pose().popMatrix();
	}

	/** Rechtsbündig: {@code right} ist die rechte Kante, der Text endet dort. */
	public static void textRight(final GuiGraphicsExtractor g, final Font font, final String s, final int right,
			final int y, final int color) {
		g.text(font, s, right - font.width(s), y, color, false);
	}

	public static void textRight(final GuiGraphicsExtractor g, final Font font, final Component s, final int right,
			final int y, final int color) {
		g.text(font, s, right - font.width(s), y, color, false);
	}

	public static void textCentered(final GuiGraphicsExtractor g, final Font font, final String s, final int centerX,
			final int y, final int color) {
		g.text(font, s, centerX - font.width(s) / 2, y, color, false);
	}

	public static void textCentered(final GuiGraphicsExtractor g, final Font font, final Component s, final int centerX,
			final int y, final int color) {
		g.text(font, s, centerX - font.width(s) / 2, y, color, false);
	}

	/**
	 * Der Text, bis er in die Breite passt, dann endet er auf {@code …}. Jeder Schnitt wird
	 * über {@link ThemeStats#cut} vermerkt.
	 */
	public static String fit(final Font font, final String s, final int width) {
		// No room returns an empty string without recording a cut.
		if (width <= 0) {
			return "";
		}

		if (font.width(s) <= width) {
			return s;
		}

		final int ellipsisWidth = font.width(ELLIPSIS);
		// If even the ellipsis doesn't fit, the result is empty with no ellipsis. Example: width
		// 20 with an ellipsis 8 wide keeps text up to 12 px, then appends the ellipsis.
		final String shown = ellipsisWidth >= width ? "" : font.plainSubstrByWidth(s, width - ellipsisWidth) + ELLIPSIS;

		ThemeStats.cut(s, shown);

		return shown;
	}

	/**
	 * Trennt {@code "Beschriftung: Wert"} am ersten Trenner; {@code null}, wenn vorn oder
	 * hinten nichts steht.
	 */
	public static @Nullable Split splitLabel(final Component message) {
		final String text = message.getString();
		final int at = text.indexOf(LABEL_SEPARATOR);

		// at > 0 requires a non-empty label, and the second test requires something after the
		// separator. "Speed: " and ": 5" both give null. Only the first separator splits.
		if (at > 0 && at + LABEL_SEPARATOR.length() < text.length()) {
			// Both parts are plain literals built from getString(), so any styling of the message
			// is not carried over.
			return new Split(Component.literal(text.substring(0, at)),
					Component.literal(text.substring(at + LABEL_SEPARATOR.length())));
		}

		return null;
	}

	public static String fit(final Font font, final Component s, final int width) {
		return fit(font, s.getString(), width);
	}

	/** Zeilen, die in {@code room} Platz haben; fehlende werden über {@link ThemeStats#cut} vermerkt. */
	public static int shownLines(final FormattedText text, final int lines, final int room) {
		// Clamped to the range 0 to lines, so a negative room shows nothing.
		final int shown = Math.max(0, Math.min(lines, room));

		if (shown < lines) {
			ThemeStats.cut(text.getString(), shown + " von " + lines + " Zeilen");
		}

		return shown;
	}

	/** Ob ein einzelnes Wort schon breiter ist als {@code width}. */
	public static boolean breaksWord(final Font font, final FormattedText text, final int width) {
		// Widths are measured on the plain string split at whitespace runs.
		for (final String word : text.getString().split("\\s+")) {
			if (font.width(word) > width) {
				return true;
			}
		}

		return false;
	}

	public static boolean cut(final @Nullable Component full, final String shown) {
		return full != null && !shown.equals(full.getString());
	}

	public static boolean shows(final @Nullable FormattedText text) {
		return text != null && !text.getString().isEmpty();
	}

	/** Ohne {@code null}-Zeilen; leer, wenn keine Zeile sichtbaren Text hat. */
	public static List<Component> visibleLines(final @Nullable List<? extends @Nullable Component> lines) {
		if (lines != null && !lines.isEmpty()) {
			final List<Component> shown = new ArrayList<>(lines.size());
			boolean visible = false;

			for (final Component line : lines) {
				if (line != null) {
					shown.add(line);
					visible |= !line.getString().isEmpty();
				}
			}

			// Empty lines are kept as spacers as long as at least one line has text. The result is
			// immutable.
			return visible ? List.copyOf(shown) : List.of();
		}

		return List.of();
	}

	public static @Nullable Tooltip tip(final @Nullable Component text) {
		return shows(text) ? Tooltip.create(text) : null;
	}

	public static boolean tooltip(final GuiGraphicsExtractor g, final Font font, final @Nullable Component text,
			final int mouseX, final int mouseY) {
		return tooltipWrapped(g, font, text, 170, mouseX, mouseY);
	}

	private static int screenX(final GuiGraphicsExtractor g, final int x, final int y) {
		// Maps the position through the current pose, so callers drawing inside a translated or
		// scaled matrix can pass local coordinates.
		return Math.round(g.pose().transformPosition(x, y, new Vector2f()).x);
	}

	private static int screenY(final GuiGraphicsExtractor g, final int x, final int y) {
		return Math.round(g.pose().transformPosition(x, y, new Vector2f()).y);
	}

	public static boolean tooltipLines(final GuiGraphicsExtractor g, final Font font,
			final @Nullable List<? extends @Nullable Component> lines, final int mouseX, final int mouseY) {
		final List<Component> shown = visibleLines(lines);

		if (shown.isEmpty()) {
			return false;
		}

		final int width = TooltipPlacement.wrapWidth(170, g.guiWidth());
		final List<FormattedCharSequence> wrapped = new ArrayList<>(shown.size());

		for (final Component line : shown) {
			final List<FormattedCharSequence> parts = font.split(line, width);

			// leere Zeilen bleiben als Abstand erhalten
			if (parts.isEmpty()) {
				wrapped.add(FormattedCharSequence.EMPTY);
				continue;
			}

			wrapped.addAll(parts);
		}

		return tooltipSequences(g, font, wrapped, mouseX, mouseY);
	}

	public static boolean tooltipWrapped(final GuiGraphicsExtractor g, final Font font, final @Nullable FormattedText text,
			final int width, final int mouseX, final int mouseY) {
		if (!shows(text)) {
			return false;
		}

		return tooltipSequences(g, font, font.split(text, TooltipPlacement.wrapWidth(width, g.guiWidth())), mouseX,
				mouseY);
	}

	/** Tooltip unter (oder über) dem Widget statt an der Maus. */
	public static boolean tooltipBelow(final GuiGraphicsExtractor g, final Font font, final @Nullable FormattedText text,
			final int width, final ScreenRectangle widget) {
		if (!shows(text)) {
			return false;
		}

		final List<FormattedCharSequence> lines = font.split(text, TooltipPlacement.wrapWidth(width, g.guiWidth()));

		if (lines.isEmpty()) {
			return false;
		}

		// Transforms the widget rectangle through the current pose so the positioner sees where it
		// actually appears.
		final ScreenRectangle placed = widget.transformAxisAligned(g.pose());
		g.setTooltipForNextFrame(font, lines, new BelowOrAboveWidgetTooltipPositioner(placed), placed.left(),
				placed.bottom(), true);

		return true;
	}

	public static boolean tooltipSequences(final GuiGraphicsExtractor g, final Font font,
			final @Nullable List<? extends @Nullable FormattedCharSequence> lines, final int mouseX, final int mouseY) {
		if (lines != null && !lines.isEmpty()) {
			final List<FormattedCharSequence> shown = new ArrayList<>(lines.size());

			// Null entries are dropped. If nothing is left, no tooltip is set and the call returns
			// false.
			for (final FormattedCharSequence line : lines) {
				if (line != null) {
					shown.add(line);
				}
			}

			if (shown.isEmpty()) {
				return false;
			}

			g.setTooltipForNextFrame(font, shown, screenX(g, mouseX, mouseY), screenY(g, mouseX, mouseY));

			return true;
		}

		return false;
	}

	/**
	 * Eine Zeile zwischen {@code x0} und {@code x1}: passt sie, nach {@code align} gesetzt, sonst
	 * gestaucht, gekürzt oder mit {@code scroll} als hin- und herlaufende Schrift.
	 */
	public static void line(final GuiGraphicsExtractor g, final Font font, final Component s, final int x0, final int x1,
			final int y, final int color, final Align align, final boolean scroll) {
		final int available = x1 - x0;

		if (available <= 0) {
			return;
		}

		final int width = font.width(s);

		if (width <= available) {
			final int x = switch (align) {
				case LEFT -> x0;
				// Integer division rounds down. For example, 11 px of room and a 4 px text start 3
				// px in.
				case CENTER -> x0 + (available - width) / 2;
				case RIGHT -> x1 - width;
			};

			g.text(font, s, x, y, color, false);

			return;
		}

		// The order matters: a fitting line is aligned, then squeezing is tried, then cutting with
		// an ellipsis unless scrolling is allowed.
		if (TextFit.mode(width, available) == TextFit.Mode.SQUEEZED) {
			squeezed(g, font, s.getVisualOrderText(), x0, y, TextFit.factor(width, available), color);

			return;
		}

		if (!scroll) {
			g.text(font, fit(font, s, available), x0, y, color, false);

			return;
		}

		// weiche Pendelbewegung, an beiden Enden verweilend
		final int travel = width - available;
		final double seconds = Util.getMillis() / 1000.0;
		// The period is in seconds: half a second per pixel of overhang, but at least 3 s. For
		// example, 20 px of overhang takes 10 s.
		final double period = Math.max(travel * 0.5, 3.0);
		// cos drives the back-and-forth motion, and the outer sin flattens its ends so the text
		// lingers there. phase runs from 0 to 1, so at 1 the text's right end reaches x1.
		final double phase = Math.sin(Math.PI / 2.0 * Math.cos(2.0 * Math.PI * seconds / period)) / 2.0 + 0.5;
		final int offset = (int) Math.round(phase * travel);

		// Clips to [x0, x1] horizontally and one pixel beyond the line height vertically.
		g.enableScissor(x0, y - 1, x1, y + font.lineHeight + 1);
		g.text(font, s, x0 - offset, y, color, false);
		g.disableScissor();
	}

	private static void squeezed(final GuiGraphicsExtractor g, final Font font, final FormattedCharSequence s,
			final int x, final int y, final float factor, final int color) {
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		// Only x is scaled, so the line keeps its full height.
		g.pose().scale(factor, 1.0f);
		g.text(font, s, 0, 0, color, false);
		g.pose().popMatrix();
	}

	/** Text in {@code width}: unverändert, waagrecht gestaucht oder mit … gekürzt ({@link TextFit#mode}). */
	public static void fitted(
		final GuiGraphicsExtractor g,
		final Font font,
		final Component s,
		final int x,
		final int y,
		final int width,
		final int color
	) {
		final int textWidth = font.width(s);

		switch (TextFit.mode(textWidth, width)) {
			case PLAIN -> g.text(font, s, x, y, color, false);
			case SQUEEZED -> squeezed(g, font, s.getVisualOrderText(), x, y, TextFit.factor(textWidth, width), color);
			case CUT -> g.text(font, fit(font, s, width), x, y, color, false);
		}
	}

	public static void fitted(final GuiGraphicsExtractor g, final Font font, final String s, final int x, final int y,
			final int width, final int color) {
		fitted(g, font, Component.literal(s), x, y, width, color);
	}

	/** Wie {@link #fitted}, endet aber rechts an {@code right}. */
	public static void fittedRight(final GuiGraphicsExtractor g, final Font font, final Component s, final int right,
			final int y, final int width, final int color) {
		// Shifts left by the width that fitted occupies, so plain, squeezed and cut text all end at
		// right.
		fitted(g, font, s, right - fittedWidth(font, s, width), y, width, color);
	}

	public static void fittedRight(final GuiGraphicsExtractor g, final Font font, final String s, final int right,
			final int y, final int width, final int color) {
		fittedRight(g, font, Component.literal(s), right, y, width, color);
	}

	/** Wie {@link #fitted}, nur um {@code centerX} mittig gesetzt. */
	public static void fittedCentered(final GuiGraphicsExtractor g, final Font font, final Component s, final int centerX,
			final int y, final int width, final int color) {
		fitted(g, font, s, centerX - fittedWidth(font, s, width) / 2, y, width, color);
	}

	public static void fittedCentered(final GuiGraphicsExtractor g, final Font font, final String s, final int centerX,
			final int y, final int width, final int color) {
		fittedCentered(g, font, Component.literal(s), centerX, y, width, color);
	}

	/** Breite, die {@link #fitted} für diesen Text belegt. */
	public static int fittedWidth(final Font font, final Component s, final int width) {
		final int textWidth = font.width(s);

		return switch (TextFit.mode(textWidth, width)) {
			case PLAIN -> textWidth;
			case SQUEEZED -> width;
			// A cut text is measured after cutting, so it can be narrower than width.
			case CUT -> font.width(fit(font, s, width));
		};
	}

	/** Kleinschrift, skaliert mit {@link #smallScale()}. */
	public static void small(final GuiGraphicsExtractor g, final Font font, final String s, final int x, final int y,
			final int color) {
		final float scale = smallScale();

		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		g.text(font, s, 0, 0, color, false);
		g.pose().popMatrix();
	}

	/** Wie {@link #fitted}, nur in Kleinschrift. */
	public static void smallFitted(final GuiGraphicsExtractor g, final Font font, final String s, final int x, final int y,
			final int width, final int color) {
		final float scale = smallScale();
		// Measures in screen pixels, rounded up, so the fit decision sees the scaled width.
		final int natural = (int) Math.ceil(font.width(s) * scale);

		switch (TextFit.mode(natural, width)) {
			case PLAIN -> small(g, font, s, x, y, color);
			case SQUEEZED -> {
				final float factor = TextFit.factor(natural, width);

				g.pose().pushMatrix();
				g.pose().translate(x, y);
				// The squeeze multiplies the small scale on x only.
				g.pose().scale(scale * factor, scale);
				g.text(font, s, 0, 0, color, false);
				g.pose().popMatrix();
			}
			// fit measures unscaled font pixels, so the room is divided by the scale. For example,
			// width 60 at scale 0.75 allows 80.
			case CUT -> small(g, font, fit(font, s, (int) (width / scale)), x, y, color);
		}
	}

	/**
	 * Kleinschrift umbrochen, die letzte Zeile endet über {@code bottom}. Gibt die Zahl der
	 * Zeilen zurück.
	 */
	public static int smallWrapped(final GuiGraphicsExtractor g, final Font font, final String s, final int x, final int bottom,
			final int width, final int color) {
		final float scale = smallScale();
		// The width is converted back to unscaled pixels, and at least 1 is passed to split.
		final List<FormattedCharSequence> lines = font.split(Component.literal(s), Math.max(1, (int) (width / scale)));
		final int advance = smallLineHeight();
		// Lines grow upward so the last one ends at bottom.
		final int top = bottom - lines.size() * advance;
		int y = top;

		for (final FormattedCharSequence line : lines) {
			g.pose().pushMatrix();
			g.pose().translate(x, y);
			g.pose().scale(scale, scale);
			g.text(font, line, 0, 0, color, false);
			g.pose().popMatrix();
			y += advance;
		}

		return lines.size();
	}

	/** Absenkung, damit Kleinschrift auf der Grundlinie der normalen Schrift sitzt. */
	public static int smallBaseline() {
		// Example: scale 0.75 gives round(1.75) = 2 pixels of drop, and scale 1 gives 0.
		return Math.round(7f * (1f - smallScale()));
	}

	/** Skalenfaktor der Kleinschrift auf dem aktuellen GUI-Maß. */
	public static float smallScale() {
		return smallScale(Minecraft.getInstance().getWindow().getGuiScale());
	}

	/** Skalenfaktor der Kleinschrift, auf ganze Bildschirmpixel je Texel gerundet. */
	public static float smallScale(final int guiScale) {
		final int scale = Math.max(1, guiScale);
		// Example: GUI scale 3 gives round(2.25) = 2, so 2/3. GUI scale 2 gives round(1.5) = 2, so
		// full size. GUI scale 4 gives 3/4. A scale below 1 is treated as 1.
		final int pixels = Math.max(1, Math.round(scale * SMALL_SCALE));

		return (float) pixels / (float) scale;
	}

	/** Breite eines Textes in Kleinschrift. */
	public static int smallWidth(final Font font, final String s) {
		return (int) Math.ceil(font.width(s) * smallScale());
	}

	/** Zeilenabstand der Kleinschrift samt einem Pixel Luft. */
	public static int smallLineHeight() {
		// Example: scale 0.75 gives ceil(6) + 1 = 7, and scale 1 gives 9.
		return (int) Math.ceil(8.0f * smallScale()) + 1;
	}

	/** Umbrochener Hinweis in Hinweisfarbe. Gibt die belegte Höhe zurück. */
	public static int hint(
		final GuiGraphicsExtractor g,
		final Font font,
		final Component text,
		final int x,
		final int y,
		final int width
	) {
		return wrapped(g, font, text, x, y, width, 0xFF969696);
	}

	/** Ausgewogen umbrochener Text ({@link #balanced}). Gibt die belegte Höhe zurück. */
	public static int wrapped(
		final GuiGraphicsExtractor g,
		final Font font,
		final FormattedText text,
		final int x,
		final int y,
		final int width,
		final int color
	) {
		final List<FormattedCharSequence> lines = balanced(font, text, width);
		int row = y;

		for (final FormattedCharSequence line : lines) {
			g.text(font, line, x, row, color, false);
			row += 10;
		}

		// The returned height is always 10 pixels per drawn line.
		return lines.size() * 10;
	}

	/** Wie {@link #wrapped}, aber jede Zeile mittig auf {@code centerX} gesetzt. */
	public static int wrappedCentered(
		final GuiGraphicsExtractor g,
		final Font font,
		final FormattedText text,
		final int centerX,
		final int y,
		final int width,
		final int color
	) {
		final List<FormattedCharSequence> lines = balanced(font, text, width);
		int row = y;

		for (final FormattedCharSequence line : lines) {
			g.text(font, line, centerX - font.width(line) / 2, row, color, false);
			row += 10;
		}

		return lines.size() * 10;
	}

	/** Passen {@code label}, {@code gap} und {@code value} nebeneinander in {@code width}? */
	public static boolean pairFits(
		final Font font,
		final FormattedText label,
		final FormattedText value,
		final int width,
		final int gap
	) {
		return font.width(label) + gap + font.width(value) <= width;
	}

	/** Höhe von {@link #pair}: eine Zeile, wenn das Paar passt, sonst beide umbrochen untereinander. */
	public static int pairHeight(
		final Font font,
		final FormattedText label,
		final FormattedText value,
		final int width,
		final int gap
	) {
		// This uses the same test and split width as pair, so the two always agree on height.
		if (pairFits(font, label, value, width, gap)) {
			return 10;
		}

		final int max = Math.max(1, width);

		return (font.split(label, max).size() + font.split(value, max).size()) * 10;
	}

	/**
	 * Beschriftung links, Wert rechtsbündig, auf einer Zeile, wenn es in {@code width} passt, sonst
	 * umbrochen untereinander. Gibt die belegte Höhe zurück.
	 */
	public static int pair(
		final GuiGraphicsExtractor g,
		final Font font,
		final FormattedText label,
		final FormattedText value,
		final int x,
		final int y,
		final int width,
		final int gap,
		final int labelColor,
		final int valueColor
	) {
		if (pairFits(font, label, value, width, gap)) {
			// getVisualOrder converts the formatted text into a sequence that g.text can draw.
			g.text(font, Language.getInstance().getVisualOrder(label), x, y, labelColor, false);
			g.text(font, Language.getInstance().getVisualOrder(value), x + width - font.width(value), y, valueColor, false);

			return 10;
		}

		final int max = Math.max(1, width);
		int row = y;

		for (final FormattedCharSequence line : font.split(label, max)) {
			g.text(font, line, x, row, labelColor, false);
			row += 10;
		}

		for (final FormattedCharSequence line : font.split(value, max)) {
			// Each value line is right-aligned on its own below all label lines.
			g.text(font, line, x + width - font.width(line), row, valueColor, false);
			row += 10;
		}

		// This equals the number of label and value lines times 10, matching pairHeight.
		return row - y;
	}

	/** Höhe des bei {@code width} umbrochenen Textes. */
	public static int wrappedHeight(final Font font, final FormattedText text, final int width) {
		return font.split(text, Math.max(1, width)).size() * 10;
	}

	/**
	 * {@link Font#split}, das bei einem einzelnen Wort in der letzten Zeile oder einem Strich am
	 * Zeilenanfang die Breite schrittweise bis auf drei Viertel verringert und die erste Aufteilung
	 * mit gleicher Zeilenzahl ohne diese Mängel nimmt; sonst bleibt die ursprüngliche.
	 */
	public static List<FormattedCharSequence> balanced(final Font font, final FormattedText text, final int width) {
		final int max = Math.max(1, width);
		final List<FormattedCharSequence> lines = font.split(text, max);

		// A single line is never rebalanced. Several lines are only reworked when the last one
		// holds a single word or a later line starts with a dash.
		if (lines.size() < 2 || !widow(lines) && !dashLeads(lines)) {
			return lines;
		}

		final int floor = max * 3 / 4;

		// Tries narrower widths in steps of DASH_STEP down to three quarters of the width. For
		// width 200 that is 197, 194 … 152, with a floor of 150. Only a candidate with the same
		// line count is accepted.
		for (int w = max - DASH_STEP; w >= floor; w -= DASH_STEP) {
			final List<FormattedCharSequence> candidate = font.split(text, w);

			if (candidate.size() == lines.size() && !widow(candidate) && !dashLeads(candidate)) {
				return candidate;
			}
		}

		return lines;
	}

	/** Ob die letzte Zeile nur aus einem einzigen Wort besteht. */
	private static boolean widow(final List<FormattedCharSequence> lines) {
		// These are one-element arrays because the lambda can only capture effectively final
		// variables.
		final boolean[] space = {false};
		final boolean[] seen = {false};

		lines.getLast().accept((position, style, codepoint) -> {

			if (Character.isWhitespace(codepoint)) {
				// Whitespace counts only after a non-whitespace character, so leading blanks alone
				// do not make two words. An empty last line also counts as a single word.
				space[0] |= seen[0];
			} else {
				seen[0] = true;
			}

			return true;
		});

		return !space[0];
	}

	/** Ob eine Folgezeile mit Halbgeviert- oder Geviertstrich beginnt. */
	private static boolean dashLeads(final List<FormattedCharSequence> lines) {
		// Starts at the second line, since a dash at the very beginning of the text is never a
		// line break.
		for (int i = 1; i < lines.size(); i++) {
			// Stays -1 for an empty line. The visitor returns false to stop after the first code
			// point.
			final int[] first = {-1};

			lines.get(i).accept((position, style, codepoint) -> {
				first[0] = codepoint;

				return false;
			});

			if (first[0] == '\u2013' || first[0] == '\u2014') {
				return true;
			}
		}

		return false;
	}
}
