package de.synetra.propwash.interact;

import com.mojang.serialization.Codec;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.PartRef;
import de.synetra.propwash.api.event.PropwashEvent;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.mixin.drone.ItemEntityAccessor;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.sim.BuildAnalysis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Cargo gripper: while armed and piloted, the drone picks up loose items
 * beneath it into a hold and drops them again on release.
 */
public final class DroneCargo {
    /** Save key of the hold. */
    public static final String SAVE_KEY = "Cargo";
    /**
     * Saves the hold as a plain list of stacks under SAVE_KEY.
     */
    public static final Codec<List<ItemStack>> SAVE_CODEC = ItemStack.CODEC.listOf();

    /** Fired whenever the hold's contents change. */
    public static final PropwashEvent<CargoListener> CHANGED = new PropwashEvent<>("drone_cargo_changed");

    /** Speed cap for released items, in blocks per tick. */
    public static final double MAX_DROP_SPEED = 1.5;
    /** Throttles the "hold full" notice. */
    public static final int FULL_NOTICE_TICKS = 60;
    private static final String PREFIX = "propwash.interact.cargo.";

    private DroneCargo() {}

    /**
     * Server tick: releases the hold when the gripper is gone or the drone stays
     * disarmed, otherwise scans for items to pick up.
     */
    public static void tick(QuadcopterEntity drone) {
        // Only the server moves items; on a client the hold is left untouched.
        if (!(drone.level() instanceof ServerLevel level)) return;
        Hold hold = drone.cargoHold();
        boolean gripper = CargoMass.hasGripper(drone.build());
        // With cargo aboard, a lost gripper drops everything at once, while a disarmed drone gets
        // a grace of 10 consecutive ticks before it lets go. Arming again restarts the count.
        if (!hold.isEmpty()) {
            if (!gripper) {
                release(drone, CargoReleaseReason.REMOVED);
                return;
            }
            if (drone.isArmed()) {
                hold.disarmedTicks = 0;
            } else if (++hold.disarmedTicks >= 10) {
                release(drone, CargoReleaseReason.DISARMED);
                return;
            }
        } else {
            // An empty hold keeps the counter at zero, so a later pickup starts with the full
            // grace period.
            hold.disarmedTicks = 0;
        }
        // Pickup needs the gripper, an armed drone and a pilot. Release above still runs without a
        // pilot.
        if (!gripper || !drone.isArmed() || drone.pilot().isEmpty()) return;
        // Scan every fourth tick, staggered per drone.
        if ((drone.tickCount + drone.getId()) % 4 != 0) return;
        pickUp(level, drone, hold);
    }

    /** Box beneath the drone that the gripper reaches into. */
    public static AABB pickupBox(QuadcopterEntity drone) {
        double x = drone.getX();
        double y = drone.getY();
        double z = drone.getZ();
        // The box is 1.2 blocks square, reaching 0.9 below the drone's position and 0.25 above it.
        return new AABB(x - 0.6, y - 0.9, z - 0.6, x + 0.6, y + 0.25, z + 0.6);
    }

    /** Marginal gram load that still flies, at full gravity (used for world-agnostic maths). */
    public static double capacityGrams(DroneBuild build) {
        return capacityGrams(build, 1.0);
    }

    /** Marginal gram load that still flies at the given gravity scale. */
    public static double capacityGrams(DroneBuild build, double gravityScale) {
        // Capacity comes from the build as returned by CargoMass.unladen. Total thrust is taken as
        // four times the per-motor maximum.
        var analysis = BuildAnalysis.of(CargoMass.unladen(build));
        return GripperSpec.capacityGrams(analysis.massGrams(), 4 * analysis.maxThrustPerMotorGrams(),
                gravityScale);
    }

    /** Cargo capacity in this world from the gravity game rule. */
    public static double capacityGrams(ServerLevel level, DroneBuild build) {
        // The game rule is a percentage: 100 gives scale 1.0, 50 gives 0.5.
        return capacityGrams(build,
                WorldRules.get(level.getServer(), WorldRuleSpecs.GRAVITY_SCALE) / 100.0);
    }

    /** Estimated mass of one item in grams, counting what it carries. */
    public static double gramsEach(ItemStack stack) {
        return gramsEach(stack, 0);
    }

    private static double gramsEach(ItemStack stack, int depth) {
        return ItemWeights.gramsEach(stack.getMaxStackSize(),
                stack.getItem() instanceof BlockItem, knownGrams(stack))
                + contentsGrams(stack, depth);
    }

