package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.NumberEntry;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Keyboard entry for a slider: a thin shell around {@link NumberEditor} for anything that shows a
 * number in a fixed range. The shell owns the commit lifecycle, so each widget only answers
 * {@link Target}.
 *
 * <p>Enabling hands over the shown range (which can differ from the stored range) and the decimal
 * mode.
 */
public final class SliderTyping {

    /**
     * What a widget supplies so this shell can start, commit and step its entries.
     */
    public interface Target {

        /** The current value as text, used as the starting point of an entry. */
        String typingText();

        /** Applies a committed number, in the shown units. */
        void applyTyped(double shown);

        /** Steps the value by the given number of steps. */
        void stepTyped(int steps);
    }

    private static final int TEXT_PAD = 6;
    /**
     * Shift makes one key step or wheel step count as ten.
     */
    private static final int SHIFT_STEPS = 10;

    private final NumberEditor editor = new NumberEditor(true);

    private boolean enabled;

    public NumberEditor editor() {
        return this.editor;
    }

    public boolean enabled() {
        return this.enabled;
    }

    /** Turns typing on for the shown range and decimal mode. */
    public void enable(final double displayMin, final double displayMax, final boolean decimals) {
        this.enabled = true;
        this.editor.range(displayMin, displayMax);
        this.editor.decimals(decimals);
    }

    public void disable() {
        // Cancelling here means no open entry outlives the switch-off.
        this.enabled = false;
        this.editor.cancel();
    }

    public boolean editing() {
        return this.editor.editing();
    }

    /** The text being entered, or null while showing the value. */
    public @Nullable String text() {
        return this.editor.text();
    }

    public void cancel() {
        this.editor.cancel();
    }

    /** Starts an entry from the target's {@link Target#typingText()}. */
    public void start(final Target target, final boolean selectAll) {
        this.editor.start(target.typingText(), selectAll);
    }

    /** Commits an open entry if its result is usable; otherwise cancels it, so a half-typed
     * number never moves the value. */
    public void commitPending(final Target target) {
        if (!this.editor.editing()) {
            return;
        }
        if (!this.editor.result().usable()) {
            this.editor.cancel();
            return;
        }
        commit(target);
    }

    public NumberEntry.Result commit(final Target target) {
        final NumberEntry.Result result = this.editor.finish();
        // The editor is closed whatever the result; only a usable, finite value reaches the
        // target, and the result is returned either way.
        if (result.usable() && Double.isFinite(result.value())) {
            target.applyTyped(result.value());
        }
        return result;
    }

    // --- Event plumbing ----------------------------------------------------------------------

    public boolean charTyped(final boolean focused, final boolean active, final int codepoint) {
        // Characters reach the editor only when typing is enabled and the widget is both focused
        // and active.
        return this.enabled && focused && active && this.editor.charTyped(codepoint);
    }

    /** Handles a key for the target. Returns whether the event was consumed. */
    public boolean keyPressed(final Target target, final KeyEvent event) {
        // While an entry is open, the editor sees every key first.
        if (this.editor.editing()) {
            final NumberEditor.Action action = this.editor.keyPressed(event);
            switch (action) {
                case COMMIT -> {
                    // Return on an empty entry closes it; on invalid input the editor stays open.
                    final NumberEntry.Status status = this.editor.result().status();
                    if (status == NumberEntry.Status.EMPTY) {
                        this.editor.cancel();
                    } else if (status != NumberEntry.Status.INVALID) {
                        // Any other status ends the entry; only usable results are applied.
                        commit(target);
                    }
                    return true;
                }
                // Falls through to the return below, so Escape is consumed.
                case CANCEL -> this.editor.cancel();
                case STEP_UP, STEP_DOWN -> {
                    // Commit the entry first so the step starts from the typed value.
                    commitPending(target);
                    final int steps = event.hasShiftDown() ? SHIFT_STEPS : 1;
                    target.stepTyped(action == NumberEditor.Action.STEP_UP ? steps : -steps);
                }
                default -> {
                    // Every action except IGNORED counts as consumed.
                    return action != NumberEditor.Action.IGNORED;
                }
            }
            return true;
        }
        if (!this.enabled) {
            return false;
        }
        // Confirm or select-all opens an entry with its text selected, so the next keystroke
        // replaces it.
        if (event.isConfirmation() || event.isSelectAll()) {
            start(target, true);
            return true;
        }
        // These two key codes open an entry without selection and then pass the same key to the
        // editor, so it acts inside the new entry.
        if (event.key() == 42 || event.key() == 76) {
            start(target, false);
            this.editor.keyPressed(event);
            return true;
        }
        if (event.isPaste()) {
            // Paste starts from an empty entry, so the pasted text replaces the current value.
            this.editor.startEmpty();
            this.editor.keyPressed(event);
            return true;
        }
        return false;
    }

