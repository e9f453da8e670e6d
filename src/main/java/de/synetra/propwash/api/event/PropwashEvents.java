package de.synetra.propwash.api.event;

import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.build.ImportRequest;
import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.part.PartDefinition;
import de.synetra.propwash.api.part.PartRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Central registry of all Propwash events.
 */
public final class PropwashEvents {

    /**
     * The events are static and shared, and PropwashEvent offers no way to unregister, so a
     * registered listener stays for the lifetime of the class.
     */
    private PropwashEvents() {
    }

    /** A drone part was registered. */
    public static final PropwashEvent<PartRegistered> PART_REGISTERED =
            new PropwashEvent<>("part_registered");

    /** The part registry was frozen. */
    public static final PropwashEvent<RegistryFrozen> REGISTRY_FROZEN =
            new PropwashEvent<>("registry_frozen");

    /** A drone was assembled. */
    public static final PropwashEvent<DroneAssembled> DRONE_ASSEMBLED =
            new PropwashEvent<>("drone_assembled");

    /** A drone was disassembled. */
    public static final PropwashEvent<DroneDisassembled> DRONE_DISASSEMBLED =
            new PropwashEvent<>("drone_disassembled");

    /** A build was imported. */
    public static final PropwashEvent<BuildImported> BUILD_IMPORTED =
            new PropwashEvent<>("build_imported");

    /** ESCs were burned. */
    public static final PropwashEvent<EscBurned> ESC_BURNED =
            new PropwashEvent<>("esc_burned");

    /** A drone hit an entity. */
    public static final PropwashEvent<DroneHitEntity> DRONE_HIT_ENTITY =
            new PropwashEvent<>("drone_hit_entity");

    /** A drone is about to take damage. */
    public static final PropwashEvent<DroneDamaged> DRONE_DAMAGED =
            new PropwashEvent<>("drone_damaged");

    /** An accessory action of a drone was used. */
    public static final PropwashEvent<AccessoryActionUsed> ACCESSORY_ACTION =
            new PropwashEvent<>("accessory_action");

    /**
     * Each listener type has a single method, so a lambda or method reference can be passed to
     * register.
     */
    @FunctionalInterface
    public interface PartRegistered {
        void onPartRegistered(PartDefinition part);
    }

    @FunctionalInterface
    public interface RegistryFrozen {
        void onRegistryFrozen(PartRegistry registry);
    }

    @FunctionalInterface
    public interface DroneAssembled {
        void onDroneAssembled(ServerPlayer pilot, ItemStack setup, DroneData droneData);
    }

    @FunctionalInterface
    public interface DroneDisassembled {
        void onDroneDisassembled(ServerPlayer pilot, DroneData droneData);
    }

    @FunctionalInterface
    public interface BuildImported {
        void onBuildImported(ServerPlayer pilot, ImportRequest request, ImportResult result);
    }

    @FunctionalInterface
    public interface EscBurned {
        /** @param burned number of burned ESCs. */
        void onEscBurned(ServerPlayer pilot, ItemStack setup, DroneData droneData, int burned);
    }

    /**
     * Listeners share the same mutable EntityHit, so damage and knockback set by one listener are
     * what the next listener, in registration order, sees.
     */
    @FunctionalInterface
    public interface DroneHitEntity {
        void onDroneHitEntity(EntityHit hit);
    }

    /**
     * Likewise, a DroneDamage cancelled or adjusted by an earlier listener arrives that way at
     * every later one.
     */
    @FunctionalInterface
    public interface DroneDamaged {
        void onDroneDamaged(DroneDamage damage);
    }

    @FunctionalInterface
    public interface AccessoryActionUsed {
        /** @param pilot   the piloting player
         *  @param drone   the drone
         *  @param action  action index
         *  @param pressed whether the action was pressed */
        void onAccessoryAction(ServerPlayer pilot, Entity drone, int action, boolean pressed);
    }
}
