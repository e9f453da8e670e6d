/*
 * On themed screens, draws checkboxes with ThemedWidgets.checkbox instead of the vanilla contents,
 * passing the current selected flag and vanilla's box size for the current font. Off themed
 * screens, vanilla drawing runs. Each draw is tallied in ThemeStats under CHECKBOX as themed or
 * vanilla.
 */
package de.synetra.propwash.mixin.ui.client;

import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Checkbox.class)
public abstract class CheckboxMixin extends AbstractButton {
    /**
     * Checked state, read for drawing only; this mixin never writes it.
     */
    @Shadow private boolean selected;

    /**
     * Present only to satisfy the AbstractButton constructor for compilation.
     */
    protected CheckboxMixin(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Inject(method = "extractContents", at = @At("HEAD"), cancellable = true)
    private void propwash$themedContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                         float partialTick, CallbackInfo ci) {
        if (!ThemedScreen.active()) {
            ThemeStats.vanilla(ThemeStats.Kind.CHECKBOX);
            return;
        }
        Font font = Minecraft.getInstance().font;
        // Checkbox.getBoxSize(font) keeps the themed box at vanilla's dimensions for this font.
        // The message is drawn as the label beside it.
        ThemedWidgets.checkbox(graphics, font, getX(), getY(), getWidth(), getHeight(),
                Checkbox.getBoxSize(font), message, selected, WidgetState.of(this));
        ThemeStats.themed(ThemeStats.Kind.CHECKBOX);
        // Stops the vanilla body, so the checkbox is not drawn again on top.
        ci.cancel();
    }
}
