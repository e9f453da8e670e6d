/*
 * Registers the server-side ticket types and packets, then hooks server start and stop, player
 * join and leave, tick end and command registration so each client holds the rule snapshot that
 * applies to it. SENT_RULES remembers the last snapshot successfully sent to each player. Every 40
 * ticks resyncRules compares that snapshot with a fresh one and resends it when they differ. A
 * disabled partWear from an older server.json is moved once into the crash-damage world rule at
 * server start.
 */
package de.synetra.propwash.server;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;

/**
 * Server-Seite: Ticket-Typen, Regel-Abgleich mit den Clients und Befehle.
 */
public final class ServerModule {

    public static final RegHolder<TicketType> DRONE_TICKET =
            PropwashRegistries.ticketType("drone", 40L, 6);

    public static final RegHolder<TicketType> DRONE_VIEW_TICKET =
            PropwashRegistries.ticketType("drone_view", 40L, 2);

    public static final RegHolder<TicketType> DRONE_LOOKAHEAD_TICKET =
            PropwashRegistries.ticketType("drone_lookahead", 40L, 2);

    public static final RegHolder<TicketType> PILOT_TICKET =
            PropwashRegistries.ticketType("pilot_anchor", 40L, 6);

    private ServerModule() { }

    /**
     * Counted in server ticks, because resyncRules runs on TICK_END, so at the normal 20 ticks per
     * second this is two seconds.
     */
    private static final int RULES_RESYNC_INTERVAL = 40;

    /**
     * Holds entries only for players whose last send succeeded. Entries are removed on leave and
     * cleared on server start and stop.
     */
    private static final Map<UUID, ServerRulesS2C> SENT_RULES = new HashMap<>();

    private static boolean initialized;
    private static int resyncTimer;
    /** {@code partWear = false} aus einer alten {@code server.json}; wird beim Serverstart als Welt-Regel übernommen. */
    private static boolean legacyPartWearOff;

    public static void init() {
        // Guards against a second call registering every event handler twice.
        if (initialized) return;
        initialized = true;

        // Also read at each server start, where the flag can only change from false to true.
        // carryOverPartWear clears it after one use.
        legacyPartWearOff = LegacyServerSettings.partWearOff(ServerRulesConfig.CONFIG.path());
        ServerRulesConfig.CONFIG.load();
        PropwashNet.registerS2C(ServerRulesS2C.TYPE, ServerRulesS2C.CODEC);
        PropwashNet.registerS2C(RangeStatusS2C.TYPE, RangeStatusS2C.CODEC);
        PropwashNet.registerS2C(GenerationEdgeS2C.TYPE, GenerationEdgeS2C.CODEC);

        ServerBus.STARTED.register(server -> {
            // Die alte Einstellung vor dem Neuladen der Konfiguration auslesen.
            if (LegacyServerSettings.partWearOff(ServerRulesConfig.CONFIG.path())) {
                legacyPartWearOff = true;
            }
            ServerRulesConfig.CONFIG.load();
            // Drops snapshots from an earlier world session, so only the join handler and
            // broadcasts fill the map again.
            SENT_RULES.clear();
            RangeManager.reset();
            carryOverPartWear(server);
        });
        ServerBus.STOPPED.register(server -> SENT_RULES.clear());

        // Joining is what first puts a player into SENT_RULES, and resyncRules only looks at
        // players that already have an entry.
        ServerBus.PLAYER_JOIN.register(ServerModule::sendRules);
        ServerBus.PLAYER_LEAVE.register(player -> {
            SENT_RULES.remove(player.getUUID());
        });

        ServerBus.TICK_END.register(ServerModule::resyncRules);
        ServerBus.REGISTER_COMMANDS.register(ServerCommands::register);
        RangeManager.init();
        WorldRules.init();
    }

    /**
     * Überträgt ein abgeschaltetes {@code partWear} aus der alten Konfiguration einmalig in die
     * Welt-Regel für Absturzschaden.
     */
    private static void carryOverPartWear(net.minecraft.server.MinecraftServer server) {
        if (!legacyPartWearOff) return;
        // Cleared before the write so the migration is not retried even when set returns false.
        // The log line appears only when set reports true.
        legacyPartWearOff = false;
        if (WorldRules.set(server, WorldRuleSpecs.CRASH_DAMAGE, 0)) {
            Constants.LOG.info("server.json: {} = false aus 0.4.0 als Welt-Regel propwash:{} = false übernommen",
                    "partWear", WorldRuleSpecs.CRASH_DAMAGE.name());
        }
    }

    public static void sendRules(ServerPlayer player) {
        ServerRulesS2C rules = ServerRules.snapshotFor(player);
        // A failed send leaves the previous entry untouched, or no entry at all, and in that case
        // resyncRules skips the player.
        if (PropwashNet.sendToPlayer(player, rules)) {
            SENT_RULES.put(player.getUUID(), rules);
        }
    }

    public static void broadcastRules(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendRules(player);
        }
    }

    /** Schickt Spielern die Regeln neu, sobald sich ihr Stand geändert hat; stabile Regeln lösen nichts aus. */
    private static void resyncRules(MinecraftServer server) {
        // The pre-increment returns on counts 1 to 39, so the comparison runs on every 40th call
        // and the timer then restarts at 0.
        if (++resyncTimer < RULES_RESYNC_INTERVAL) return;
        resyncTimer = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerRulesS2C sent = SENT_RULES.get(player.getUUID());
            // Snapshots are compared with equals, so a change such as a new permission level or
            // requested view distance triggers a resend.
            if (sent != null && !sent.equals(ServerRules.snapshotFor(player))) {
                sendRules(player);
            }
        }
    }
}
