/*
 * Places gate entities from an item, either on a clicked block or on top of an existing standing
 * gate's column. A click is first turned into a GatePlacement.Click, with clicks on collision-free
 * blocks moved onto a support found behind, below or along the aim. The click is resolved with the
 * player's preference into a GateGeometry, which must stay within build height and pass free. Only
 * then does spawn create the entity, on the server only, before one item is consumed. The static
 * bounds and free helpers test a geometry against blocks, other gates and, when asked, blocking
 * entities, choosing a test by the geometry's kind, mount and tilt.
 */
package de.synetra.propwash.race;

import de.synetra.propwash.content.ItemHelp;
import de.synetra.propwash.core.OrientedBox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Each instance holds one GateSize, fixed at construction, which feeds geometry resolution, the
 * stacking check, the spawned entity's size and the tooltip's dimensions.
 */
public class GateItem extends Item {
    /**
     * Keybind names shown in the tooltip through Component.keybind; the rotate key fills two
     * arguments of one help line.
     */
    public static final String ROTATE_KEY = "key.propwash.gate_rotate";
    public static final String EDIT_MOUSE_KEY = "key.propwash.gate_edit_cursor";
    public static final String FLIGHT_MODE_KEY = "key.propwash.drone_flight_mode";
    // How far along the aim the ray is cast from a soft block to find a support behind it
    public static final double THROUGH_SOFT = 3.0;
    // Maximum distance from the face plane for a hit to count as lying on the support behind
    public static final double ATTACHED = 0.1;
    private final GateSize size;

    public GateItem(Properties properties, GateSize size) {
        super(properties);
        this.size = size;
    }

    public GateSize size() {
        return size;
    }

    // Builds the placement click. A click on a block without collision is retargeted onto a support behind or below it,
    // or onto whatever the aim ray strikes further on.
    public static GatePlacement.Click click(BlockPlaceContext place, BlockPos clicked, Direction face, Vec3 hit,
                                            @Nullable Vec3 eye, float playerYaw) {
        Level level = place.getLevel();
        // From here on a soft click is replaced by its support, so every later step sees the
        // support's position, face and hit.
        if (soft(level, clicked)) {
            BlockHitResult behind = behindSoft(level, clicked, face, hit, eye);
            if (behind == null) {
                // No support found: fall back to a floor mount at the bottom of the clicked cell
                Vec3 floor = Vec3.atBottomCenterOf(clicked);
                // This Click form takes zero horizontal face steps and the cell's bottom centre as
                // its base, while keeping the original hit point.
                return new GatePlacement.Click(GateMount.Surface.FLOOR, clicked.getX(), clicked.getY(), clicked.getZ(),
                        0, 0, hit.x, hit.y, hit.z, floor.x, floor.y, floor.z, playerYaw);
            }
            // The placement context is rebuilt from the support hit, so getClickedPos below is
            // derived from the support rather than from the soft block.
            place = BlockPlaceContext.at(place, behind.getBlockPos(), behind.getDirection());
            clicked = behind.getBlockPos();
            face = behind.getDirection();
            hit = behind.getLocation();
        }
        BlockPos pos = place.getClickedPos();
        // The base is the bottom centre of the placement cell; for example pos (10, 64, -3) gives
        // base (10.5, 64, -2.5).
        Vec3 base = Vec3.atBottomCenterOf(pos);
        // The surface is picked from the vertical step alone, so all four side faces yield the
        // same surface.
        GateMount.Surface surface = GatePlacement.surface(face.getStepY());
        double plane = GatePlacement.blockPlane(surface, clicked.getX(), clicked.getY(), clicked.getZ(),
                face.getStepX(), face.getStepZ(), base.y);
        // Wall and ceiling faces that aren't sturdy take their plane from the hit itself, snapped to the 1/16 grid
        if (surface != GateMount.Surface.FLOOR && !level.getBlockState(clicked).isFaceSturdy(level, clicked, face)) {
            // A ceiling uses the hit height, and a wall uses the coordinate along its face axis: x
            // for east and west faces, z for north and south. For example x = 12.53 snaps to 12.5.
            plane = snapToPixel(surface == GateMount.Surface.CEILING ? hit.y
                    : face.getStepX() != 0 ? hit.x : hit.z);
        }
        return new GatePlacement.Click(surface, clicked.getX(), clicked.getY(), clicked.getZ(),
                face.getStepX(), face.getStepZ(), hit.x, hit.y, hit.z,
                base.x, base.y, base.z, playerYaw, plane);
    }

