package de.synetra.propwash.drone;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.BoundDrone;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.bind.BindAccess;
import de.synetra.propwash.drone.bind.ReceiverBinds;
import de.synetra.propwash.drone.net.BeeperOffC2S;
import de.synetra.propwash.drone.net.CameraChargeC2S;
import de.synetra.propwash.drone.net.CraftNameC2S;
import de.synetra.propwash.drone.net.DroneResetS2C;
import de.synetra.propwash.drone.net.DroneStateC2S;
import de.synetra.propwash.drone.net.PilotRequestC2S;
import de.synetra.propwash.drone.net.StateValidation;
import de.synetra.propwash.drone.net.TuneC2S;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.rescue.ReturnPlan;
import de.synetra.propwash.server.ServerRules;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Server-side drone piloting: range rules, starting and stopping piloted sessions,
 * the per-tick session checks and the validation of pilot state packets.
 */
public final class DronePiloting {
    /** Maximum distance, in blocks, at which a player may edit the tune of an unpiloted drone. */
    public static final double TUNE_REACH = 8.0;
    /** Maximum distance, in blocks, for picking a drone back up. */
    public static final double PICKUP_REACH = 8.0;
    /** Minimum ticks between two rejection resyncs of the same drone. */
    public static final int REJECT_COOLDOWN_TICKS = 10;
    /** Extra distance tolerated for interactions beyond the nominal reach. */
    public static final double INTERACTION_REACH_BUFFER = 1.0;
    /** Height above the world ceiling beyond which pilot states are rejected. */
    public static final int CEILING_MARGIN = 1024;
    /** Ticks within which a repeated remote action is ignored. */
    public static final int REMOTE_DEBOUNCE_TICKS = 10;
    /** Ticks the bound remote may be out of the main hand before the session ends. */
    public static final int REMOTE_AWAY_TICKS = 10;

    /**
     * Reverse of {@link QuadcopterEntity#pilot()} per pilot, so {@link #pilotedBy}
     * needs no world search. Kept up to date from pilot change events; stale entries
     * are cleaned up in the server tick.
     */
    private static final Map<UUID, QuadcopterEntity> BY_PILOT = new HashMap<>();

    /** Game time of the last accepted remote action per player, for debouncing. */
    private static final Map<UUID, Long> LAST_REMOTE_ACTION = new HashMap<>();
    /** Per pilot, the consecutive ticks the bound remote has been out of the main hand. */
    private static final Map<UUID, Integer> REMOTE_AWAY = new HashMap<>();

    /**
     * Game time at which the pilot's death was detected, per pilot. No entry means no
     * death is known.
     */
    private static final Map<UUID, Long> DIED_AT = new HashMap<>();

    /**
     * Video view last announced to each pilot; {@link #recheckView} compares against it.
     */
    private static final Map<UUID, PilotRules.Decision> VIEW = new HashMap<>();

    private DronePiloting() {
    }

    /** Registers the event listeners and network handlers. */
    static void init() {
        QuadcopterEntity.PILOT_CHANGED.register(DronePiloting::onPilotChanged);
        ServerBus.TICK_END.register(DronePiloting::onServerTick);
        ServerBus.PLAYER_LEAVE.register(DronePiloting::onPlayerLeave);
        // The maps are static and hold entities, so they are emptied when the server stops and
        // none are carried into the next run.
        ServerBus.STOPPED.register(server -> {
            BY_PILOT.clear();
            LAST_REMOTE_ACTION.clear();
            REMOTE_AWAY.clear();
            DIED_AT.clear();
            VIEW.clear();
        });
        PropwashNet.registerC2S(PilotRequestC2S.TYPE, PilotRequestC2S.CODEC, DronePiloting::onPilotRequest);
        PropwashNet.registerC2S(DroneStateC2S.TYPE, DroneStateC2S.CODEC, DronePiloting::onState);
        PropwashNet.registerC2S(BeeperOffC2S.TYPE, BeeperOffC2S.CODEC, LocatorBeepers::onBeeperOff);
        PropwashNet.registerC2S(TuneC2S.TYPE, TuneC2S.CODEC, DronePiloting::onTune);
        PropwashNet.registerC2S(CraftNameC2S.TYPE, CraftNameC2S.CODEC, CraftNames::onCraftName);
        PropwashNet.registerC2S(CameraChargeC2S.TYPE, CameraChargeC2S.CODEC, CameraCharging::onCameraCharge);
        PropwashNet.registerS2C(DroneResetS2C.TYPE, DroneResetS2C.CODEC);
    }

