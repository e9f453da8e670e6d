/*
 * Tracks which drones are sending video on the server, gives each one a free VTx channel within
 * its channel table, and lets players watch one of them. Drones become candidates through
 * pilot-change events or simulateTransmitter. Each tick drops stale candidates and rechecks every
 * watcher. Every LIST_INTERVAL_TICKS ticks it reassigns channels and sends each player a sorted
 * list of transmitters in that player's dimension. Client requests arrive in onRequest, which
 * looks up the drone among the candidates and accepts or denies it through check. All state lives
 * in static maps shared by these handlers and is cleared when the server starts or stops.
 */
package de.synetra.propwash.video;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.ServerRules;
import de.synetra.propwash.server.SpectatorLinks;
import de.synetra.propwash.video.net.ChannelListS2C;
import de.synetra.propwash.video.net.SpectateC2S;
import de.synetra.propwash.video.net.SpectateS2C;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Server seite spectator Mode. Haelt die Liste sendender Drohnen aktuell, weist ihnen die VTx Kanaele zu und sorgt dafuer, dass Server und Client denselben
 * Kanal meinen.
 */
public final class SpectateServer {

    /** Wie oft die Liste neu aufgebaut wird, in Ticks. */
    public static final int LIST_INTERVAL_TICKS = 10;

    /**
     * Ordered set of drones that may be transmitting; the value is always TRUE. Insertion order is
     * the order assignChannels hands to assignAll, so when two automatic drones want the same
     * frequency, the earlier candidate keeps it.
     */
    private static final Map<QuadcopterEntity, Boolean> CANDIDATES = new LinkedHashMap<>();
    /** Drohnen mit simuliertem Sender und der angezeigte Pilotname. */
    private static final Map<QuadcopterEntity, String> SIMULATED = new LinkedHashMap<>();
    /** Wer welche Drohne anschaut. */
    private static final Map<UUID, QuadcopterEntity> WATCHERS = new HashMap<>();
    /** Letzte gesendete Liste je Spieler. Gleich gebliebes wird nicht noch einmal verschickt. */
    private static final Map<UUID, ChannelListS2C> SENT = new HashMap<>();
    /**
     * Guards init so that a second call does not register the payloads and event handlers again.
     */
    private static boolean initialized;
    /**
     * Ticks since the last broadcast. Setting it to LIST_INTERVAL_TICKS makes the next onTick's
     * ++timer reach the interval, so the list goes out on the very next tick.
     */
    private static int timer;

    private SpectateServer() {}

    /**
     * Registers both S2C payload types and the C2S request handler, then hooks the pilot, tick,
     * join, leave, start and stop events.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        PropwashNet.registerS2C(ChannelListS2C.TYPE, ChannelListS2C.CODEC);
        PropwashNet.registerS2C(SpectateS2C.TYPE, SpectateS2C.CODEC);
        PropwashNet.registerC2S(SpectateC2S.TYPE, SpectateC2S.CODEC, SpectateServer::onRequest);
        QuadcopterEntity.PILOT_CHANGED.register(SpectateServer::onPilotChanged);
        ServerBus.TICK_END.register(SpectateServer::onTick);
        // Forgets the last list sent to a joining player, so the next broadcast sends it even if
        // it equals what that UUID received before.
        ServerBus.PLAYER_JOIN.register(p -> SENT.remove(p.getUUID()));
        ServerBus.PLAYER_LEAVE.register(SpectateServer::onLeave);
        // Clearing on both start and stop keeps entities from an earlier server out of the static
        // maps.
        ServerBus.STARTED.register(s -> reset());
        ServerBus.STOPPED.register(s -> reset());
    }

    // --- Sendende Drohnen ---------------------------------------------

    /** Sendet diese Drohne gerade? Genau das steht in der Liste. */
    public static boolean transmitting(QuadcopterEntity drone) {
        // A drone counts only while it is not removed and has a battery with charge above zero. It
        // also needs a pilot or a simulated entry. A simulated drone with an empty battery leaves
        // the list but keeps its SIMULATED entry.
        return !drone.isRemoved() && drone.hasBattery()
            && drone.batteryCharge() > 0f
            && (drone.pilot().isPresent() || SIMULATED.containsKey(drone));
    }

    /**
     * Returns the transmitting candidates in candidate insertion order.
     */
    public static List<QuadcopterEntity> transmitters() {
        List<QuadcopterEntity> out = new ArrayList<>();
        for (QuadcopterEntity drone : CANDIDATES.keySet()) {
            if (transmitting(drone)) {
                out.add(drone);
            }
        }
        return out;
    }