    static double contentsGrams(ItemStack stack, int depth) {
        // Nesting is weighed only four levels below the outer stack. Deeper contents count as 0,
        // which bounds the recursion on containers inside containers.
        if (depth >= 4) return 0;
        double grams = 0;
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            // Each contained stack counts as its per-item weight times its count.
            grams += container.nonEmptyItemCopyStream()
                    .mapToDouble(s -> gramsEach(s, depth + 1) * s.getCount())
                    .sum();
        }
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) {
            grams += bundle.itemCopies().filter(s -> !s.isEmpty())
                    .mapToDouble(s -> gramsEach(s, depth + 1) * s.getCount())
                    .sum();
        }
        return grams;
    }

    /** Estimated mass of one full stack in grams. */
    public static double grams(ItemStack stack) {
        return stack.isEmpty() ? 0 : gramsEach(stack) * stack.getCount();
    }

    /**
     * Exact weight for the mod's own items: a drone item weighs its build,
     * a part item weighs its part.
     */
    static double knownGrams(ItemStack stack) {
        DroneBuild build = stack.get(CoreComponents.DRONE_BUILD.get());
        // A drone item weighs its whole build. Without either component, or when the part does not
        // resolve, the result is 0.
        if (build != null) return build.totalMassGrams();
        PartRef part = stack.get(CoreComponents.PART.get());
        if (part != null) {
            Optional<PartInfo> resolved = part.resolve();
            if (resolved.isPresent()) return resolved.get().massGrams();
        }
        return 0;
    }

    private static void pickUp(ServerLevel level, QuadcopterEntity drone, Hold hold) {
        long now = level.getGameTime();

        // Wait until the drone has left the spot of its last drop.
        Vec3 dropped = hold.droppedAt;
        if (dropped != null) {
            // While the drone is still near its last drop, nothing is picked up. Once it has moved
            // away the mark is cleared and later scans skip this check.
            if (!GripperSpec.awayFromDrop(
                    drone.getX() - dropped.x,
                    drone.getY() - dropped.y,
                    drone.getZ() - dropped.z)) return;
            hold.droppedAt = null;
        }

        AABB box = pickupBox(drone);
        List<ItemEntity> nearby = level.getEntitiesOfClass(ItemEntity.class, box,
                ItemEntity::isAlive);
        Set<UUID> present = new HashSet<>();
        List<ItemEntity> items = new ArrayList<>(nearby.size());
        UUID pilot = drone.pilot().orElse(null);
        for (ItemEntity ie : nearby) {
            if (ie.getItem().isEmpty()) continue;
            // Every live non-empty item in the box counts as present, even one skipped below, so
            // its release entry survives the prune.
            present.add(ie.getUUID());
            if (ie.hasPickUpDelay()) continue;
            // Respect who the item is meant for.
            if (!GripperSpec.mayTake(((ItemEntityAccessor) ie)
                    .propwash$target(), pilot)) continue;
            items.add(ie);
        }
        // Pruning runs before the early return, so stale entries also go on scans that find
        // nothing to take.
        hold.prune(present, now);
        if (items.isEmpty()) return;

        // Nearest first: clear what is right below before hoovering what drifted in.
        Vec3 center = drone.position();
        items.sort(Comparator.comparingDouble(ie -> ie.distanceToSqr(center)));

        // Capacity is read once per scan.
        double capacity = capacityGrams(level, drone.build());
        int picked = 0;
        ItemStack last = ItemStack.EMPTY;
        boolean full = false;
        for (ItemEntity ie : items) {
            // Items this drone released stay ignored until they leave the box or 1200 ticks pass.
            if (hold.released.containsKey(ie.getUUID())) continue;
            if (!visible(level, drone, ie)) continue;
            ItemStack offered = ie.getItem();
            // Matching stacks in the hold share the offer's key, so the planner sees them as the
            // same kind.
            int take = CargoPlan.takeable(hold.loads(offered), load(offered, Hold.OFFER),
                    capacity, 4);
            // A refused item only marks the hold as full. Later, lighter items in the list may
            // still fit.
            if (take <= 0) {
                full = true;
                continue;
            }
            // The split works on a copy. Any remainder goes back into the entity, and the entity
            // is discarded only when nothing is left.
            ItemStack rest = offered.copy();
            ItemStack taken = rest.split(take);
            if (rest.isEmpty()) ie.discard();
            else ie.setItem(rest);
            hold.add(taken);
            picked += take;
            last = taken;
        }

        // One sound and one message per scan. The message names the last stack taken and the total
        // count.
        if (picked > 0) {
            sync(drone);
            level.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.4F, 1.6F);
            notifyPilot(level, drone, Component.translatable("propwash.interact.cargo.picked",
                    picked, last.getHoverName(),
                    Math.round(hold.grams()), Math.round(capacity)), ChatFormatting.GREEN);
            CHANGED.fire(l -> l.onCargoChanged(drone, hold.grams(), null));
        } else if (full && (hold.fullNoticeTick == Long.MIN_VALUE
                || now - hold.fullNoticeTick >= FULL_NOTICE_TICKS)) {
            hold.fullNoticeTick = now;
            notifyPilot(level, drone, Component.translatable("propwash.interact.cargo.full",
                    Math.round(hold.grams()), Math.round(capacity)), ChatFormatting.GOLD);
        }
    }

    /** Line of sight drone -> item; the gripper does not shoot through walls. */
    private static boolean visible(ServerLevel level, QuadcopterEntity drone, ItemEntity ie) {
        // The ray runs from mid-height to mid-height, is stopped only by block colliders, passes
        // through fluids and excludes the drone itself.
        Vec3 from = drone.position().add(0, drone.getBbHeight() * 0.5, 0);
        Vec3 to = ie.position().add(0, ie.getBbHeight() * 0.5, 0);
        var hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, drone));
        return hit.getType() == HitResult.Type.MISS;
    }

    static CargoPlan.Load load(ItemStack stack, String key) {
        return new CargoPlan.Load(key, gramsEach(stack), stack.getCount(), stack.getMaxStackSize());
    }

    // ---- release ------------------------------------------------------------------------

    /** Drops the whole hold beneath the drone. */
    public static void release(QuadcopterEntity drone, CargoReleaseReason reason) {
        Hold hold = drone.cargoHold();
        // An empty hold fires no event.
        if (hold.isEmpty()) return;
        if (!(drone.level() instanceof ServerLevel level)) return;

        int items = 0;
        // A removed drone drops its load at rest. Otherwise the items inherit the drone's motion,
        // capped at MAX_DROP_SPEED: a velocity of (3, 0, 0) becomes (1.5, 0, 0).
        Vec3 base = reason == CargoReleaseReason.REMOVED ? Vec3.ZERO : drone.getDeltaMovement();
        Vec3 toss = base.length() > MAX_DROP_SPEED ? base.normalize().scale(MAX_DROP_SPEED) : base;
        double y = drone.getY() - 0.2;
        long now = level.getGameTime();
        // Old release entries are expired before new ones are added.
        hold.expire(now);
        for (ItemStack s : hold.stacks) {
            if (s.isEmpty()) continue;
            items += s.getCount();
            ItemEntity entity = new ItemEntity(level, drone.getX(), y, drone.getZ(),
                    s.copy(), toss.x, toss.y, toss.z);
            entity.setDefaultPickUpDelay();
            // Only entities that actually entered the world are remembered as released.
            if (level.addFreshEntity(entity)) hold.released.put(entity.getUUID(), now);
        }
        hold.stacks.clear();
        hold.disarmedTicks = 0;
        // Remember the drop point so the drop is not scooped straight back up.
        hold.droppedAt = reason == CargoReleaseReason.REMOVED ? null : drone.position();
        sync(drone);

        // Removal is silent, but listeners are still told with a total of 0.
        if (reason != CargoReleaseReason.REMOVED) {
            level.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                    SoundEvents.DISPENSER_DISPENSE, SoundSource.NEUTRAL, 0.5F, 1.8F);
            String key = switch (reason) {
                case CRASH -> "released_crash";
                case DISARMED -> "released_landed";
                default -> "released";
            };
            notifyPilot(level, drone, Component.translatable(PREFIX + key, items),
                    reason == CargoReleaseReason.CRASH ? ChatFormatting.RED : ChatFormatting.AQUA);
        }
        CHANGED.fire(l -> l.onCargoChanged(drone, 0, reason));
    }

    /** Called when the drone entity is removed: the held items must not vanish. */
    public static void onRemoved(QuadcopterEntity drone) {
        release(drone, CargoReleaseReason.REMOVED);
    }

    // ---- persistence --------------------------------------------------------------------

    public static void load(QuadcopterEntity drone, List<ItemStack> stacks) {
        Hold hold = drone.cargoHold();
        hold.stacks.clear();
        for (ItemStack s : stacks) {
            // Null and empty stacks are skipped, and copies are stored.
            if (s != null && !s.isEmpty()) hold.stacks.add(s.copy());
        }
        sync(drone);
    }

    /** Pushes the hold's weight and heaviest stack to the synched entity fields. */
    public static void sync(QuadcopterEntity drone) {
        Hold hold = drone.cargoHold();
        ItemStack main = ItemStack.EMPTY;
        // Starting below zero lets even a weightless stack become the shown item. An empty hold
        // syncs 0 grams and EMPTY.
        double heaviest = -1;
        for (ItemStack s : hold.stacks) {
            double g = grams(s);
            if (g > heaviest) {
                heaviest = g;
                main = s.copyWithCount(1);
            }
        }
        drone.setCargoSync((float) hold.grams(), main);
    }

    private static void notifyPilot(ServerLevel level, QuadcopterEntity drone, Component message,
            ChatFormatting color) {
        Optional<UUID> pilot = drone.pilot();
        if (pilot.isEmpty()) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(pilot.get());
        // A pilot who is not online gets no message.
        if (player != null) player.sendOverlayMessage(message.copy().withStyle(color));
    }

    /** Listener for changes of a drone's hold. */
    @FunctionalInterface
    public interface CargoListener {
        void onCargoChanged(QuadcopterEntity drone, double gramsTotal, @Nullable CargoReleaseReason released);
    }

    // ---- the hold -----------------------------------------------------------------------

    public static final class Hold {
        private final List<ItemStack> stacks = new ArrayList<>();
        /** Items we just released, so the drop is not instantly scooped back up. */
        private final Map<UUID, Long> released = new HashMap<>();
        private int disarmedTicks;
        private long fullNoticeTick = Long.MIN_VALUE;
        /** Where we last dropped, so we do not scoop the drop back up. */
        private @Nullable Vec3 droppedAt;

        public boolean isEmpty() { return stacks.isEmpty(); }
        /**
         * Only the list is copied; the stacks in it are the hold's own.
         */
        public List<ItemStack> stacks() { return List.copyOf(stacks); }

        public int itemCount() {
            int n = 0;
            for (ItemStack s : stacks) n += s.getCount();
            return n;
        }

        public double grams() {
            double sum = 0;
            for (ItemStack s : stacks) sum += DroneCargo.grams(s);
            return sum;
        }

        public boolean ignores(UUID id) { return released.containsKey(id); }

        /** Snapshot for the pure planner. {@link CargoPlan#takeable}. */
        List<CargoPlan.Load> loads(ItemStack offered) {
            List<CargoPlan.Load> out = new ArrayList<>(stacks.size());
            for (int i = 0; i < stacks.size(); i++) {
                ItemStack s = stacks.get(i);
                // Stacks matching the offered item share its key.
                out.add(load(s, ItemStack.isSameItemSameComponents(s, offered) ? OFFER : "slot" + i));
            }
            return out;
        }

        static final String OFFER = "offer";

        /** Stores a grabbed slice: tops up compatible stacks first, then opens new ones. */
        void add(ItemStack taken) {
            ItemStack rest = taken.copy();
            for (ItemStack s : stacks) {
                if (rest.isEmpty()) return;
                if (ItemStack.isSameItemSameComponents(s, rest) && s.getCount() < s.getMaxStackSize()) {
                    int move = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount());
                    s.grow(move);
                    rest.shrink(move);
                }
            }
            while (!rest.isEmpty()) {
                stacks.add(rest.split(Math.min(rest.getCount(), rest.getMaxStackSize())));
            }
        }

        /** Forgets released items older than 1200 ticks. */
        void expire(long now) {
            // Strictly older than 1200 ticks; an entry exactly 1200 ticks old stays.
            released.values().removeIf(t -> now - t > 1200L);
        }

        void prune(Set<UUID> present, long now) {
            Iterator<Map.Entry<UUID, Long>> it = released.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                // An entry goes once its item is no longer in the box or it has aged out.
                if (!present.contains(entry.getKey())
                        || now - entry.getValue() > 1200L) {
                    it.remove();
                }
            }
        }
    }
}