    /** Outcome for a pilot session that is about to start. */
    public enum StartResult {
        STARTED, ALREADY_PILOT, UNAVAILABLE, NO_BATTERY, OCCUPIED, GLIDING, TOO_FAR, DENIED,
        /** The drone is on an autonomous return; the request switches it to landing now instead. */
        RETURNING;

        /** Whether the player is piloting the drone after the attempt. */
        public boolean success() {
            return this == STARTED || this == ALREADY_PILOT;
        }

        /** The language key that explains the reason for a denial, where there is one. */
        public @Nullable String translationKey() {
            return switch (this) {
                case NO_BATTERY -> "propwash.drone.pilot.no_battery";
                case OCCUPIED -> "propwash.drone.pilot.occupied";
                case GLIDING -> "propwash.drone.pilot.gliding";
                case TOO_FAR -> "propwash.drone.pilot.too_far";
                case DENIED -> "propwash.drone.pilot.denied";
                case RETURNING -> "propwash.rescue.autonomous.land_now";
                default -> null;
            };
        }
    }

    // <editor-fold desc="Pilot session">

    /** The drone the player is currently piloting, if there is one. */
    public static Optional<QuadcopterEntity> pilotedBy(UUID player) {
        QuadcopterEntity drone = BY_PILOT.get(player);
        // The map entry alone is not trusted; the drone must still exist and still be flown by
        // this player.
        return drone != null && !drone.isRemoved() && drone.isFlownBy(player) ? Optional.of(drone) : Optional.empty();
    }

    /** Starts piloting in the given mode; the mode is decided by the caller, see {@link #decideMode}. */
    public static StartResult tryStart(ServerPlayer player, QuadcopterEntity drone, PilotMode mode) {
        // The player and drone must share a level, or distances between them mean nothing.
        if (drone.isRemoved() || player.isRemoved() || !player.isAlive() || player.isSpectator() || player.level() != drone.level()) return StartResult.UNAVAILABLE;
        Optional<UUID> current = drone.pilot();
        if (current.isPresent()) return current.get().equals(player.getUUID()) ? StartResult.ALREADY_PILOT : StartResult.OCCUPIED;
        if (!drone.hasBattery()) return StartResult.NO_BATTERY;
        double maxDistance = RadioLink.startRange(ServerRules.maxPilotDistance(player), freeRange(player, drone));
        // Written as a negated <= so that a NaN distance or range also counts as too far.
        if (!(player.position().distanceTo(drone.position()) <= maxDistance)) return StartResult.TOO_FAR;
        if (!ServerRules.mayPilot(player, drone)) return StartResult.DENIED;
        // An autonomous return owns the airframe: the request only switches the plan to
        // landing now instead of clearing it, and this is checked before the gliding rule
        ReturnPlan plan = drone.returnPlan();
        if (plan != null) {
            if (!plan.landNow()) drone.setReturnPlan(plan.withLandNow());
            return StartResult.RETURNING;
        }
        if (!PilotBodyRules.mayStart(player.isFallFlying())) return StartResult.GLIDING;
        QuadcopterEntity previous = BY_PILOT.get(player.getUUID());
        // A player flies one drone at a time, so another drone still flown by this player is
        // released first.
        if (previous != null && previous != drone && previous.isFlownBy(player.getUUID())) release(previous);
        // NONE is never stored for a new session; it becomes line of sight.
        drone.setPilotMode(mode == PilotMode.NONE ? PilotMode.LINE_OF_SIGHT : mode);
        drone.setPilot(player);
        // A new session starts with the full grace time for the remote.
        REMOTE_AWAY.remove(player.getUUID());
        return StartResult.STARTED;
    }

    /** Whether this drone may currently be piloted at any distance from the player. */
    public static boolean freeRange(ServerPlayer player, QuadcopterEntity drone) {
        return RadioLink.freeRange(player) || WorldRules.infiniteRange(player.level().getServer(), drone.build().video().system);
    }

