package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.NumberEntry;
import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A themed horizontal slider: click (or drag) on the track to set the value, wheel / arrow keys
 * nudge the step, right-click restores the default. Once typing is enabled, the value can also be
 * entered from the keyboard.
 *
 * <p>The getter/setter pair keeps the widget stateless: the model remains the single source of
 * truth and the slider reads it whenever it needs the value.
 */
public class ValueSlider extends PanelWidget implements NumberInput, SliderTyping.Target {

    private final int labelWidth;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleSupplier getter;
    private final DoubleConsumer setter;
    private final @Nullable DoubleSupplier defaultValue;
    private final DoubleFunction<String> formatter;
    // Keyboard entry. Off until typed() enables it.
    private final SliderTyping typing = new SliderTyping();
    /**
     * Identity until typed() supplies a mapping, so typed numbers are stored unchanged.
     */
    private DoubleUnaryOperator fromDisplay = DoubleUnaryOperator.identity();

    private boolean dragging;

    public ValueSlider(final int x, final int y, final int width, final int height,
                       final Component label, final int labelWidth,
                       final double min, final double max, final double step,
                       final DoubleSupplier getter, final DoubleConsumer setter,
                       final @Nullable DoubleSupplier defaultValue, final DoubleFunction<String> formatter) {
        super(x, y, width, height, label);
        // Caps the label so the track keeps at least 30 px when the widget is that wide; width 100
        // with label 90 gives 70.
        this.labelWidth = Math.max(0, Math.min(labelWidth, width - 30));
        this.min = min;
        // Keeps max above min when step is positive, so fraction() never divides by zero; min 0,
        // max 0, step 1 gives max 1.
        this.max = Math.max(min + step, max);
        this.step = step;
        this.getter = getter;
        this.setter = setter;
        this.defaultValue = defaultValue;
        this.formatter = formatter;
    }

    /**
     * Enables keyboard entry. {@code fromDisplay} maps what the user types back into the storage
     * space; the display range is the one the value is shown in, which may differ from the
     * storage range.
     */
    public ValueSlider typed(final DoubleUnaryOperator fromDisplay,
                             final double displayMin, final double displayMax, final boolean decimals) {
        this.fromDisplay = fromDisplay;
        this.typing.enable(displayMin, displayMax, decimals);
        return this;
    }

    @Override
    public NumberEditor editor() {
        return this.typing.editor();
    }

    @Override
    public boolean typeable() {
        return this.typing.enabled();
    }

    @Override
    public boolean isEditing() {
        return this.typing.editing();
    }

    /** The text being entered, or null while showing the value. */
    public @Nullable String editText() {
        return this.typing.text();
    }

    @Override
    public String shownValue() {
        return this.formatter.apply(value());
    }

    @Override
    public void cancelEdit() {
        this.typing.cancel();
    }

    /** Commits an open entry if its result is usable; otherwise cancels it. */
    @Override
    public void commitPending() {
        this.typing.commitPending(this);
    }

    public NumberEntry.Result commitEdit() {
        return this.typing.commit(this);
    }

    /** Starts an entry from the formatted form the value is shown in. */
    public void startEdit(final boolean selectAll) {
        this.typing.start(this, selectAll);
    }

    @Override
    public String typingText() {
        return this.formatter.apply(value());
    }

    @Override
    public void applyTyped(final double shown) {
        // Maps the shown number back to storage units, drops non-finite results and clamps. Unlike
        // set(), it writes even when the value is unchanged.
        final double raw = this.fromDisplay.applyAsDouble(shown);
        if (Double.isFinite(raw)) {
            this.setter.accept(Math.max(this.min, Math.min(this.max, raw)));
        }
    }

    @Override
    public void stepTyped(final int steps) {
        stepBy(steps);
    }

    /** Whether the label fits into the label column. */
    public boolean labelFits() {
        // The label needs 4 px of slack inside its column.
        return this.labelWidth <= 0 || font().width(getMessage()) <= this.labelWidth - 4;
    }

    public double value() {
        return this.getter.getAsDouble();
    }

    private int trackLeft() {
        return getX() + this.labelWidth;
    }

    private int trackWidth() {
        return this.width - this.labelWidth;
    }

    private double fraction() {
        final double v = value();
        // A non-finite value shows as an empty track.
        if (!Double.isFinite(v)) {
            return 0;
        }
        return Math.max(0, Math.min(1, (v - this.min) / (this.max - this.min)));
    }

    private void setFromMouse(final double mouseX) {
        final double t = Metrics.sliderFraction(mouseX, trackLeft(), trackWidth());
        final double raw = this.min + t * (this.max - this.min);
        // Snap to the step grid so the value lands on clean numbers.
        final double snapped = this.min + Math.rint((raw - this.min) / this.step) * this.step;
        set(snapped);
    }

