package de.synetra.propwash.ui.client.search;

import de.synetra.propwash.ui.SettingsSearch;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.widget.TextField;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The search control: a hand-drawn magnifier, a themed text field and a result list that hangs
 * below the field. UI work only — the matching lives in {@link SettingsSearch}, the per-screen
 * corpus in {@link SettingsIndex}.
 *
 * <p>While the field is focused, the arrow keys move the highlight, {@code N} and {@code K} jump
 * to the last and first hit, and Enter picks the highlighted hit.
 */
public final class SearchBar {
    /** Height of one dropdown row. */
    public static final int ROW = 13;
    /** Maximum rows the dropdown ever shows. */
    public static final int LIMIT = 8;
    /** Maximum query length. */
    private static final int MAX_LENGTH = 48;
    /**
     * Lower bound on the dropdown width. The box is right-aligned to the field and grows leftward,
     * so a 100 px field gets a 230 px box whose left edge lies 130 px left of the field.
     */
    private static final int MIN_DROPDOWN = 230;

    private final ConfiguratorScreen screen;
    private final Field field;
    private final Consumer<SettingsSearch.Hit> onPick;

    private @Nullable SettingsIndex index;
    private List<SettingsSearch.Hit> hits = List.of();
    private int selected;
    private boolean open;
    /**
     * Screen y that the dropdown should stay above; visibleRows() takes the rows that fit between
     * the box top and this line.
     */
    private int bottomLimit;

    public SearchBar(
        ConfiguratorScreen screen,
        Font font,
        int x,
        int y,
        int width,
        int height,
        String initial,
        int bottomLimit,
        Consumer<SettingsSearch.Hit> onPick
    ) {
        this.screen = screen;
        this.onPick = onPick;
        this.bottomLimit = bottomLimit;
        this.field = new Field(
            this,
            font,
            x,
            y,
            width,
            height,
            Component.translatable("propwash.ui.search.narration")
        );
        field.setMaxLength(MAX_LENGTH);
        field.hint(Component.translatable("propwash.ui.search.hint", shortcutName()));
        field.setValue(initial);
        // Attached last. Every change the field reports from here on runs update(), which also
        // puts the highlight back on the first hit.
        field.setResponder(this::update);
    }

    /** The platform's name for the shortcut, with a separate key for macOS. */
    public static Component shortcutName() {
        return Component.translatable(
            InputQuirks.REPLACE_CTRL_KEY_WITH_CMD_KEY
                ? "propwash.ui.search.shortcut.mac"
                : "propwash.ui.search.shortcut"
        );
    }

    /** True for the search shortcut: Ctrl (or Cmd) without Shift or Alt. */
    public static boolean isShortcut(KeyEvent event) {
        boolean modifier =
            event.hasControlDownWithQuirk() || event.hasControlDown();
        return modifier
            && !event.hasShiftDown()
            && !event.hasAltDown()
            && (event.shortcutKey() == 102 || event.key() == 9);
    }

    public TextField field() {
        return field;
    }

    /** What the user typed so far, as the field holds it. */
    public String text() {
        return field.getValue();
    }

    public boolean focused() {
        return field.isFocused();
    }

    /** True while there is something to look at: focused, non-blank text. */
    public boolean open() {
        // The flag alone is not enough. Losing focus or having a whitespace-only query hides the
        // list even if hits were computed.
        return open && field.isFocused() && !text().isBlank();
    }

    public List<SettingsSearch.Hit> hits() {
        return hits;
    }

    public int selected() {
        return selected;
    }

    /** @return the corpus of the open session; null while the bar was never focused. */
    public @Nullable SettingsIndex index() {
        return index;
    }

    /** Moves the highlight with wrap-around. */
    public void select(int index) {
        if (hits.isEmpty()) {
            return;
        }
        // With 5 hits, select(-1) gives 4 and select(5) gives 0. With no hits, selected keeps its
        // old value.
        selected = Math.floorMod(index, hits.size());
    }

    /** Focuses the field with the query kept, caret at the end, nothing selected. */
    public void focus() {
        screen.setFocused(field);
        field.moveCursorToEnd(false);
        field.setHighlightPos(0);
    }

    /** Sets the query programmatically. */
    public void type(String text) {
        field.setValue(text);
    }

    /**
     * Reached only from Field.setFocused, and only when focus actually flips. Each focus gain
     * builds a new index and reruns the kept query, so hits reflect the tabs as they are now.
     */
    private void focusChanged(boolean focused) {
        if (focused) {
            index = SettingsIndex.build(screen);
            open = true;
            update(text());
        } else {
            open = false;
        }
    }

    private void update(String query) {
        SettingsIndex current = index;
        // Builds the index on demand while focused. An edit made before the first focus, such as
        // type(), leaves hits empty and builds nothing.
        if (current == null && field.isFocused()) {
            current = index = SettingsIndex.build(screen);
        }
        hits = current == null ? List.of() : current.search(query, LIMIT);
        selected = 0;
        // Typing reopens the list even if it was closed until now.
        open = field.isFocused();
    }

