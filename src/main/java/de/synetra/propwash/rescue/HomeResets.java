/*
 * Carries out drone resets that the pilot requests over the network. reset checks permission and
 * target through HomeResetRules, marks the reset time, then calls step. step checks range,
 * protection and chunk generation, holds a chunk ticket around the target, and calls place once
 * entities tick there. A target still loading is kept in PENDING, a static map keyed by drone
 * identity. tick retries each entry every server tick until it resolves, its conditions lapse or
 * its deadline passes. PENDING is emptied when the server stops, and tell reports outcomes to the
 * pilot as overlay messages.
 */
package de.synetra.propwash.rescue;

import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.DronePiloting;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.RadioLink;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.rescue.net.HomeResetC2S;
import de.synetra.propwash.server.GeneratedArea;
import de.synetra.propwash.server.RangeManager;
import de.synetra.propwash.server.ServerModule;
import de.synetra.propwash.server.ServerRules;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Resetting a drone to its home or launch point on the pilot's request.
public final class HomeResets {
    /**
     * Radius of the chunk ticket held around the target; step also adds it to the allowed
     * distance.
     */
    public static final int TICKET_RADIUS = 2;

    // How long a reset waits for its target to load before giving up.
    public static final int LOAD_TIMEOUT_TICKS = 200;

    // How long after a reset the drone stays tracked for its pilot.
    public static final int TRACK_GRACE_TICKS = 100;

    // Resets waiting for their target to load.
    private static final Map<QuadcopterEntity, Pending> PENDING = new IdentityHashMap<>();

    private HomeResets() {}

    static void init() {
        PropwashNet.registerC2S(HomeResetC2S.TYPE, HomeResetC2S.CODEC, HomeResets::onRequest);
        ServerBus.TICK_END.register(HomeResets::tick);
        // Because the map is static, clearing it on stop drops the drone references of a finished
        // server.
        ServerBus.STOPPED.register(server -> PENDING.clear());
    }

