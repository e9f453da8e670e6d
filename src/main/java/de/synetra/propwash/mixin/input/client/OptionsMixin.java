/*
 * Once the options data fixer returns, its upgraded tag goes to the key defaults migration.
 */
package de.synetra.propwash.mixin.input.client;

import de.synetra.propwash.input.client.KeyDefaults;

import net.minecraft.client.Options;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Options.class)
public abstract class OptionsMixin {
    @Inject(method = "dataFix", at = @At("RETURN"))
    private void propwash$renamedKeys(CompoundTag root, CallbackInfoReturnable<CompoundTag> cir) {
        // The fixed result is used, not the raw input, so the migration sees entries already
        // brought to the current format.
        KeyDefaults.migrateOptions(cir.getReturnValue());
    }
}