    // ---- keyboard -------------------------------------------------------------------------

    /** Handles the navigation keys while the field is focused. */
    public boolean keyPressed(KeyEvent event) {
        if (!field.isFocused()) {
            return false;
        }
        if (event.isDown()) {
            select(selected + 1);
            return true;
        }
        if (event.isUp()) {
            select(selected - 1);
            return true;
        }
        // Page Down jumps to the last hit, Page Up to the first.
        if (event.key() == 78 || event.key() == 75) {
            // With no hits this passes -1, which select() ignores.
            select(event.key() == 78 ? hits.size() - 1 : 0);
            return true;
        }
        if (event.isConfirmation()) {
            // Enter is consumed even when pick() does nothing, for example with a closed list or
            // no hits.
            pick(selected);
            return true;
        }
        return false;
    }

    /** Escape: empty the field first, then leave it. */
    public boolean escape() {
        if (!field.isFocused()) {
            return false;
        }
        // Checks isEmpty rather than isBlank, so a whitespace-only query is cleared first.
        // Blurring on the second press closes the list through focusChanged.
        if (!text().isEmpty()) {
            field.setValue("");
            return true;
        }
        screen.setFocused(null);
        return true;
    }

    /** Picks the row at {@code index} and closes the dropdown. */
    public void pick(int index) {
        if (!open() || index < 0 || index >= hits.size()) {
            return;
        }
        SettingsSearch.Hit hit = hits.get(index);
        // Closed before the callback runs. The field keeps focus, and the next edit reopens the
        // list.
        open = false;
        onPick.accept(hit);
    }

    // ---- geometry and mouse ---------------------------------------------------------------

    private int dropdownWidth() {
        return Math.max(field.getWidth() + 14, MIN_DROPDOWN);
    }

    private int dropdownRight() {
        return field.getX() + field.getWidth();
    }

    private int dropdownLeft() {
        return dropdownRight() - dropdownWidth();
    }

    private int dropdownTop() {
        return field.getY() + field.getHeight() + 2;
    }

    /** Rows that actually get drawn: the stored hits, limited by the room below, at least one. */
    private int visibleRows() {
        // Zero hits still reserve one row, used for the "none" message.
        int rows = Math.max(1, hits.size());
        // Example: box top at 100 and bottomLimit 180 give (180 - 100 - 4) / 13 = 5 rows. With 8
        // hits, 5 are drawn. Room never drops below one row, so the box can overhang bottomLimit
        // when space is short.
        int room = Math.max(1, (bottomLimit - dropdownTop() - 4) / ROW);
        return Math.min(rows, room);
    }

    private int dropdownBottom() {
        // 2 px padding above and below the rows; row i starts at dropdownTop() + 2 + i * ROW, as
        // in extractDropdown.
        return dropdownTop() + 2 + visibleRows() * ROW + 2;
    }

    /** True when the mouse is on the (right-aligned) dropdown box. */
    public boolean overDropdown(double mouseX, double mouseY) {
        return (
            open()
            && mouseX >= dropdownLeft()
            && mouseX < dropdownRight()
            && mouseY >= dropdownTop()
            && mouseY < dropdownBottom()
        );
    }

    /** Row under the cursor, or -1. */
    private int rowAt(double mouseY) {
        // Uses floor instead of an int cast, so the 2 px of top padding give -1 instead of row 0.
        int row = (int) Math.floor((mouseY - dropdownTop() - 2) / (double) ROW);
        // The padding row of an empty list and rows cut off by bottomLimit cannot be picked.
        return row >= 0 && row < Math.min(hits.size(), visibleRows()) ? row : -1;
    }

    /** Clicks inside the dropdown pick (or swallow); clicks outside are not handled here. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!overDropdown(mouseX, mouseY)) {
            return false;
        }
        int row = rowAt(mouseY);
        if (row >= 0) {
            pick(row);
        }
        // Returns true even when no row is hit, so clicks on padding or the "none" row do not
        // reach controls beneath.
        return true;
    }

    public void mouseMoved(double mouseX, double mouseY) {
        if (overDropdown(mouseX, mouseY)) {
            int row = rowAt(mouseY);
            if (row >= 0) {
                // Hovering moves the same highlight as the keys, so Enter picks the row last
                // hovered.
                selected = row;
            }
        }
    }

    // ---- rendering ------------------------------------------------------------------------

    /** The magnifier to the left of the field; amber while the field is focused. */
    public void extractIcon(GuiGraphicsExtractor g) {
        int x = field.getX() - 11;
        // Centers the 9 px glyph vertically. The glyph spans x - 11 to x - 2, just left of the
        // field.
        int y = field.getY() + (field.getHeight() - 9) / 2;
        int color = field.isFocused() ? 0xFFFFBB00 : 0xFF969696;
        g.fill(x + 1, y, x + 5, y + 1, color);
        g.fill(x, y + 1, x + 1, y + 5, color);
        g.fill(x + 5, y + 1, x + 6, y + 5, color);
        g.fill(x + 1, y + 5, x + 5, y + 6, color);
        g.fill(x + 5, y + 6, x + 7, y + 7, color);
        g.fill(x + 6, y + 7, x + 8, y + 8, color);
        g.fill(x + 7, y + 8, x + 9, y + 9, color);
    }

