package de.synetra.propwash.api.accessory;

import de.synetra.propwash.api.drone.DronePhysics;
import de.synetra.propwash.api.part.AccessorySlot;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * View of one accessory in one slot on one drone. It is passed to tick() and, through
 * AccessoryAction, to onAction().
 */
public interface AccessoryContext {
    ServerLevel level();

    /** Die Drohne, an der der Zubehör-Slot sitzt. */
    Entity drone();

    /** Typ des Zubehörs. */
    Identifier accessory();

    AccessorySlot slot();

    AccessoryInventory inventory();

    /** Der Pilot, falls vorhanden. */
    Optional<ServerPlayer> pilot();

    /** Fliegt die Drohne gerade? */
    boolean flying();

    /** Ist die Drohne scharf geschaltet? */
    boolean armed();

    /** Wird Zubehör-Aktion {@code number} gerade gehalten? */
    boolean actionHeld(int number);

    /** Die Montagelage des Zubehörs in Weltkoordinaten. */
    MountPose mount();

    /** Geschwindigkeit der Drohne. */
    Vec3 velocity();

    /** Flugphysik der Drohne. */
    DronePhysics physics();
}
