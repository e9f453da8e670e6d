package de.synetra.propwash.drone;

import de.synetra.propwash.drone.bind.ReceiverBinds;
import de.synetra.propwash.drone.coating.CoatingModule;
import de.synetra.propwash.drone.coating.WaterproofSprayItem;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;

/** The drone: the {@link QuadcopterEntity entity}, the {@link QuadcopterItem drone item}, the
 *  {@link RemoteItem remote}, the waterproofing spray and the maintenance {@link DroneServiceMenu menu}. */
public final class DroneModule {
    /** The drone entity. */
    public static final RegHolder<EntityType<QuadcopterEntity>> DRONE = PropwashRegistries.entity(
        "drone",
        () -> EntityType.Builder.of(QuadcopterEntity::new, MobCategory.MISC)
            .sized(0.5f, 0.15f)
            .clientTrackingRange(16)
            // position updates every tick
            .updateInterval(1)
    );
    /** The drone as an item, one per stack. */
    public static final RegHolder<QuadcopterItem> DRONE_ITEM = PropwashRegistries.item(
        "drone",
        QuadcopterItem::new,
        p -> p.stacksTo(1)
    );
    /** The remote, one per stack (see {@link RemoteItem}). */
    public static final RegHolder<RemoteItem> REMOTE = PropwashRegistries.item(
        "remote",
        RemoteItem::new,
        p -> p.stacksTo(1)
    );
    /** The waterproofing spray; see {@link CoatingModule}. */
    public static final RegHolder<WaterproofSprayItem> WATERPROOF_SPRAY = PropwashRegistries.item(
        "waterproof_spray",
        WaterproofSprayItem::new,
        p -> p.durability(100)
    );
    /** The service menu — opened with the drone's entity id, battery and four props in service. */
    public static final RegHolder<MenuType<DroneServiceMenu>> DRONE_SERVICE_MENU = PropwashRegistries.extendedMenu(
        "drone_service",
        DroneServiceMenu::new,
        ByteBufCodecs.VAR_INT
    );

    /** Guards {@link #init()} so it runs only once. */
    private static boolean initialized;

    private DroneModule() {}

    /** Sets up piloting, wear, receiver binds and coatings; later calls do nothing. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        DronePiloting.init();
        DroneWear.init();
        ReceiverBinds.init();
        CoatingModule.init();
    }
}
