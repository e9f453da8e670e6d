package de.synetra.propwash.drone.bind;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.DroneInteractions;
import de.synetra.propwash.drone.QuadcopterEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/** Die Empfänger-Bindung der Drohnen: prüfen, binden, zurücksetzen und suchen. */
public final class ReceiverBinds {

    /** Suchradius für die nächste gebundene Drohne eines Spielers. */
    public static final double SEARCH_RANGE = 128.0;

    /** Die nicht mehr geführte Geheimnis-Datei aus der Zeit vor der Komponenten-Bindung. */
    public static final String LEGACY_SECRET_FILE = "receiver_bind.dat";

    /**
     * Holds only static members and is never instantiated.
     */
    private ReceiverBinds() {
    }

    /** Registriert die Komponente und räumt beim Serverstart die alte Datei weg. */
    public static void init() {
        // Loading BindComponents registers RECEIVER_BIND before anything reads it.
        BindComponents.bootstrap();
        // Runs on every server start; deleting an absent file is a no-op.
        ServerBus.STARTED.register(ReceiverBinds::dropLegacySecret);
    }

    /** Das Verhältnis {@code player}s zum Binding von {@code drone}. */
    public static BindAccess access(ServerPlayer player, QuadcopterEntity drone) {
        return BindAccess.of(drone.receiverBind(), player.getUUID());
    }

    /**
     * Bindet {@code drone} auf {@code player} und liefert das Verhältnis vor der Bindung.
     */
    public static BindAccess bind(ServerPlayer player, QuadcopterEntity drone) {
        // Read before overwriting so the caller learns the prior relation, for example CLEARED
        // when binding a reset receiver.
        var before = access(player, drone);
        drone.setReceiverBind(ReceiverBind.of(player.getUUID()));
        return before;
    }

    /**
     * Setzt ein Binding zurück; {@code false}, wenn es nichts zurückzusetzen gab.
     */
    public static boolean reset(QuadcopterEntity drone) {
        // No component and a cleared bind both count as nothing to reset.
        var bound = drone.receiverBind();
        if (bound == null || bound.cleared()) {
            return false;
        }
        drone.setReceiverBind(ReceiverBind.CLEARED);
        return true;
    }

    /**
     * Die nächste Drohne in Reichweite, die auf {@code player} gebunden ist — nur nicht entfernte
     * Drohnen, die niemand oder {@code player} selbst fliegt.
     */
    public static Optional<QuadcopterEntity> nearestBound(ServerPlayer player) {
        var self = player.getUUID();
        // Drops removed drones, drones without a bind component, and drones flown by someone other
        // than player.
        var drones = player.level().getEntitiesOfClass(QuadcopterEntity.class,
                player.getBoundingBox().inflate(SEARCH_RANGE),
                drone -> !drone.isRemoved()
                        && (drone.pilot().isEmpty() || drone.isFlownBy(self))
                        && drone.receiverBind() != null);
        // 128² = 16384. The inflated box is a cube, so corner drones up to about 222 blocks away
        // pass the filter and are cut here.
        var rangeSq = SEARCH_RANGE * SEARCH_RANGE;
        return BindSearch.pick(drones, drone -> access(player, drone),
                drone -> {
                    var distance = drone.distanceToSqr(player);
                    // Out-of-range drones become infinite, and pick() discards non-finite
                    // distances.
                    return distance <= rangeSq ? distance : Double.POSITIVE_INFINITY;
                });
    }

    /**
     * Merkt sich auf {@code stack}, welche Drohne gesteuert wird.
     */
    public static void point(ItemStack stack, QuadcopterEntity drone) {
        // Overwrites any drone previously stored on the stack.
        stack.set(CoreComponents.BOUND_DRONE.get(), DroneInteractions.binding(drone));
    }

    /** Die alte Geheimnis-Datei: nicht mehr geführt, aber im Bestand noch dort, wo sie lag. */
    public static Path legacySecretFile(Path dataFolder) {
        // Resolves to <data>/propwash/receiver_bind.dat.
        return dataFolder.resolve("propwash").resolve(LEGACY_SECRET_FILE);
    }

    /** {@code true}, wenn die Datei {@code file} existierte und gelöscht wurde. */
    public static boolean dropLegacyFile(Path file) {
        try {
            // deleteIfExists returns false when the file is already gone.
            return Files.deleteIfExists(file);
        } catch (java.io.IOException e) {
            // Only logged; a failed delete never stops startup.
            Constants.LOG.warn("Alte Bindungs-Datei {} ließ sich nicht löschen: {}", file.getFileName(), e.toString());
            return false;
        }
    }

    private static void dropLegacySecret(net.minecraft.server.MinecraftServer server) {
        // The world's data folder is taken from LevelResource.DATA.
        dropLegacyFile(legacySecretFile(server.getWorldPath(LevelResource.DATA)));
    }
}