    /**
     * Whether a numeric key should be consumed because typing is enabled.
     */
    public boolean swallows(final KeyEvent event) {
        return this.enabled && NumberEditor.numericKey(event);
    }

    /** Commits on blur and reports text-input focus changes. */
    public void focusChanged(final GuiEventListener widget, final Target target,
                             final boolean was, final boolean focused) {
        // Losing focus commits a usable entry and drops any other, so no entry stays open on an
        // unfocused widget.
        if (!focused) {
            commitPending(target);
        }
        // Only typeable widgets report text-input focus, and only on an actual change.
        if (this.enabled && was != focused) {
            Minecraft.getInstance().onTextInputFocusChange(widget, focused);
        }
    }

    /** Positions the caret in the open entry from a click between the given bounds. */
    public void caret(final Font font, final double mouseX, final int left, final int right) {
        // The editor draws its text centred, so the caret is found from the field's centre.
        final int textCenter = left + (right - left) / 2;
        this.editor.caretFromMouse(font, mouseX, textCenter);
    }

    // --- Visuals -----------------------------------------------------------------------------

    /**
     * Paints the shared "[label][text field]" layout. The label is omitted when
     * {@code labelWidth <= 0}, leaving the whole width to the field.
     */
    public void extractField(final GuiGraphicsExtractor g, final Font font, final @Nullable Component message,
                             final int labelWidth, final int x, final int y, final int width, final int height,
                             final WidgetState state, final boolean focused) {
        // A negative label width counts as zero, so the field starts at x.
        final int tx0 = x + Math.max(0, labelWidth);
        final int tx1 = x + width;
        ThemedWidgets.label(g, font, labelWidth > 0 ? message : null, x, y, height, labelWidth, state);
        // The field is always drawn as focused while an entry is open.
        ThemeDraw.field(g, tx0, y, tx1, y + height, state.withFocused(true));
        // Frame the field in the editor's outcome colour, if it has one.
        final int frame = this.editor.frameColor();
        // A frame colour of 0 means there is no outcome to show.
        if (frame != 0) {
            g.outline(tx0, y, tx1 - tx0, height, frame);
        }
        this.editor.extract(g, font, tx0 + (tx1 - tx0) / 2, Metrics.textY(y, height), tx1 - tx0 - TEXT_PAD);
        if (focused) {
            this.editor.extractHint(g, font, new ScreenRectangle(tx0, y, tx1 - tx0, height));
        }
    }

    /**
     * Outlines the given area in the editor's notice colour while a notice is active and the
     * editor is closed.
     */
    public void extractNotice(final GuiGraphicsExtractor g,
                              final int x0, final int y0, final int x1, final int y1) {
        // Nothing is drawn while an entry is open or when the area is empty or inverted.
        if (this.editor.editing() || !this.editor.noticeActive() || x1 <= x0 || y1 <= y0) {
            return;
        }
        g.outline(x0, y0, x1 - x0, y1 - y0, this.editor.noticeColor());
    }
}