    public static GatePlacement.Click click(UseOnContext context) {
        Player player = context.getPlayer();
        // Without a player the eye is null, which makes behindSoft cast its fallback ray along the
        // inward face normal instead of the aim.
        return click(new BlockPlaceContext(context), context.getClickedPos(), context.getClickedFace(),
                context.getClickLocation(), player == null ? null : player.getEyePosition(), context.getRotation());
    }

    // A block whose collision shape is empty can't carry a gate itself
    public static boolean soft(Level level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    // Precedence: the sturdy face behind when the hit lies on its plane, then the sturdy top of the block below,
    // then the face behind anyway, then a ray cast along the aim that must end on a non-soft block.
    private static @Nullable BlockHitResult behindSoft(Level level, BlockPos clicked, Direction face, Vec3 hit,
                                                       @Nullable Vec3 eye) {
        // The cell on the far side of the soft block, as seen through the clicked face.
        BlockPos behind = clicked.relative(face.getOpposite());
        // An upward face is excluded here because its opposite cell is the block below, which the
        // floor branch handles.
        boolean wall = face != Direction.UP && level.getBlockState(behind).isFaceSturdy(level, behind, face);
        if (wall && attached(clicked, face, hit)) {
            return onFace(behind, face, hit);
        }
        BlockPos below = clicked.below();
        // A click on the underside never snaps onto the block below.
        if (face != Direction.DOWN && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return onFace(below, Direction.UP, hit);
        }
        if (wall) {
            return onFace(behind, face, hit);
        }
        // The aim runs from the eye to the hit; with no eye, or with eye and hit almost equal
        // (length under 1e-4), the inward face normal is used.
        Vec3 direction = eye == null ? Vec3.ZERO : hit.subtract(eye);
        if (direction.lengthSqr() < 1.0e-8) {
            direction = new Vec3(-face.getStepX(), -face.getStepY(), -face.getStepZ());
        }
        // The ray ends THROUGH_SOFT blocks past the hit; an aim of (0, 0, -2) normalises to (0, 0,
        // -1), so the end is hit + (0, 0, -3).
        Vec3 to = hit.add(direction.normalize().scale(THROUGH_SOFT));
        // COLLIDER shapes make the ray pass through other soft blocks, and fluids are ignored.
        BlockHitResult result = level.clip(new ClipContext(hit, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A miss or a soft block gives null, which sends click to its floor fallback.
        return result.getType() == HitResult.Type.BLOCK && !soft(level, result.getBlockPos()) ? result : null;
    }

    // Whether the hit lies on the cell border shared with the block behind the clicked face
    private static boolean attached(BlockPos clicked, Direction face, Vec3 hit) {
        Direction.Axis axis = face.getAxis();
        // For a north face (step -1) at z = 5 the border is 5 + 0.5 + 0.5 = 6, the plane shared
        // with the cell behind at z = 6; a hit at z = 5.95 is 0.05 away and counts as attached.
        double border = clicked.get(axis) + 0.5 - 0.5 * face.getAxisDirection().getStep();
        return Math.abs(hit.get(axis) - border) < ATTACHED;
    }

    // Moves the hit onto the support's face plane, keeping its other two coordinates
    private static BlockHitResult onFace(BlockPos support, Direction face, Vec3 hit) {
        Direction.Axis axis = face.getAxis();
        // The plane is the support's outer face: a support at y = 63 seen from its up face gives
        // 63 + 0.5 + 0.5 = 64.
        double plane = support.get(axis) + 0.5 + 0.5 * face.getAxisDirection().getStep();
        Vec3 location = new Vec3(axis == Direction.Axis.X ? plane : hit.x,
                axis == Direction.Axis.Y ? plane : hit.y,
                axis == Direction.Axis.Z ? plane : hit.z);
        return new BlockHitResult(location, face, support, false);
    }

    // Rounds to the 1/16 block grid
    private static double snapToPixel(double value) {
        return Math.round(value * 16.0) / 16.0;
    }

    // Whether the geometry's vertical range stays within the level's build height
    public static boolean insideWorld(Level level, GateGeometry geometry) {
        // The array carries minY and maxY out of the bounds callback, which can't assign local
        // variables.
        double[] range = new double[2];
        geometry.bounds((minX, minY, minZ, maxX, maxY, maxZ) -> {
            range[0] = minY;
            range[1] = maxY;
        });
        // getMaxY is the top block index, so the highest allowed top is getMaxY() + 1; the 1e-6
        // margin absorbs rounding on exact edges.
        return range[0] >= level.getMinY() - 1.0e-6 && range[1] <= level.getMaxY() + 1 + 1.0e-6;
    }

    // Overridable: resolves a click into the geometry this item places
    public GateGeometry placement(GatePlacement.Click click, GatePlacement.Preference preference) {
        return GatePlacement.resolve(click, preference, size);
    }

    // Per-item placement rule; every click is allowed by default
    public boolean allowed(GatePlacement.Click click) {
        return true;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        GateGeometry geometry = placement(click(context),
                GateMounting.preference(context.getPlayer(), level.isClientSide()));
        // Floor placements skip the blocking-entity test, unlike stacking.
        if (!insideWorld(level, geometry) || !free(level, geometry, GateStacking.placedBase(geometry), false)) {
            Player player = context.getPlayer();
            // Both sides run the check; only the server sends the message, and the client returns
            // FAIL silently.
            if (player != null && !level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable("propwash.race.gate.blocked"));
            }
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        // Only the server spawns; a null spawn aborts before anything is consumed, while the
        // client goes on to consume and report success.
        if (level instanceof ServerLevel serverLevel
                && spawn(serverLevel, geometry, stack, context.getPlayer(), 0.8f) == null) {
            return InteractionResult.FAIL;
        }
        stack.consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }

    // Stacks a new gate on top of the column the target belongs to
    public InteractionResult stackOn(GateEntity target, Player player, ItemStack stack, Vec3 location) {
        return stackOn(target, player, stack);
    }

    public InteractionResult stackOn(GateEntity target, Player player, ItemStack stack) {
        // PASS, not FAIL, so the interaction can be handled elsewhere when building is not allowed
        // or the target is gone.
        if (!player.mayBuild() || target.isRemoved()) {
            return InteractionResult.PASS;
        }
        Level level = target.level();
        if (!target.stackable()) {
            if (!level.isClientSide()) player.sendOverlayMessage(
                    Component.translatable("propwash.race.gate.stack_standing_only"));
            return InteractionResult.FAIL;
        }
        // The last entry of the target's column is used as the top, and both the refusal check and
        // the new geometry build on it.
        List<GateEntity> column = target.stack();
        GateEntity top = column.getLast();
        GateGeometry topGeometry = top.geometry();
        GateStacking.Refusal refusal = GateStacking.check(topGeometry, column.size(), size);
        if (refusal != GateStacking.Refusal.NONE) {
            if (!level.isClientSide()) player.sendOverlayMessage(refusal == GateStacking.Refusal.TOO_WIDE
                    ? Component.translatable("propwash.race.gate.stack_too_wide")
                    : Component.translatable("propwash.race.gate.stack_too_high", 4));
            return InteractionResult.FAIL;
        }
        GateGeometry geometry = GateStacking.stackOn(topGeometry, size,
                GateStacking.stackYaw(top.facingYaw(), player.getYRot()));
        // Only the top is checked against build height here; the stacked geometry also checks
        // blocking entities.
        if (geometry.y() + geometry.height() > level.getMaxY() + 1
                || !free(level, geometry, GateStacking.Base.STACKED, true)) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable("propwash.race.gate.blocked"));
            }
            return InteractionResult.FAIL;
        }
        if (level instanceof ServerLevel serverLevel) {
            // The pitch rises with column height, for example 1.2 when stacking onto a two-gate
            // column.
            GateEntity placed = spawn(serverLevel, geometry, stack, player, 1.0f + 0.1f * column.size());
            if (placed == null) {
                return InteractionResult.FAIL;
            }
            // Called after the new gate is added, so the column it refreshes already includes it.
            placed.refreshColumn();
        }
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    protected @Nullable GateEntity spawn(ServerLevel level, GateGeometry geometry,
                                         ItemStack stack, @Nullable Player player, float pitch) {
        // The entity type can fail to create one, in which case the caller returns FAIL and keeps
        // the item.
        GateEntity gate = RaceModule.GATE.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (gate == null) {
            return null;
        }
        gate.setSize(size);
        // Kind and variant are set only for geometries that are not plain gates.
        if (!geometry.gate()) {
            gate.setKind(geometry.kind(), geometry.variant());
        }
        gate.setCourse(0, -1);
        gate.setMount(geometry.mount(), geometry.flipped());
        gate.setTilt(geometry.tilt());
        // Position and yaw come from the geometry, with pitch always 0.
        gate.snapTo(geometry.x(), geometry.y(), geometry.z(), geometry.yawDegrees(), 0.0f);
        // An anvil-style custom name on the stack carries over to the entity.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            gate.setCustomName(stack.getHoverName());
        }
        level.addFreshEntity(gate);
        // A null player means the sound is played to everyone nearby, including the placer.
        level.playSound(null, gate.getX(), gate.getY(), gate.getZ(),
                SoundEvents.ARMOR_STAND_PLACE, SoundSource.BLOCKS, 0.75f, pitch);
        gate.gameEvent(GameEvent.ENTITY_PLACE, player);
        return gate;
    }