    private void set(final double v) {
        // Skip writes that change the value by less than a thousandth of a step.
        final double clamped = Math.max(this.min, Math.min(this.max, v));
        // With step 0.5 the threshold is 0.0005, so dragging over the same grid cell does not keep
        // calling the setter.
        // A non-finite current value is always overwritten.
        final double current = value();
        if (!Double.isFinite(current) || Math.abs(clamped - current) > this.step * 1e-3) {
            this.setter.accept(clamped);
        }
    }

    private void stepBy(final int steps) {
        // A non-finite value steps from min, matching the empty track it shows as.
        final double v = value();
        set((Double.isFinite(v) ? v : this.min) + steps * this.step);
    }

    private boolean modified() {
        // Uses the same tolerance as set(); without a default, the slider never shows as modified.
        return this.defaultValue != null && Math.abs(value() - this.defaultValue.getAsDouble()) > this.step * 1e-3;
    }

    @Override
    protected boolean acceptsRightClick() {
        return true;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        if (this.typing.editing()) {
            // A left click on the field moves the caret; anything else ends the entry.
            if (isRightClick(event) || event.x() < trackLeft()) {
                this.typing.cancel();
            } else {
                this.typing.caret(font(), event.x(), trackLeft(), getX() + this.width);
                return;
            }
        }
        if (isRightClick(event)) {
            if (this.defaultValue != null) {
                // The default is written directly, without clamping or the change threshold.
                this.setter.accept(this.defaultValue.getAsDouble());
            }
            return;
        }
        // Clicks on the label neither set the value nor start a drag.
        if (event.x() < trackLeft()) {
            return;
        }
        // Set before the first update so onDrag() follows this press.
        this.dragging = true;
        setFromMouse(event.x());
    }

    @Override
    protected void onDrag(final MouseButtonEvent event, final double dx, final double dy) {
        if (this.dragging) {
            setFromMouse(event.x());
        }
    }

    @Override
    public void onRelease(final MouseButtonEvent event) {
        this.dragging = false;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        return this.typing.charTyped(isFocused(), this.active, event.codepoint());
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!this.active) {
            return false;
        }
        // Typing gets the keyboard first.
        final boolean wasEditing = this.typing.editing();
        if (this.typing.keyPressed(this, event)) {
            return true;
        }
        // Keys the open editor ignored are not turned into steps.
        if (wasEditing) {
            return false;
        }
        // Left and down lower the value; right and up raise it.
        if (event.isLeft() || event.isDown()) {
            stepBy(-stepMultiplier(event.hasShiftDown()));
            return true;
        } else if (event.isRight() || event.isUp()) {
            stepBy(stepMultiplier(event.hasShiftDown()));
            return true;
        }
        // Numeric keys are consumed while typing is enabled.
        return this.typing.swallows(event);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        // Only the sign of scrollY is used, so a large wheel delta still makes a single step.
        if (isFocused() && scrollY != 0) {
            // An open entry settles its value first, so the step starts from it.
            commitPending();
            stepBy((scrollY > 0 ? 1 : -1) * stepMultiplier(shiftDown()));
            return true;
        }
        return false;
    }

    @Override
    public void setFocused(final boolean focused) {
        // Read before super.setFocused() so focusChanged() sees the previous state.
        final boolean was = isFocused();
        super.setFocused(focused);
        if (!focused) {
            // Losing focus ends any drag, so a later drag event cannot move the value.
            this.dragging = false;
        }
        this.typing.focusChanged(this, this, was, focused);
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor g,
                                            final int mouseX, final int mouseY, final float a) {
        final WidgetState state = state();
        if (this.typing.editing()) {
            this.typing.extractField(g, font(), getMessage(), this.labelWidth,
                    getX(), getY(), this.width, this.height, state, isFocused());
            return;
        }
        ThemedWidgets.slider(g, font(), getX(), getY(), this.width, this.height, this.labelWidth,
                this.labelWidth > 0 ? getMessage() : null,
                Component.literal(this.formatter.apply(value())),
                fraction(), new WidgetState(state.active(), state.hovered(), state.focused(), this.dragging),
                modified());
        // Painted last so the notice frame sits on top of the slider.
        this.typing.extractNotice(g, trackLeft(), getY(), getX() + this.width, getY() + this.height);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // Narrates the label followed by the formatted value.
        output.add(NarratedElementType.TITLE,
                Component.translatable("gui.narrate.slider", Component.empty()
                        .append(getMessage()).append(" ").append(this.formatter.apply(value()))));
    }
}
