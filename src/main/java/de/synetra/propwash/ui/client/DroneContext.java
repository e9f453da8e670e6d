package de.synetra.propwash.ui.client;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Telemetry;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Woran sich die UI orientiert: die Drohne, die der Spieler gerade vor sich hat.
 *
 * <p>Drei Fälle: Steuert man <b>gerade eine Drohne</b>, gilt exakt diese
 * (ihr Aufbau, ihre Lackierung, ihre Simulation). Hält man eine
 * <b>Drohne in der Hand</b>, gilt der dort gespeicherte Aufbau.
 * Sonst gibt es <b>keine Drohne</b> — die UI fällt auf den
 * Freestyle-Aufbau zurück.
 *
 * <p>Ein reiner Wert ohne Listener; per {@link #sameDrone} lässt sich
 * prüfen, ob eine neu aufgelöste Instanz eine andere Drohne meint.
 *
 * @param source    Herkunft: {@link Source#PILOTING}, {@link Source#HELD}
 *                  oder {@link Source#NONE}
 * @param entity    Die Drohnen-Entity — nur für {@code PILOTING} gesetzt
 * @param stack     Der Drohnen-Stack — gesetzt für {@code HELD}
 * @param build     Der Aufbau der Drohne
 * @param name      Anzeigename: eigener Name vor dem Entity-Namen
 * @param sim       Die Simulation der Pilotensitzung — nur für
 *                  {@code PILOTING}, und auch dort ggf. {@code null}
 */
public record DroneContext(Source source, @Nullable QuadcopterEntity entity, ItemStack stack, DroneBuild build,
        Component name, @Nullable DroneSim sim) {

    /**
     * resolve() tries these in order: PILOTING first, then HELD, then NONE. sameDrone() treats a
     * change of source as a different drone.
     */
    public enum Source {
        /** Aktive Pilotensitzung mit dieser Drohne. */
        PILOTING,

        /** Drohne als Item in Haupt- oder Nebenhand. */
        HELD,

        /** Nichts greifbar */
        NONE
    }

    /** Liest das, woran die UI gerade zu sehen hat — jedes Mal neu. */
    public static DroneContext resolve(Minecraft minecraft) {
        PilotSession session = PilotSession.INSTANCE;
        // An active session that has no drone falls through to the held item. A piloted drone
        // always wins over a drone in hand.
        QuadcopterEntity drone = session.isActive() ? session.drone() : null;
        if (drone != null) {
            // Eigener Name schlägt den Entity-Namen
            Component name = drone.getCustomName() != null
                    ? drone.getCustomName() : drone.getName();
            // The stack stays EMPTY here, so paint() reads from the entity. The session's sim can
            // still be null.
            return new DroneContext(Source.PILOTING, drone, ItemStack.EMPTY,
                    drone.build(), name, session.sim());
        }
        Player player = minecraft.player;
        if (player != null) {
            ItemStack held = heldDrone(player);
            if (!held.isEmpty()) {
                // A held drone with no stored build shows the freestyle build.
                DroneBuild build = held.getOrDefault(CoreComponents.DRONE_BUILD.get(),
                        DroneBuild.FREESTYLE);
                // getHoverName already prefers a custom item name. That is why no separate name
                // check is needed here, unlike the entity branch.
                return new DroneContext(Source.HELD, null, held, build,
                        held.getHoverName(), null);
            }
        }
        return new DroneContext(Source.NONE, null, ItemStack.EMPTY,
                DroneBuild.FREESTYLE, Component.translatable("propwash.ui.header.no_drone"), null);
    }

    private static ItemStack heldDrone(Player player) {
        // The main hand is checked first. When both hands hold a drone, the main-hand stack is the
        // one used.
        if (ContentIds.is(player.getMainHandItem(), ContentIds.DRONE)) {
            return player.getMainHandItem();
        }
        if (ContentIds.is(player.getOffhandItem(), ContentIds.DRONE)) {
            return player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    /** Lackierung: von der Entity, sonst aus dem Stack. */
    public DronePaint paint() {
        if (entity != null) {
            return entity.paint();
        }
        return PaintItems.paint(stack);
    }

    /** Wird die Drohne gerade gesteuert? */
    public boolean piloting() {
        return source == Source.PILOTING;
    }

    /** Gibt es überhaupt etwas zu zeigen? */
    public boolean hasDrone() {
        return source != Source.NONE;
    }

    /** Die laufende Telemetrie — oder null ohne Simulation. */
    public @Nullable Telemetry telemetry() {
        return sim != null ? sim.telemetry() : null;
    }

    /**
     * Meint {@code other} dieselbe Drohne? Gleiche Herkunft und, je nach
     * Herkunft, dieselbe Entity bzw. derselbe Aufbau.
     */
    public boolean sameDrone(DroneContext other) {
        if (this.source != other.source) {
            return false;
        }
        // PILOTING compares entity objects by identity. HELD compares builds by value, so two
        // stacks with equal builds count as the same drone. Two NONE contexts are always equal.
        return switch (this.source) {
            case PILOTING -> this.entity == other.entity;
            case HELD -> this.build.equals(other.build);
            case NONE -> true;
        };
    }
}
