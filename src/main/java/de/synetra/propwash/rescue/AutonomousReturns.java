/*
 * Keeps track of drones whose pilot has left and, on the server, flies them home or lets them
 * sink. The pilot's client sends status packets, which are kept as a report per drone. When the
 * pilot leaves, onPilotChanged turns the matching report into the drone's return plan. The server
 * autopilot hook then runs each tick, either as a ServerReturnFlight admitted by the budget or as
 * a plain vertical descent when the budget refuses. The maps and the budget are static and shared
 * by all levels, and the tick counter stored in the plan drives the time limit. onTickEnd drops
 * entries that no longer apply, and init must run once to wire the hooks.
 */
package de.synetra.propwash.rescue;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.DroneInteractions;
import de.synetra.propwash.drone.DronePiloting;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.RadioLink;
import de.synetra.propwash.drone.net.StateValidation;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.rescue.net.RescueStatusC2S;
import de.synetra.propwash.server.RangeManager;
import de.synetra.propwash.server.ServerRules;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.sim.DroneSim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Heimflüge, die niemand fliegt.
 *
 * <p>Der Client meldet per {@link RescueStatusC2S} Heimpunkt und Einstellungen. Verlässt der Pilot
 * die Drohne, fliegt der Server sie selbst heim; ist das Budget erschöpft, sinkt sie nur senkrecht ab.
 */
public final class AutonomousReturns {
    private AutonomousReturns() {}

    /** Höchstdauer eines Heimflugs in Ticks; danach wird gelandet. */
    public static final int MAX_TICKS = 12_000;

    /** Zusätzliche Ticks zum Landen nach {@link #MAX_TICKS}, bevor der Flug abgebrochen wird. */
    public static final int GRACE_TICKS = 1_200;

    /** Liegt der Heimpunkt weiter entfernt, landet die Drohne sofort. */
    public static final double MAX_HOME_DISTANCE = 1500.0;

    /** Sinkweg pro Tick beim einfachen Abstieg. */
    public static final double DESCENT_PER_TICK = 0.075;

    /** Ticks ohne Flugschritt, nach denen ein Flug als verwaist gilt. */
    private static final int STALE_TICKS = 40;
    /** Spielraum zur Funkreichweite für gemeldete Heimpunkte. */
    private static final double HOME_SLACK = 32.0;
    /**
     * Output written to each of the four motors while sinking; the actual movement in descend
     * comes from the fixed move step, not from these values.
     */
    private static final float DESCENT_MOTORS = 0.3F;

    /**
     * Keyed by the drone's UUID; holds only the latest accepted status of the pilot flying it, and
     * is emptied on takeover, on an inactive status or when onPilotChanged consumes it.
     */
    private static final Map<UUID, Report> REPORTS = new HashMap<>();
    /**
     * Identity maps compare drones by object rather than equals, so each live entity object has
     * its own entry; entries are added only in tick after the budget admits the drone.
     */
    private static final Map<QuadcopterEntity, ServerReturnFlight> FLIGHTS = new IdentityHashMap<>();
    /**
     * Drones the budget refused; tick checks this set before FLIGHTS and only adds to it when no
     * flight exists, so tick never puts a drone in both.
     */
    private static final Set<QuadcopterEntity> DESCENTS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Slots are keyed by the drone object with its owner; with the defaults there are 8 slots on
     * the server and 2 per owner, freed only through stopFlight or clear.
     */
    private static final AutonomyBudget BUDGET = new AutonomyBudget();
    /**
     * A chunk column counts as usable only if it is already loaded (getChunkNow does not load it)
     * and the area around it is generated.
     */
    private static final ServerRescueWorld.ChunkGate GATE = (level, x, z) ->
            level.getChunkSource().getChunkNow(x, z) != null
                    && RangeManager.generatedAround(level, x, z);

    /**
     * Keeps the reporting pilot next to the plan so onPilotChanged can check that the report came
     * from the pilot who just left.
     */
    private record Report(UUID pilot, ReturnPlan plan) {}

