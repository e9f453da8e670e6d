package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.ui.NumberEntry;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** One editing session of a number field: the entry buffer, the allowed range, the clamp notice and the inline rendering of the entry. */
public final class NumberEditor {

    public enum Action { IGNORED, HANDLED, COMMIT, CANCEL, STEP_UP, STEP_DOWN }

    /**
     * A clamp notice stays active for 1.6 seconds after it is raised.
     */
    private static final long NOTICE_MILLIS = 1600L;
    /** Decimals shown for the range limits. */
    private static final int RANGE_DECIMALS = 3;
    // Key codes of keypad minus and keypad period.
    private static final int KEY_KP_MINUS = 86;
    private static final int KEY_KP_PERIOD = 99;

    private boolean decimals;
    private double min = Double.NEGATIVE_INFINITY;
    private double max = Double.POSITIVE_INFINITY;
    private DoubleFunction<String> rangeFormat = v -> Numbers.of(v, RANGE_DECIMALS).getString();
    private @Nullable NumberEntry entry;
    private long noticeUntil;
    /**
     * This starts as the same color a clamp notice uses.
     */
    private int noticeColor = -1007568;

    /** @param decimals whether this field takes a fractional part at all. */
    public NumberEditor(boolean decimals) { this.decimals = decimals; }

    /** Switches fractional input for entries opened from now on; an open entry keeps its setting. */
    public void decimals(boolean decimals) { this.decimals = decimals; }

    public boolean allowsDecimals() { return decimals; }

    /** Sets the clamp range applied on commit; the bounds may be given in either order. */
    public void range(double min, double max) { this.min = Math.min(min, max); this.max = Math.max(min, max); }

    /** Formats the range numbers the editor shows in hints and notices. */
    public void rangeFormat(DoubleFunction<String> format) { this.rangeFormat = format; }

    /**
     * The default infinite bounds count as no range, and the hint then leaves out the range line.
     */
    public boolean hasRange() { return Double.isFinite(min) && Double.isFinite(max); }

    public double min() { return min; }

    public double max() { return max; }

    public boolean editing() { return entry != null; }

    /** The live field text while editing, else null. */
    public @Nullable String text() { return entry == null ? null : entry.text(); }

    public @Nullable NumberEntry entry() { return entry; }

    /** The decimal separator of the current language, read from the number translation. */
    public static char separator() {
        // The translation is formatted with "1" and "5", and NumberEntry.separatorOf reads the
        // separator from the resulting text.
        return NumberEntry.separatorOf(Component.translatable("propwash.content.number.decimal", "1", "5").getString());
    }

    /** Opens an entry seeded from the numeric part of a formatted value; negatives are allowed unless the range's minimum is zero or more. */
    public void start(String formatted, boolean selectAll) {
        char sep = separator();
        // The decimals flag and the sign rule are fixed when the entry opens. Negatives are
        // allowed when min is infinite or below zero.
        entry = new NumberEntry(NumberEntry.numericPart(formatted, sep), sep, decimals,
                !Double.isFinite(min) || min < 0);
        if (selectAll) entry.selectAll();
    }

    public void startEmpty() { start("", false); }

    public void cancel() { entry = null; }

    /** The live evaluation; EMPTY with NaN while no entry is open. */
    public NumberEntry.Result result() {
        return entry == null ? new NumberEntry.Result(NumberEntry.Status.EMPTY, Double.NaN)
                : entry.evaluate(min, max);
    }

    /** Closes the entry and returns its result. On a clamp a notice is raised and flashed on the active screen. */
    public NumberEntry.Result finish() {
        // The result must be read before the entry is cleared, because result() reports EMPTY once
        // entry is null.
        NumberEntry.Result result = result();
        entry = null;
        if (result.status() == NumberEntry.Status.CLAMPED) {
            notice(Component.translatable("propwash.ui.number.clamped", rangeFormat.apply(result.value()),
                    rangeFormat.apply(min), rangeFormat.apply(max)), -1007568);
        }
        return result;
    }

    private void notice(Component message, int color) {
        // noticeActive() stays true until this deadline even when no screen is active to flash.
        noticeUntil = Util.getMillis() + NOTICE_MILLIS;
        noticeColor = color;
        ConfiguratorScreen screen = ConfiguratorScreen.active();
        if (screen != null) screen.flash(message, color);
    }

    public boolean noticeActive() { return Util.getMillis() < noticeUntil; }

    /** The color of the last notice. */
    public int noticeColor() { return noticeColor; }

    /** Feeds a typed char; opens an empty entry on the first numeric char. Returns whether the char was consumed. */
    public boolean charTyped(int codepoint) {
        // A non-numeric char neither opens an entry nor is consumed.
        if (!NumberEntry.numericChar(codepoint)) return false;
        if (entry == null) startEmpty();
        entry.type(codepoint);
        return true;
    }

    /** Whether the key is a digit, sign or separator key on the main block or the keypad. */
    public static boolean numericKey(KeyEvent event) {
        int key = event.key();
        return (key >= 30 && key <= 39) || (key >= 89 && key <= 98)
                || key == 45 || key == 55 || key == 54
                || key == KEY_KP_MINUS || key == KEY_KP_PERIOD || key == 220;
    }

