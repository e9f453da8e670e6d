package de.synetra.propwash.ui.client.theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

/** A widget's paint state, from which the theme derives every color and outline. */
public record WidgetState(boolean active, boolean hovered, boolean focused, boolean pressed) {
    public static final WidgetState IDLE = new WidgetState(true, false, false, false);

    /** Builds the state from the widget's own flags and the current left mouse button state. */
    public static WidgetState of(final AbstractWidget widget) {
        final boolean hovered = widget.isHovered();
        // Pressed requires hover, active and the left button. Moving off the widget while holding
        // the button clears it.
        final boolean pressed = hovered && widget.active && leftPressed();
        return new WidgetState(widget.active, hovered, widget.isFocused(), pressed);
    }

    /**
     * The same state, but with the hover supplied by the caller instead of
     * {@code isHovered()}.
     */
    public static WidgetState of(final AbstractWidget widget, final boolean hovered) {
        final boolean pressed = hovered && widget.active && leftPressed();
        return new WidgetState(widget.active, hovered, widget.isFocused(), pressed);
    }

    private static boolean leftPressed() {
        final Minecraft minecraft = Minecraft.getInstance();
        // This is false when there is no client instance or mouse handler.
        return minecraft != null && minecraft.mouseHandler != null && minecraft.mouseHandler.isLeftPressed();
    }

    /** Mouse over or keyboard focus — the emphasized highlight set. */
    public boolean hot() {
        // An inactive widget is never hot, even when hovered or focused.
        return active && (hovered || focused);
    }

    public WidgetState withFocused(final boolean focused) {
        return new WidgetState(active, hovered, focused, pressed);
    }

    public WidgetState withActive(final boolean active) {
        // Deactivating clears pressed. Reactivating does not restore it.
        return new WidgetState(active, hovered, focused, pressed && active);
    }
}
