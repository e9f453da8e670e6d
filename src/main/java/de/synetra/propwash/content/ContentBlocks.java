/*
 * Declares the drone workbench and battery charger as blocks with items, along with the charger's
 * block entity type and the two menus. All of them are static holders obtained from
 * PropwashRegistries. Both blocks use HelpBlockItem and pass their item properties through
 * unchanged. The charger's light level comes from BatteryChargerBlock::lightLevel. bootstrap has
 * an empty body; calling it only forces this class to initialise, which creates every holder.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/**
 * Blöcke, Block-Items, Block-Entitäten und Menüs.
 */
public final class ContentBlocks {

    /** Werkbank für die Drohnen-Montage. */
    public static final PropwashRegistries.BlockWithItem<DroneWorkbenchBlock> DRONE_WORKBENCH =
        PropwashRegistries.blockWithItem(
            ContentIds.DRONE_WORKBENCH.getPath(),
            DroneWorkbenchBlock::new,
            () -> BlockBehaviour.Properties.of()
                .mapColor(MapColor.WOOD)
                .instrument(NoteBlockInstrument.BASS)
                .strength(2.5F)
                .sound(SoundType.WOOD)
                .ignitedByLava(),
            HelpBlockItem::new,
            properties -> properties);

    /** Ladestation für Akkus. */
    public static final PropwashRegistries.BlockWithItem<BatteryChargerBlock> BATTERY_CHARGER =
        PropwashRegistries.blockWithItem(
            ContentIds.BATTERY_CHARGER.getPath(),
            BatteryChargerBlock::new,
            () -> BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.5F)
                .sound(SoundType.METAL)
                .lightLevel(BatteryChargerBlock::lightLevel)
                .noOcclusion(),
            HelpBlockItem::new,
            properties -> properties);

    /**
     * The charger's block entity type reuses the block's id path and is bound to
     * BATTERY_CHARGER.block(). Static fields initialise in textual order, so this field must stay
     * below BATTERY_CHARGER.
     */
    public static final RegHolder<BlockEntityType<BatteryChargerBlockEntity>> BATTERY_CHARGER_BE =
        PropwashRegistries.blockEntity(
            ContentIds.BATTERY_CHARGER.getPath(),
            BatteryChargerBlockEntity::new,
            BATTERY_CHARGER.block());

    /**
     * Each menu id reuses the path of its block's id from ContentIds.
     */
    public static final RegHolder<MenuType<DroneWorkbenchMenu>> DRONE_WORKBENCH_MENU =
        PropwashRegistries.menu(ContentIds.DRONE_WORKBENCH.getPath(), DroneWorkbenchMenu::new);

    public static final RegHolder<MenuType<de.synetra.propwash.content.BatteryChargerMenu>> BATTERY_CHARGER_MENU =
        PropwashRegistries.menu(ContentIds.BATTERY_CHARGER.getPath(),
            de.synetra.propwash.content.BatteryChargerMenu::new);

    private ContentBlocks() {
    }

    /**
     * The empty body is intentional: calling it triggers static initialisation of the fields
     * above, which is where the registry calls happen.
     */
    static void bootstrap() {
    }
}