    /** Handles an edit key; Tab and keys arriving with no open entry report IGNORED so the screen decides. */
    public Action keyPressed(KeyEvent event) {
        NumberEntry e = entry;
        if (e == null) return Action.IGNORED;
        boolean shift = event.hasShiftDown();
        boolean word = event.hasControlDownWithQuirk();
        // These checks run in a set order. Tab returns IGNORED so the screen can still cycle focus
        // during an edit.
        if (event.isConfirmation()) return Action.COMMIT;
        if (event.isEscape()) return Action.CANCEL;
        if (event.isUp()) return Action.STEP_UP;
        if (event.isDown()) return Action.STEP_DOWN;
        if (event.isCycleFocus()) return Action.IGNORED;
        if (event.isSelectAll()) { e.selectAll(); return Action.HANDLED; }
        Minecraft minecraft = Minecraft.getInstance();
        if (event.isCopy()) {
            // Copy or cut with no selection leaves the clipboard untouched but still counts as
            // handled.
            if (e.hasSelection()) minecraft.keyboardHandler.setClipboard(e.selectedText());
            return Action.HANDLED;
        }
        if (event.isCut()) {
            if (e.hasSelection()) minecraft.keyboardHandler.setClipboard(e.cut());
            return Action.HANDLED;
        }
        if (event.isPaste()) {
            e.insert(minecraft.keyboardHandler.getClipboard());
            return Action.HANDLED;
        }
        // With the word modifier, left and right jump to the start or end.
        switch (event.key()) {
            case 42 -> e.backspace(word); // backspace
            case 76 -> e.delete(word); // delete
            case 80 -> { if (word) e.home(shift); else e.left(shift); } // left arrow
            case 79 -> { if (word) e.end(shift); else e.right(shift); } // right arrow
            case 74 -> e.home(shift); // home
            case 77 -> e.end(shift); // end
            default -> { }
        }
        // Every other key is swallowed while an entry is open, so the screen does not act on it.
        return Action.HANDLED;
    }

    /** Places the caret at the glyph boundary nearest a click X inside a text drawn centered at centerX. */
    public void caretFromMouse(Font font, double mouseX, int centerX) {
        NumberEntry e = entry;
        if (e == null) return;
        String text = e.text();
        int left = centerX - font.width(text) / 2;
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        // i goes up to text.length() so the caret can land after the last glyph. The strict <
        // makes ties keep the earlier boundary.
        for (int i = 0; i <= text.length(); i++) {
            double distance = Math.abs(left + font.width(text.substring(0, i)) - mouseX);
            if (distance < bestDistance) { bestDistance = distance; best = i; }
        }
        e.moveTo(best, false);
    }

    /** Draws the open entry centered on centerX: the selection, the text fitted into budget and colored by validity, and a blinking caret. */
    public void extract(GuiGraphicsExtractor g, Font font, int centerX, int textY, int budget) {
        NumberEntry e = entry;
        if (e == null) return;
        String text = e.text();
        // Fitting can shorten the text, so the selection and caret indices are clamped to the
        // shown length.
        if (font.width(text) > budget) text = ThemeText.fit(font, text, budget);
        int left = centerX - font.width(text) / 2;
        int length = text.length();
        int selStart = Math.min(length, e.selectionStart());
        int selEnd = Math.min(length, e.selectionEnd());
        if (selEnd > selStart) {
            int x0 = left + font.width(text.substring(0, selStart));
            int x1 = left + font.width(text.substring(0, selEnd));
            // The highlight runs from one pixel above textY to 9 pixels below, and one pixel past
            // the selection end.
            g.fill(x0, textY - 1, x1 + 1, textY + 9, -9743856);
        }
        NumberEntry.Result result = result();
        int color = result.status() == NumberEntry.Status.INVALID ? -891298
                : result.status() == NumberEntry.Status.CLAMPED ? -1007568 : -1513240;
        ThemeText.text(g, font, text, left, textY, color);
        // The caret is shown for 400 ms and hidden for 400 ms.
        boolean caret = (Util.getMillis() / 400) % 2 == 0;
        if (caret) {
            int caretX = left + font.width(text.substring(0, Math.min(length, e.caret())))
                    - (e.caret() == 0 ? 1 : 0);
            g.fill(caretX, textY - 1, caretX + 1, textY + 9, -17664);
        }
    }

    /** The entry field's frame color: the validity color while editing, else the notice color while the notice lasts, else 0. */
    public int frameColor() {
        // With no entry open, the frame shows only the last notice color, and only while that
        // notice lasts.
        if (entry == null) return noticeActive() ? noticeColor : 0;
        return switch (result().status()) {
            case INVALID -> -891298;
            case CLAMPED -> -1007568;
            default -> -17664;
        };
    }

    /** The tooltip hint while editing: the validity warning, or the range and the key legend; null when no entry is open. */
    public @Nullable Component hint() {
        if (entry == null) return null;
        NumberEntry.Result result = result();
        Component range = hasRange()
                ? Component.translatable("propwash.ui.number.range", rangeFormat.apply(min), rangeFormat.apply(max))
                : null;
        Component keys = Component.translatable("propwash.ui.number.keys");
        // An invalid or clamped status replaces the range and key legend entirely.
        return switch (result.status()) {
            case INVALID -> ThemeText.colored(Component.translatable("propwash.ui.number.invalid"), -891298);
            case CLAMPED -> ThemeText.colored(Component.translatable("propwash.ui.number.will_clamp",
                    rangeFormat.apply(result.value()), rangeFormat.apply(min), rangeFormat.apply(max)),
                    -1007568);
            default -> range == null ? ThemeText.muted(keys)
                    : Component.empty().append(range).append("\n").append(ThemeText.muted(keys));
        };
    }

    /** Draws the hint in a tooltip below the given widget rectangle. */
    public void extractHint(GuiGraphicsExtractor g, Font font, ScreenRectangle widget) {
        ThemeText.tooltipBelow(g, font, hint(), 170, widget);
    }
}
