/*
 * After the chunk generator has placed its biome decoration into a chunk, hands the world-gen
 * level and that chunk to BandoGuard.tidy. The injection sits at RETURN, so it runs only after
 * vanilla's features are in, and it changes nothing else about the call.
 */
package de.synetra.propwash.mixin.bando;

import de.synetra.propwash.bando.BandoGuard;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {
    // Once the chunk's features are in, the bandos reaching into it clear their open cells again.
    @Inject(method = "applyBiomeDecoration", at = @At("RETURN"))
    private void propwash$tidyBandos(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager, CallbackInfo ci) {
        BandoGuard.tidy(level, chunk);
    }
}
