/*
 * While ThemedScreen reports an active themed screen, draws each plain button through
 * ThemedWidgets.button in the NORMAL style and cancels vanilla contents drawing; otherwise vanilla
 * drawing runs. Either way, each drawn frame records one BUTTON entry in ThemeStats, themed or
 * vanilla.
 */
package de.synetra.propwash.mixin.ui.client;

import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws plain buttons with the theme on themed screens; elsewhere they stay vanilla.
 */
@Mixin(Button.Plain.class)
public abstract class ButtonPlainMixin extends Button {
    /**
     * Present only to satisfy the Button constructor for compilation.
     */
    protected ButtonPlainMixin(
            int x, int y, int width, int height, Component message,
            Button.OnPress onPress, Button.CreateNarration narration) {
        super(x, y, width, height, message, onPress, narration);
    }

    @Inject(method = "extractContents", at = @At("HEAD"), cancellable = true)
    private void propwash$themedContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                         float partialTick, CallbackInfo ci) {
        if (!ThemedScreen.active()) {
            ThemeStats.vanilla(ThemeStats.Kind.BUTTON);
            return;
        }
        // Position, size and message come from the button itself, and WidgetState.of derives the
        // interaction state from this widget.
        ThemedWidgets.button(graphics, Minecraft.getInstance().font, getX(), getY(),
                getWidth(), getHeight(), message, ThemeDraw.ButtonStyle.NORMAL,
                WidgetState.of(this), false);
        ThemeStats.themed(ThemeStats.Kind.BUTTON);
        // Cancelling skips the vanilla contents, so the button is not drawn a second time.
        ci.cancel();
    }
}
