package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.NumberEntry;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A {@code ‹ value ›} spinner field. Left edge steps down, right edge steps up, the middle drags horizontally to
 * scrub, double-click or typing edits the value, the scroll wheel steps while focused, and {@code Shift} makes steps
 * ten times coarser. Stepping and committing go through the caller's {@code stepper} and {@code setter}; the caller
 * supplies the formatter and display conversion, and right-click restores the optional default.
 */
public class NumberSpinner extends PanelWidget implements NumberInput {
    /** Width of each clickable arrow zone at the field edges. */
    private static final int ARROW = 8;
    /** Horizontal drag pixels required for one step while scrubbing the value. */
    private static final int DRAG_PIXELS_PER_STEP = 4;

    /**
     * The value is read fresh from getter on every render, narration and edit start, so it always
     * shows the caller's current state.
     */
    private final DoubleSupplier getter;
    private final IntConsumer stepper;
    private final DoubleConsumer setter;

    private final @Nullable DoubleSupplier defaultValue;
    private final DoubleFunction<String> formatter;
    private final DoubleUnaryOperator fromDisplay;
    /**
     * Used only for the modified colour; commits and steps never compare against it.
     */
    private final double compareEpsilon;
    private final NumberEditor editor = new NumberEditor(true);
    /**
     * Holds the drag pixels not yet turned into a step, so slow drags still step once enough
     * movement adds up.
     */
    private double dragAccumulator;
    private boolean dragging;
    /**
     * Set once a drag has fired a step. On release this tells a plain click from a scrub.
     */
    private boolean dragged;

    /**
     * Create a scrubbable value row backed by caller-supplied state and callbacks.
     *
     * @param getter       effective source value
     * @param stepper      applies signed keyboard/wheel/drag/arrow steps
     * @param setter       applies committed free-text values
     * @param defaultValue optional default used for right-click reset and dirty comparison
     * @param formatter    display formatter for effective values
     * @param fromDisplay  converter from visible field value back to the source unit
     * @param compareEpsilon tolerance in source units for dirty indicators
     */
    public NumberSpinner(int x, int y, int width, int height, Component label, DoubleSupplier getter,
            IntConsumer stepper, DoubleConsumer setter, @Nullable DoubleSupplier defaultValue,
            DoubleFunction<String> formatter, DoubleUnaryOperator fromDisplay, double compareEpsilon) {
        super(x, y, width, height, label);
        this.getter = getter;
        this.stepper = stepper;
        this.setter = setter;
        this.defaultValue = defaultValue;
        this.formatter = formatter;
        this.fromDisplay = fromDisplay;
        this.compareEpsilon = compareEpsilon;
    }

    /**
     * Add display-space min/max bounds enforced by the inline editor.
     *
     * @param displayMin inclusive minimum in display units
     * @param displayMax inclusive maximum in display units
     * @return this spinner for fluent setup
     */
    public NumberSpinner range(double displayMin, double displayMax) {
        editor.range(displayMin, displayMax);
        return this;
    }

    /**
     * Allow only integer text input for whole-number settings.
     *
     * @return this spinner for fluent setup
     */
    public NumberSpinner integers() {
        editor.decimals(false);
        return this;
    }

    /**
     * Override the range/notice formatter of the inline editor.
     *
     * @param format function that formats a raw display value for the range line
     * @return this spinner for fluent setup
     */
    public NumberSpinner rangeFormat(DoubleFunction<String> format) {
        editor.rangeFormat(format);
        return this;
    }

    @Override public NumberEditor editor() {
        return editor;
    }

    @Override public boolean isEditing() {
        return editor.editing();
    }

    /**
     * Effective value formatted for display.
     */
    @Override public String shownValue() {
        return formatter.apply(getter.getAsDouble());
    }

    public @Nullable String editText() {
        return editor.text();
    }

    @Override public void cancelEdit() {
        editor.cancel();
    }

    /** Commits usable inline text through {@link #setter}, otherwise cancels the edit. */
    @Override public void commitPending() {
        finishOrCancel();
    }

    /**
     * Enter inline edit mode seeded with the current effective display value.
     *
     * @param selectAll true to select the whole seed, false to place the caret at the end
     */
    public void startEdit(boolean selectAll) {
        // The seed is formatter output, and commits go back through fromDisplay. The two should
        // round-trip, or committing the text unchanged can move the value.
        editor.start(formatter.apply(getter.getAsDouble()), selectAll);
    }

    /**
     * Commit the current inline text through {@code setter} after converting from display to source units.
     *
     * @return editor result, including ignored out-of-range values and invalid text
     */
    public NumberEntry.Result commitEdit() {
        // When no edit is open, the result is EMPTY with NaN. It is not usable, so setter is left
        // alone.
        if (!editor.editing()) {
            return new NumberEntry.Result(NumberEntry.Status.EMPTY, Double.NaN);
        }
        NumberEntry.Result result = editor.finish();
        if (result.usable()) {
            double raw = fromDisplay.applyAsDouble(result.value());
            // A non-finite converted value never reaches setter. The editor's result is returned
            // either way.
            if (Double.isFinite(raw)) {
                setter.accept(raw);
            }
        }
        return result;
    }