    /**
     * The result list, hanging under the field with its right edge aligned to the field's.
     * Drawn into its own stratum so it lies above the rest of the screen.
     */
    public void extractDropdown(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        if (!open()) {
            return;
        }
        // Switched before the frame is drawn, so the frame and rows cover whatever the screen drew
        // earlier.
        g.nextStratum();
        int x0 = dropdownLeft();
        int x1 = dropdownRight();
        int y0 = dropdownTop();
        int y1 = dropdownBottom();
        ThemeDraw.tooltipFrame(g, x0, y0, x1, y1);
        if (hits.isEmpty()) {
            ThemeText.fitted(
                g,
                font,
                Component.translatable("propwash.ui.search.none"),
                x0 + 6,
                y0 + 4,
                x1 - x0 - 12,
                0xFF969696
            );
            return;
        }
        int rows = visibleRows();
        // hits is non-empty here, so visibleRows() is at most hits.size() and hits.get(i) stays in
        // range.
        for (int i = 0; i < rows; i++) {
            SettingsSearch.Hit hit = hits.get(i);
            int ry = y0 + 2 + i * ROW;
            boolean active = i == selected;
            if (active) {
                g.fill(x0 + 1, ry, x1 - 1, ry + ROW, 0x24FFFFFF);
                g.fill(x0 + 1, ry, x0 + 3, ry + ROW, 0xFFFFBB00);
            }
            // Right side: the tab hint, truncated to at most half the box width.
            Component right = rightText(hit);
            int rightWidth = Math.min((x1 - x0) / 2, font.width(right));
            String rightShown = ThemeText.fit(font, right, rightWidth + 1);
            ThemeText.textRight(g, font, rightShown, x1 - 6, ry + 3, active ? 0xFFB0B0B0 : 0xFF969696);
            // Left side: the label in the remaining room, with the matched span highlighted.
            int labelRoom = x1 - x0 - 12 - rightWidth - 8;
            extractLabel(g, font, hit, x0 + 7, ry + 3, labelRoom, active);
        }
    }

    private Component rightText(SettingsSearch.Hit hit) {
        SettingsSearch.Entry entry = hit.entry();
        if (entry.kind() == SettingsSearch.Kind.TAB) {
            return Component.translatable("propwash.ui.search.kind.tab");
        }
        return Component.literal(entry.tabTitle());
    }

    /** Draws the (possibly truncated) label, split into plain and accent-colored segments. */
    private void extractLabel(
        GuiGraphicsExtractor g,
        Font font,
        SettingsSearch.Hit hit,
        int x,
        int y,
        int room,
        boolean active
    ) {
        String label = hit.entry().label();
        String shown = ThemeText.fit(font, label, room);
        int base = active ? 0xFFE8E8E8 : 0xFFB0B0B0;
        int start = hit.matchStart();
        int end = hit.matchEnd();
        boolean truncated = !shown.equals(label);
        // On a cut label, a span that reaches the last shown character is dropped as well.
        if (start < 0 || end <= start || truncated && end > shown.length() - 1) {
            // No highlight: no span, or truncation would cut into the span.
            ThemeText.text(g, font, shown, x, y, base);
            return;
        }
        // Every index is clamped to the shown length so substring() cannot throw.
        String before = shown.substring(0, Math.min(start, shown.length()));
        String match = shown.substring(Math.min(start, shown.length()), Math.min(end, shown.length()));
        String after = shown.substring(Math.min(end, shown.length()));
        ThemeText.text(g, font, before, x, y, base);
        int mx = x + font.width(before);
        ThemeText.text(g, font, match, mx, y, 0xFFFFBB00);
        ThemeText.text(g, font, after, mx + font.width(match), y, base);
    }

    /**
     * The field itself. Focus changes are reported to the owner, which builds the index on
     * focus and closes the list on blur.
     */
    private static final class Field extends TextField {
        private final SearchBar owner;

        private Field(
            SearchBar owner,
            Font font,
            int x,
            int y,
            int width,
            int height,
            Component narration
        ) {
            super(font, x, y, width, height, narration);
            this.owner = owner;
        }

        @Override
        public void setFocused(boolean focused) {
            boolean was = isFocused();
            super.setFocused(focused);
            // Repeated setFocused(true) calls reach the owner only once, so the index is not
            // rebuilt on each call.
            if (was != focused) {
                owner.focusChanged(focused);
            }
        }
    }
}