    /** The video view for this pilot and drone — the worn goggles meet the drone's camera system here. */
    public static PilotRules.Decision decideMode(ServerPlayer player, QuadcopterEntity drone) {
        return PilotRules.decide(ContentIds.wornGogglesSystem(player).orElse(null), drone.build().video().system);
    }

    /**
     * Drops a drone link that older goggles stacks may still carry; the link now lives on
     * the remote.
     */
    public static void dropLegacyBind(ItemStack goggles) {
        // Only goggles are touched, and only when they carry the link.
        if (ContentIds.isGoggles(goggles) && goggles.has(CoreComponents.BOUND_DRONE.get())) goggles.remove(CoreComponents.BOUND_DRONE.get());
    }

    /** Whether the stack is a remote bound to this very drone. */
    public static boolean remoteBoundTo(ItemStack stack, QuadcopterEntity drone) {
        return ContentIds.isRemote(stack) && ContentIds.boundDrone(stack).filter(b -> b.drone().equals(drone.getUUID())).isPresent();
    }

    /**
     * Whether this action follows the last accepted one within {@link #REMOTE_DEBOUNCE_TICKS}.
     * A debounced action does not move the stamp, so the first action of the window is kept.
     */
    public static boolean debounced(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = LAST_REMOTE_ACTION.get(player.getUUID());
        // Debounced only while the gap is under REMOTE_DEBOUNCE_TICKS and time has not run
        // backwards. With the stamp at 100, an action at 105 is ignored and one at 110 is
        // accepted. If the clock drops below the stamp (say to 90), the action is accepted and the
        // stamp moves down to 90.
        if (last != null && now - last < REMOTE_DEBOUNCE_TICKS && now >= last) return true;
        LAST_REMOTE_ACTION.put(player.getUUID(), now);
        return false;
    }

