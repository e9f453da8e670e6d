package de.synetra.propwash.mixin.drone.client;

import de.synetra.propwash.drone.client.PilotView;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Shadow
    @Final
    public Options options;

    /**
     * Runs before vanilla keybind handling, so clicks drained here never trigger attack, use,
     * inventory or other actions.
     */
    @Inject(method = "handleKeybinds", at = @At("HEAD"))
    private void propwash$blockWorldInteraction(CallbackInfo ci) {

        // Leaving early lets vanilla handle every key except a latched use click.
        if (!PilotView.active()) {
            // Not piloting: swallow pending use clicks while the use key is latched.
            if (PilotView.useLatched()) {
                propwash$drain(options.keyUse);
            }
            return;
        }

        // Remember whether use was pressed before draining it with the other keys.
        boolean used = false;
        while (options.keyUse.consumeClick()) {
            used = true;
        }

        propwash$drain(options.keyAttack);
        // Use has no clicks left here; this call only clears its held state.
        propwash$drain(options.keyUse);
        propwash$drain(options.keyPickItem);
        propwash$drain(options.keyTogglePerspective);
        propwash$drain(options.keySwapOffhand);
        propwash$drain(options.keyDrop);
        propwash$drain(options.keyInventory);
        // Hotbar keys are drained too, so the selected slot doesn't change while piloting.
        for (KeyMapping hotbar : options.keyHotbarSlots) {
            propwash$drain(hotbar);
        }

        // Handled after draining, so the callback runs with every blocked key already released.
        if (used) {
            PilotView.onUseKeyWhilePiloting();
        }
    }

    @Unique
    private static void propwash$drain(KeyMapping mapping) {
        while (mapping.consumeClick()) {
            mapping.setDown(false);
        }
        // Clear the held state even when no clicks were queued.
        mapping.setDown(false);
    }
}
