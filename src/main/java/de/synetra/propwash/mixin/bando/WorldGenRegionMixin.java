/*
 * Lets BandoGuard veto single block writes made through a world-gen region. Before vanilla
 * setBlock runs, the region, position and new state go to BandoGuard.refuses.
 */
package de.synetra.propwash.mixin.bando;

import de.synetra.propwash.bando.BandoGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin {
    // Worldgen of a neighbouring chunk leaves the bandos already built there alone.
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void propwash$guardBandos(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<Boolean> cir) {
        if (BandoGuard.refuses((WorldGenRegion) (Object) this, pos, state)) {
            // Setting the return value on this cancellable callback cancels setBlock, so the block
            // stays as it was and the caller gets false.
            cir.setReturnValue(false);
        }
    }
}
