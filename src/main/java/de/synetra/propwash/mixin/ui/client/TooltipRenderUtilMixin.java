/*
 * Takes over tooltip background drawing when the style is the propwash tooltip style, or when
 * there is no style and a themed screen is active. All other tooltips keep vanilla backgrounds.
 * Each call first reports the tooltip rectangle to ThemeStats, then records whether the frame was
 * themed or vanilla.
 */
package de.synetra.propwash.mixin.ui.client;

import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeStats;
import de.synetra.propwash.ui.client.theme.ThemedScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the themed tooltip frame for the propwash tooltip style, and for unstyled tooltips on
 * themed screens; the frame is clamped to the GUI bounds.
 */
@Mixin(TooltipRenderUtil.class)
public abstract class TooltipRenderUtilMixin {
    @Inject(method = "extractTooltipBackground", at = @At("HEAD"), cancellable = true)
    private static void propwash$themedTooltip(
            GuiGraphicsExtractor graphics,
            int x, int y, int w, int h,
            @Nullable Identifier style,
            CallbackInfo ci
    ) {
        ThemeStats.tooltip(x, y, w, h);
        // equals is called on the registered style, so a null style simply compares false.
        boolean propwash = PropwashRegistries.TOOLTIP_STYLE.equals(style);
        // Tooltips with any other named style stay vanilla even on themed screens.
        boolean themedFallback = style == null && ThemedScreen.active();
        if (!propwash && !themedFallback) {
            ThemeStats.vanilla(ThemeStats.Kind.TOOLTIP);
            return;
        }
        // The frame reaches 4 pixels past the content on each side, clipped to the GUI. Example:
        // x=2 and w=50 on a 320-wide GUI gives a frame from 0 to 56.
        int backgroundX0 = Math.max(x - 4, 0);
        int backgroundY0 = Math.max(y - 4, 0);
        int backgroundX1 = Math.min(x + w + 4, graphics.guiWidth());
        int backgroundY1 = Math.min(y + h + 4, graphics.guiHeight());
        ThemeDraw.tooltipFrame(graphics, backgroundX0, backgroundY0, backgroundX1, backgroundY1);
        ThemeStats.themed(ThemeStats.Kind.TOOLTIP);
        // Skips vanilla's background, so only the themed frame is drawn.
        ci.cancel();
    }

}
