/*
 * Handles accessory key input and per-tick accessory behavior on the server. Key packets arrive in
 * onAction, which checks that the sender is the current pilot at the drone's current reset epoch.
 * It rate-limits presses through GATE, records the held-key mask in HELD, and then passes a Ctx to
 * the behavior of each mounted accessory that has one, followed by the accessory_action event.
 * tick samples drone motion and then gives each behavior a Ctx with key 0, pressed false and no
 * player. HELD and GATE are static state shared by both paths and reset together by clear.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.Constants;
import de.synetra.propwash.accessory.net.AccessoryActionC2S;
import de.synetra.propwash.api.accessory.AccessoryAction;
import de.synetra.propwash.api.accessory.AccessoryBehavior;
import de.synetra.propwash.api.accessory.AccessoryInventory;
import de.synetra.propwash.api.accessory.MountPose;
import de.synetra.propwash.api.drone.DronePhysics;
import de.synetra.propwash.api.event.PropwashEvents;
import de.synetra.propwash.api.part.AccessorySlot;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.rescue.AutonomousReturns;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Zubehör serverseitig: Tastendruck und Tick einer Drohne. */
public final class AccessoryHost {
    private AccessoryHost() {}

    /**
     * Shared press limiter: each player starts with 8 tokens and regains one per game tick, capped
     * at 8, so a sustained press rate is limited to one per tick.
     */
    static final ActionGate GATE = new ActionGate();

    /**
     * Held-key mask per drone, where bit n-1 stands for key n, so keys 1 and 3 held give 5. Weak
     * keys let an entry go once its drone is otherwise unreferenced, and a missing entry reads as
     * nothing held.
     */
    private static final Map<QuadcopterEntity, Integer> HELD = new WeakHashMap<>();

    /** Gehaltene Zubehör-Tasten des Piloten (ein Bit je Taste 1 bis 4). */
    static synchronized int held(QuadcopterEntity drone) {
        return HELD.getOrDefault(drone, 0);
    }

    private static synchronized void setHeld(QuadcopterEntity drone, int bits) {
        // A zero mask removes the entry instead of storing 0, so the map only holds drones with at
        // least one key down.
        if (bits == 0) HELD.remove(drone);
        else HELD.put(drone, bits);
    }

    /**
     * Resets held keys and every player's token bucket together, so a new session starts with no
     * keys down and full buckets.
     */
    static synchronized void clear() {
        HELD.clear();
        GATE.clear();
    }

    /** Pilot gewechselt: gehaltene Tasten gelten nicht für den Nachfolger. */
    static void onPilotChanged(QuadcopterEntity drone) {
        // Drops the whole mask, so the new pilot starts with no keys held and must press again.
        setHeld(drone, 0);
    }

