package de.synetra.propwash.ui.client.config;

import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.ui.SliderScale;
import de.synetra.propwash.ui.client.theme.SliderLook;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.WidgetState;
import de.synetra.propwash.ui.client.widget.NumberEditor;
import de.synetra.propwash.ui.client.widget.NumberInput;
import de.synetra.propwash.ui.client.widget.SliderTyping;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Slider mit Schrittraster und optionaler Direkteingabe des Werts.
 */
public class StepSlider extends AbstractSliderButton implements NumberInput, SliderTyping.Target {
    private final double min;
    private final double max;
    private final double step;
    private final DoubleFunction<Component> message;
    private final DoubleConsumer onChange;
    /** Direkteingabe des Werts. */
    private final SliderTyping typing = new SliderTyping();
    /** Zuletzt gemeldeter Wert — {@link #applyValue()} meldet nur Änderungen. */
    private double lastApplied;
    /** Umrechnung des Rohwerts für die Anzeige. */
    private SliderScale scale = SliderScale.IDENTITY;
    /** Bereich der Direkteingabe, getrennt vom Slider-Bereich. */
    private double typedMin;
    private double typedMax;
    /** Ob Direkteingabe möglich ist. */
    private boolean typeable = true;

    public StepSlider(int x, int y, int width, int height,
                      double min, double max, double step, double initial,
                      DoubleFunction<Component> message,
                      DoubleConsumer onChange) {
        // The parent starts at 0.0; the real position is set below, once min, max and step exist.
        super(x, y, width, height, Component.empty(), 0.0);
        // Swapped bounds are accepted and put in order.
        this.min = Math.min(min, max);
        this.max = Math.max(min, max);
        this.step = step;
        this.message = message;
        this.onChange = onChange;
        this.typedMin = this.min;
        this.typedMax = this.max;
        // fraction() needs min, max and step, so this must come after they are set.
        this.value = fraction(initial);
        // lastApplied matches the initial value, so construction itself never calls onChange.
        this.lastApplied = current();
        this.updateMessage();
        updateTyping();
    }

    /** Klemmt {@code raw} auf den Bereich und rastet auf das Schrittraster ein; nicht endliche
     *  Werte ergeben die Untergrenze. */
    public static double snap(double raw, double min, double max, double step) {
        // Example with min 0, max 1, step 0.3: raw 0.98 lands on grid point 0.9, but 1.0 is
        // nearer, so the result is 1.0. The upper bound stays reachable even when it is off the
        // grid.
        double lo = Math.min(min, max);
        double hi = Math.max(min, max);
        if (!Double.isFinite(raw)) return lo;
        double clamped = Math.max(lo, Math.min(hi, raw));
        // A step of zero or less means no grid, only clamping.
        if (step <= 0) return clamped;
        // Rounding can overshoot the upper bound (min 0, max 1, step 0.4, clamped 1.0 gives 1.2),
        // hence the second clamp.
        double snapped = Math.max(lo, Math.min(hi, lo + Math.round((clamped - lo) / step) * step));
        // Liegt die Obergrenze näher als der Rasterpunkt, gilt die Obergrenze.
        return hi - clamped < Math.abs(clamped - snapped) ? hi : snapped;
    }

    /** Schaltet die Anzeige auf eine {@link SliderScale} um, ohne den Wert zu verändern. */
    public StepSlider display(double factor, double offset) {
        this.scale = SliderScale.of(factor, offset);
        updateTyping();
        return this;
    }

    /** Prozentanzeige samt Prozent-Bereichsangabe der Direkteingabe. */
    public StepSlider percent() {
        return display(SliderScale.PERCENT.factor(), SliderScale.PERCENT.offset()).percentRange();
    }

    /** Formatiert die Bereichsangabe der Direkteingabe als Prozent. */
    public StepSlider percentRange() {
        typing.editor().rangeFormat(v -> Component.translatable("propwash.ui.number.percent",
                Numbers.of(v, scale.decimals(typedMin, step))).getString());
        return this;
    }

    /** Eigener Bereich der Direkteingabe, begrenzt auf den Slider-Bereich. */
    public StepSlider typedRange(double rawMin, double rawMax) {
        // The arguments are put in order first, then cut down to the slider's own range.
        this.typedMin = Math.max(min, Math.min(rawMin, rawMax));
        this.typedMax = Math.min(max, Math.max(rawMin, rawMax));
        updateTyping();
        return this;
    }

    /** Schaltet die Direkteingabe ab. */
    public StepSlider untyped() {
        this.typeable = false;
        // With typeable false, later updateTyping calls no longer turn typing back on.
        this.typing.disable();
        return this;
    }

    public SliderScale scale() {
        return scale;
    }

    /** Überträgt den angezeigten Bereich und die Nachkommastellen auf die Direkteingabe. */
    private void updateTyping() {
        if (!this.typeable) return;
        int decimals = scale.decimals(typedMin, step);
        typing.enable(SliderScale.round(scale.displayMin(typedMin, typedMax), decimals),
                SliderScale.round(scale.displayMax(typedMin, typedMax), decimals),
                decimals > 0);
    }

    public double current() {
        // value is the parent's 0..1 position. The result is snapped again, so it always lies on
        // the grid or at a bound.
        return snap(min + this.value * (max - min), min, max, step);
    }

