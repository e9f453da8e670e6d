package de.synetra.propwash.api.client;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

/**
 * Die aktuellen Steuereingaben des Spielers.
 */
public interface ClientInput {

    /** Steuert der Spieler gerade eine Drohne? */
    boolean flying();

    /** Die gesteuerte Drohne, sofern verfuegbar. */
    Optional<Entity> drone();

    /**
     * Current roll stick input; read together with flying() to know whether a drone is being
     * flown.
     */
    double roll();

    double pitch();

    double yaw();

    /**
     * Current throttle input, on the same terms as roll, pitch and yaw.
     */
    double throttle();

    /** Ist die digitale Aktion mit dieser Id gerade aktiv? */
    boolean action(int id);
}
