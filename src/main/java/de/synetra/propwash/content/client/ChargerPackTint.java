package de.synetra.propwash.content.client;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.BatteryChargerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tints one bay of the charger block by the pack sitting in it. Four layers, one per bay; an
 * empty bay, and the block outside a world, show the fallback pack's color. Colors come from
 * {@link Batteries#packColor}, the pack type's own color.
 */
public record ChargerPackTint(int bay) implements BlockTintSource {

    /**
     * The list index is the bay, so layer i reads charger slot i.
     */
    public static List<BlockTintSource> layers() {
        List<BlockTintSource> layers = new ArrayList<>();
        for (int bay = 0; bay < 4; bay++) {
            layers.add(new ChargerPackTint(bay));
        }
        return layers;
    }

    public static int colorOf(BatteryType type) {
        // Forces full alpha, whatever packColor returns.
        return ARGB.opaque(Batteries.packColor(type));
    }

    public int color(BlockState state) {
        // Outside a world there is no slot to read, so every bay shows the fallback pack.
        return colorOf(FALLBACK);
    }

    public static final BatteryType FALLBACK = BatteryType.B6S_1300;

    public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof BatteryChargerBlockEntity charger) {
            // An empty slot, or an item with no battery type, resolves to FALLBACK.
            return colorOf(Batteries.typeOf(charger.getItem(bay)).orElse(FALLBACK));
        }
        // Also covers a missing block entity, or one that is not a charger.
        return color(state);
    }

    public int colorAsTerrainParticle(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        // -1 is 0xFFFFFFFF, opaque white, which leaves the texture color unchanged.
        return -1; // particles stay untinted
    }
}