    /** Programmatisch gesetzter Wert — meldet nicht. */
    public void setCurrent(double newValue) {
        this.value = fraction(newValue);
        // lastApplied follows the new value, so the next applyValue does not report it.
        this.lastApplied = current();
        this.updateMessage();
    }

    /** Wert setzen und bei Änderung melden. */
    public void select(double newValue) {
        this.value = fraction(newValue);
        this.updateMessage();
        this.applyValue();
    }

    @Override
    public NumberEditor editor() {
        return typing.editor();
    }

    @Override
    public boolean typeable() {
        return typing.enabled();
    }

    @Override
    public boolean isEditing() {
        return typing.editing();
    }

    /** Text der Direkteingabe — leer, wenn keiner vorliegt. */
    public String editText() {
        String text = typing.text();
        return text == null ? "" : text;
    }

    @Override
    public String shownValue() {
        return SliderLook.valueOf(this).getString();
    }

    /** Bricht die Direkteingabe ab. */
    @Override
    public void cancelEdit() {
        typing.cancel();
    }

    @Override
    public void commitPending() {
        typing.commitPending(this);
    }

    @Override
    public String typingText() {
        // Shows the current value in display units, with as many decimals as the step needs.
        return Numbers.of(scale.toDisplay(current()), scale.decimals(typedMin, step)).getString();
    }

    /** Rechnet den eingegebenen Anzeigewert in den Rohwert zurück und übernimmt ihn. */
    @Override
    public void applyTyped(double shown) {
        // The display value is converted back to a raw value within the typed range; select then
        // snaps it and reports a change.
        select(scale.rawFor(shown, typedMin, typedMax));
    }

    @Override
    public void stepTyped(int steps) {
        // Steps count from the current value. Without a grid (step <= 0) the call is ignored.
        if (step > 0) select(current() + steps * step);
    }

    public boolean charTyped(CharacterEvent event) {
        return typing.charTyped(isFocused(), active, event.codepoint());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active) return false;
        // Checked before typing handles the key, because that key may end the edit. While editing,
        // keys that typing does not take are passed on, not used to move the slider.
        boolean wasEditing = typing.editing();
        if (typing.keyPressed(this, event)) return true;
        if (wasEditing) return false;
        // Pfeiltasten verschieben um einen Schritt.
        if (canChangeValue && step > 0 && (event.isLeft() || event.isRight())) {
            select(current() + (event.isLeft() ? -step : step));
            return true;
        }
        // Keys that typing wants swallowed count as handled even when the parent ignores them.
        return super.keyPressed(event) || typing.swallows(event);
    }

    /** Meldet Fokuswechsel an die Direkteingabe. */
    @Override
    public void setFocused(boolean focused) {
        // The old focus is read before super changes it, so typing sees the actual transition.
        boolean was = isFocused();
        super.setFocused(focused);
        typing.focusChanged(this, this, was, focused);
    }

    /** Während der Direkteingabe setzt ein Klick rechts vom Label den Cursor; ein Klick auf das
     *  Label bricht die Eingabe ab. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (typing.editing()) {
            int left = trackLeft();
            // A click at or right of the track edge moves the caret instead of reaching the
            // slider.
            if (event.x() >= left) {
                // Cursor an die Klickposition setzen
                typing.caret(Minecraft.getInstance().font, event.x(), left, getX() + getWidth());
                return;
            }
            // Klick auf das Label bricht die Eingabe ab
            typing.cancel();
        }
        super.onClick(event, doubleClick);
    }

    /** Während der Direkteingabe verändert Ziehen den Wert nicht. */
    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        if (!typing.editing()) super.onDrag(event, dx, dy);
    }

    private int labelWidth() {
        // Without the themed screen there is no label column, so the track starts at getX().
        return ThemedScreen.active() ? SliderLook.of(this).labelWidth() : 0;
    }

    private int trackLeft() {
        return getX() + labelWidth();
    }

    /** Während der Direkteingabe wird statt des Sliders das Eingabefeld gezeichnet, sonst der
     *  Slider samt Hinweis. */
    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                          float a) {
        if (typing.editing()) {
            SliderLook look = SliderLook.of(this);
            int labelWidth = ThemedScreen.active() ? look.labelWidth() : 0;
            typing.extractField(graphics, Minecraft.getInstance().font, look.label(), labelWidth, getX(), getY(),
                    getWidth(), getHeight(), WidgetState.of(this), isFocused());
            return;
        }
        super.extractWidgetRenderState(graphics, mouseX, mouseY, a);
        typing.extractNotice(graphics, trackLeft(), getY(), getX() + getWidth(), getY() + getHeight());
    }

    private double fraction(double v) {
        // When min equals max, every value maps to position 0.
        return max > min ? (snap(v, min, max, step) - min) / (max - min) : 0.0;
    }

    @Override
    protected void updateMessage() {
        // With no message function, the label text stays as it is.
        if (message != null) setMessage(message.apply(current()));
    }

    @Override
    protected void applyValue() {
        double v = current();
        // Both values have gone through snap, so an exact comparison is enough to suppress
        // repeated reports of the same value.
        if (v != lastApplied) {
            lastApplied = v;
            onChange.accept(v);
        }
    }
}