    /**
     * Andere nutzbare Bilder, neben der, ueber die man gerade selbst fliegt.
     */
    public static int transmittersExcept(QuadcopterEntity drone, UUID pilot) {
        // Counts transmitting candidates other than the given drone that the given pilot does not
        // fly. Example: a pilot flies A and B, and someone else flies C. For A, B is skipped
        // because it is flown by the same pilot, so the result is 1.
        int count = 0;
        for (QuadcopterEntity other : CANDIDATES.keySet()) {
            if (other != drone && transmitting(other) && !other.isFlownBy(pilot)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Null when the player is not watching anything.
     */
    public static @Nullable QuadcopterEntity watching(ServerPlayer player) {
        return WATCHERS.get(player.getUUID());
    }

    /** Wie viele gerade schauen. */
    public static int watcherCount() {
        return WATCHERS.size();
    }

    // --- Simulierter Sender -----------------------------------------

    /**
     * Stellt eine Drohne in die Liste, ohne dass sie geflogen wird.
     *
     * @param pilotName angezeigter Pilotname. {@code null} nimmt die Wirkung zurueck.
     */
    public static void simulateTransmitter(QuadcopterEntity drone, @Nullable String pilotName) {
        // Passing null only removes the SIMULATED entry. The drone stays in CANDIDATES until the
        // next tick removes it, if it has no pilot then.
        if (pilotName == null) {
            SIMULATED.remove(drone);
            return;
        }
        SIMULATED.put(drone, pilotName);
        // The drone is added as a candidate and channels are assigned at once, so it has a channel
        // before the next list goes out.
        CANDIDATES.put(drone, Boolean.TRUE);
        assignChannels();
    }

    /** Sorgt dafuer, dass die Liste beim naechsten Tick neu an alle gesendet wird. */
    public static void refreshSoon() {
        // The timer makes the next tick broadcast. Clearing SENT makes the unchanged-list check
        // fail, so every player receives the list again.
        timer = LIST_INTERVAL_TICKS;
        SENT.clear();
    }

    /** Nummer der Stelle, auf die diese Drohne gerade abgestimmt ist. */
    public static int channelOf(QuadcopterEntity drone) {
        // Reads the channel from the tune, clamped to the table of the drone's own video system.
        // The result is VideoChannels.UNASSIGNED when no channel is stored.
        return VtxSettings.channel(drone.tune().values(), drone.build().video().system);
    }

    // --- Zugang ------------------------------------------------------------

    /** Warum eine bestimmte Drohne gerade nicht angesehen werden darf. {@code null} heisst erlaubt. */
    public static SpectateS2C.@Nullable Result check(ServerPlayer player, QuadcopterEntity drone) {
        // The checks run in a fixed order and the first failure decides the result. For example, a
        // player without goggles who is flying a drone gets PILOTING, not NO_GOGGLES.
        if (!ServerRules.spectatingAllowed()) {
            return SpectateS2C.Result.RULE_OFF;
        }
        if (!transmitting(drone)) {
            return SpectateS2C.Result.SIGNAL_ENDED;
        }
        if (drone.level() != player.level()) {
            return SpectateS2C.Result.OTHER_DIMENSION;
        }
        if (piloting(player)) {
            return SpectateS2C.Result.PILOTING;
        }
        Optional<VideoSystem> goggles = ContentIds.wornGogglesSystem(player);
        if (goggles.isEmpty()) {
            return SpectateS2C.Result.NO_GOGGLES;
        }
        // The worn goggles must be able to receive the drone's video system.
        if (!goggles.get().receives(drone.build().video().system)) {
            return SpectateS2C.Result.WRONG_SYSTEM;
        }
        return null;
    }

    /**
     * Only drones in CANDIDATES are searched, and removed ones are skipped.
     */
    private static boolean piloting(ServerPlayer player) {
        UUID id = player.getUUID();
        for (QuadcopterEntity drone : CANDIDATES.keySet()) {
            if (!drone.isRemoved() && drone.isFlownBy(id)) {
                return true;
            }
        }
        return false;
    }

    // --- Kandidaten ----------------------------------------------------

    private static void onPilotChanged(QuadcopterEntity drone, Optional<UUID> previous, Optional<UUID> current) {
        // On gaining a pilot, the drone becomes a candidate and gets a channel immediately, before
        // the list is rebuilt.
        if (current.isPresent()) {
            CANDIDATES.put(drone, Boolean.TRUE);
            assignChannels();
            // Neue Quelle, die Liste geht schon beim naechsten Tick raus.
            timer = LIST_INTERVAL_TICKS;
        } else if (!SIMULATED.containsKey(drone)) {
            // On losing its pilot, a drone that is not simulated stops being a candidate. A
            // simulated drone stays.
            CANDIDATES.remove(drone);
            timer = LIST_INTERVAL_TICKS;
        }
    }

    /**
     * A request with an empty drone means stop watching.
     */
    private static void onRequest(SpectateC2S payload, ServerPayloadContext ctx) {
        ServerPlayer player = ctx.player();
        if (payload.drone().isEmpty()) {
            stop(player, SpectateS2C.Result.STOPPED);
            return;
        }
        UUID wanted = payload.drone().get();
        QuadcopterEntity target = null;
        // The requested UUID is looked up only among candidates that are not removed. Any other
        // entity gives NOT_FOUND.
        for (QuadcopterEntity drone : CANDIDATES.keySet()) {
            if (!drone.isRemoved() && drone.getUUID().equals(wanted)) {
                target = drone;
                break;
            }
        }
        SpectateS2C.Result denied = target == null ? SpectateS2C.Result.NOT_FOUND : check(player, target);
        if (denied != null) {
            // Ein abgelehnter Wechsel beendet auch den bisherigen Blick.
            QuadcopterEntity old = WATCHERS.remove(player.getUUID());
            // SpectatorLinks.unwatch is called only if the player was actually watching a drone.
            if (old != null) {
                SpectatorLinks.unwatch(player);
            }
            PropwashNet.sendToPlayer(player, SpectateS2C.ended(denied));
            return;
        }
        // put replaces any drone watched before, so switching drones needs no separate stop.
        WATCHERS.put(player.getUUID(), target);
        SpectatorLinks.watch(player, target);
        PropwashNet.sendToPlayer(player, new SpectateS2C(SpectateS2C.Result.STARTED, target.getUUID(), target.getId()));
        // channelOf is evaluated only for this debug log line.
        Constants.LOG.debug(
            "{} schaut Kanal {} von Drohne {}",
            player.getName().getString(), channelOf(target), target.getId()
        );
    }

    /**
     * Always unlinks the player and sends the end message, even if the player was not watching.
     */
    private static void stop(ServerPlayer player, SpectateS2C.Result result) {
        WATCHERS.remove(player.getUUID());
        SpectatorLinks.unwatch(player);
        PropwashNet.sendToPlayer(player, SpectateS2C.ended(result));
    }

    /**
     * Only clears this player's entries. Nothing is sent, and SpectatorLinks is not called.
     */
    private static void onLeave(ServerPlayer player) {
        WATCHERS.remove(player.getUUID());
        SENT.remove(player.getUUID());
    }

    // --- Tick ----------------------------------------------------------

    private static void onTick(MinecraftServer server) {
        // Candidates are dropped when removed, or when they have no pilot and are not simulated.
        CANDIDATES.keySet().removeIf(d -> d.isRemoved() || (d.pilot().isEmpty() && !SIMULATED.containsKey(d)));
        SIMULATED.keySet().removeIf(Entity::isRemoved);
        // Watchers are rechecked every tick, not only when the list is broadcast.
        validateWatchers(server);
        // With timer at 0, ticks one to nine return here. The tenth tick brings timer to 10 and
        // broadcasts, so the list goes out every ten ticks.
        if (++timer < LIST_INTERVAL_TICKS) {
            return;
        }
        timer = 0;
        assignChannels();
        broadcast(server);
    }

    /**
     * Prueft jeden Zuschauer erneut und beendet den Blick, sobald er nicht mehr erlaubt ist.
     */
    private static void validateWatchers(MinecraftServer server) {
        if (WATCHERS.isEmpty()) {
            return;
        }
        // Iterates over a copy because remove and stop change WATCHERS during the loop.
        for (Map.Entry<UUID, QuadcopterEntity> entry : new ArrayList<>(WATCHERS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is no longer online is removed without sending anything.
            if (player == null) {
                WATCHERS.remove(entry.getKey());
                continue;
            }
            SpectateS2C.Result problem = check(player, entry.getValue());
            if (problem != null) {
                stop(player, problem);
                continue;
            }
            // Verknuepfung zur angesehenen Drohne erneut setzen.
            SpectatorLinks.watch(player, entry.getValue());
        }
    }

    /**
     * Verteilt jeder nutzbaren Drohne einen freien Kanal.
     * <p>
     * Bestehende Einstellungen bleiben erhalten wenn sie frei sind. Manuell abgestimmte Kanaele bleiben stehen.
     * <p>
     * Gerechnet wird je Kanaltabelle. Eine digitale und eine analoge Drohne blockieren sich nicht.
     */
    private static void assignChannels() {
        // Groups are keyed by channel table, not by video system. Every non-digital system
        // therefore shares the analog group and competes for its frequencies.
        Map<VideoSystem, List<QuadcopterEntity>> groups = new EnumMap<>(VideoSystem.class);
        for (QuadcopterEntity drone : CANDIDATES.keySet()) {
            if (transmitting(drone)) {
                groups.computeIfAbsent(VideoChannels.tableOf(drone.build().video().system), k -> new ArrayList<>()).add(drone);
            }
        }
        for (Map.Entry<VideoSystem, List<QuadcopterEntity>> group : groups.entrySet()) {
            List<QuadcopterEntity> drones = group.getValue();
            // These are parallel lists: index i in preferred, manual and picks always refers to
            // drones.get(i).
            List<Integer> preferred = new ArrayList<>(drones.size());
            List<Boolean> manual = new ArrayList<>(drones.size());
            for (QuadcopterEntity drone : drones) {
                Map<String, Float> tune = drone.tune().values();
                preferred.add(VtxSettings.channel(tune, group.getKey()));
                manual.add(VtxSettings.manual(tune));
            }
            List<Integer> picks = VideoChannels.assignAll(group.getKey(), preferred, manual);
            for (int i = 0; i < drones.size(); i++) {
                int pick = picks.get(i);
                // The tune is written only when the pick differs from the stored channel. Example:
                // analog drones A and B, in that order, both automatic and both on index 0 (R1). A
                // keeps 0, while B finds 5658 MHz taken and gets the first free index from the
                // auto order, 1 (R2).
                if (pick == preferred.get(i) || pick < 0) {
                    continue;
                }
                // A moved channel is stored as automatic, with the manual flag removed.
                QuadcopterEntity drone = drones.get(i);
                // Direkt am Tuning drehen. Dort lebt die Einstellung.
                drone.setTune(new FlightTune(VtxSettings.with(drone.tune().values(), pick, false)));
            }
        }
    }

    private static void broadcast(MinecraftServer server) {
        // The rule flag is sent even when spectating is off, so clients learn the current rule
        // state.
        boolean allowed = ServerRules.spectatingAllowed();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            List<ChannelListS2C.Entry> entries = new ArrayList<>();
            for (QuadcopterEntity drone : CANDIDATES.keySet()) {
                // Each player sees only transmitting drones in the player's own level.
                if (transmitting(drone) && drone.level() == player.level()) {
                    entries.add(entry(server, drone));
                }
            }
            // Gruppen zusammen, nach Stelle sortiert, Pilot als Gleichstand.
            entries.sort(Comparator.comparingInt((ChannelListS2C.Entry e) -> VideoChannels.tableOf(e.system()).ordinal())
                .thenComparingInt(ChannelListS2C.Entry::channel)
                .thenComparing(ChannelListS2C.Entry::pilotName));
            ChannelListS2C list = new ChannelListS2C(allowed, entries);
            // The list is skipped if it equals the last one sent or if the send fails. SENT is not
            // updated in either case, so a failed send is retried at the next interval.
            if (list.equals(SENT.get(player.getUUID())) || !PropwashNet.sendToPlayer(player, list)) {
                // Nicht angekommen bedeutet nicht gesendet.
                continue;
            }
            SENT.put(player.getUUID(), list);
        }
    }

    /**
     * The pilot name comes from the simulated name first, then from the online pilot's name, and
     * is empty otherwise.
     */
    private static ChannelListS2C.Entry entry(MinecraftServer server, QuadcopterEntity drone) {
        Optional<UUID> pilot = drone.pilot();
        String pilotName = SIMULATED.get(drone);
        if (pilotName == null) {
            ServerPlayer player = pilot.map(id -> server.getPlayerList().getPlayer(id)).orElse(null);
            pilotName = player != null ? player.getName().getString() : "";
        }
        Component custom = drone.getCustomName();
        VideoSystem system = drone.build().video().system;
        Map<String, Float> tune = drone.tune().values();
        return new ChannelListS2C.Entry(
            drone.getUUID(),
            drone.getId(),
            system,
            VtxSettings.channel(tune, system),
            VtxSettings.manual(tune),
            pilot,
            pilotName,
            custom == null ? "" : custom.getString(),
            drone.build().frame().key()
        );
    }

    /**
     * Also resets the timer, so the first broadcast after a start comes LIST_INTERVAL_TICKS ticks
     * later.
     */
    private static void reset() {
        CANDIDATES.clear();
        SIMULATED.clear();
        WATCHERS.clear();
        SENT.clear();
        timer = 0;
    }
}
