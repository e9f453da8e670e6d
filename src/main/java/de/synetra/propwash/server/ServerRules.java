package de.synetra.propwash.server;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.server.rules.RuleEffects;
import de.synetra.propwash.server.rules.RuleValues;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.video.SpectateServer;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * Wertet die Server-Konfiguration und die Welt-Regeln für einzelne Spieler aus.
 */
public final class ServerRules {

    /** Permission je Befehlsstufe, der Index ist die Stufe. */
    private static final Permission[] LEVELS = {
            new Permission.HasCommandLevel(PermissionLevel.ALL),
            new Permission.HasCommandLevel(PermissionLevel.MODERATORS),
            new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS),
            new Permission.HasCommandLevel(PermissionLevel.ADMINS),
            new Permission.HasCommandLevel(PermissionLevel.OWNERS),
    };

    private ServerRules() { }

    public static boolean mayPilot(ServerPlayer pilot, QuadcopterEntity drone) {
        return pilotDenialReason(pilot, drone).isEmpty();
    }

    /** Warum der Start verweigert wird – {@code empty} bedeutet, er darf stattfinden. */
    public static Optional<Component> pilotDenialReason(ServerPlayer pilot, QuadcopterEntity drone) {
        try {
            ServerRulesConfig config = ServerRulesConfig.get();
            if (!hasPermissionLevel(pilot, config.pilotPermissionLevel)) {
                return Optional.of(Component.translatable("propwash.server.deny.permission"));
            }
            if (pilot.level() != drone.level()) {
                return Optional.of(Component.translatable("propwash.server.deny.dimension"));
            }
            if (inForbiddenSpawnArea(pilot, drone)) {
                return Optional.of(Component.translatable("propwash.server.deny.spawn_protection"));
            }
            RuleValues rules =
                    WorldRules.values(pilot.level().getServer());
            // Gezählt werden alle Sender außer dieser Drohne und diesem Piloten.
            if (RuleEffects.channelsFull(rules,
                    SpectateServer.transmittersExcept(drone, pilot.getUUID()))) {
                return Optional.of(Component.translatable("propwash.server.deny.channels_full",
                        RuleEffects.maxVideoChannels(rules)));
            }
            if (refusesParts(RuleEffects.partCompatibility(rules),
                    drone.build())) {
                return Optional.of(Component.translatable("propwash.server.deny.parts_incompatible"));
            }
            double maxDistance = maxPilotDistance(pilot);
            if (pilot.position().distanceTo(drone.position()) > maxDistance) {
                return Optional.of(Component.translatable("propwash.server.deny.too_far",
                        Math.round(maxDistance)));
            }
            return Optional.empty();
        } catch (RuntimeException e) {
            Constants.LOG.error("ServerRules.pilotDenialReason fehlgeschlagen", e);
            return Optional.empty();
        }
    }

    /**
     * Verweigert Drohnen, die nur mit gelockerter Teilekompatibilität baubar sind, wenn die
     * Welt-Regel Kompatibilität verlangt.
     */
    public static boolean refusesParts(
            PartCompatibility rule, DroneBuild build) {
        return rule.enforced() && !build.buildable() && build.buildable(PartCompatibility.LIFTED);
    }

    /** Unendlich bei unbegrenzter Reichweite und im Fehlerfall. */
    public static double maxPilotDistance(ServerPlayer pilot) {
        try {
            return unlimitedRange(pilot) ? Double.POSITIVE_INFINITY : limitedRange(pilot);
        } catch (RuntimeException e) {
            Constants.LOG.error("ServerRules.maxPilotDistance fehlgeschlagen", e);
            return Double.POSITIVE_INFINITY;
        }
    }

    /** Höchstgeschwindigkeit aus der Konfiguration; Werte bis 0 bedeuten unbegrenzt. */
    public static double maxDroneSpeed(ServerPlayer player) {
        double speed = ServerRulesConfig.get().maxDroneSpeed;
        return speed > 0.0 ? speed : Double.POSITIVE_INFINITY;
    }

    /** Reichweite in Blöcken aus der Konfiguration und der Sichtweite des Spielers. */
    public static double limitedRange(ServerPlayer player) {
        return AnchorRules.limitedRange(
                ServerRulesConfig.get().maxPilotDistance, playerViewDistance(player));
    }

    /** Die Sichtweite des Spielers, begrenzt durch die des Servers, mindestens 2 Chunks. */
    public static int playerViewDistance(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        int serverView = server != null ? server.getPlayerList().getViewDistance() : 32;
        return Math.max(2, Math.min(player.requestedViewDistance(), Math.max(2, serverView)));
    }

    /** Wie weit der Anker um die Drohne lädt, in Chunks. */
    public static int droneViewDistance(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        int serverView = server != null ? server.getPlayerList().getViewDistance() : 32;
        return StreamBudget.wantedViewDistance(
                player.requestedViewDistance(), serverView,
                ServerRulesConfig.get().droneViewDistance);
    }

    /** Nur wenn die Konfiguration es erlaubt und der Spieler die nötige Stufe hat. */
    public static boolean unlimitedRange(ServerPlayer player) {
        ServerRulesConfig config = ServerRulesConfig.get();
        return config.allowUnlimitedRange && hasPermissionLevel(player, config.unlimitedRangePermissionLevel);
    }

    /** Welt-Regel und Server-Konfiguration müssen beide zustimmen. */
    public static boolean mayGenerateChunks(ServerPlayer player) {
        try {
            return WorldRules.on(player.level().getServer(), WorldRuleSpecs.DRONES_GENERATE_CHUNKS)
                    && ServerRulesConfig.get().allowsGeneration(
                            isHost(player), level -> hasPermissionLevel(player, level));
        } catch (RuntimeException e) {
            Constants.LOG.error("ServerRules.mayGenerateChunks fehlgeschlagen", e);
            return false;
        }
    }

    /** Besitzer einer lokal gehosteten Welt; auf einem dedizierten Server nie. */
    public static boolean isHost(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return server != null && !server.isDedicatedServer()
                && server.isSingleplayerOwner(player.nameAndId());
    }

    public static boolean isAnchored(ServerPlayer player) {
        return ViewAnchors.isAnchored(player);
    }

    public static boolean hasPermissionLevel(ServerPlayer player, int level) {
        if (level <= 0) return true;
        // Stufen über der höchsten zählen als höchste.
        int clamped = Math.min(level, LEVELS.length - 1);
        return player.permissions().hasPermission(LEVELS[clamped]);
    }

    /** Ob der Spawnschutz das Steuern an dieser Position verbietet. */
    public static boolean forbiddenSpawnArea(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (ServerRulesConfig.get().allowPilotingInSpawnProtection) {
            return false;
        }
        MinecraftServer server = level.getServer();
        return server != null && server.isUnderSpawnProtection(level, pos, player);
    }

    /** Ob der Spawnschutz das Steuern dieser Drohne an ihrer Position verbietet. */
    static boolean inForbiddenSpawnArea(ServerPlayer player, QuadcopterEntity drone) {
        if (ServerRulesConfig.get().allowPilotingInSpawnProtection || !(drone.level() instanceof ServerLevel level)) {
            return false;
        }
        MinecraftServer server = level.getServer();
        return server != null && server.isUnderSpawnProtection(level, drone.blockPosition(), player);
    }

    /** Die Regeln so, wie sie für diesen Spieler gelten. */
    public static ServerRulesS2C snapshotFor(ServerPlayer player) {
        ServerRulesConfig config = ServerRulesConfig.get();
        return new ServerRulesS2C(
                hasPermissionLevel(player, config.pilotPermissionLevel),
                config.allowUnlimitedRange,
                unlimitedRange(player),
                config.unlimitedRangePermissionLevel,
                limitedRange(player),
                config.maxDroneSpeed,
                droneViewDistance(player),
                config.maxStreamedChunks,
                config.onlyGeneratedChunks,
                config.generateChunksPermissionLevel,
                mayGenerateChunks(player),
                config.allowPilotingInSpawnProtection,
                config.allowSpectating);
    }

    /** Ob Zusehen auf diesem Server erlaubt ist; im Fehlerfall nicht. */
    public static boolean spectatingAllowed() {
        try {
            return ServerRulesConfig.get().allowSpectating;
        } catch (RuntimeException e) {
            Constants.LOG.error("ServerRules.spectatingAllowed fehlgeschlagen", e);
            return false;
        }
    }

    /** Ob Weltkurse erlaubt sind; im Fehlerfall ja. */
    public static boolean worldCourses() {
        try {
            return ServerRulesConfig.get().worldCourses;
        } catch (RuntimeException e) {
            Constants.LOG.error("ServerRules.worldCourses fehlgeschlagen", e);
            return true;
        }
    }
}
