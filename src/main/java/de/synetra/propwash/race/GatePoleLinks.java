package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Links between stacked poles: which pole stands on which seat, and walking such columns
 * up and down.
 */
public final class GatePoleLinks {
    private GatePoleLinks() {}

    /** Half the side of the box searched around a seat. */
    private static final double SEARCH = 0.1;

    private static AABB around(double x, double y, double z) {
        return new AABB(x - SEARCH, y - SEARCH, z - SEARCH, x + SEARCH, y + SEARCH, z + SEARCH);
    }

    /** The standing pole planted on {@code seat}, or null. */
    public static @Nullable GateEntity riderOn(Level level, GatePoles.Seat seat) {
        for (GateEntity candidate : level.getEntitiesOfClass(GateEntity.class,
                around(seat.x(), seat.y(), seat.z()),
                c -> !c.isRemoved() && c.kind() == CourseElement.GATE_POLE)) {
            GateGeometry pole = candidate.geometry();
            // Only a standing pole whose anchor lies within EPSILON of the seat counts as its
            // rider.
            if (GatePoles.standing(pole) && GatePoles.on(pole, seat)) return candidate;
        }
        return null;
    }

    /** Every pole resting on one of {@code support}'s seats. */
    public static List<GateEntity> riders(GateEntity support) {
        List<GatePoles.Seat> seats = GatePoles.seats(support.geometry());
        if (seats.isEmpty()) return List.of();
        List<GateEntity> out = new ArrayList<>(seats.size());
        for (GatePoles.Seat seat : seats) {
            GateEntity rider = riderOn(support.level(), seat);
            // Skips the support itself, and skips a pole found again through a second seat.
            if (rider != null && rider != support && !out.contains(rider)) out.add(rider);
        }
        return out;
    }

    /** The element {@code pole} rests on, another pole or a gate, or null when it rests on none. */
    public static @Nullable GateEntity support(GateEntity pole) {
        GateGeometry geometry = pole.geometry();
        // Only standing poles can rest on something; other mounts have no support.
        if (!GatePoles.standing(geometry)) return null;
        for (GateEntity candidate : pole.level().getEntitiesOfClass(GateEntity.class,
                around(geometry.x(), geometry.y(), geometry.z()),
                c -> c != pole && !c.isRemoved())) {
            if (GatePoles.restsOn(geometry, candidate.geometry())) return candidate;
        }
        return null;
    }

    /** Number of poles stacked directly under each other down from {@code pole}, itself included. */
    public static int chainBelow(GateEntity pole) {
        int seen = 1;
        GateEntity under = pole;
        // The guard caps the result at 17 even if supports form a cycle.
        for (int guard = 0; guard < 16; guard++) {
            GateEntity next = support(under);
            // The count stops at the first support that is not a pole, so a gate underneath is
            // never counted.
            if (next == null || next.kind() != CourseElement.GATE_POLE) break;
            seen++;
            under = next;
        }
        return seen;
    }

    /** The topmost pole of the column above {@code pole}, or {@code pole} itself. */
    public static GateEntity top(GateEntity pole) {
        GateEntity top = pole;
        for (int guard = 0; guard < 16; guard++) {
            List<GateEntity> up = riders(top);
            if (up.isEmpty()) return top;
            // Only the first rider is followed. A pole has a single seat, so a pole column has at
            // most one rider per level.
            top = up.getFirst();
        }
        return top;
    }

    /**
     * The seat a plant would claim, given what was clicked and the horizontal hit position.
     * Null when nothing there can carry a pole.
     */
    public record Target(GatePoles.Seat seat, int chain, GatePoles.Refusal refusal) {}

