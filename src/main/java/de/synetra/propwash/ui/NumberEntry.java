package de.synetra.propwash.ui;

import java.util.OptionalDouble;

/**
 * Tastatureingabe für Zahlenfelder: Text mit Cursor und Markierung, nur Ziffern,
 * ein Dezimaltrennzeichen und ein führendes Minus, höchstens {@link #MAX_LENGTH} Zeichen.
 */
public final class NumberEntry {
    public static final int MAX_LENGTH = 12;

    private final StringBuilder text = new StringBuilder();
    private final char separator;
    private final boolean decimals;
    private final boolean negatives;
    private int caret;
    private int anchor;

    /**
     * @param separator  {@code .} oder {@code ,}; jedes andere Zeichen wird zu {@code .}
     * @param decimals   Kommawerte erlaubt?
     * @param negatives  Vorzeichen erlaubt?
     */
    public NumberEntry(String initial, char separator, boolean decimals, boolean negatives) {
        this.separator = separator == ',' ? ',' : '.';
        this.decimals = decimals;
        this.negatives = negatives;
        // The initial text is filtered like a paste: with decimals, negatives and separator '.',
        // "-1,5" becomes "-1.5"; anything past 12 characters is dropped.
        insert(initial);
        anchor = caret;
    }

    public record Result(Status status, double value) {
        public boolean usable() {
            return status == Status.OK || status == Status.CLAMPED;
        }
    }

    public enum Status {
        /** Feld ist leer. */
        EMPTY,
        /** Inhalt ist keine gültige Zahl. */
        INVALID,
        /** Gültig. */
        OK,
        /** Gültig, lag aber außerhalb des Bereichs und wurde auf die Grenze gesetzt. */
        CLAMPED
    }

    public static boolean numericChar(int codepoint) {
        return codepoint >= '0' && codepoint <= '9'
                || codepoint == '.' || codepoint == ','
                || codepoint == '-' || codepoint == '\u2212';
    }

    /**
     * Das erste Trennzeichen ({@code ,} oder {@code .}) eines formatierten Werts; ohne
     * Trennzeichen {@code .}.
     */
    public static char separatorOf(String sample) {
        for (int i = 0; i < sample.length(); i++) {
            char c = sample.charAt(i);
            if (c == ',' || c == '.') {
                return c;
            }
        }
        return '.';
    }

    /**
     * Ein formatierter Text auf seinen Zahlenanteil zusammengestrichen: die erste
     * Ziffernfolge samt direkt davorstehendem Minus und Trennzeichen zwischen Ziffern.
     */
    public static String numericPart(String formatted, char separator) {
        StringBuilder out = new StringBuilder();
        boolean started = false;
        // Example: "Rate: −12,5 °/s" with separator '.' gives "-12.5"; every separator followed by
        // a digit is kept, so "1,234.5" gives "1.234.5". No digit gives "".
        for (int i = 0; i < formatted.length(); i++) {
            char c = formatted.charAt(i);
            boolean digit = c >= '0' && c <= '9';
            if (!started) {
                if (digit) {
                    started = true;
                    // Ein Minus direkt vor der ersten Ziffer gehört zur Zahl.
                    if (i > 0 && (formatted.charAt(i - 1) == '-' || formatted.charAt(i - 1) == '\u2212')) {
                        out.append('-');
                    }
                    out.append(c);
                }
                continue;
            }
            if (digit) {
                out.append(c);
            } else if ((c == '.' || c == ',') && i + 1 < formatted.length()
                    && Character.isDigit(formatted.charAt(i + 1))) {
                // Trennzeichen zwischen Ziffern wird durch das eigene ersetzt.
                out.append(separator);
            } else {
                // Alles nach der Zahl wird verworfen.
                break;
            }
        }
        return out.toString();
    }

    public String text() {
        return text.toString();
    }

    public int caret() {
        return caret;
    }

    public int selectionStart() {
        return Math.min(caret, anchor);
    }

