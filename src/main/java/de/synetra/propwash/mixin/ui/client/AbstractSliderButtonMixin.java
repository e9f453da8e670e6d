/*
 * On themed screens, replaces vanilla slider drawing with ThemedWidgets.slider and remaps mouse
 * input so the value follows only the track to the right of an optional label. Rendering stores
 * the label width in propwash$labelWidth, and setValueFromMouse reads it later, so the mouse
 * mapping depends on the last frame drawn. Off themed screens both hooks fall through to vanilla.
 * Each drawn frame is counted in ThemeStats as themed or vanilla.
 */
package de.synetra.propwash.mixin.ui.client;

import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.SliderLook;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSliderButton.class)
public abstract class AbstractSliderButtonMixin extends AbstractWidget.WithInactiveMessage {
    @Shadow protected double value;
    @Shadow protected abstract void setValue(double value);
    /**
     * Label width from the last render. Zero means the track spans the whole widget.
     */
    @Unique private int propwash$labelWidth;

    /**
     * Present only to satisfy the superclass constructor for compilation.
     */
    protected AbstractSliderButtonMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void propwash$themedSlider(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                       float partialTick, CallbackInfo ci) {
        if (!ThemedScreen.active()) {
            // Reset so a width left from an earlier themed frame is not reused.
            propwash$labelWidth = 0;
            ThemeStats.vanilla(ThemeStats.Kind.SLIDER);
            return;
        }
        Font font = Minecraft.getInstance().font;
        WidgetState state = WidgetState.of(this);
        SliderLook look = SliderLook.of(this);
        Component label = look.label();
        Component shown = look.value();
        int labelWidth = look.labelWidth();
        boolean modified = look.modified();
        // Saved for the mouse hook, which has no SliderLook of its own.
        propwash$labelWidth = labelWidth;
        ThemedWidgets.slider(graphics, font, getX(), getY(), getWidth(), getHeight(),
                labelWidth, label, shown, value, state, modified);
        // Cursor handling is done here because the cancel below skips the rest of the vanilla
        // method.
        handleCursor(graphics);
        ThemeStats.themed(ThemeStats.Kind.SLIDER);
        ci.cancel();
    }

    /** Dragging or clicking only counts on the track, never on the label. */
    @Inject(method = "setValueFromMouse", at = @At("HEAD"), cancellable = true)
    private void propwash$themedValueFromMouse(MouseButtonEvent event, CallbackInfo ci) {
        if (!ThemedScreen.active()) {
            return;
        }
        int left = getX() + propwash$labelWidth;
        // Presses on the label are swallowed and the value stays unchanged. With no label, every x
        // goes to the track mapping.
        if (propwash$labelWidth > 0 && event.x() < left) {
            ci.cancel();
            return;
        }
        // Maps x onto the track from left to the right edge. Example: x=10, width=200, label 80
        // gives left 90 and a track 120 wide, so a click at x=150 lies 60 of 120 pixels along.
        setValue(Metrics.sliderFraction(event.x(), left, getX() + getWidth() - left));
        ci.cancel();
    }
}
