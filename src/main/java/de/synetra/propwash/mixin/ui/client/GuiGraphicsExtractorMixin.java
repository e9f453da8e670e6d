/*
 * Keeps a stack of scissor rectangles parallel to vanilla's, each transformed by the current pose
 * and intersected with the one beneath. Its top and the render state are exposed through
 * GuiLayerAccess. enableScissor pushes and disableScissor pops, so the stack stays in step only
 * when callers pair those calls. For tooltip calls on themed screens, it swaps in a positioner
 * that keeps the box on screen and a line list fitted to the GUI height.
 */
package de.synetra.propwash.mixin.ui.client;

import de.synetra.propwash.ui.client.theme.GuiLayerAccess;
import de.synetra.propwash.ui.client.theme.ScreenTooltipPositioner;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.TooltipScroll;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks the active scissor areas, clipped to the GUI viewport, and on themed screens keeps
 * tooltips on screen and scrolls tall ones.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class GuiGraphicsExtractorMixin implements GuiLayerAccess {
    @Shadow @Final private GuiRenderState guiRenderState;
    @Shadow @Final private Matrix3x2fStack pose;
    @Shadow public abstract int guiWidth();
    @Shadow public abstract int guiHeight();

    /**
     * Outermost scissor first; peekLast gives the innermost, effective area. The stack is empty
     * when no scissor is active.
     */
    @Unique
    private final Deque<ScreenRectangle> propwash$scissors = new ArrayDeque<>();

    @Inject(method = "enableScissor", at = @At("TAIL"))
    private void propwash$pushScissor(int x0, int y0, int x1, int y1, CallbackInfo ci) {
        // Converts the corner form to x, y, width and height, then applies the current pose.
        // Example: (10,20)-(110,70) becomes 10,20 with width 100 and height 50 before the
        // transform.
        ScreenRectangle rectangle = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0)
                .transformAxisAligned(this.pose);
        ScreenRectangle last = this.propwash$scissors.peekLast();
        // The first scissor is clipped against the whole GUI viewport.
        if (last == null) {
            last = new ScreenRectangle(0, 0, this.guiWidth(), this.guiHeight());
        }

        ScreenRectangle intersection = rectangle.intersection(last);
        // A disjoint area is stored as an empty rectangle rather than skipped, so each enable
        // still leaves an entry for its disable to pop.
        this.propwash$scissors.addLast(intersection != null ? intersection : ScreenRectangle.empty());
    }

    @Inject(method = "disableScissor", at = @At("HEAD"))
    private void propwash$popScissor(CallbackInfo ci) {
        // pollLast returns null instead of throwing if the stack is already empty.
        this.propwash$scissors.pollLast();
    }

    /**
     * Matches each tooltip method taking a positioner. ScreenTooltipPositioner.of receives the
     * original positioner.
     */
    @ModifyVariable(method = "tooltip*", at = @At("HEAD"), argsOnly = true)
    private ClientTooltipPositioner propwash$keepTooltipOnScreen(ClientTooltipPositioner positioner) {
        return ThemedScreen.active() ? ScreenTooltipPositioner.of(positioner) : positioner;
    }

    @ModifyVariable(method = "tooltip*", at = @At("HEAD"), argsOnly = true)
    private List<ClientTooltipComponent> propwash$scrollTallTooltip(
            List<ClientTooltipComponent> lines
    ) {
        // TooltipScroll.window gets the font, the lines and the GUI height, and returns the lines
        // to draw.
        return ThemedScreen.active()
                ? TooltipScroll.window(Minecraft.getInstance().font, lines, guiHeight())
                : lines;
    }

    @Override
    public GuiRenderState propwash$renderState() {
        return this.guiRenderState;
    }

    @Override
    public @Nullable ScreenRectangle propwash$scissor() {
        // Null when no scissor is active.
        return this.propwash$scissors.peekLast();
    }
}