    public int selectionEnd() {
        return Math.max(caret, anchor);
    }

    public boolean hasSelection() {
        return caret != anchor;
    }

    public String selectedText() {
        return text.substring(selectionStart(), selectionEnd());
    }

    public void selectAll() {
        anchor = 0;
        caret = text.length();
    }

    /** Ein Tastendruck.  @return {@code true}, wenn er das Feld geändert hat. */
    public boolean type(int codepoint) {
        if (codepoint >= '0' && codepoint <= '9') {
            return put((char) codepoint);
        }
        if (codepoint == '.' || codepoint == ',') {
            if (!decimals) {
                return false;
            }
            // Nur ein Trennzeichen; eines innerhalb der Markierung darf ersetzt werden.
            int existing = text.indexOf(String.valueOf(separator));
            if (existing >= 0 && (existing < selectionStart() || existing >= selectionEnd())) {
                return false;
            }
            return put(separator);
        }
        if (codepoint == '-' || codepoint == '\u2212') {
            return toggleSign();
        }
        return false;
    }

    /**
     * Einfügen statt tippen: Zeichen, die nicht in ein Zahlenfeld gehören, werden übergangen.
     * Ein Minus wird nur in ein leeres Feld ohne Markierung übernommen.
     *
     * @return ob sich das Feld geändert hat
     */
    public boolean insert(String pasted) {
        boolean any = false;
        for (int i = 0; i < pasted.length(); i++) {
            char c = pasted.charAt(i);
            if (c == '-' || c == '\u2212') {
                // A pasted minus is taken only while the field is still empty, so "5-3" pastes as
                // "53".
                if (negatives && text.isEmpty() && !hasSelection()) {
                    any |= put('-');
                }
                continue;
            }
            if (numericChar(c)) {
                // Digits and separators go through type(), so the decimals setting and the
                // single-separator rule hold for pastes as well.
                any |= type(c);
            }
        }
        return any;
    }

    private boolean put(char c) {
        // Removing the selection first frees room for the replacement in a full field.
        removeSelection();
        if (text.length() >= MAX_LENGTH) {
            return false;
        }
        // Wer vor dem Vorzeichen tippt, landet danach.
        if (caret == 0 && !text.isEmpty() && text.charAt(0) == '-') {
            caret = 1;
        }
        text.insert(caret, c);
        caret++;
        anchor = caret;
        return true;
    }

    private boolean toggleSign() {
        if (!negatives) {
            return false;
        }
        // Ist alles markiert, ersetzt das Minus den ganzen Inhalt.
        if (hasSelection() && selectionStart() == 0 && selectionEnd() == text.length()) {
            text.setLength(0);
            text.append('-');
            caret = 1;
            anchor = 1;
            return true;
        }
        if (!text.isEmpty() && text.charAt(0) == '-') {
            text.deleteCharAt(0);
            // Caret and anchor shift left with the removed sign; a position of 0 stays 0.
            caret = Math.max(0, caret - 1);
            anchor = Math.max(0, anchor - 1);
            return true;
        }
        // The added sign counts toward the 12-character limit.
        if (text.length() >= MAX_LENGTH) {
            return false;
        }
        text.insert(0, '-');
        // Caret and anchor shift right so they stay on the same digits.
        caret++;
        anchor++;
        return true;
    }

    private boolean removeSelection() {
        if (!hasSelection()) {
            return false;
        }
        int start = selectionStart();
        text.delete(start, selectionEnd());
        caret = start;
        anchor = start;
        return true;
    }

    public boolean backspace(boolean toStart) {
        if (removeSelection()) {
            return true;
        }
        if (caret == 0) {
            return false;
        }
        // toStart deletes from position 0 to the caret and keeps the text after it.
        int from = toStart ? 0 : caret - 1;
        text.delete(from, caret);
        caret = from;
        anchor = from;
        return true;
    }