    /** Registriert Statusmeldungen, Pilotenwechsel, den Autopiloten und die Server-Ereignisse. */
    static void init() {
        PropwashNet.registerC2S(RescueStatusC2S.TYPE, RescueStatusC2S.CODEC,
                AutonomousReturns::onStatus);
        QuadcopterEntity.PILOT_CHANGED.register(AutonomousReturns::onPilotChanged);
        // The hook's boolean result tells the drone whether the server is steering it this tick.
        QuadcopterEntity.setServerAutopilot(AutonomousReturns::tick);
        ServerBus.TICK_END.register(AutonomousReturns::onTickEnd);
        // Static maps outlive a server, so they are emptied on stop to avoid holding entities of a
        // stopped world.
        ServerBus.STOPPED.register(server -> clear());
    }

    /** Anzahl laufender Heimflüge. */
    public static int flights() {
        return FLIGHTS.size();
    }

    /** Anzahl laufender Abstiege. */
    public static int descents() {
        return DESCENTS.size();
    }

    /** Simulation des laufenden Heimflugs, oder null. */
    public static @Nullable DroneSim sim(QuadcopterEntity drone) {
        ServerReturnFlight flight = FLIGHTS.get(drone);
        return flight == null ? null : flight.sim();
    }

    /** Ob die Drohne gerade autonom heimfliegt. */
    public static boolean flying(QuadcopterEntity drone) {
        return FLIGHTS.containsKey(drone);
    }

    /** Phase des Autopiloten; null, wenn die Drohne nicht autonom heimfliegt. */
    public static @Nullable RescuePhase phase(QuadcopterEntity drone) {
        ServerReturnFlight flight = FLIGHTS.get(drone);
        return flight == null ? null : flight.autopilot.phase();
    }

    /** Ob für die Drohne ein Heimflug gemeldet ist. */
    public static boolean reported(QuadcopterEntity drone) {
        return REPORTS.containsKey(drone.getUUID());
    }

    /** Verwirft alle Meldungen, Flüge und Budgetplätze. */
    static void clear() {
        REPORTS.clear();
        FLIGHTS.clear();
        DESCENTS.clear();
        BUDGET.clear();
    }

    /**
     * Order of checks: sender must be the current pilot, then an inactive status only deletes the
     * report, then invalid coordinates are ignored and leave any earlier report in place, while an
     * unreachable or forbidden home deletes it.
     */
    private static void onStatus(RescueStatusC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();
        if (!(level.getEntity(payload.entityId()) instanceof QuadcopterEntity drone)
                || drone.isRemoved() || !drone.isFlownBy(player.getUUID())) {
            return;                                                   // nur der aktuelle Pilot darf melden
        }
        if (!payload.active()) {
            REPORTS.remove(drone.getUUID());
            return;
        }
        // Example: with a world from Y -64 to 320 the home Y may lie from -128 to 384.
        if (!Double.isFinite(payload.homeX()) || !Double.isFinite(payload.homeY())
                || !Double.isFinite(payload.homeZ())
                || payload.homeY() < level.getMinY() - 64 || payload.homeY() > level.getMaxY() + 64) {
            return;
        }
        // Example: if releaseRange yields 200, the home may lie at most 232 blocks from the
        // player's current position.
        Vec3 home = new Vec3(payload.homeX(), payload.homeY(), payload.homeZ());
        // der Heimpunkt muss in Funkreichweite des Piloten liegen
        double reach = RadioLink.releaseRange(ServerRules.maxPilotDistance(player),
                DronePiloting.freeRange(player, drone)) + HOME_SLACK;
        if (home.distanceTo(player.position()) > reach
                || ServerRules.forbiddenSpawnArea(player, level, BlockPos.containing(home))) {
            REPORTS.remove(drone.getUUID());
            return;
        }
        RescueSettings settings = new RescueSettings();
        settings.altitude = payload.altitude();
        settings.speed = payload.speed();
        settings.descentRate = payload.descentRate();
        settings.obstacleAvoidance = payload.obstacleAvoidance();
        settings.clearance = payload.clearance();
        settings.minDistance = payload.minDistance();
        ReturnPlan plan = ReturnPlan.of(player.getUUID(), payload.homeX(), payload.homeY(),
                payload.homeZ(), payload.followPilot(), settings);
        // Replaces any earlier report for the drone, so only the newest status counts.
        REPORTS.put(drone.getUUID(), new Report(player.getUUID(), plan));
    }