    /**
     * Handles use of the control remote.
     *
     * <ul>
     *   <li>In a session: the remote ends it.</li>
     *   <li>Sneaking: shows the status of the bound drone instead of starting a session.</li>
     *   <li>Otherwise connects to the bound drone or, if it is not found, to the nearest drone
     *       reachable through a receiver.</li>
     * </ul>
     *
     * A mismatch between the worn goggles and the drone's video system is announced instead of
     * connecting. A denial by {@link ServerRules} is shown with its own reason where there is one.
     */
    public static void useRemote(ServerPlayer player, ItemStack remote) {
        if (debounced(player)) return;
        Optional<QuadcopterEntity> active = pilotedBy(player.getUUID());
        if (active.isPresent()) {
            release(active.get());
            player.sendOverlayMessage(Component.translatable("propwash.drone.remote.stopped").withStyle(ChatFormatting.AQUA));
            return;
        }
        // Legacy goggles link: dropped here; an active session was already ended above.
        dropLegacyBind(ContentIds.wornGoggles(player));
        Optional<BoundDrone> bound = ContentIds.boundDrone(remote);
        Entity entity = bound.map(b -> player.level().getEntity(b.drone())).orElse(null);
        // A bound id that resolves to a missing or removed entity is handled as not found.
        QuadcopterEntity drone = entity instanceof QuadcopterEntity d && !d.isRemoved() ? d : null;
        // Sneak + use: status instead of a session.
        if (player.isSecondaryUseActive()) {
            if (bound.isEmpty()) {
                player.sendOverlayMessage(Component.translatable("propwash.drone.remote.unbound").withStyle(ChatFormatting.GOLD));
            } else if (drone == null) {
                player.sendOverlayMessage(Component.translatable("propwash.drone.remote.status_missing", bound.get().displayName()).withStyle(ChatFormatting.GRAY));
            } else if (drone.returnPlan() != null) {
                // An autonomous return shows the distance to home instead of the distance to the player
                int home = (int) Math.round(drone.returnPlan().horizontalDistance(drone.getX(), drone.getZ()));
                player.sendOverlayMessage(Component.translatable("propwash.rescue.autonomous.status", DroneInteractions.droneName(drone), home).withStyle(ChatFormatting.AQUA));
            } else {
                int blocks = (int) Math.round(player.position().distanceTo(drone.position()));
                player.sendOverlayMessage(Component.translatable("propwash.drone.remote.status", DroneInteractions.droneName(drone), blocks).withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        boolean viaReceiver = false;
        if (drone == null) {
            Optional<QuadcopterEntity> found = ReceiverBinds.nearestBound(player);
            if (found.isEmpty()) {
                player.sendOverlayMessage(bound.isEmpty()
                        ? Component.translatable("propwash.drone.remote.unbound").withStyle(ChatFormatting.GOLD)
                        : Component.translatable("propwash.drone.remote.not_found", bound.get().displayName()).withStyle(ChatFormatting.RED));
                return;
            }
            drone = found.get();
            viaReceiver = true;
        } else {
            // The receiver bindings decide whether this player may connect to the bound drone.
            BindAccess access = ReceiverBinds.access(player, drone);
            if (!access.connects()) {
                String key = access == BindAccess.CLEARED
                        ? "propwash.drone.bind.denied_cleared" : "propwash.drone.bind.denied_other";
                player.sendOverlayMessage(Component.translatable(key, DroneInteractions.droneName(drone)).withStyle(ChatFormatting.GOLD));
                return;
            }
        }
        PilotRules.Decision decision = decideMode(player, drone);
        if (!decision.connects()) {
            // Goggles and drone video systems do not fit: refuse instead of connecting blind.
            player.sendOverlayMessage(videoMismatch("propwash.drone.session.refused_video", player, drone).withStyle(ChatFormatting.RED));
            return;
        }
        // The remote is pointed at the found drone before starting, so it stays pointed even if
        // the start then fails.
        if (viaReceiver) ReceiverBinds.point(remote, drone); // the remote now points at the drone found through the receiver
        StartResult result = tryStart(player, drone, decision.mode());
        if (result == StartResult.STARTED) {
            Component message = sessionMessage(decision, drone);
            // tell the player the session came through a receiver, in the session message's style
            player.sendOverlayMessage(viaReceiver
                    ? Component.translatable("propwash.drone.bind.via_receiver", message).withStyle(message.getStyle())
                    : message);
        } else if (result == StartResult.RETURNING) {
            // The request switched the return plan to landing now
            player.sendOverlayMessage(Component.translatable("propwash.rescue.autonomous.land_now", DroneInteractions.droneName(drone)).withStyle(ChatFormatting.AQUA));
        } else if (result == StartResult.DENIED) {
            // drone is reassigned above and so is not effectively final; the lambda needs this
            // final copy.
            QuadcopterEntity target = drone;
            Component reason = ServerRules.pilotDenialReason(player, drone)
                    .<Component>map(text -> text.copy().withStyle(ChatFormatting.RED))
                    .orElseGet(() -> startMessage(result, target));
            player.sendOverlayMessage(reason);
        } else if (!result.success() && result.translationKey() != null) {
            player.sendOverlayMessage(startMessage(result, drone));
        }
    }

    /** Overlay when a session begins, naming the drone and the view mode. */
    public static Component sessionMessage(PilotRules.Decision decision, QuadcopterEntity drone) {
        String key = decision == PilotRules.Decision.FPV
                ? "propwash.drone.session.fpv" : "propwash.drone.session.los";
        return Component.translatable(key, DroneInteractions.droneName(drone)).withStyle(ChatFormatting.AQUA);
    }

    /** Message naming the worn goggles' video system, the drone and the drone's video system. */
    public static MutableComponent videoMismatch(String key, ServerPlayer player, QuadcopterEntity drone) {
        Component goggles = ContentIds.wornGogglesSystem(player).map(DronePiloting::videoSystemName).orElse(Component.empty());
        return Component.translatable(key, goggles, DroneInteractions.droneName(drone), videoSystemName(drone.build().video().system));
    }

    /** Red overlay text for a start result; empty if the result has no key. */
    public static Component startMessage(StartResult result, QuadcopterEntity drone) {
        String key = result.translationKey();
        if (key == null) return Component.empty();
        return Component.translatable(key).withStyle(ChatFormatting.RED);
    }

    /** System name for messages like "FPV goggles vs. Analog drone". */
    public static Component videoSystemName(VideoSystem system) {
        // Locale.ROOT keeps the key independent of the server's default locale.
        return Component.translatable("propwash.drone.video_system." + system.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Picks the drone back up into the player's inventory, dropping the item at the drone
     * if the inventory is full. Another player's piloted drone cannot be picked up.
     */
    static void pickUp(ServerPlayer player, QuadcopterEntity drone) {
        if (drone.isRemoved()) return;
        Optional<UUID> pilot = drone.pilot();
        if (pilot.isPresent() && !pilot.get().equals(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("propwash.drone.pilot.occupied").withStyle(ChatFormatting.RED));
            return;
        }
        // Unlike interactions, pickup uses the bare reach with no buffer.
        if (player.position().distanceTo(drone.position()) > PICKUP_REACH) return;
        ItemStack stack = drone.toStack();
        // An empty stack leaves the drone in the world rather than destroying it.
        if (stack.isEmpty()) return;
        // Released before discard, so the session ends through the normal path.
        if (pilot.isPresent()) release(drone);
        ServerLevel level = player.level();
        level.playSound(null, drone.getX(), drone.getY(), drone.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3F, 1.4F);
        // A full inventory may take only part of the stack; whatever is left is dropped at the
        // drone.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) drone.spawnAtLocation(level, stack);
        drone.discard();
    }

    /**
     * Ends any piloting session on the drone and disarms it; does nothing on the client.
     */
    public static void release(QuadcopterEntity drone) {
        // Only the server ends sessions; the client must not change armed, motor or pilot state.
        if (drone.level().isClientSide()) return;
        // Disarm and cut the motors so the drone does not keep its last throttle.
        drone.setArmed(false);
        drone.setMotorOutputsPacked(0);
        if (drone.pilot().isPresent()) drone.setPilot(null);
    }

    /**
     * Sends the drone's current pose and reset epoch to its trackers and to the pilot, so
     * clients bring their prediction in line with a server-side pose change.
     */
    static void broadcastReset(QuadcopterEntity drone, boolean home) {
        // A copy, so the payload does not share the drone's live orientation.
        Quaternionf q = new Quaternionf(drone.orientation());
        DroneResetS2C payload = new DroneResetS2C(drone.getId(), drone.resetEpoch(),
                drone.getX(), drone.getY(), drone.getZ(), q.x, q.y, q.z, q.w, home);
        PropwashNet.sendToTrackingAndSelf(drone, payload);
        Optional<UUID> pilot = drone.pilot();
        // Only a server level can look up the pilot by UUID.
        if (pilot.isPresent() && drone.level() instanceof ServerLevel level) {
            // The pilot may not be tracking the drone, so send to them directly as well.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(pilot.get());
            if (player != null) PropwashNet.sendToPlayer(player, payload);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Pilot tracking and disconnect">

    /**
     * Keeps {@link #BY_PILOT} coherent with each pilot change of a drone.
     */
    private static void onPilotChanged(QuadcopterEntity drone, Optional<UUID> previous, Optional<UUID> current) {
        previous.ifPresent(uuid -> {
            // The two-argument remove only clears the entry while it still maps to this drone. A
            // late change event for an old drone therefore cannot drop the mapping of the pilot's
            // new drone.
            if (BY_PILOT.remove(uuid, drone)) {
                // A detected death no longer matters once the session has ended.
                DIED_AT.remove(uuid);
                // The next session announces its view afresh.
                VIEW.remove(uuid);
            }
        });
        if (current.isPresent()) {
            UUID uuid = current.get();
            VIEW.remove(uuid);
            // The previous mapping is returned so a second drone still flown by the same player
            // can be found and released.
            QuadcopterEntity other = BY_PILOT.put(uuid, drone);
            // A player flies one drone at a time: release the other one.
            if (other != null && other != drone && !other.isRemoved() && other.isFlownBy(uuid)) {
                release(other);
                // The entry is written again after release, so the map points at the new drone
                // whatever that release did to it.
                BY_PILOT.put(uuid, drone);
            }
        }
    }

    /**
     * End-of-tick checks for all piloted drones: pilot gone or in another level, death,
     * range, battery and the bound remote leaving the main hand. The remote rule and the
     * view recheck apply only to drones with a pilot mode other than {@link PilotMode#NONE}.
     */
    private static void onServerTick(MinecraftServer server) {
        if (BY_PILOT.isEmpty()) return;
        // Iterate over a copy: release changes the map per entry.
        List<Map.Entry<UUID, QuadcopterEntity>> entries = new ArrayList<>(BY_PILOT.entrySet());
        for (Map.Entry<UUID, QuadcopterEntity> entry : entries) {
            UUID uuid = entry.getKey();
            QuadcopterEntity drone = entry.getValue();
            // Stale entries, where the drone is gone or has another pilot, are dropped here
            // together with any pending death stamp.
            if (drone.isRemoved() || !drone.isFlownBy(uuid)) {
                BY_PILOT.remove(uuid, drone);
                DIED_AT.remove(uuid);
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            // A pilot who is offline, removed or in another level loses the session at once,
            // without the death wait.
            if (player == null || player.isRemoved() || player.level() != drone.level()) {
                DIED_AT.remove(uuid);
                release(drone);
                continue;
            }
            // After a death the session waits for a respawn before it is released.
            long now = server.overworld().getGameTime();
            PilotBodyRules.AfterDeath afterDeath = PilotBodyRules.afterDeath(player.isAlive(), DIED_AT.getOrDefault(uuid, Long.MIN_VALUE), now);
            // putIfAbsent keeps the tick of the first detection, so the wait is measured from the
            // death and not from the latest tick.
            if (afterDeath == PilotBodyRules.AfterDeath.WAIT) { DIED_AT.putIfAbsent(uuid, now); continue; }
            if (afterDeath == PilotBodyRules.AfterDeath.RELEASE) { DIED_AT.remove(uuid); release(drone); continue; }
            double maxDistance = RadioLink.releaseRange(ServerRules.maxPilotDistance(player), freeRange(player, drone));
            // Negated <= so a NaN distance or range ends the session.
            if (!(player.position().distanceTo(drone.position()) <= maxDistance)) {
                release(drone);
                player.sendOverlayMessage(Component.translatable("propwash.drone.pilot.lost_range").withStyle(ChatFormatting.RED));
                continue;
            }
            if (!drone.hasBattery()) {
                release(drone);
                continue;
            }
            if (drone.pilotMode() != PilotMode.NONE && !remoteBoundTo(player.getMainHandItem(), drone)) {
                // Counts consecutive ticks without the bound remote in the main hand. With
                // REMOTE_AWAY_TICKS at 10, the tenth such tick ends the session. Any tick with the
                // remote back in hand clears the count.
                int away = REMOTE_AWAY.merge(uuid, 1, Integer::sum);
                if (away >= REMOTE_AWAY_TICKS) {
                    REMOTE_AWAY.remove(uuid);
                    release(drone);
                    player.sendOverlayMessage(Component.translatable("propwash.drone.remote.put_away").withStyle(ChatFormatting.RED));
                    continue;
                }
            } else {
                REMOTE_AWAY.remove(uuid);
            }
            // Reached only while the session is still live, since every release above ends the
            // iteration with continue.
            if (drone.pilotMode() != PilotMode.NONE) recheckView(player, drone);
        }
    }

    /**
     * Re-evaluates the video view, updates the drone's pilot mode and tells the pilot when
     * the view changed.
     */
    private static void recheckView(ServerPlayer player, QuadcopterEntity drone) {
        PilotRules.Decision decision = decideMode(player, drone);
        PilotRules.Decision before = VIEW.put(player.getUUID(), decision);
        boolean modeChanged = drone.pilotMode() != decision.mode();
        if (modeChanged) drone.setPilotMode(decision.mode());
        // Announce only a changed view, or the first check of a session if it had to change the mode.
        if (!PilotRules.changed(before, decision) && (before != null || !modeChanged)) return;
        switch (decision) {
            case FPV -> player.sendOverlayMessage(Component.translatable("propwash.drone.session.switched_fpv").withStyle(ChatFormatting.AQUA));
            case LINE_OF_SIGHT -> player.sendOverlayMessage(Component.translatable("propwash.drone.session.switched_los").withStyle(ChatFormatting.GOLD));
            case NO_VIDEO -> player.sendOverlayMessage(videoMismatch("propwash.drone.session.no_video", player, drone).withStyle(ChatFormatting.GOLD));
        }
    }

    /** The video view last announced to this pilot. */
    public static java.util.Optional<PilotRules.Decision> viewOf(UUID player) {
        return Optional.ofNullable(VIEW.get(player));
    }

    /** Clears the player's state and releases their drone when they leave. */
    private static void onPlayerLeave(ServerPlayer player) {
        VIEW.remove(player.getUUID());
        LAST_REMOTE_ACTION.remove(player.getUUID());
        REMOTE_AWAY.remove(player.getUUID());
        DIED_AT.remove(player.getUUID());
        // Removed before release, so the tick never sees this pilot again.
        QuadcopterEntity drone = BY_PILOT.remove(player.getUUID());
        // Released only while the mapped drone is still flown by this player.
        if (drone != null && !drone.isRemoved() && drone.isFlownBy(player.getUUID())) release(drone);
    }

    /** Client request to stop piloting; start requests are ignored here. */
    private static void onPilotRequest(PilotRequestC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        if (payload.start()) return; // Activation remains a normal remote interaction.
        Entity entity = player.level().getEntity(payload.entityId());
        // Stamps the debounce clock, so a remote use within the next REMOTE_DEBOUNCE_TICKS is
        // ignored and cannot restart the session just stopped.
        LAST_REMOTE_ACTION.put(player.getUUID(), player.level().getGameTime());
        // If the id does not name a drone this player flies, the player's current drone, if any,
        // is released instead.
        if (entity instanceof QuadcopterEntity drone && drone.isFlownBy(player.getUUID()))
            release(drone);
        else pilotedBy(player.getUUID()).ifPresent(DronePiloting::release);
    }

    // </editor-fold>

    // <editor-fold desc="Piloting traffic">

    /**
     * Server-side validation of a pilot state packet before it is applied:
     * <ol>
     *   <li>an active session of this very player and the current reset epoch;</li>
     *   <li>the packet rate of the drone's move budget;</li>
     *   <li>finite position, usable orientation and a height not far above the world ceiling;</li>
     *   <li>plausible speed and enough move budget for the distance;</li>
     *   <li>a loaded target chunk, no block collision at the target and a clear path;</li>
     *   <li>radio range to the reported position — out of range releases the session.</li>
     * </ol>
     * Failed checks are rejected with a resync, see {@link #reject}.
     */
    private static void onState(DroneStateC2S state, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();
        // Unknown, removed or foreign drones are ignored silently, without a reject, so no reset
        // is sent for them.
        if (!(level.getEntity(state.entityId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) return;
        // A packet from an older reset epoch predates the last resync and is dropped.
        if (!drone.isFlownBy(player.getUUID()) || state.epoch() != drone.resetEpoch()) return;
        // The beeper follows the packet even when the move itself is throttled or rejected.
        drone.setBeeper(state.beeper() && drone.hasBattery() && drone.batteryCharge() > 0F ? player.getUUID() : null);
        long now = level.getGameTime();
        // Packets over the rate are dropped without a reset, so throttling does not trigger
        // resyncs.
        if (!drone.moveBudget().admitPacket(now)) return;
        if (!StateValidation.finite(state.x(), state.y(), state.z())
                || !StateValidation.orientationUsable(state.qx(), state.qy(), state.qz(), state.qw())
                || state.y() > level.getMaxY() + CEILING_MARGIN) {
            reject(drone, now);
            return;
        }
        double maxSpeed = StateValidation.effectiveMaxSpeed(ServerRules.maxDroneSpeed(player));
        Vec3 delta = new Vec3(state.x() - drone.getX(), state.y() - drone.getY(), state.z() - drone.getZ());
        if (!StateValidation.speedPlausible(state.vx(), state.vy(), state.vz(), maxSpeed)
                || !drone.moveBudget().tryConsume(delta.length(), maxSpeed, Util.getNanos())) {
            reject(drone, now);
            return;
        }
        // Moves into unloaded chunks are rejected.
        if (!level.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(Mth.floor(state.x())),
                SectionPos.blockToSectionCoord(Mth.floor(state.z())))) {
            reject(drone, now);
            return;
        }
        // The slightly shrunk hull must fit at the target and the path there must be clear.
        AABB box = drone.getBoundingBox();
        AABB target = box.move(delta);
        // Shrinks by at most 0.02, and never by more than a quarter of the smaller of the x and y
        // sizes, so deflate cannot invert a tiny box. A box 0.6 wide and 0.2 tall shrinks by 0.02;
        // one 0.04 tall shrinks by 0.01.
        double shrink = Math.min(0.02, Math.min(target.getXsize(), target.getYsize()) * 0.25);
        if (!level.noBlockCollision(drone, target.deflate(shrink)) || !PathCheck.clear(level, drone, box, delta)) {
            reject(drone, now);
            return;
        }
        // Range is measured to the reported position.
        double maxDistance = RadioLink.releaseRange(ServerRules.maxPilotDistance(player), freeRange(player, drone));
        // Out of range here releases the session instead of rejecting the packet, and the distance
        // is taken to the reported position, not the server one.
        if (!(player.position().distanceTo(new Vec3(state.x(), state.y(), state.z())) <= maxDistance)) {
            release(drone);
            player.sendOverlayMessage(Component.translatable("propwash.drone.pilot.lost_range").withStyle(ChatFormatting.RED));
            return;
        }
        // From here the state is accepted.
        Quaternionf orientation = new Quaternionf(state.qx(), state.qy(), state.qz(), state.qw()).normalize();
        float battery = StateValidation.acceptBattery(state.battery(), drone.batteryCharge());
        // Captured before the state is applied, so listeners get both ends of the move.
        Vec3 from = drone.position();
        drone.applyPilotState(state, orientation, battery, now);
        // Skips building the event when nobody listens.
        if (QuadcopterEntity.SERVER_MOVED.hasListeners()) {
            Vec3 to = drone.position();
            QuadcopterEntity.SERVER_MOVED.fire(listener -> listener.onServerMoved(drone, player, from, to));
        }
    }

    /** Rejects a pilot state and resets the drone to its server pose, at most once per {@link #REJECT_COOLDOWN_TICKS}. */
    private static void reject(QuadcopterEntity drone, long now) {
        long last = drone.lastRejectTick();
        // Long.MIN_VALUE means never rejected and must be tested first. Otherwise now -
        // Long.MIN_VALUE overflows to a negative number, and the drone could never be reset again.
        if (last != Long.MIN_VALUE && now - last < REJECT_COOLDOWN_TICKS) return;
        drone.markRejected(now);
        // Reset to the current pose so clients resync with the server.
        drone.resetTo(drone.position(), drone.orientation());
    }

    /**
     * Applies a tune edit to the drone item in the given hand (entity id -1), or to a drone the
     * player pilots or that is unpiloted and within reach.
     */
    private static void onTune(TuneC2S tune, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        // An entity id of -1 means the drone item in hand, not an entity.
        if (tune.entityId() == -1) {
            // Edit the drone item held in the given hand.
            ItemStack stack = player.getItemInHand(tune.offHand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            if (!ContentIds.is(stack, ContentIds.DRONE)) return;
            DroneBuild build = stack.getOrDefault(CoreComponents.DRONE_BUILD.get(), DroneBuild.FREESTYLE);
            FlightTune stored = stack.getOrDefault(CoreComponents.FLIGHT_TUNE.get(), FlightTune.EMPTY);
            FlightTune result = sanitize(stored, tune.tune(), build);
            // An empty result removes the component instead of storing an empty tune.
            if (result.values().isEmpty()) stack.remove(CoreComponents.FLIGHT_TUNE.get());
            else stack.set(CoreComponents.FLIGHT_TUNE.get(), result);
            return;
        }
        if (!(player.level().getEntity(tune.entityId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) return;
        boolean pilot = drone.isFlownBy(player.getUUID());
        // Anyone but the pilot may only tune an unpiloted drone within reach.
        boolean nearbyFree = drone.pilot().isEmpty() && player.position().distanceTo(drone.position()) <= TUNE_REACH;
        if (!pilot && !nearbyFree) return;
        drone.setTune(sanitize(drone.tune(), tune.tune(), drone.build()));
    }

    /**
     * Merges the edited values into the stored tune for this airframe and applies the
     * camera mount limits of the build.
     */
    public static FlightTune sanitize(FlightTune stored, FlightTune edited, DroneBuild build) {
        return new FlightTune(CameraMount.sanitize(TuneMapping.applyEdit(stored.values(),
                edited.values(), AirframeSpec.of(build)), build));
    }

    // </editor-fold>
}
