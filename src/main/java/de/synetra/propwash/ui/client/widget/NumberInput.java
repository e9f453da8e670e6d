package de.synetra.propwash.ui.client.widget;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

import org.jspecify.annotations.Nullable;

/** Common editing contract of the number-shaped inputs. */
public interface NumberInput {

    boolean isEditing();

    /**
     * Aborts the open entry without applying it.
     */
    void cancelEdit();

    /**
     * Commits an open entry, if there is one.
     */
    void commitPending();

    /**
     * The editor backing this input.
     */
    NumberEditor editor();

    /**
     * The value text the field shows while idle.
     */
    String shownValue();

    /**
     * Whether the focused field accepts typed characters.
     */
    default boolean typeable() { return true; }

    /**
     * Cancels the focused input's open entry and reports whether one was open.
     */
    static boolean cancelEditing(@Nullable GuiEventListener focused) {
        // This returns false when nothing is being edited, so the caller can handle the event
        // itself.
        if (focused instanceof NumberInput input && input.isEditing()) {
            input.cancelEdit();
            return true;
        }
        return false;
    }

    /**
     * Clears the screen's focus when a number input holds it and the click lands outside that input or the input is hidden.
     */
    static void releaseOnClickAway(ContainerEventHandler screen, double mouseX, double mouseY) {
        GuiEventListener focused = screen.getFocused();
        // Left and top edges count as inside, right and bottom as outside. The negated tests also
        // release focus when a coordinate is NaN. Only inputs that are widgets are checked.
        if (focused instanceof NumberInput && focused instanceof AbstractWidget widget
                && (!widget.visible || !(mouseX >= widget.getX()) || !(mouseX < widget.getX() + widget.getWidth())
                || !(mouseY >= widget.getY()) || !(mouseY < widget.getY() + widget.getHeight()))) {
            // This only clears focus and does not commit or cancel the open entry itself.
            screen.setFocused(null);
        }
    }
}