    private static void onPilotChanged(
            QuadcopterEntity drone, Optional<UUID> previous, Optional<UUID> current) {
        // A present current pilot means someone took over: the report is dropped and any flight,
        // descent and budget slot is ended.
        if (current.isPresent()) {                                    // ein Pilot übernimmt wieder
            REPORTS.remove(drone.getUUID());
            stopFlight(drone);
            return;
        }
        // No pilot before and none now: nothing changed.
        if (previous.isEmpty()) {
            return;
        }
        // The report is removed here whether or not it leads to a flight, so a later departure
        // needs a fresh status.
        Report report = REPORTS.remove(drone.getUUID());
        // nur die Meldung des zuletzt fliegenden Piloten zählt
        if (report == null || !report.pilot().equals(previous.get())
                || drone.isRemoved() || !drone.hasBattery()
                || !(drone.level() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        if (!WorldRules.on(server, WorldRuleSpecs.AUTONOMOUS_RESCUE)) {
            tell(server, previous.get(), Component.translatable(
                    "propwash.rescue.autonomous.rule_off", DroneInteractions.droneName(drone))
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        ReturnPlan plan = report.plan();
        // Example: a home 2000 blocks away horizontally exceeds 1500, so the plan is marked to
        // land on the spot.
        if (plan.horizontalDistance(drone.getX(), drone.getZ()) > MAX_HOME_DISTANCE) {
            // zu weit vom Heimpunkt: sofort landen statt heimfliegen
            plan = plan.withLandNow();
        }
        // Setting the plan is what hands the drone to tick; tick returns false while the drone has
        // no plan.
        drone.setReturnPlan(plan);
    }

    /** Ein Autopiloten-Tick; {@code true}, solange der Server die Drohne steuert. */
    static boolean tick(QuadcopterEntity drone) {
        if (!(drone.level() instanceof ServerLevel level)) {
            return false;
        }
        ReturnPlan plan = drone.returnPlan();
        if (plan == null) {
            return false;
        }
        MinecraftServer server = level.getServer();
        boolean allowed = WorldRules.on(server, WorldRuleSpecs.AUTONOMOUS_RESCUE);
        // Battery loss ends silently, while a disabled rule notifies the owner only if a flight or
        // descent was already running.
        if (!drone.hasBattery() || !allowed) {
            // Read before finish, because finish removes the drone from both collections.
            boolean running = FLIGHTS.containsKey(drone) || DESCENTS.contains(drone);
            finish(drone, null, false);
            if (running && !allowed) {
                tell(server, plan.owner(), Component.translatable(
                        "propwash.rescue.autonomous.rule_off", DroneInteractions.droneName(drone))
                        .withStyle(ChatFormatting.GOLD));
            }
            return false;
        }

        // A refused drone keeps descending even if a slot frees up later, since this check comes
        // first.
        if (DESCENTS.contains(drone)) {
            return descend(drone, level, plan);
        }
        ServerReturnFlight flight = FLIGHTS.get(drone);
        if (flight == null) {
            // Both SERVER_FULL and OWNER_FULL lead to the descent.
            AutonomyBudget.Admission admission = BUDGET.admit(drone, plan.owner());
            if (admission != AutonomyBudget.Admission.ADMITTED) {
                // kein freier Platz im Budget: nur senkrecht absinken
                DESCENTS.add(drone);
                tell(server, plan.owner(), Component.translatable(
                        "propwash.rescue.autonomous.busy", DroneInteractions.droneName(drone))
                        .withStyle(ChatFormatting.GOLD));
                return descend(drone, level, plan);
            }
            flight = ServerReturnFlight.start(drone, plan, level, new ServerRescueWorld(GATE));
            FLIGHTS.put(drone, flight);
            Component name = DroneInteractions.droneName(drone);
            // A flight dropped as stale and restarted keeps its tick count above 0, so the start
            // message is not repeated.
            if (plan.ticks() == 0) {                                  // Meldung nur beim ersten Start
                tell(server, plan.owner(), Component.translatable(plan.landNow()
                        ? "propwash.rescue.autonomous.too_far"
                        : "propwash.rescue.autonomous.started", name)
                        .withStyle(ChatFormatting.AQUA));
            }
        }
        keepLoaded(drone, level);

        // Example: 12000 ticks are 10 minutes at 20 ticks per second, the value passed as
        // 12000/20/60 = 10; the plan switches to landing at tick 12000 and the flight ends at
        // 13200.
        int ticks = plan.ticks() + 1;
        if (ticks >= MAX_TICKS && !plan.landNow()) {
            plan = plan.withLandNow();
            drone.setReturnPlan(plan);
            tell(server, plan.owner(), Component.translatable(
                    "propwash.rescue.autonomous.timeout", DroneInteractions.droneName(drone), MAX_TICKS / 20 / 60)
                    .withStyle(ChatFormatting.GOLD));
        }
        // Plans that started in landing mode skip the timeout message but still end here.
        if (ticks >= MAX_TICKS + GRACE_TICKS) {
            finish(drone, flight, false);
            return false;
        }

        ServerPlayer owner = server.getPlayerList().getPlayer(plan.owner());
        // owner is null while the owner is offline; the flight receives it as is.
        ServerReturnFlight.Outcome outcome = flight.tick(drone, level, plan, owner);
        // Done again because the step may have moved the drone into another chunk.
        keepLoaded(drone, level);
        // announcedStuck lives on the flight object, so the message is sent once per flight.
        if (flight.autopilot.gaveUp() && !flight.announcedStuck) {
            flight.announcedStuck = true;
            tell(server, plan.owner(), Component.translatable(
                    "propwash.rescue.autonomous.stuck", DroneInteractions.droneName(drone))
                    .withStyle(ChatFormatting.GOLD));
        }
        // Returns true because the flight still steered the drone this tick; LANDED reports a
        // landing, every other outcome a loss.
        if (outcome != ServerReturnFlight.Outcome.FLYING) {
            finish(drone, flight, outcome == ServerReturnFlight.Outcome.LANDED);
            return true;
        }
        // The plan is read back from the drone instead of using the local copy and left alone if
        // it is gone by now; the autopilot's current home is written into it.
        ReturnPlan current = drone.returnPlan();
        if (current != null) {                                        // Zähler und Heimpunkt im Plan fortschreiben
            RescueAutopilot autopilot = flight.autopilot;
            drone.setReturnPlan(current.withTicks(ticks)
                    .withHome(autopilot.homeX(), autopilot.homeY(), autopilot.homeZ()));
        }
        return true;
    }

    /** Hält den Chunk der Drohne simuliert, sofern die Umgebung generiert ist. */
    private static void keepLoaded(QuadcopterEntity drone, ServerLevel level) {
        // Chunks whose surroundings are not generated are not kept simulated.
        ChunkPos chunk = drone.chunkPosition();
        if (RangeManager.generatedAround(level, chunk.x(), chunk.z())) {
            RangeManager.keepSimulated(level, chunk);
        }
    }

    /** Lässt die Drohne senkrecht absinken; {@code true}, solange der Abstieg die Drohne steuert. */
    private static boolean descend(QuadcopterEntity drone, ServerLevel level, ReturnPlan plan) {
        // Descents share the plan's tick counter but get no grace period; finish with no flight
        // sends no message.
        if (plan.ticks() >= MAX_TICKS) {
            DESCENTS.remove(drone);
            finish(drone, null, false);
            return false;
        }
        drone.setReturnPlan(plan.withTicks(plan.ticks() + 1));
        // waagerecht ausrichten, Gierwinkel behalten
        Quaternionf rotation = new Quaternionf().rotationY((float) Math.toRadians(-drone.getYRot()));
        drone.setAttitude(rotation);
        drone.setArmed(true);
        drone.setMotorOutputsPacked(StateValidation.packMotors(
                DESCENT_MOTORS, DESCENT_MOTORS, DESCENT_MOTORS, DESCENT_MOTORS));
        double before = drone.getY();
        drone.move(MoverType.SELF, new Vec3(0, -DESCENT_PER_TICK, 0));
        // Velocity is cleared so the only motion is the fixed step of 0.075 per tick, about 10
        // seconds for 15 blocks.
        drone.setDeltaMovement(Vec3.ZERO);
        // unten: Boden, Flüssigkeit, blockiert oder am Weltboden
        boolean down = drone.onGround() || drone.isInWater() || drone.isInLava()
                || before - drone.getY() < 0.0001 || drone.getY() <= level.getMinY();
        // A move of less than 0.0001 means collision stopped the drone, which counts as down even
        // when not on ground.
        if (down) {
            DESCENTS.remove(drone);
            // With the plan cleared the next tick returns false and the server stops steering.
            drone.setReturnPlan(null);
            drone.setArmed(false);
            drone.setMotorOutputsPacked(0);
            tell(level.getServer(), plan.owner(), landedMessage(drone, plan));
        }
        // Also true on the tick of touchdown, since the descent moved the drone this tick.
        return true;
    }

    /** Beendet Heimflug oder Abstieg, schaltet die Motoren ab und meldet das Ergebnis. */
    private static void finish(QuadcopterEntity drone, @Nullable ServerReturnFlight flight, boolean landed) {
        // The plan is read before clearing because the message needs its owner and home.
        ReturnPlan plan = drone.returnPlan();
        drone.setReturnPlan(null);
        stopFlight(drone);
        drone.setArmed(false);
        drone.setMotorOutputsPacked(0);
        if (plan == null || !(drone.level() instanceof ServerLevel level)) {
            return;
        }
        if (flight != null) {                                         // nur echte Heimflüge melden ihr Ende
            Component message = landed ? landedMessage(drone, plan)
                    : Component.translatable("propwash.rescue.autonomous.lost", DroneInteractions.droneName(drone))
                            .withStyle(ChatFormatting.RED);
            tell(level.getServer(), plan.owner(), message);
        }
        Constants.LOG.debug("Heimflug ohne Pilot beendet: Drohne {} gelandet {}", drone.getId(), landed);
    }

    private static Component landedMessage(QuadcopterEntity drone, ReturnPlan plan) {
        // Example: a drone 12.6 blocks from home horizontally is reported as 13.
        int distance = (int) Math.round(plan.horizontalDistance(drone.getX(), drone.getZ()));
        return Component.translatable(
                "propwash.rescue.autonomous.landed", DroneInteractions.droneName(drone), distance)
                .withStyle(ChatFormatting.AQUA);
    }

    /**
     * Safe for drones in neither collection; release does nothing without a slot.
     */
    private static void stopFlight(QuadcopterEntity drone) {
        FLIGHTS.remove(drone);
        DESCENTS.remove(drone);
        BUDGET.release(drone);
    }

    /**
     * Offline or disconnecting players get nothing and no error.
     */
    private static void tell(MinecraftServer server, UUID player, Component message) {
        ServerPlayer target = server.getPlayerList().getPlayer(player);
        if (target != null && !target.hasDisconnected()) {
            target.sendSystemMessage(message);
        }
    }

    /** Räumt Flüge und Abstiege ab, deren Drohne weg, gesteuert, planlos oder nicht mehr getickt ist. */
    private static void onTickEnd(MinecraftServer server) {
        // Drones are gathered first and removed afterwards, because removing while iterating the
        // maps would break the iteration.
        if (FLIGHTS.isEmpty() && DESCENTS.isEmpty()) {
            return;
        }
        List<QuadcopterEntity> gone = new ArrayList<>();
        for (Map.Entry<QuadcopterEntity, ServerReturnFlight> entry : FLIGHTS.entrySet()) {
            QuadcopterEntity drone = entry.getKey();
            // A flight whose last step lies more than 40 ticks back is no longer being stepped;
            // descents have no such check.
            boolean stale = drone.level().getGameTime() - entry.getValue().lastTick > STALE_TICKS;
            if (drone.isRemoved() || drone.returnPlan() == null || drone.pilot().isPresent() || stale) {
                gone.add(drone);
            }
        }
        for (QuadcopterEntity drone : DESCENTS) {
            if (drone.isRemoved() || drone.returnPlan() == null || drone.pilot().isPresent()) {
                gone.add(drone);
            }
        }
        for (QuadcopterEntity drone : gone) {
            // The return plan stays on the drone, so a drone dropped only for staleness starts a
            // new flight on its next tick.
            stopFlight(drone);
        }
    }
}