    // Axis-aligned bounds of the geometry. An untilted standing gate gets a direct box, starting above its foot when
    // stacked; everything else uses the geometry's own hull.
    public static AABB bounds(GateGeometry geometry, GateStacking.Base base) {
        if (geometry.gate() && geometry.mount() == GateMount.STANDING && geometry.tilt().none()) {
            // When stacked, the box starts one frame thickness above the geometry's y, leaving out
            // the lowest slice of that height.
            double foot = base == GateStacking.Base.STACKED ? geometry.frame() : 0.0;
            return new AABB(geometry.x() - geometry.halfExtentX(), geometry.y() + foot,
                    geometry.z() - geometry.halfExtentZ(), geometry.x() + geometry.halfExtentX(),
                    geometry.y() + geometry.height(), geometry.z() + geometry.halfExtentZ());
        }
        // The bounds callback reports one box, captured through this array.
        AABB[] out = new AABB[1];
        geometry.bounds((minX, minY, minZ, maxX, maxY, maxZ) -> out[0] = new AABB(minX, minY, minZ, maxX, maxY, maxZ));
        return out[0];
    }

    // Whether the geometry fits without hitting blocks or other gates; checkBodies also tests blocking entities
    public static boolean free(Level level, GateGeometry geometry, GateStacking.Base base, boolean checkBodies) {
        return free(level, geometry, base, checkBodies, null);
    }

