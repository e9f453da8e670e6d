package de.synetra.propwash.race;

import de.synetra.propwash.content.ItemHelp;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The item that places a <em>freeform</em> gate.
 *
 * <p>A right-click on a block face runs the flood fill in {@link FreeformBlocks#fill} from there, in the
 * direction the player is looking, and once that succeeds spawns the gate inside the opening it found.
 * Which way the fill runs follows the player's {@link GateMounting} preference for freeform gates.
 */
public class FreeformGateItem extends GateItem {

    public FreeformGateItem(Properties properties) {
        super(properties, GateSize.MEDIUM);
    }

    /**
     * What a right-click would do, computed without changing the world.
     *
     * <p>{@code occupant} is a freeform gate already sitting at the fill's seed; it is only looked up when
     * the fill succeeded, and its presence makes the plan fail.
     */
    public record Plan(FreeformFill.Aim aim, FreeformFill.Result result, @Nullable GateEntity occupant) {

        /**
         * Both must hold: the fill found an opening and no freeform gate already sits at its seed.
         */
        public boolean ok() {
            return result.ok() && occupant == null;
        }

        /** The gate this would place, or {@code null} when nothing would be. */
        public @Nullable GateGeometry geometry() {
            // No region means the fill failed, so there is nothing to place.
            FreeformRegion region = result.region();
            if (region == null) {
                return null;
            }
            return GateGeometry.freeform(result.anchorX(), result.anchorY(), result.anchorZ(), region, aim.variant());
        }
    }

    /** Which way this item flood-fills, from whoever is holding it. */
    public static boolean reversed(@Nullable Player player, boolean clientSide) {
        // Variant 1 of the freeform preference means the fill runs reversed; any other variant
        // runs it forwards.
        return GateMounting.preference(player, clientSide).variant(CourseElement.FREEFORM) == 1;
    }

    /**
     * The direction the player is looking, defaulting to "into the block" when there is no player.
     */
    public static Vec3 look(@Nullable Player player, Direction face) {
        if (player != null) {
            return player.getViewVector(1);
        }
        // With no player, aim straight into the clicked block, against the face normal: clicking
        // the UP face gives (0, -1, 0).
        return new Vec3(-face.getStepX(), -face.getStepY(), -face.getStepZ());
    }

    /**
     * The outcome of a right-click on {@code clicked} at {@code face}.
     */
    public static Plan plan(Level level, BlockPos clicked, Direction face, Vec3 look, boolean reverse) {
        FreeformFill.Aim aim = FreeformBlocks.aim(level, clicked, face, look, reverse);
        FreeformFill.Result result = FreeformBlocks.fill(level, aim);
        // The occupant lookup runs only after a successful fill, so a failed plan always has a
        // null occupant.
        GateEntity occupant = result.ok()
                ? FreeformBlocks.occupant(level, aim.seedX(), aim.seedY(), aim.seedZ(), null) : null;
        return new Plan(aim, result, occupant);
    }

    /**
     * The message describing a plan's outcome: why it will not place, or the size it would place.
     */
    public static MutableComponent problem(Plan plan) {
        // Check the occupant first: an occupied seed still has an OK fill result, and would
        // otherwise report the size it would place.
        if (plan.occupant() != null) {
            return Component.translatable("propwash.race.freeform.taken");
        }
        return problem(plan.result());
    }

    /** The fill half of {@link #problem}, split out because the occupant needs the level. */
    public static MutableComponent problem(FreeformFill.Result result) {
        int limit = result.limit();
        return switch (result.status()) {
            case OK -> Component.translatable("propwash.race.freeform.ok", result.width(), result.height());
            // The limit is passed twice, once for each side of the largest opening.
            case OPEN -> Component.translatable("propwash.race.freeform.open", limit, limit);
            case TOO_BIG -> Component.translatable(
                    "propwash.race.freeform.too_big", result.width(), result.height(), limit, limit);
            case START_BLOCKED -> Component.translatable("propwash.race.freeform.start_blocked");
            case UNLOADED -> Component.translatable("propwash.race.freeform.unloaded");
        };
    }

    @Override
    public GateGeometry placement(GatePlacement.Click click, GatePlacement.Preference preference) {
        // A single-cell freeform gate at the clicked block.
        return GateGeometry.freeform(click.floorX(), click.floorY() + 0.5, click.floorZ(),
                FreeformRegion.single(2), 0);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();

        // Both sides return FAIL, but only the server sends the message, so the player sees it
        // once.
        if (player != null && !player.mayBuild()) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(
                        Component.translatable("propwash.race.mount.not_allowed").withStyle(ChatFormatting.RED));
            }
            return InteractionResult.FAIL;
        }

        Direction face = context.getClickedFace();
        Plan plan = plan(
                level,
                context.getClickedPos(),
                face,
                look(player, face),
                reversed(player, level.isClientSide()));

        // The client runs the same plan so both sides agree on FAIL; again only the server reports
        // why.
        if (!plan.ok()) {
            if (player != null && !level.isClientSide()) {
                player.sendOverlayMessage(problem(plan).withStyle(ChatFormatting.RED));
            }
            return InteractionResult.FAIL;
        }

        ItemStack stack = context.getItemInHand();
        // Only the server spawns. The client falls through and returns SUCCESS without knowing
        // whether the spawn worked.
        if (level instanceof ServerLevel serverLevel) {
            GateEntity gate = spawn(serverLevel, plan, stack, player);
            // A failed spawn returns before the stack is consumed, so the item is not spent.
            if (gate == null) {
                return InteractionResult.FAIL;
            }
            if (player != null) {
                player.sendOverlayMessage(
                        Component.translatable("propwash.race.freeform.placed", GateMounting.describe(gate.geometry()))
                                .withStyle(ChatFormatting.GREEN));
            }
        }

        // Creative keeps the stack; everyone else pays for it.
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    /** Build the entity a successful {@link Plan} describes. */
    private static @Nullable GateEntity spawn(ServerLevel level, Plan plan, ItemStack stack, @Nullable Player player) {
        GateGeometry geometry = plan.geometry();
        FreeformRegion region = plan.result().region();
        // plan.ok() should already guarantee both, but spawning relies on them, so a null still
        // aborts.
        if (geometry == null || region == null) {
            return null;
        }

        // The entity factory may return null; the caller then fails without consuming the item.
        GateEntity gate = RaceModule.GATE.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (gate == null) {
            return null;
        }
        gate.setSize(GateSize.MEDIUM);
        // A freeform gate is placed without a course position.
        gate.setFreeform(region, plan.aim().variant());
        gate.setCourse(0, -1);
        // Pitch is always 0; only the yaw comes from the geometry.
        gate.snapTo(geometry.x(), geometry.y(), geometry.z(), geometry.yawDegrees(), 0.0F);
        // A renamed item carries its name over to the placed gate.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            gate.setCustomName(stack.getHoverName());
        }
        level.addFreshEntity(gate);
        // A null player here means every nearby player hears the chime, including the one placing.
        level.playSound(
                null,
                geometry.centerX(),
                geometry.centerY(),
                geometry.centerZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS,
                1.0F,
                1.2F);
        gate.gameEvent(GameEvent.ENTITY_PLACE, player);
        return gate;
    }

    /**
     * Freeform gates never stack onto an existing gate; the message says whether the target is already a
     * freeform gate or a gate of another kind.
     */
    @Override
    public InteractionResult stackOn(GateEntity target, Player player, ItemStack stack) {
        // Both sides refuse, but only the server sends the message so it is not shown twice.
        if (!target.level().isClientSide()) {
            player.sendOverlayMessage(Component.translatable(
                    target.kind() == CourseElement.FREEFORM
                            ? "propwash.race.freeform.taken" : "propwash.race.freeform.no_stack"));
        }
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(
            ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
        String id = "propwash.help.freeform_gate";
        // All tooltip keys derive from one id; the second usage line also gets the rotate key
        // binding.
        ItemHelp.summary(id + ".summary").what(id).use(id)
                .args(id + ".use.2", Component.keybind("key.propwash.gate_rotate"))
                .appendTo(builder);
    }
}
