package de.synetra.propwash.guide.client.screen;

import de.synetra.propwash.guide.client.render.SceneAssets;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.ui.ScrollMath;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The index scene list: a grid of cards, one per scene — an icon, the title, its description and a step/time summary.
 * A click opens a scene; the card under the mouse is highlighted.
 */
public final class SceneList {

    public static final int CARD_HEIGHT = 50;
    public static final int CARD_GAP = 4;

    private static final int ICON_BOX = 26;
    private static final int TITLE_Y = 5;
    /** The gap between the description's last line and the summary line. */
    private static final int META_GAP = 3;
    /** The height kept below the cards for the "more below" hint. */
    private static final int HINT_ROW = 14;
    /** The width the scrollbar and its gap take off the right edge. */
    private static final int GRIP_WIDTH = 6;

    private final Consumer<Scene> onOpen;

    private List<Scene> scenes = List.of();
    private int x, y, width, height;
    /** Index of the first row on screen. */
    private int firstRow;
    /** How many cards sit side by side. Settled in {@link #measure()}. */
    private int columns = 1;
    /** Every card's height, raised to the tallest body among the scenes (see {@link #measure()}). */
    private int cardHeight = CARD_HEIGHT;
    /** How many lines the longest title wraps to. {@link #measure()} counts them. */
    private int titleLines = 1;
    /** The same for the description, never fewer than two. */
    private int descriptionLines = 2;
    private boolean dragging;

    public SceneList(Consumer<Scene> onOpen) {
        this.onOpen = onOpen;
    }

    public void setScenes(List<Scene> scenes) {
        // The copy keeps later changes by the caller out of the list. List.copyOf throws on null
        // elements. A new list always starts at the top with no drag in progress.
        this.scenes = List.copyOf(scenes);
        this.firstRow = 0;
        this.dragging = false;
        if (width > 0) measure(); // once laid out; a pre-layout call recomputes in layout(), where the width is known
    }

    public List<Scene> scenes() {
        return scenes;
    }

