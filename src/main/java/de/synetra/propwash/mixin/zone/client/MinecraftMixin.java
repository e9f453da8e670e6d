package de.synetra.propwash.mixin.zone.client;

import de.synetra.propwash.zone.client.ZoneEditor;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    // Use and attack clicks go to the zone editor before the game handles them.
    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void propwash$zoneEditorClicks(CallbackInfo ci) {
        ZoneEditor.beforeKeybinds((Minecraft) (Object) this);
    }
}