    public boolean delete(boolean toEnd) {
        if (removeSelection()) {
            return true;
        }
        if (caret >= text.length()) {
            return false;
        }
        // The caret stays where it is; toEnd deletes everything after it.
        text.delete(caret, toEnd ? text.length() : caret + 1);
        anchor = caret;
        return true;
    }

    /** Entfernt die Markierung und gibt ihren Text zurück. */
    public String cut() {
        String selected = selectedText();
        removeSelection();
        return selected;
    }

    public void left(boolean select) {
        // Without select, an existing selection collapses to its start instead of moving a further
        // step.
        if (!select && hasSelection()) {
            moveTo(selectionStart(), false);
            return;
        }
        moveTo(caret - 1, select);
    }

    public void right(boolean select) {
        if (!select && hasSelection()) {
            moveTo(selectionEnd(), false);
            return;
        }
        moveTo(caret + 1, select);
    }

    public void home(boolean select) {
        moveTo(0, select);
    }

    public void end(boolean select) {
        moveTo(text.length(), select);
    }

    public void moveTo(int position, boolean select) {
        // Clamped to 0..length, so moving left at 0 or right at the end changes nothing.
        caret = Math.max(0, Math.min(text.length(), position));
        if (!select) {
            anchor = caret;
        }
    }

    public OptionalDouble parse() {
        return parse(text.toString());
    }

    /**
     * Liest eine Zahl mit {@code .} oder {@code ,} als Trennzeichen; leer bei ungültigem
     * oder nicht endlichem Wert.
     */
    public static OptionalDouble parse(String raw) {
        // Typografisches Minus und Komma werden vereinheitlicht.
        String text = raw.strip().replace('\u2212', '-').replace(',', '.');
        // ".5", "5." and "-.5" pass on; Double.parseDouble reads them as 0.5, 5.0 and -0.5.
        if (text.isEmpty() || text.equals("-") || text.equals(".") || text.equals("-.")) {
            return OptionalDouble.empty();
        }
        int dots = 0;
        // Only digits, dots and one leading minus pass, so forms Double.parseDouble would accept,
        // such as "1e3", "Infinity", "NaN" or a trailing "d", are rejected here.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.') {
                dots++;
            } else if (c == '-') {
                // Minus nur ganz vorn.
                if (i != 0) {
                    return OptionalDouble.empty();
                }
            } else if (c < '0' || c > '9') {
                return OptionalDouble.empty();
            }
        }
        if (dots > 1) {
            return OptionalDouble.empty();
        }
        try {
            double value = Double.parseDouble(text);
            // A string of 310 or more digits parses to infinity and is rejected.
            return Double.isFinite(value) ? OptionalDouble.of(value) : OptionalDouble.empty();
        } catch (NumberFormatException e) {
            return OptionalDouble.empty();
        }
    }

    /**
     * @param min Untergrenze; nicht endlich heißt: keine
     * @param max Obergrenze; nicht endlich heißt: keine
     */
    public Result evaluate(double min, double max) {
        return evaluate(text.toString(), min, max);
    }

    public static Result evaluate(String text, double min, double max) {
        // Whitespace only is EMPTY, not INVALID.
        if (text.strip().isEmpty()) {
            return new Result(Status.EMPTY, Double.NaN);
        }
        OptionalDouble parsed = parse(text);
        if (parsed.isEmpty()) {
            return new Result(Status.INVALID, Double.NaN);
        }
        double value = parsed.getAsDouble();
        // Bounds may come in either order; an infinite bound leaves that side open.
        // evaluate("150", 100, 0) gives CLAMPED with 100.
        double a = Double.isFinite(min) ? min : Double.NEGATIVE_INFINITY;
        double b = Double.isFinite(max) ? max : Double.POSITIVE_INFINITY;
        double lo = Math.min(a, b), hi = Math.max(a, b);
        if (Double.isFinite(lo) && value < lo) {
            return new Result(Status.CLAMPED, lo);
        }
        if (Double.isFinite(hi) && value > hi) {
            return new Result(Status.CLAMPED, hi);
        }
        return new Result(Status.OK, value);
    }
}