    public void layout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        measure();
        // A resize can strand the viewport past the new bottom.
        firstRow = Math.clamp(firstRow, 0, maxRow());
    }

    /**
     * Settles how many columns there are and how tall a body each card needs, asked of the real wrapping at the real
     * width. Two columns on a wide list, unless a title wraps or a description needs more than two lines there; then one.
     */
    private void measure() {
        Font font = Minecraft.getInstance().font;
        int wanted = width >= 384 ? 2 : 1;
        // Tries the wanted column count first and steps down to one. If nothing fits even at one
        // column, the last pass's line counts stay, so cards simply grow taller.
        for (int count = wanted; count >= 1; count--) {
            // The 20 px floor matches card(). Wrapping here and drawing there must use the same
            // width, or the measured line counts stop matching what is drawn.
            int textWidth = Math.max(20, textWidth(cardWidth(count)));
            int titles = 1, descriptions = 1;
            for (Scene scene : scenes) {
                titles = Math.max(titles, font.split(title(scene), textWidth).size());
                descriptions = Math.max(descriptions,
                        font.split(Component.translatable(scene.descriptionKey()), textWidth).size());
            }
            columns = count;
            titleLines = titles;
            descriptionLines = Math.max(2, descriptions);
            // Stops at the first count where every title fits on one line and every description on
            // two. Otherwise the next, narrower pass overwrites columns and the line counts.
            if (titles == 1 && descriptions <= 2) break; // everything fits at this column count
        }
        cardHeight = cardHeight(titleLines, descriptionLines, ThemeText.smallLineHeight());
    }

    /**
     * The height a card body needs: the wrapped title and description, the summary row of {@code metaHeight} and a
     * bottom margin. Never shorter than {@link #CARD_HEIGHT}.
     */
    public static int cardHeight(int titleLines, int descriptionLines, int metaHeight) {
        // For example, 1 title line, 2 description lines and a 9 px summary give 39 + 9 + 3 = 51,
        // which beats the 50 px floor.
        return Math.max(CARD_HEIGHT, metaY(titleLines, descriptionLines) + metaHeight + 3);
    }

    /** The step the footprint works in: a card's height and its gap. */
    private int pitch() {
        return cardHeight + CARD_GAP;
    }

    /** Every card's height. */
    public int cardHeight() {
        return cardHeight;
    }

    /** The height of a footprint of {@code rows} rows, one gap per seam. */
    public int heightFor(int rows) {
        // Zero rows gives 0 rather than minus one gap. For example, 3 rows at pitch 54 give 3 * 54
        // - 4 = 158.
        return Math.max(0, rows * pitch() - CARD_GAP);
    }

    /** The card's title, bolded. Its wrapping and its drawing must ask the same question of the width. */
    private static Component title(Scene scene) {
        return Component.translatable(scene.titleKey()).withStyle(ChatFormatting.BOLD);
    }

    /** The width the text gets on a card this wide: less the grip strip, the icon and the padding on both its sides. */
    private static int textWidth(int cardWidth) {
        // Must match the text area that card() computes: the icon's 7 px padding on each side, the
        // 26 px tile and the grip strip. For example, a 200 px card leaves 200 - 6 - 7 - 26 - 7 =
        // 154 px.
        return cardWidth - GRIP_WIDTH - 7 - ICON_BOX - 7;
    }

    /** The height of the rows on screen, not the whole index. */
    public int visibleHeight() {
        return heightFor(visibleRows());
    }

    /** How much height the list asks for: {@link #visibleHeight} plus the hint row, when anything scrolls below. */
    public int footprint() {
        return visibleHeight() + (maxRow() > 0 ? HINT_ROW : 0);
    }

    public int rows() {
        // Ceiling division, so a part-filled last row still counts. For example, 5 scenes in 2
        // columns give 3 rows, and an empty list gives 0.
        return (scenes.size() + columns() - 1) / columns();
    }

    private int visibleRows() {
        // Adds one gap back because the last row has no gap below it. For example, a 158 px height
        // with pitch 54 gives (158 + 4) / 54 = 3 rows.
        int all = (height + CARD_GAP) / pitch();
        // Never returns fewer than one row, even with no scenes or a height shorter than one card.
        if (all >= rows()) return Math.max(1, rows());
        // Content scrolls: leave room for the hint row.
        return Math.max(1, (height - HINT_ROW + CARD_GAP) / pitch());
    }

    private int maxRow() {
        return Math.max(0, rows() - visibleRows());
    }

    private int columns() {
        return columns;
    }

    private int cardWidth() {
        return cardWidth(columns);
    }

    private int cardWidth(int count) {
        // For example, a width of 400 with 2 columns gives (400 - 4 - 6) / 2 = 195.
        return (width - (count - 1) * CARD_GAP - 3 - 3) / count;
    }

    private int contentHeight() {
        return heightFor(rows());
    }

    private int cardX(int index) {
        return x + (index % columns()) * (cardWidth() + CARD_GAP);
    }

    private int cardY(int index) {
        return y + (index / columns() - firstRow) * pitch();
    }

    private boolean rowShown(int index) {
        int row = index / columns();
        return row >= firstRow && row < firstRow + visibleRows();
    }

    /** The card under the mouse, or null on the gap between cards, the scrollbar, or open air. */
    public @Nullable Scene sceneAt(double mouseX, double mouseY) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return null;
        for (int i = 0; i < scenes.size(); i++) {
            if (!rowShown(i)) continue;
            int cx = cardX(i), cy = cardY(i);
            if (mouseX >= cx && mouseX < cx + cardWidth() && mouseY >= cy && mouseY < cy + cardHeight) return scenes.get(i);
        }
        return null;
    }

    public boolean click(double mouseX, double mouseY) {
        Scene scene = sceneAt(mouseX, mouseY);
        if (scene == null) return false;
        onOpen.accept(scene);
        return true;
    }

    public boolean overScrollbar(double mouseX, double mouseY) {
        int right = x + width;
        return maxRow() > 0 && mouseX >= right - GRIP_WIDTH && mouseX < right && mouseY >= y && mouseY < y + visibleHeight();
    }

    public boolean grab(double mouseX, double mouseY) {
        if (!overScrollbar(mouseX, mouseY)) return false;
        dragging = true;
        // Jumps to the pressed position right away, so a click on the track moves the view before
        // any drag.
        dragTo(mouseY);
        return true;
    }

    public boolean drag(double mouseY) {
        if (!dragging) return false;
        dragTo(mouseY);
        return true;
    }

    public boolean release() {
        boolean was = dragging;
        dragging = false;
        // Reports whether a drag was in progress, so the caller can tell if the release was
        // consumed.
        return was;
    }

    public boolean dragging() {
        return dragging;
    }

    private void dragTo(double mouseY) {
        firstRow = ScrollMath.rowDrag(mouseY - y, rows(), visibleRows(), pitch());
    }

    public boolean page(int direction) {
        if (maxRow() <= 0) return false;
        firstRow = ScrollMath.rowPage(firstRow, direction, rows(), visibleRows());
        return true;
    }

    public boolean edge(boolean end) {
        if (maxRow() <= 0) return false;
        firstRow = end ? maxRow() : 0;
        return true;
    }

    public boolean scroll(double mouseX, double mouseY, double amount) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height || maxRow() <= 0) return false;
        int steps = ScrollMath.rowSteps(amount, rows(), visibleRows(), pitch());
        // A positive amount scrolls up. The clamp keeps firstRow within 0..maxRow().
        firstRow = Math.clamp(firstRow + (amount > 0 ? -steps : steps), 0, maxRow());
        return true;
    }

    public void extract(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        if (scenes.isEmpty()) {
            ThemeText.text(g, font, Component.translatable("propwash.guide.index.empty"),
                    x, y + 4, -6908266);
            return;
        }

        // No card is highlighted while the scrollbar is being dragged.
        Scene hovered = dragging ? null : sceneAt(mouseX, mouseY);
        int w = cardWidth();
        for (int i = 0; i < scenes.size(); i++) {
            if (rowShown(i)) card(g, font, scenes.get(i), cardX(i), cardY(i), w, scenes.get(i) == hovered);
        }
        if (maxRow() > 0) {
            // The scrollbar sits in the middle of the grip strip.
            ThemeDraw.scrollbar(g, x + width - GRIP_WIDTH / 2, y, visibleHeight(), contentHeight(),
                    (double) firstRow * pitch(), dragging);
            // The hint is drawn only while more rows lie below and at least 10 px remain under the
            // last visible row.
            if (firstRow < maxRow() && visibleHeight() + CARD_GAP + 10 <= height) {
                ThemeDraw.moreBelow(g, font, x + 2, y + visibleHeight() + CARD_GAP,
                        width - 4);
            }
        }
    }

    private void card(GuiGraphicsExtractor g, Font font, Scene scene, int x0, int y0, int width, boolean hovered) {
        int x1 = x0 + width, y1 = y0 + cardHeight;
        ThemeDraw.framedBox(g, x0, y0, x1, y1,
                hovered ? -14935012 : -14540254,
                hovered ? -9743856 : -13092808);

        // A bar at the left edge, brighter on the hovered card.
        g.fill(x0, y0 + 1, x0 + 2, y1 - 1, hovered ? -17664 : -9743856);

        // The icon on its tile, centred vertically.
        int bx = x0 + 7;
        int by = y0 + (cardHeight - ICON_BOX) / 2;
        ThemeDraw.iconTile(g, bx, by, bx + ICON_BOX, by + ICON_BOX);
        // The 5 px inset centres a 16 px item in the 26 px tile.
        g.item(SceneAssets.item(scene.icon()), bx + 5, by + 5);

        // The text starts right of the icon and stops short of the grip strip.
        int tx = bx + ICON_BOX + 7;
        int textWidth = x1 - GRIP_WIDTH - tx;
        // The title wraps to as many lines as it needs; the description and the summary step down with it.
        List<FormattedCharSequence> titles = font.split(title(scene), Math.max(20, textWidth));
        for (int i = 0; i < titles.size(); i++) {
            ThemeText.text(g, font, titles.get(i), tx, y0 + TITLE_Y + i * 10,
                    hovered ? -17664 : -1513240);
        }

        // The 1 px after the title matches the one in metaY().
        int descriptionY = y0 + TITLE_Y + titles.size() * 10 + 1;
        List<FormattedCharSequence> lines = font.split(Component.translatable(scene.descriptionKey()), Math.max(20, textWidth));
        for (int i = 0; i < lines.size(); i++) {
            ThemeText.text(g, font, lines.get(i), tx, descriptionY + i * 10, -5197648);
        }

        Component meta = Component.translatable("propwash.guide.index.meta",
                scene.stepCount(), SceneScreen.clock(scene.duration()));
        // Uses this card's own line counts, so the summary sits right under its text. The card
        // height itself is shared across cards.
        ThemeText.small(g, font, meta.getString(), tx, y0 + metaY(titles.size(), lines.size()), -6908266);
    }

    /** Where the summary line starts: below the wrapped title and description. */
    static int metaY(int titleLines, int descriptionLines) {
        // The 10 px line step and the 1 px gap must match the ones card() draws with. Zero lines
        // still reserve one line. For example, 1 title line and 2 description lines give 5 + 10 +
        // 1 + 20 + 3 = 39.
        return TITLE_Y + Math.max(1, titleLines) * 10 + 1
                + Math.max(1, descriptionLines) * 10 + META_GAP;
    }
}
