/*
 * Registers the accessory menu type and wires accessories into networking, drone ticks, pilot
 * changes, damage and the server lifecycle. init routes key packets to AccessoryHost.onAction and
 * drone ticks to AccessoryHost.tick, and clears shared host and motion state at server start and
 * stop. openMenu is the server entry that opens AccessoryMenu and sends the slot counts to the
 * client.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.accessory.net.AccessoryActionC2S;
import de.synetra.propwash.accessory.net.DronePushS2C;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.platform.Services;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;

/**
 * Verkabelung des Zubehörs: Komponenten, Netzwerk, Menü sowie Tick- und Server-Ereignisse.
 */
public final class AccessoryModule {
    private AccessoryModule() {}

    /**
     * Guarded by the synchronized init, so registration happens once per process.
     */
    private static boolean initialized;

    /** Menu for a drone's accessory contents. */
    public static final RegHolder<MenuType<AccessoryMenu>> ACCESSORY_MENU =
            PropwashRegistries.extendedMenu("drone_accessories", AccessoryMenu::new,
                    AccessoryMenu.OPENING);

    public static synchronized void init() {
        // Repeated calls return early, so handlers and listeners are never registered twice.
        if (initialized) return;
        initialized = true;
        AccessoryComponents.bootstrap();
        PropwashNet.registerC2S(AccessoryActionC2S.TYPE, AccessoryActionC2S.CODEC, AccessoryHost::onAction);
        PropwashNet.registerS2C(DronePushS2C.TYPE, DronePushS2C.CODEC);
        QuadcopterEntity.SERVER_TICK.register(AccessoryHost::tick);
        QuadcopterEntity.PILOT_CHANGED.register((drone, previous, current) -> AccessoryHost.onPilotChanged(drone));
        QuadcopterEntity.setDamageFilter(AddonEvents::damage);
        // Static state is cleared on both start and stop, so nothing carries over between server
        // sessions in one process.
        ServerBus.STARTED.register(server -> {
            AccessoryHost.clear();
            DroneMotion.clear();
        });
        ServerBus.STOPPED.register(server -> {
            AccessoryHost.clear();
            DroneMotion.clear();
        });
        // Drops the leaving player's token bucket; on rejoining they start with a full one.
        ServerBus.PLAYER_LEAVE.register(player -> AccessoryHost.GATE.forget(player.getUUID()));
    }

    /** Opens the accessory menu if the drone has accessory slots and is in reach; true if opened. */
    public static boolean openMenu(ServerPlayer player, QuadcopterEntity drone) {
        // These counts are both checked here and sent in the snapshot, while the server-side menu
        // recomputes its own from the drone.
        int[] sizes = AccessoryMenu.sizes(drone);
        int total = 0;
        for (int s : sizes) total += s;
        // No menu opens for drones without any accessory slot or out of reach.
        if (total == 0 || !AccessoryMenu.usable(drone, player)) return false;
        Services.PLATFORM.openMenu(player, new SimpleMenuProvider(
                        (id, inv, p) -> new AccessoryMenu(id, inv, drone),
                        AccessoryMenu.TITLE),
                AccessoryMenu.OPENING, new AccessoryMenu.Opening(drone.getId(), sizes));
        return true;
    }
}
