/*
 * Adds hold-to-open behavior to container screens during extractRenderState. At the first read of
 * hoveredSlot, HoldToOpen.containerFrame gets the screen, graphics, hovered slot, screen origin
 * and width, and mouse position. Later, the tooltip list built for the hovered item is passed
 * through HoldToOpen.withHint. The shadowed fields are read live at the injection point, so
 * containerFrame sees the slot picked for this frame.
 */
package de.synetra.propwash.mixin.guide.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import de.synetra.propwash.guide.client.HoldToOpen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenMixin {
    /**
     * Null when the mouse is over no slot; it is passed on as is.
     */
    @Shadow
    protected @Nullable Slot hoveredSlot;

    /**
     * leftPos, topPos and imageWidth give the container's on-screen left edge, top edge and width.
     */
    @Shadow
    protected int leftPos;

    @Shadow
    protected int topPos;

    @Shadow
    protected int imageWidth;

    // Once the slots are drawn and the hovered one is known, before its tooltip is built.
    @Inject(method = "extractRenderState", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, ordinal = 0,
            target = "Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;hoveredSlot:Lnet/minecraft/world/inventory/Slot;"))
    private void propwash$holdToOpen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // ordinal 0 targets the first GETFIELD of hoveredSlot in extractRenderState, which is the
        // point the existing comment places after slot drawing.
        HoldToOpen.containerFrame((AbstractContainerScreen<?>) (Object) this, graphics, hoveredSlot, leftPos, topPos,
                imageWidth, mouseX, mouseY);
    }

    // The hold hint joins the hovered slot's tooltip.
    @ModifyExpressionValue(method = "extractRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;getTooltipFromContainerItem(Lnet/minecraft/world/item/ItemStack;)Ljava/util/List;"))
    private List<Component> propwash$holdHint(List<Component> lines) {
        // Whatever list HoldToOpen returns replaces the vanilla one; the lines already built go
        // in, so the hint is added to them.
        return HoldToOpen.withHint(lines);
    }
}
