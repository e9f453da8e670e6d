/*
 * Registers the signal repeater's block, its item and its block entity type through the project's
 * registry helpers. Both holders are created while this class initializes, which calling init()
 * triggers.
 */
package de.synetra.propwash.relay;

import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.content.HelpBlockItem;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Signalrepeater: eine kleine Antenne, die Funkhops bis {@link RelayRules#RANGE_BLOCKS}
 * Blöcke trägt. Registriert Block, Item und Blockentity.
 */
public final class RelayModule {
    private RelayModule() {
    }

    /**
     * The block has no collision and no occlusion, and pops off when pushed. The item is built as
     * a HelpBlockItem, and the item properties pass through unchanged.
     */
    public static final PropwashRegistries.BlockWithItem<SignalRepeaterBlock> SIGNAL_REPEATER =
            PropwashRegistries.blockWithItem(ContentIds.SIGNAL_REPEATER.getPath(), SignalRepeaterBlock::new,
                    () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(0.6f).sound(SoundType.METAL)
                            .noCollision().noOcclusion().pushReaction(PushReaction.POPPED),
                    HelpBlockItem::new, p -> p);

    /**
     * The type is bound to the block from SIGNAL_REPEATER, which is declared above it and so is
     * initialized first by static initialization order.
     */
    public static final RegHolder<BlockEntityType<SignalRepeaterBlockEntity>> SIGNAL_REPEATER_BE =
            PropwashRegistries.blockEntity(ContentIds.SIGNAL_REPEATER.getPath(), SignalRepeaterBlockEntity::new,
                    SIGNAL_REPEATER.block());

    /** Klassen-Init erzwingen. */
    public static void init() {
        // Klassen-Init hat alles registriert
    }
}
