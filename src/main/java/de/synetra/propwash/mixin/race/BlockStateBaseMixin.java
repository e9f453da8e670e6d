/*
 * Wraps both the weak and the direct redstone signal queries of every block state. Each returned
 * power level is replaced by the result of GateSignals.signal. The level, position and direction
 * arguments of the original call are captured, so the gate can decide per block and side. Vanilla
 * computes its value first, and that value is handed in as original.
 */
package de.synetra.propwash.mixin.race;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import de.synetra.propwash.race.GateSignals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Passes every block's redstone signal through {@link GateSignals}. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {
    /**
     * Runs at each return of getSignal and receives the vanilla power level as original.
     */
    @ModifyReturnValue(method = "getSignal", at = @At("RETURN"))
    private int propwash$gateSignal(
            int original,
            @Local(argsOnly = true) BlockGetter level,
            @Local(argsOnly = true) BlockPos pos,
            @Local(argsOnly = true) Direction direction) {
        return GateSignals.signal(level, pos, direction, original);
    }

    @ModifyReturnValue(method = "getDirectSignal", at = @At("RETURN"))
    private int propwash$gateDirectSignal(
            int original,
            @Local(argsOnly = true) BlockGetter level,
            @Local(argsOnly = true) BlockPos pos,
            @Local(argsOnly = true) Direction direction) {
        // Uses the same gate as getSignal, so weak and direct power are adjusted alike.
        return GateSignals.signal(level, pos, direction, original);
    }
}
