package de.synetra.propwash.ui.client.theme;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A {@link AbstractSliderButton} over a value range with optional step
 * snapping and a caller-formatted value, shown as label and value. An
 * optional release action runs when the mouse is released on the slider.
 */
public class RangeSlider extends AbstractSliderButton implements LabeledValue {
    private final Component label;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleFunction<Component> format;
    private final DoubleConsumer onChange;
    private @Nullable Runnable releaseAction;

    /**
     * @param min      the value at the left end
     * @param step     the snapping granularity in value units; 0 or less for
     *                 continuous
     * @param format   renders the current value for the button message
     * @param onChange called whenever the slider value changes
     */
    public RangeSlider(int x, int y, int width, int height, Component label, double min, double max, double step,
                       double initial, DoubleFunction<Component> format, DoubleConsumer onChange) {
        // The base class holds the position as a 0..1 fraction; an out-of-range initial value is
        // clamped to the nearest end.
        super(x, y, width, height, Component.empty(), fraction(initial, min, max));
        this.label = label;
        this.min = min;
        this.max = max;
        this.step = step;
        this.format = format;
        this.onChange = onChange;
        updateMessage();
    }

    /** A 150x14 slider at the origin, to be positioned by the caller. */
    public RangeSlider(Component label, double min, double max, double step, double initial,
                       DoubleFunction<Component> format, DoubleConsumer onChange) {
        this(0, 0, 150, 14, label, min, max, step, initial, format, onChange);
    }

    /** Sets an action that runs when the mouse is released on the slider. */
    public RangeSlider onRelease(Runnable action) {
        this.releaseAction = action;
        return this;
    }

    private static double fraction(double value, double min, double max) {
        // An empty or inverted range, or a NaN or infinite value, maps to the left end.
        if (max > min && Double.isFinite(value)) {
            return Math.clamp((value - min) / (max - min), 0.0, 1.0);
        }
        return 0.0;
    }

    public double current() {
        double raw = min + value * (max - min);
        // Steps count from min, not zero. With min 0.5 and step 0.05, raw 0.5372 snaps to 0.55.
        double snapped = step > 0.0 ? min + Math.round((raw - min) / step) * step : raw;
        // Rounding can overshoot when the range is not a whole number of steps. With max 1 and
        // step 0.4, raw 1.0 rounds to 1.2 and is clamped back to 1.
        return Math.clamp(snapped, Math.min(min, max), Math.max(min, max));
    }

    public int currentInt() {
        // Halves round up, so 2.5 becomes 3.
        return (int) Math.round(current());
    }

    public void setCurrent(double value) {
        // This does not call applyValue, so onChange does not fire for values set from code.
        this.value = fraction(value, min, max);
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        if (format == null) {
            // Abstract base class calls this during construction, before
            // subclass fields are initialized.
            return;
        }
        setMessage(CommonComponents.optionNameValue(label, themeValue()));
    }

    @Override
    protected void applyValue() {
        // Listeners get the snapped and clamped value, never the raw fraction.
        onChange.accept(current());
    }

    @Override
    public Component themeLabel() {
        return label;
    }

    @Override
    public Component themeValue() {
        return format.apply(current());
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        // The base release handling runs before the caller's action.
        super.onRelease(event);
        if (releaseAction != null) {
            releaseAction.run();
        }
    }
}