    static void onAction(AccessoryActionC2S p, ServerPayloadContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = player.level();
        // Packets naming a missing, non-drone or removed entity are dropped without reply.
        if (!(level.getEntity(p.droneId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) return;
        // Nur der aktuelle Pilot, im aktuellen Reset-Stand.
        if (!drone.isFlownBy(player.getUUID()) || p.epoch() != drone.resetEpoch()) return;
        // Key n maps to bit n-1, e.g. key 3 gives 1 << 2 = 4.
        int bit = 1 << (p.number() - 1);
        int before = held(drone);
        // Example: with keys 1 and 2 held (3), pressing key 3 yields 7 and releasing key 1 yields
        // 2.
        int bits = p.pressed() ? before | bit : before & ~bit;
        // Drücken ist ratenbegrenzt; Loslassen zählt nur für eine gehaltene Taste.
        if (p.pressed()
                ? !GATE.allow(player.getUUID(), level.getGameTime())
                : (before & bit) == 0) return;
        // The mask is stored before behaviors run, so actionHeld inside onAction already reflects
        // this press or release.
        setHeld(drone, bits);
        // Every mounted accessory gets every key event with number and direction, and each
        // behavior picks the keys it reacts to. Behaviors are looked up by the unladen type, so
        // payload-laden variants share one behavior.
        for (var mounted : drone.build().accessories().byMount().entrySet()) {
            AccessoryBehavior b = AccessoryBehaviors.INSTANCE.of(mounted.getValue().unladen());
            if (b == null) continue;
            Ctx c = new Ctx(level, drone, mounted.getKey(), mounted.getValue().unladen(), p.number(), p.pressed(), player);
            // A failing behavior is logged and skipped, so the remaining accessories and the event
            // still run.
            try { b.onAction(c); } catch (RuntimeException e) {
                Constants.LOG.warn("Zubehör {}: onAction fehlgeschlagen", mounted.getValue().id(), e);
            }
        }
        // hasListeners skips building the lambda when nobody listens, and listener failures are
        // only logged.
        if (PropwashEvents.ACCESSORY_ACTION.hasListeners()) {
            try {
                PropwashEvents.ACCESSORY_ACTION.fire(l -> l.onAccessoryAction(player, drone, p.number(), p.pressed()));
            } catch (RuntimeException e) {
                Constants.LOG.warn("Event accessory_action: Listener fehlgeschlagen", e);
            }
        }
    }

    static void tick(QuadcopterEntity drone) {
        // On a non-server level the whole tick is skipped, motion sampling included.
        if (!(drone.level() instanceof ServerLevel level)) return;
        // Bewegung wird immer erfasst, auch ohne registrierte Verhalten.
        DroneMotion.sample(drone, level.getGameTime());
        // When AccessoryBehaviors reports none, the held-key cleanup and the loop are skipped, but
        // motion was already sampled above.
        if (!AccessoryBehaviors.INSTANCE.any()) return;
        // Ohne Pilot bleibt keine Taste gehalten.
        if (drone.pilot().isEmpty() && held(drone) != 0) setHeld(drone, 0);
        for (var mounted : drone.build().accessories().byMount().entrySet()) {
            AccessoryBehavior b = AccessoryBehaviors.INSTANCE.of(mounted.getValue().unladen());
            if (b == null) continue;
            // Tick contexts carry key 0, pressed false and a null player, so player() throws here
            // and behaviors must use pilot() instead.
            Ctx c = new Ctx(level, drone, mounted.getKey(), mounted.getValue().unladen(), 0, false, null);
            try { b.tick(c); } catch (RuntimeException e) {
                Constants.LOG.warn("Zubehör {}: tick fehlgeschlagen", mounted.getValue().id(), e);
            }
        }
    }

    /** Kontext eines Tastendrucks (onAction) oder eines Ticks. */
    private static final class Ctx implements AccessoryAction {
        private final ServerLevel level;
        private final QuadcopterEntity drone;
        private final AccessoryMount mount;
        private final AccessoryType type;
        private final int number;
        private final boolean pressed;
        /**
         * Null in tick contexts; player() throws rather than returning it.
         */
        private final @Nullable ServerPlayer player;

        private Ctx(ServerLevel level, QuadcopterEntity drone, AccessoryMount mount,
                AccessoryType type, int number, boolean pressed, @Nullable ServerPlayer player) {
            this.level = level;
            this.drone = drone;
            this.mount = mount;
            this.type = type;
            this.number = number;
            this.pressed = pressed;
            this.player = player;
        }

        @Override public ServerLevel level() { return level; }
        @Override public Entity drone() { return drone; }
        @Override public Identifier accessory() { return type.id(); }
        @Override public AccessorySlot slot() { return mount.slot(); }

        @Override
        public AccessoryInventory inventory() {
            // Falls back to the slotless EmptyInventory when none is found for this slot, so
            // callers never receive null.
            return AccessoryBehaviors.INSTANCE.inventory(drone, mount.slot())
                    .orElse(EmptyInventory.INSTANCE);
        }

        @Override
        public Optional<ServerPlayer> pilot() {
            // Looks up the pilot entity at call time; a pilot that is not a ServerPlayer yields
            // empty.
            return drone.pilotEntity() instanceof ServerPlayer p
                    ? Optional.of(p) : Optional.empty();
        }

        @Override
        public boolean flying() {
            // True while a pilot is attached or while an autonomous return is flying the drone.
            return drone.pilot().isPresent() || AutonomousReturns.flying(drone);
        }

        @Override public boolean armed() { return drone.isArmed(); }

        @Override
        public boolean actionHeld(int number) {
            // Keys outside 1 to 4 read as not held instead of shifting by an out-of-range amount;
            // 1 << number - 1 parses as 1 << (number - 1).
            return number >= 1 && number <= 4 && (held(drone) & (1 << number - 1)) != 0;
        }

        @Override
        public MountPose mount() {
            // Without a known pose for the mount, all three points fall back to the drone centre
            // with unit vectors (0,0,-1), (0,1,0) and (1,0,0) as the three directions.
            return MountPoses.of(drone, mount).orElseGet(() -> {
                Vec3 c = MountPoses.center(drone);
                return new MountPose(c, c, c,
                        new Vec3(0, 0, -1), new Vec3(0, 1, 0), new Vec3(1, 0, 0));
            });
        }

        @Override public Vec3 velocity() { return DroneMotion.velocity(drone); }

        @Override
        public DronePhysics physics() {
            // orElseThrow throws NoSuchElementException when no physics are found for the drone.
            return DroneQueries.INSTANCE.physics(drone).orElseThrow();
        }

        @Override public int number() { return number; }
        @Override public boolean pressed() { return pressed; }

        @Override
        public ServerPlayer player() {
            // Only key contexts carry a player, so calling this during a tick is a state error.
            if (player == null) throw new IllegalStateException("Kein Spieler im Tick-Kontext");
            return player;
        }
    }

    /** Inventar ohne Plätze für Zubehör ohne eigenes Inventar. */
    private enum EmptyInventory implements AccessoryInventory {
        /**
         * Used by Ctx.inventory for accessories without storage: size is 0, so every index is out
         * of range and get, set and take throw, while firstFilled gives -1 and contents is empty.
         */
        INSTANCE;

        @Override public int size() { return 0; }
        @Override public ItemStack get(int slot) { throw new IndexOutOfBoundsException("Zubehör ohne Inventar"); }
        @Override public void set(int slot, ItemStack stack) { throw new IndexOutOfBoundsException("Zubehör ohne Inventar"); }
        @Override public ItemStack take(int slot, int max) { throw new IndexOutOfBoundsException("Zubehör ohne Inventar"); }
        @Override public int firstFilled() { return -1; }
        @Override public boolean isEmpty() { return true; }
        @Override public List<ItemStack> contents() { return List.of(); }
        @Override public double payloadGrams() { return 0.0; }
    }
}
