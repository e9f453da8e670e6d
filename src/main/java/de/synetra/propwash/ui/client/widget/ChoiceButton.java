package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Flaches Wert-Widget, das sich per Klick durch eine endliche Werteliste dreht - als Schalter
 * (genau {@code false}/{@code true}) oder als Auswahl. Linksklick stellt voran (bei der Auswahl
 * am linken Boxrand zurueck), Rechtsklick setzt auf den Standard zurueck, sofern der Aufrufer
 * einen gibt; weicht der Wert vom Standard ab, zeichnet es ihn als geaendert.
 */
public class ChoiceButton<T> extends PanelWidget {
    private final int labelWidth;
    private final List<T> values;
    private final Supplier<T> get;
    private final Consumer<T> set;
    private final Function<T, Component> names;
    private final @Nullable Supplier<T> standard;
    private final boolean toggle;

    /**
     * Zykliert ueber {@code values}; eine leere Liste ist unzulaessig. Enthaelt die Liste genau
     * {@code false} und {@code true}, wird es als Schalter gezeichnet.
     */
    public ChoiceButton(int x, int y, int width, int height, Component label, int labelWidth,
            List<T> values, Supplier<T> get, Consumer<T> set,
            Function<T, Component> names, @Nullable Supplier<T> standard) {
        super(x, y, width, height, label);
        if (values.isEmpty()) {
            throw new IllegalArgumentException("ChoiceButton ohne Werte");
        }
        // Keeps the label column between 0 and width - 24, so the value box always gets at least
        // 24 px when the widget is that wide. For example, width 100 with labelWidth 90 gives 76;
        // width 20 gives 0.
        this.labelWidth = Math.max(0, Math.min(labelWidth, width - 24));
        // The values are copied, so later changes to the caller's list do not change the cycle.
        // List.copyOf also rejects null elements.
        this.values = List.copyOf(values);
        this.get = get;
        this.set = set;
        this.names = names;
        this.standard = standard;
        // Toggle mode needs exactly two entries, false and true, in either order. Any other list
        // cycles as a choice.
        this.toggle = this.values.size() == 2
                && this.values.contains(Boolean.FALSE)
                && this.values.contains(Boolean.TRUE);
    }

    /** Boolescher Spezialfall: zwischen genau {@code false} und {@code true}, als Zwei-Box-Schalter. */
    public static ChoiceButton<Boolean> toggle(int x, int y, int width, int height, Component label,
            int labelWidth, Supplier<Boolean> get, Consumer<Boolean> set,
            Function<Boolean, Component> names, @Nullable Supplier<Boolean> standard) {
        return new ChoiceButton<>(x, y, width, height, label, labelWidth,
                List.of(Boolean.FALSE, Boolean.TRUE), get, set, names, standard);
    }

    /** Passt das Label noch in die Labelspalte ({@code labelWidth}-4)? {@code true} ohne Labelspalte. */
    public boolean labelFits() {
        return labelWidth <= 0 || font().width(getMessage()) <= labelWidth - 4;
    }

    private int index() {
        int i = values.indexOf(get.get());
        // If the current value is not in the list, it counts as index 0. A forward step then lands
        // on index 1 and a back step on the last entry.
        return Math.max(i, 0);
    }

    private void cycle(int direction) {
        int n = values.size();
        // Adding n before the second modulo keeps the result in 0..n-1 when the direction is
        // negative. For example, index 0, direction -1, n 3: (-1 % 3 + 3) % 3 = 2.
        int next = ((index() + direction) % n + n) % n;
        set.accept(values.get(next));
    }

    private boolean modified() {
        // With no standard supplier, the value never counts as modified. Objects.equals also
        // handles null values.
        return standard != null && !Objects.equals(standard.get(), get.get());
    }

    @Override
    protected boolean acceptsRightClick() {
        return true;
    }

    /**
     * Linksklick ({@code doubleClick} wird ignoriert) stellt voran; bei einer Auswahl dreht ein
     * Klick auf den linken Rand der Box zurueck. Rechtsklick setzt auf den Standard zurueck.
     */
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (isRightClick(event)) {
            if (standard != null) {
                set.accept(standard.get());
            }
            // A right click never cycles, even when there is no standard to reset to.
            return;
        }
        int boxLeft = getX() + labelWidth;
        // Only a choice steps back on the left 9 px of the box. A toggle always steps forward.
        if (!toggle && event.x() < boxLeft + 9) {
            cycle(-1);
        } else {
            cycle(1);
        }
    }

    /** Pfeil links dreht zurueck, Pfeil rechts und Enter/Leertaste stellen voran. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isLeft()) {
            cycle(-1);
            return true;
        }
        if (event.isRight() || event.isSelection()) {
            cycle(1); // toggle & cycle alike: step forward
            return true;
        }
        return false;
    }

    /** Mausrad waehlt die fokussierte Auswahl durch - hoch zurueck, runter vor. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isFocused() && scrollY != 0) {
            // A positive scrollY, which is wheel up, steps back.
            cycle(scrollY > 0 ? -1 : 1);
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        WidgetState state = state();
        T value = get.get();
        Component name = names.apply(value);
        // When there is no label column, a null label is passed.
        Component label = labelWidth > 0 ? getMessage() : null;
        if (toggle) {
            ThemedWidgets.toggle(graphics, font(), getX(), getY(), width, height, labelWidth, label,
                    Boolean.TRUE.equals(value), name, state, modified());
        } else {
            ThemedWidgets.cycle(graphics, font(), getX(), getY(), width, height, labelWidth, label,
                    name, state, modified());
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE,
                Component.empty().append(getMessage()).append(": ").append(names.apply(get.get())));
    }
}