    // Same test, leaving the given gate out of the gate collisions
    public static boolean free(Level level, GateGeometry geometry, GateStacking.Base base,
                               boolean checkBodies, @Nullable GateEntity ignore) {
        // Freeform geometry skips every collision test.
        if (geometry.freeform()) {
            return true;
        }
        if (!geometry.gate()) {
            return freeElement(level, geometry, checkBodies, ignore);
        }
        if (geometry.alignedFrame() && geometry.tilt().none()) {
            // Shrinking by 0.01 lets boxes that only touch a neighbouring face still pass.
            AABB bounds = bounds(geometry, base).deflate(0.01);
            // The coarse hull test covers block collisions as the level reports them for the whole
            // box.
            if (!level.noCollision(null, bounds)) {
                return false;
            }
            // Per part: the hull is only a coarse test, the frame bars may still be clear of other gates inside it
            List<AABB> frame = new ArrayList<>(6);
            geometry.boxes((minX, minY, minZ, maxX, maxY, maxZ)
                    -> frame.add(new AABB(minX, minY, minZ, maxX, maxY, maxZ).deflate(0.01)), base);
            List<AABB> others = new ArrayList<>();
            // Gate boxes are gathered from the hull area, leaving out the ignored gate, then
            // tested against each frame bar.
            GateCollisions.collect(level, bounds, others, ignore);
            for (AABB other : others) {
                for (AABB part : frame) {
                    if (other.intersects(part)) {
                        return false;
                    }
                }
            }
            if (checkBodies) {
                for (AABB part : frame) {
                    // Blocking entities are searched per bar, so one standing inside the opening
                    // does not count.
                    if (!level.getEntities((Entity) null, part, GateCollisions::blocks).isEmpty()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return freeOriented(level, geometry, base, checkBodies, ignore);
    }

    private static AABB hull(OrientedBox box) {
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    // Tests the oriented box against every block collision box found inside its axis-aligned hull
    private static boolean blockFree(Level level, OrientedBox box) {
        // The axis-aligned hull collects candidate block shapes, then each is tested against the
        // oriented box, so a block in a corner of the hull outside the box does not block.
        for (VoxelShape shape : level.getBlockCollisions((Entity) null, hull(box))) {
            for (AABB part : shape.toAabbs()) {
                if (box.intersects(part.minX, part.minY, part.minZ, part.maxX, part.maxY, part.maxZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean freeElement(Level level, GateGeometry geometry, boolean checkBodies,
                                       @Nullable GateEntity ignore) {
        List<OrientedBox> parts = new ArrayList<>(12);
        // Element parts are always built with the mounted base, whatever base the caller passed to
        // free.
        geometry.parts(part -> parts.add(part.deflated(0.01)), GateStacking.Base.MOUNTED);
        for (OrientedBox part : parts) {
            if (!blockFree(level, part)) {
                return false;
            }
        }
        // The hull of the whole element bounds the search for other gates' oriented boxes.
        AABB bounds = bounds(geometry, GateStacking.Base.MOUNTED).deflate(0.01);
        List<OrientedBox> others = new ArrayList<>();
        GateCollisions.collectOriented(level, bounds, others, ignore);
        for (OrientedBox other : others) {
            for (OrientedBox part : parts) {
                if (other.intersects(part)) {
                    return false;
                }
            }
        }
        if (checkBodies) {
            for (OrientedBox part : parts) {
                for (Entity body : level.getEntities((Entity) null, hull(part), GateCollisions::blocks)) {
                    AABB box = body.getBoundingBox();
                    if (part.intersects(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean freeOriented(Level level, GateGeometry geometry, GateStacking.Base base, boolean checkBodies,
                                        @Nullable GateEntity ignore) {
        // The slab spans the full width and depth, from the foot to the height in the gate's own
        // frame; width 3 gives -1.5 to 1.5 across.
        double half = geometry.width() * 0.5;
        double n = geometry.depth() * 0.5;
        double foot = base == GateStacking.Base.STACKED ? geometry.frame() : 0.0;
        // The slab alone decides block clearance for all but hanging gates; its parts are tested
        // against other gates and entities.
        OrientedBox slab = geometry.oriented(-half, half, foot, geometry.height(), -n, n).deflated(0.01);
        if (!blockFree(level, slab)) {
            return false;
        }
        List<OrientedBox> parts = new ArrayList<>(6);
        geometry.parts(part -> parts.add(part.deflated(0.01)), base);
        if (geometry.mount() == GateMount.HANGING) {
            // Hanging gates also test their axis-aligned parts against blocks
            for (OrientedBox part : parts) {
                // Only axis-aligned parts get this extra block test.
                if (part.aligned() && !blockFree(level, part)) {
                    return false;
                }
            }
        }
        // The hull of the whole geometry, shrunk by 0.01, bounds the search for other gates'
        // oriented boxes.
        AABB bounds = bounds(geometry, base).deflate(0.01);
        List<OrientedBox> others = new ArrayList<>();
        GateCollisions.collectOriented(level, bounds, others, ignore);
        for (OrientedBox other : others) {
            for (OrientedBox part : parts) {
                if (other.intersects(part)) {
                    return false;
                }
            }
        }
        if (checkBodies) {
            // Per part, so an entity in the gap between bars doesn't count as blocking
            for (OrientedBox part : parts) {
                for (Entity body : level.getEntities((Entity) null, hull(part), GateCollisions::blocks)) {
                    AABB box = body.getBoundingBox();
                    if (part.intersects(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay tooltipDisplay, Consumer<Component> consumer, TooltipFlag flag) {
        // The summary key is built from the size key, the keybind components show whatever keys
        // are bound, and the int casts truncate, so a width of 2.5 shows as 2.
        ItemHelp.summary("propwash.help.gate_" + size.key() + ".summary")
                .what("propwash.help.gate")
                .use("propwash.help.gate")
                .args("propwash.help.gate.use.3", Component.keybind(ROTATE_KEY), Component.keybind(ROTATE_KEY))
                .args("propwash.help.gate.use.5", Component.keybind(EDIT_MOUSE_KEY))
                .args("propwash.help.gate.use.8", Component.keybind(FLIGHT_MODE_KEY))
                .specs(out -> out.accept(Component.translatable("propwash.race.gate.tooltip.size",
                        (int) size.width(), (int) size.height()).withStyle(ChatFormatting.GRAY)))
                .appendTo(consumer);
    }
}
