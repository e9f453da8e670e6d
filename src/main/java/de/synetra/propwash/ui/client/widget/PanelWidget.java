package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.client.theme.WidgetState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Common behavior for the hand-rendered panel widgets: an optional clip region limits where the widget counts as
 * under the mouse in {@link #isMouseOver}, plus shared helpers for click buttons, step multipliers, font and state.
 */
public abstract class PanelWidget extends AbstractWidget {
    /**
     * Null means hit-testing uses only the widget rectangle.
     */
    private @Nullable ScreenRectangle clip;

    protected PanelWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /**
     * Restrict pointer input to a viewport so clipped parts stay inert.
     *
     * @param clip viewport in GUI coordinates, or {@code null} for unrestricted input
     * @return this widget for fluent setup
     */
    public PanelWidget clip(@Nullable ScreenRectangle clip) {
        this.clip = clip;
        return this;
    }

    /**
     * Return the optional viewport used for hit-testing this widget.
     *
     * @return GUI-space clip rectangle, or null when no clipping was configured
     */
    public @Nullable ScreenRectangle clipRect() {
        return clip;
    }

    /**
     * Return whether a point is inside both the widget rectangle and any configured clip.
     *
     * @param mouseX GUI x coordinate to test
     * @param mouseY GUI y coordinate to test
     * @return true when pointer input should be handled
     */
    @Override public boolean isMouseOver(double mouseX, double mouseY) {
        if (!super.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Coordinates are floored before the int cast, so fractional negatives round down (-0.5
        // becomes -1, not 0).
        return clip == null || clip.containsPoint((int) Math.floor(mouseX), (int) Math.floor(mouseY));
    }

    /**
     * Override this when the widget should accept right-click events.
     *
     * @return whether {@link #isValidClickButton(MouseButtonInfo)} may accept button {@code 3}
     */
    protected boolean acceptsRightClick() {
        return false;
    }

    /**
     * Constrain click routing to button {@code 1} and, when opted in, button {@code 3}.
     *
     * @param buttonInfo button information supplied by Minecraft
     * @return true when this widget should handle the click button
     */
    @Override protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // && binds tighter than ||, so button 1 is always accepted and button 3 only when
        // acceptsRightClick opts in.
        return buttonInfo.button() == 1 || acceptsRightClick() && buttonInfo.button() == 3;
    }

    /**
     * Whether a mouse event is a right click.
     *
     * @param event mouse button event to inspect
     * @return true when the event button is right click
     */
    protected static boolean isRightClick(MouseButtonEvent event) {
        return event.button() == 3;
    }

    /**
     * Translate modifier state into a shared step multiplier.
     *
     * @param shift whether Shift requests coarse stepping
     * @return ten when coarse stepping is active, otherwise one
     */
    protected static int stepMultiplier(boolean shift) {
        // This value multiplies the step count passed to steppers; Shift turns one step into 10.
        return shift ? 10 : 1;
    }

    /**
     * Query the current Shift modifier.
     *
     * @return true when Shift is currently held
     */
    protected static boolean shiftDown() {
        // Used where no input event carries the modifier state, such as wheel scrolling.
        return Minecraft.getInstance().hasShiftDown();
    }

    /**
     * Convenience accessor for widget rendering.
     *
     * @return active Minecraft font
     */
    protected Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * Snapshot the widget's interaction state for theme drawing.
     *
     * @return the widget state
     */
    protected WidgetState state() {
        // A new snapshot is taken on every call, so it reflects hover and focus at that moment.
        return WidgetState.of(this);
    }

    /**
     * Whether the widget is hovered or focused.
     *
     * @return true when either highlight state applies
     */
    protected boolean highlighted() {
        return isHovered() || isFocused();
    }

    /**
     * Export the default button narration.
     *
     * @param output Minecraft narration sink
     */
    @Override protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