    static void onRequest(HomeResetC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        // An unknown or removed entity id is ignored without a message.
        if (!(player.level().getEntity(payload.entityId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) {
            return;
        }

        tell(player, reset(player, drone));
    }

    public static boolean allowed(ServerLevel level) {
        return WorldRules.on(level.getServer(), WorldRuleSpecs.ALLOW_RESET);
    }

    /**
     * True for the drone's pilot during TRACK_GRACE_TICKS after the last reset mark: with the mark
     * at 1000, ticks 1000 to 1099 return true.
     */
    public static boolean keepTracked(Entity entity, ServerPlayer player) {
        if (!(entity instanceof QuadcopterEntity drone) || !drone.isFlownBy(player.getUUID())) {
            return false;
        }

        long last = drone.lastHomeResetTick();
        long now = drone.level().getGameTime();
        return last != Long.MIN_VALUE && now >= last && now - last < TRACK_GRACE_TICKS;
    }

    public static boolean pending(QuadcopterEntity drone) {
        return PENDING.containsKey(drone);
    }

    // A target that is still loading is retried every tick until LOAD_TIMEOUT_TICKS have passed.
    public static HomeResetRules.Outcome reset(ServerPlayer player, QuadcopterEntity drone) {
        // A drone in a different level from the player, or not on a server level, gets NOT_PILOT,
        // which tell keeps silent.
        if (!(drone.level() instanceof ServerLevel level) || drone.level() != player.level() || drone.isRemoved()) {
            return HomeResetRules.Outcome.NOT_PILOT;
        }

        long now = level.getGameTime();
        String dimension = HomePointCodecs.dimension(level);
        HomeResetRules.Target target = HomeResetRules.choose(allowed(level), drone.isFlownBy(player.getUUID()),
                now, drone.lastHomeResetTick(), drone.homePoint(), drone.launchPoint(), dimension);
        if (!target.outcome().moves()) {
            return target.outcome();
        }
        // OUTSIDE is decided here, before any restriction check or chunk ticket.
        if (!HomeResetRules.inside(target.y(), level.getMinY(), level.getMaxY(),
                level.getWorldBorder().isWithinBounds(target.x(), target.z()))) {
            return HomeResetRules.Outcome.OUTSIDE;
        }

        // The time is marked at request, so the cooldown also runs for a reset that ends up
        // loading or blocked; place marks it again on success.
        drone.markHomeReset(now);
        // A new request replaces any earlier pending reset of this drone.
        PENDING.remove(drone);
        HomeResetRules.Outcome outcome = step(level, player, drone, target);
        if (outcome == HomeResetRules.Outcome.LOADING) {
            // The deadline counts from the request: a reset requested at tick 500 is given up once
            // game time exceeds 700.
            PENDING.put(drone, new Pending(player.getUUID(), target, now + LOAD_TIMEOUT_TICKS));
        }

        return outcome;
    }

    private static HomeResetRules.Outcome step(
            ServerLevel level,
            ServerPlayer player,
            QuadcopterEntity drone,
            HomeResetRules.Target target
    ) {
        Vec3 at = new Vec3(target.x(), target.y(), target.z());
        BlockPos pos = BlockPos.containing(at);
        ChunkPos chunk = ChunkPos.containing(pos);

        // The allowed distance is releaseRange of the player's limit and the drone's free range,
        // plus TICKET_RADIUS.
        double range = RadioLink.releaseRange(ServerRules.maxPilotDistance(player), DronePiloting.freeRange(player, drone))
                + TICKET_RADIUS;
        boolean mayGenerate = ServerRules.mayGenerateChunks(player);
        // The generated status is only queried when the player may not generate chunks; otherwise
        // GENERATED is assumed.
        var generated = mayGenerate ? GeneratedArea.Status.GENERATED
                : RangeManager.generatedStatus(level, chunk.x(), chunk.z(), 3);
        HomeResetRules.Outcome restriction = HomeResetRules.restriction(
                player.position().distanceTo(at) <= range,
                ServerRules.forbiddenSpawnArea(player, level, pos),
                generated,
                mayGenerate
        );
        if (restriction != null) {
            return restriction;
        }

        // Keep the target loaded; place the drone only once entities tick there.
        level.getChunkSource().addTicketWithRadius(ServerModule.DRONE_TICKET.get(), chunk, TICKET_RADIUS);
        if (!level.isPositionEntityTicking(pos)) {
            return HomeResetRules.Outcome.LOADING;
        }

        return place(level, player, drone, target);
    }

    private static HomeResetRules.Outcome place(ServerLevel level, ServerPlayer player, QuadcopterEntity drone,
            HomeResetRules.Target target) {
        double x = target.x();
        double z = target.z();
        AABB box = drone.getBoundingBox();
        Vec3 from = drone.position();
        // Each candidate height moves the drone's current bounding box by the offset from its
        // position to the target, so only the box's place changes, not its size.
        double y = HomeResetRules.clearY(target.y(), candidate ->
                level.noBlockCollision(drone, box.move(x - from.x, candidate - from.y, z - from.z)));
        if (Double.isNaN(y)) {
            // If no height within CLEARANCE is free, the drone stays where it is and BLOCKED is
            // reported.
            return HomeResetRules.Outcome.BLOCKED;
        }

        drone.markHomeReset(level.getGameTime());

        // Listeners are fired before the drone is disarmed and moved.
        QuadcopterEntity.HOME_RESET.fire(listener -> listener.accept(drone, player));
        drone.setArmed(false);
        drone.setMotorOutputsPacked(0);
        // The drone is placed at the cleared height, keeping only its heading.
        drone.resetTo(new Vec3(x, y, z), HomeResetRules.level(drone.orientation()), true);
        // Returns HOME or LAUNCH, matching how the target was chosen.
        return target.outcome();
    }

    private static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }

        // Iterate over a copy, since entries are removed along the way.
        List<Map.Entry<QuadcopterEntity, Pending>> entries = new ArrayList<>(PENDING.entrySet());
        for (Map.Entry<QuadcopterEntity, Pending> entry : entries) {
            QuadcopterEntity drone = entry.getKey();
            Pending pending = entry.getValue();

            ServerPlayer player = server.getPlayerList().getPlayer(pending.pilot());
            // A pending reset is dropped without a message if the drone is gone or resets are now
            // disabled. The same happens if the pilot is offline, in another level, or no longer
            // flying it.
            if (drone.isRemoved() || !(drone.level() instanceof ServerLevel level)
                    || player == null || player.level() != level
                    || !drone.isFlownBy(pending.pilot()) || !allowed(level)) {
                PENDING.remove(drone);
                continue;
            }

            // step rechecks range, protection and generation on every tick, so a pilot moving away
            // ends the wait with OUT_OF_RANGE.
            HomeResetRules.Outcome outcome = step(level, player, drone, pending.target());
            if (outcome != HomeResetRules.Outcome.LOADING) {
                PENDING.remove(drone);
                tell(player, outcome);
            } else if (level.getGameTime() > pending.deadline()) {
                PENDING.remove(drone);
                tell(player, HomeResetRules.Outcome.UNLOADED);
            }
        }
    }

    private static void tell(ServerPlayer player, HomeResetRules.Outcome outcome) {
        if (!outcome.silent()) {
            player.sendOverlayMessage(Component.translatable(outcome.messageKey())
                    .withStyle(outcome.moves() ? ChatFormatting.AQUA : ChatFormatting.RED));
        }
    }

    private record Pending(UUID pilot, HomeResetRules.Target target, long deadline) {
    }
}