    public static @Nullable Target target(GateEntity clicked, double hitX, double hitZ) {
        if (clicked.isRemoved()) return null;
        if (clicked.kind() == CourseElement.GATE_POLE) {
            // A pole that is not standing offers no seat.
            if (!GatePoles.standing(clicked.geometry())) return null;
            GateEntity top = top(clicked);
            List<GatePoles.Seat> seats = GatePoles.seats(top.geometry());
            if (seats.isEmpty()) return null;
            // Counts the top pole and every pole beneath it. With MAX_CHAIN 4, a column of 3 still
            // accepts a pole and a column of 4 is refused.
            int chain = chainBelow(top);
            return new Target(seats.getFirst(), chain, GatePoles.check(chain));
        }
        if (!clicked.kind().gate()) return null;
        // On a stackable gate, the seats come from the last element of its stack.
        GateEntity gate = clicked.stackable() ? clicked.stack().getLast() : clicked;
        List<GatePoles.Seat> seats = GatePoles.seats(gate.geometry());
        int nearest = GatePoles.nearest(seats, hitX, hitZ);
        if (nearest < 0) return null;
        GatePoles.Seat seat = seats.get(nearest);
        GateEntity rider = riderOn(gate.level(), seat);
        // A free gate seat starts a new column, so the chain is 0.
        if (rider == null) return new Target(seat, 0, GatePoles.Refusal.NONE);
        // The seat is taken: continue on top of the column standing there.
        GateEntity top = top(rider);
        List<GatePoles.Seat> up = GatePoles.seats(top.geometry());
        if (up.isEmpty()) return null;
        int chain = chainBelow(top);
        return new Target(up.getFirst(), chain, GatePoles.check(chain));
    }

    /** Whether a pole edit keeps the same mount, position and height, so its riders stay seated. */
    public static boolean keepsRiders(GateGeometry before, GateGeometry after) {
        if (!GatePoles.pole(before) || !GatePoles.pole(after) || before.mount() != after.mount()) return false;
        return Math.abs(before.x() - after.x()) < GatePoles.EPSILON
                && Math.abs(before.y() - after.y()) < GatePoles.EPSILON
                && Math.abs(before.z() - after.z()) < GatePoles.EPSILON
                && Math.abs(before.height() - after.height()) < GatePoles.EPSILON;
    }

    /** Everything stacked above {@code support}, nearest first, at most 32 poles. */
    public static List<GateEntity> above(GateEntity support) {
        List<GateEntity> out = new ArrayList<>();
        List<GateEntity> pending = new ArrayList<>(riders(support));
        // Breadth-first, so nearer poles come first. The cap limits the output to 32 even though
        // pending may hold more.
        while (!pending.isEmpty() && out.size() < 32) {
            GateEntity next = pending.removeFirst();
            // Skipping the support and poles already seen stops cycles from repeating.
            if (next == support || out.contains(next)) continue;
            out.add(next);
            pending.addAll(riders(next));
        }
        return out;
    }

    /**
     * Removes every pole stacked above {@code support}, topmost first. A breaker without
     * infinite materials gets one item back per pole.
     */
    public static void detach(GateEntity support, @Nullable ServerPlayer breaker) {
        if (!(support.level() instanceof ServerLevel level)) return;
        // Reversed so the topmost pole is removed and dropped first.
        for (GateEntity rider : above(support).reversed()) {
            if (breaker != null && !breaker.hasInfiniteMaterials()) {
                RaceModule.item(rider.kind(), rider.size())
                        .ifPresent(item -> rider.spawnAtLocation(level, new ItemStack(item)));
            }
            rider.discard();
        }
        // A removed pole no longer counts in the stack of what it stood on.
        if (support.isRemoved() && support.kind() == CourseElement.GATE_POLE) {
            GateEntity below = support(support);
            if (below != null) below.refreshStack();
        }
    }

    /** Recolors a pole with the held dye; true when the click was handled. */
    public static boolean dye(GateEntity pole, Player player, ItemStack stack) {
        DyeColor dye = stack.get(DataComponents.DYE);
        if (dye == null || pole.kind() != CourseElement.GATE_POLE) return false;
        // Returning true here still marks the dye click as handled, even though nothing changes.
        if (!player.mayBuild() || pole.variant() == dye.getId()) return true; // handled, just nothing to do
        // The client only reports the click as handled; the server recolors the pole, plays the
        // sound and consumes the dye.
        if (!pole.level().isClientSide()) {
            pole.setVariant(dye.getId());
            pole.level().playSound(null, pole.getX(), pole.getY() + 0.5, pole.getZ(),
                    SoundEvents.DYE_USE, SoundSource.PLAYERS, 1f, 1f);
            pole.gameEvent(GameEvent.ENTITY_INTERACT, player);
            stack.consume(1, player);
        }
        return true;
    }
}
