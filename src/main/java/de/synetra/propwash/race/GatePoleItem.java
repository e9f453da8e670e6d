/*
 * Lets the player place gate poles on floors, ceilings and walls, or plant one on top of an
 * existing pole or gate. In `stackOn`, a click on an entity is checked in order: build rights,
 * then course ownership via `foreignCourse`, then the seat lookup in `GatePoleLinks.target`, the
 * height limit, and the free-space test in `fits`. Only after those does it spawn. The same checks
 * run on client and server, but messages are sent and entities spawned only on the server.
 */
package de.synetra.propwash.race;

import de.synetra.propwash.content.ItemHelp;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Places gate poles on floors, ceilings and walls, and stacks them onto the seats of
 * standing poles and upright gates.
 */
public class GatePoleItem extends CourseElementItem {

    public GatePoleItem(Item.Properties properties) {
        super(properties, CourseElement.GATE_POLE);
    }

    @Override
    public boolean allowed(GatePlacement.Click click) {
        return true;
    }

    @Override
    public GateGeometry placement(GatePlacement.Click click, GatePlacement.Preference preference) {
        // New poles always get the default length; only the color variant comes from the player's
        // preference.
        return GatePoles.place(click, preference, preference.variant(CourseElement.GATE_POLE), GatePoles.DEFAULT_LENGTH);
    }

    /** The plan for a plant on {@code target}'s seat, or null when refused. */
    public static @Nullable GateGeometry snapped(GatePoleLinks.Target target,
            de.synetra.propwash.race.GatePlacement.Preference preference) {
        // Any refusal yields null, so callers need not inspect the refusal themselves.
        if (target.refusal() != GatePoles.Refusal.NONE) return null;
        return GatePoles.onSeat(target.seat(), preference.variant(CourseElement.GATE_POLE), GatePoles.DEFAULT_LENGTH);
    }

    /** Whether the pole lies inside the world and its space is free. */
    public static boolean fits(Level level, GateGeometry geometry) {
        return GateItem.insideWorld(level, geometry)
                && GateItem.free(level, geometry, GateStacking.Base.STACKED, true);
    }

    @Override
    public InteractionResult stackOn(GateEntity target, Player player, ItemStack stack) {
        // A zero offset makes the hit point the target's own origin, so the seat nearest that
        // origin is chosen.
        return stackOn(target, player, stack, Vec3.ZERO);
    }

    @Override
    public InteractionResult stackOn(GateEntity target, Player player, ItemStack stack, Vec3 location) {
        // PASS rather than FAIL leaves the click free for other handlers when the player cannot
        // build or the target is gone.
        if (!player.mayBuild() || target.isRemoved()) return InteractionResult.PASS;
        Level level = target.level();
        boolean server = !level.isClientSide();

        // Ownership is only checked for a server-side player, because only there is a course
        // registry looked up.
        if (player instanceof ServerPlayer planter) {
            var foreign = foreignCourse(planter, target);
            if (foreign != null) {
                planter.sendOverlayMessage(Component
                        .translatable("propwash.race.tool.not_owner", foreign.id, CourseRegistry.ownerName(foreign))
                        .withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
        }

        // The clicked point picks the nearest seat of the target.
        GatePoleLinks.Target found = GatePoleLinks.target(target, target.getX() + location.x, target.getZ() + location.z);
        if (found == null) {
            if (server) player.sendOverlayMessage(Component.translatable("propwash.race.pole.no_seat"));
            return InteractionResult.FAIL;
        }
        // `check` refuses once the chain reaches `MAX_CHAIN`. For example, a column of four poles
        // yields chain 4, so a fifth pole is refused.
        if (found.refusal() == GatePoles.Refusal.TOO_HIGH) {
            if (server) player.sendOverlayMessage(Component.translatable("propwash.race.pole.too_high",
                    GatePoles.MAX_CHAIN));
            return InteractionResult.FAIL;
        }

        // The second argument is true on the client, so the preference is read for the side
        // running this code.
        GateGeometry snapped = snapped(found, GateMounting.preference(player, !server));
        if (snapped == null || !fits(level, snapped)) {
            if (server) player.sendOverlayMessage(Component.translatable("propwash.race.gate.blocked"));
            return InteractionResult.FAIL;
        }

        if (level instanceof ServerLevel sl) {
            // The last argument grows by 0.1 per pole already below: a chain of 2 passes 1.2.
            GateEntity placed = spawn(sl, snapped, stack, player, 1f + 0.1f * found.chain());
            if (placed == null) return InteractionResult.FAIL;
            // All three refreshes are needed: the new pole, the clicked column, and the element
            // directly under the new pole each update their stack state.
            placed.refreshStack();
            target.refreshColumn();
            GateEntity under = GatePoleLinks.support(placed);
            if (under != null) under.refreshStack();
        }
        // The stack is consumed on both sides, including the client, where nothing was spawned.
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        String key = "propwash.help." + CourseElement.GATE_POLE.itemId();
        ItemHelp.summary(key + ".summary")
                .what(key)
                .use(key)
                .args(key + ".use.2", Component.keybind("key.propwash.gate_rotate"), Component.keybind("key.propwash.gate_rotate"))
                .specs(o -> o.accept(Component.translatable("propwash.race.pole.tooltip",
                        GateMounting.degrees(4.0F),
                        GateMounting.degrees(1.0F),
                        GateMounting.degrees(16.0F)).withStyle(ChatFormatting.GRAY)))
                .appendTo(out);
    }

    /**
     * The first course in the clicked column that the player may not edit, or null. Poles
     * are walked down to the element they stand on before its stack is checked.
     */
    static CourseRegistry.@Nullable Course foreignCourse(ServerPlayer planter,
                                                         GateEntity column) {
        CourseRegistry registry = CourseRegistry.get();
        // Without a registry there are no courses to protect, so nothing counts as foreign.
        if (registry == null) return null;
        GateEntity root = column;
        // The walk stops after 16 steps, at a non-pole, or when a pole has no support.
        for (int guard = 0; guard < 16 && root.kind() == CourseElement.GATE_POLE; guard++) {
            GateEntity below = GatePoleLinks.support(root);
            if (below == null) break;
            root = below;
        }
        // A stackable root is checked across its whole stack. The first course the player may not
        // edit is returned.
        for (GateEntity gate : root.stackable() ? root.stack() : List.<GateEntity>of(root)) {
            CourseRegistry.Course course = registry.course(registry.courseOf(gate.getUUID()));
            if (course != null && !CourseRegistry.canEdit(planter, course)) return course;
        }
        return null;
    }
}
