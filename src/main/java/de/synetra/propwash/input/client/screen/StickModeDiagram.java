package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.input.client.StickModes;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Zeigt, welche Befehle ein {@link StickMode} auf die Höhen- und Seitenachse
 * beider Knüppel legt.
 *
 * <p>Zwei Formen:
 * <ul>
 *   <li>{@link #extractCompact(GuiGraphicsExtractor, Font, StickMode, int, int, int)}: ein schmaler Streifen,
 *       je Knüppel ein kleines Knüppelkreuz mit den zwei Befehlen daneben.</li>
 *   <li>{@link #extractCard(GuiGraphicsExtractor, Font, StickMode, int, int, int, int, boolean, boolean)}: ein
 *       Kasten mit Namen, zwei Knüppelkreuzen und den abgekürzten Befehlen darunter. Gewählt trägt er einen
 *       zusätzlichen Rand.</li>
 * </ul>
 *
 * <p>Ohne Gerätezustand; gezeigt wird nur die Belegung.
 */
public final class StickModeDiagram {

	/**
	 * Höhe des schmalen Streifens: ein kleines Knüppelkreuz und zwei
	 * Beschriftungszeilen daneben.
	 */
	public static final int COMPACT_HEIGHT = 22;

	/**
	 * Kleinste Kastenbreite, bei der ein Kasten zwei Gimbals samt Beschriftung
	 * noch fasst.
	 */
	public static final int CARD_MIN_WIDTH = 64;

	/**
	 * Kleinste Kastenhöhe: Name, ein Gimbal-Quadrat und die zwei
	 * Beschriftungszeilen.
	 */
	public static final int CARD_MIN_HEIGHT = 58;

	/** Kleiner Pfeil vor der Achse, damit klar bleibt, welche Richtung gemeint ist. */
	private static final String VERTICAL = "↕ ";
	private static final String HORIZONTAL = "↔ ";

	private StickModeDiagram() {}

	/** Der beschriftete Knüppelstreifen. */
	public static void extractCompact(
			GuiGraphicsExtractor g,
			Font font,
			StickMode mode,
			int x,
			int y,
			int width
	) {
		// Two columns with a 6-pixel gap. For width 200 each column is 97 wide and the second
		// starts at x + 103.
		int columnWidth = (width - 6) / 2;
		for (int column = 0; column < 2; column++) {
			boolean leftStick = column == 0;
			int columnX = x + column * (columnWidth + 6);

			// Matches COMPACT_HEIGHT, so the cross fills the whole strip height.
			int gimbal = 22;
			gimbal(g, mode, leftStick, columnX, y, gimbal);

			int labelLeft = columnX + gimbal + 4;
			int labelWidth = columnWidth - gimbal - 4;
			label(g, font, mode, leftStick, true, false, labelLeft, y + 1, labelWidth);
			// The second line starts 10 pixels of text plus 1 pixel of gap below the first. It
			// ends at y + 22, the bottom of the strip.
			label(g, font, mode, leftStick, false, false, labelLeft, y + 1 + 10 + 1, labelWidth);
		}
	}

	/**
	 * Die Höhe, die ein Kasten dieser Breite braucht, damit die Gimbals ihre
	 * volle Größe bekommen.
	 */
	public static int cardHeight(int width) {
		int gimbal = (width - 9) / 2;
		// The sum is 16 for the title (4 + 10 + 2, as gimbalTop in extractCard), the gimbal (at
		// least 10), a 2-pixel gap, 20 for two label lines and 4 at the bottom. For width 64:
		// stick 27, gimbal 25, height 67.
		return 16 + Math.max(10, gimbal - 2) + 2 + 20 + 4;
	}

	/** Der anklickbare Kasten einer Belegung. */
	public static void extractCard(
			GuiGraphicsExtractor g,
			Font font,
			StickMode mode,
			int x0,
			int y0,
			int x1,
			int y1,
			boolean selected,
			boolean hovered
	) {
		// Selected takes precedence over hovered for both fill and edge.
		int fill = selected ? 0xFF6B5210 : hovered ? 0xFF1C1C1C : 0xFF121212;
		int edge = selected ? 0xFFFFBB00 : hovered ? 0xFF4C4C4C : 0xFF383838;
		ThemeDraw.framedBox(g, x0, y0, x1, y1, fill, edge);
		if (selected) {
			ThemeDraw.boxOutline(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFFFBB00);
		}

		int width = x1 - x0;
		Component title = StickModes.name(mode);
		ThemeText.fittedCentered(g, font, title, (x0 + x1) / 2, y0 + 4, width - 4,
				selected ? 0xFFFFBB00 : 0xFFE8E8E8);

		// Platz für die zwei Beschriftungszeilen freihalten, damit der Gimbal
		// nicht die ganze Höhe nimmt.
		int reserved = 22;
		int gimbalTop = y0 + 4 + 10 + 2;
		// Column width after three 3-pixel margins (left, middle, right). For width 64 this gives
		// 27, with centres at x0 + 16 and x0 + 46.
		int stick = (width - 9) / 2;
		// The gimbal is no wider than its column minus 2 and leaves 22 pixels for the labels. It
		// never shrinks below 10, even if it then runs past y1.
		int gimbal = Math.max(10, Math.min(stick - 2, y1 - 4 - reserved - gimbalTop));
		for (int column = 0; column < 2; column++) {
			boolean leftStick = column == 0;
			int centreX = x0 + 3 + stick / 2 + column * (stick + 3);
			gimbal(g, mode, leftStick, centreX - gimbal / 2, gimbalTop, gimbal);

			// Beide Achsen beschriften, damit jeder gefärbte Strich seinem Befehl
			// zugeordnet werden kann.
			int labelTop = gimbalTop + gimbal + 2;
			int labelLeft = centreX - stick / 2;
			label(g, font, mode, leftStick, true, true, labelLeft, labelTop, stick);
			label(g, font, mode, leftStick, false, true, labelLeft, labelTop + 10, stick);
		}
	}

	/**
	 * Eine Achsenbeschriftung: Pfeil vor dem Befehl, in der Farbe des Kanals.
	 * Zentriert mit dem kurzen Namen, sonst mit dem vollen.
	 */
	private static void label(
			GuiGraphicsExtractor g,
			Font font,
			StickMode mode,
			boolean leftStick,
			boolean vertical,
			boolean centered,
			int x,
			int y,
			int width
	) {
		// Centered labels are used in cards and take the short key. The strip takes the full name.
		StickChannel channel = mode.channel(leftStick, vertical);
		Component line = Component.literal(vertical ? VERTICAL : HORIZONTAL)
				.append(Component.translatable(centered ? channel.shortKey() : channel.translationKey()));
		int color = InputGui.channelColor(channel);
		if (centered) {
			ThemeText.fittedCentered(g, font, line, x + width / 2, y, width, color);
		} else {
			ThemeText.fitted(g, font, line, x, y, width, color);
		}
	}

	/** Ein Knüppelkreuz, jede Achse in der Farbe ihres Kanals. */
	private static void gimbal(GuiGraphicsExtractor g, StickMode mode, boolean leftStick, int x0, int y0, int size) {
		ThemeDraw.framedBox(g, x0, y0, x0 + size, y0 + size, 0xFF121212, 0xFF4C4C4C);
		int centre = x0 + size / 2;
		int middle = y0 + size / 2;
		int inset = 3;
		int vertical = InputGui.channelColor(mode.channel(leftStick, true));
		int horizontal = InputGui.channelColor(mode.channel(leftStick, false));
		// Die Achsen je im Kanalfarbton.
		g.fill(x0 + inset, middle, x0 + size - inset, middle + 1, horizontal);
		g.fill(centre, y0 + inset, centre + 1, y0 + size - inset, vertical);
		// Endmarken an beiden Enden jeder Achse, dazu der Mittelpunkt.
		g.fill(x0 + inset, middle - 1, x0 + inset + 1, middle + 2, horizontal);
		g.fill(x0 + size - inset - 1, middle - 1, x0 + size - inset, middle + 2, horizontal);
		g.fill(centre - 1, y0 + inset, centre + 2, y0 + inset + 1, vertical);
		g.fill(centre - 1, y0 + size - inset - 1, centre + 2, y0 + size - inset, vertical);
		g.fill(centre - 1, middle - 1, centre + 2, middle + 2, 0xFFE8E8E8);
	}
}