    /**
     * @return whether the effective value differs from the optional default by more than {@code compareEpsilon}
     */
    private boolean modified() {
        // With no default this is always false. Example: default 1.0, epsilon 0.001, value 1.0005
        // is not modified; value 1.002 is.
        return defaultValue != null && Math.abs(getter.getAsDouble() - defaultValue.getAsDouble()) > compareEpsilon;
    }

    /** Whether right-click cancels inline editing and restores the optional default value. */
    @Override protected boolean acceptsRightClick() {
        return true;
    }

    /**
     * Handles arrow stepping, right-click reset, drag or double-click editing, and caret movement while editing.
     *
     * @param event      mouse button event from Minecraft
     * @param doubleClick whether this click completed a double-click
     */
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Right-click drops typed text without committing it. With no default it only ends the
        // edit.
        if (isRightClick(event)) {
            editor.cancel();
            if (defaultValue != null) {
                setter.accept(defaultValue.getAsDouble());
            }
            return;
        }
        // Shift gives 10 per step, otherwise 1, for both arrow zones.
        int mult = stepMultiplier(event.hasShiftDown());
        // Each arrow zone is ARROW pixels wide. For x 100 and width 60, the left zone is 100..107
        // and the right zone is 152..159. Pending text is committed first, so the step starts from
        // the typed value.
        if (event.x() < getX() + ARROW) {
            commitEdit();
            stepper.accept(-mult);
        } else if (event.x() >= getX() + width - ARROW) {
            commitEdit();
            stepper.accept(mult);
        } else if (editor.editing()) {
            // A double-click while editing selects the text. A single click places the caret,
            // measured from the field centre where the text is drawn.
            if (doubleClick && editor.entry() != null) {
                editor.entry().selectAll();
            } else {
                editor.caretFromMouse(font(), event.x(), getX() + width / 2);
            }
        } else if (doubleClick) {
            startEdit(true);
        } else {
            // A single press on the body only arms a drag. Editing starts on release if no step
            // fired.
            dragging = true;
            dragged = false;
            dragAccumulator = 0.0D;
        }
    }

    /**
     * Scrub the value while dragging across the field body.
     *
     * @param event active mouse drag event
     * @param dx    horizontal movement in GUI pixels
     * @param dy    vertical movement in GUI pixels, intentionally unused for horizontal-only scrubbing
     */
    @Override protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        if (!dragging) {
            return;
        }
        dragAccumulator += dx;
        // The int cast truncates toward zero, so left and right drags behave alike. Examples: 9 px
        // gives 2 steps and keeps 1; -5 px gives -1 step and keeps -1.
        int steps = (int) (dragAccumulator / DRAG_PIXELS_PER_STEP);
        if (steps != 0) {
            dragAccumulator -= steps * DRAG_PIXELS_PER_STEP;
            dragged = true;
            // Shift is read on every drag event, so pressing it mid-drag switches to coarse steps.
            stepper.accept(steps * stepMultiplier(event.hasShiftDown()));
        }
    }

    /**
     * Finishes drag-driven stepping or starts editing when a click on the body did not drag.
     *
     * @param event mouse event being released
     */
    public void onRelease(MouseButtonEvent event) {
        // Editing opens only for a focused, undragged body press that is not already editing.
        if (dragging && !dragged && isFocused() && !editor.editing()) {
            startEdit(true);
        }
        // Always cleared, whether or not the press became a drag.
        dragging = false;
    }

    /**
     * Passes typed characters to the inline editor while the field is focused and active.
     *
     * @param event platform character event
     * @return true when the typed character was consumed by the editor
     */
    @Override public boolean charTyped(CharacterEvent event) {
        if (isFocused() && active) {
            return editor.charTyped(event.codepoint());
        }
        return false;
    }

    /**
     * Handles inline editing shortcuts, keyboard stepping, and keys that start editing.
     *
     * @param event platform keyboard event
     * @return true when the key was consumed by the spinner
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (!active) {
            return false;
        }
        if (editor.editing()) {
            NumberEditor.Action action = editor.keyPressed(event);
            return switch (action) {
                case COMMIT -> {
                    NumberEntry.Result result = editor.result();
                    // Invalid text keeps the editor open, and the key is still consumed so the
                    // text can be corrected.
                    if (result.status() == NumberEntry.Status.INVALID) {
                        yield true;
                    }
                    // An empty commit cancels the edit and leaves the value unchanged.
                    if (result.status() == NumberEntry.Status.EMPTY) {
                        editor.cancel();
                    } else {
                        commitEdit();
                    }
                    yield true;
                }
                case CANCEL -> {
                    editor.cancel();
                    yield true;
                }
                case STEP_UP, STEP_DOWN -> {
                    // Pending text is resolved before stepping, so the step applies to the
                    // committed value.
                    finishOrCancel();
                    stepper.accept((action == NumberEditor.Action.STEP_UP ? 1 : -1)
                            * stepMultiplier(event.hasShiftDown()));
                    yield true;
                }
                // Only IGNORED lets the key reach other handlers. Every other action counts as
                // consumed.
                case IGNORED -> false;
                default -> true;
            };
        }
        // Up and right step up; down and left step down, each scaled by Shift.
        if (event.isUp() || event.isRight()) {
            stepper.accept(stepMultiplier(event.hasShiftDown()));
            return true;
        }
        if (event.isDown() || event.isLeft()) {
            stepper.accept(-stepMultiplier(event.hasShiftDown()));
            return true;
        }
        if (event.isConfirmation() || event.isSelectAll()) {
            startEdit(true);
            return true;
        }
        // These two keys open the editor with the caret at the end. The same key is then passed to
        // the editor so it acts on the seeded text.
        if (event.key() == 42 || event.key() == 76) {
            startEdit(false);
            editor.keyPressed(event);
            return true;
        }
        if (event.isPaste()) {
            // Pasting starts from empty text, so the pasted content replaces the value instead of
            // being added to it.
            editor.startEmpty();
            editor.keyPressed(event);
            return true;
        }
        // Other keys count as consumed only when NumberEditor.numericKey accepts them. The spinner
        // does nothing else with them.
        return NumberEditor.numericKey(event);
    }

    /**
     * Commits the current editor text when it is usable, otherwise cancels the edit.
     */
    private void finishOrCancel() {
        // Usable text is committed. Empty or invalid text is discarded without calling setter.
        NumberEntry.Result result = editor.result();
        if (result.usable()) {
            commitEdit();
        } else {
            editor.cancel();
        }
    }

    /**
     * Steps only while focused so wheel scrolling over a page does not alter values accidentally.
     *
     * @param mouseX mouse x coordinate at scroll time
     * @param mouseY mouse y coordinate at scroll time
     * @param scrollX horizontal scroll amount
     * @param scrollY vertical scroll amount; sign chooses step direction
     * @return true when this spinner consumed the wheel event
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // scrollX is ignored. Any nonzero scrollY is exactly one step, whatever its size, and
        // Shift comes from the global modifier state because this call carries no event.
        if (isFocused() && scrollY != 0) {
            finishOrCancel();
            stepper.accept((scrollY > 0 ? 1 : -1) * stepMultiplier(shiftDown()));
            return true;
        }
        return false;
    }

    /**
     * On focus loss commits or cancels inline text and ends any drag; focus changes are reported to Minecraft's
     * text input handling.
     *
     * @param focused true when this widget should receive keyboard events
     */
    @Override public void setFocused(boolean focused) {
        // The old state is captured before super, so the text-input notice fires only on a real
        // change.
        boolean was = isFocused();
        super.setFocused(focused);
        if (!focused) {
            // Runs on every unfocus, even when focus was already off. A pending edit is resolved
            // and any drag ends.
            finishOrCancel();
            dragging = false;
        }
        if (was != focused) {
            Minecraft.getInstance().onTextInputFocusChange(this, focused);
        }
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x0 = getX();
        int y0 = getY();
        int x1 = x0 + width;
        int y1 = y0 + height;
        WidgetState state = state();
        boolean editing = editor.editing();
        // While editing, the field is drawn focused even if the focus flag is false.
        ThemeDraw.field(g, x0, y0, x1, y1, state.withFocused(state.focused() || editing));
        int frame = editor.frameColor();
        // A zero frame colour draws no outline.
        if (frame != 0 && (editing || editor.noticeActive())) {
            g.outline(x0, y0, width, height, frame);
        }
        int textY = Metrics.textY(y0, height);
        // Arrows appear while hovered or editing. Only the zone under the pointer is highlighted,
        // matching the ARROW-wide click zones.
        if (active && (isHovered() || editing)) {
            boolean overLeft = isHovered() && mouseX < x0 + ARROW;
            boolean overRight = isHovered() && mouseX >= x1 - ARROW;
            ThemeText.text(g, font(), "‹", x0 + 2, textY, overLeft ? 0xFFFFBB00 : 0xFFB0B0B0);
            ThemeText.textRight(g, font(), "›", x1 - 2, textY, overRight ? 0xFFFFBB00 : 0xFFB0B0B0);
        }
        if (editing) {
            // The editor width leaves out both arrow zones plus 4 px; width 60 gives 40.
            editor.extract(g, font(), x0 + width / 2, textY, width - 2 * ARROW - 4);
            if (isFocused()) {
                editor.extractHint(g, font(), getRectangle());
            }
        } else {
            // Leave room for the arrows while they are shown so the value does not run under them.
            int budget = active && isHovered() ? width - 2 * ARROW - 2 : width - 4;
            // Example for width 60: 42 px while the arrows show, 56 px otherwise.
            String text = ThemeText.fit(font(), formatter.apply(getter.getAsDouble()), budget);
            int color = ThemedWidgets.valueColor(state, modified());
            ThemeText.textCentered(g, font(), text, x0 + width / 2, textY, color);
        }
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) {
        // The narration is the label followed by the formatted current value.
        output.add(NarratedElementType.TITLE, Component.empty().append(getMessage()).append(" ")
                .append(formatter.apply(getter.getAsDouble())));
    }
}
