// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jspecify.annotations.Nullable;

/** A thing in a level: position, rotation, motion, box, synced data, tags and a name. */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double COLLISION_EPSILON = 1.0E-7;
    private static double viewScale = 1.0;
    /** The custom name, synced to the clients tracking the entity. */
    private static final EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.OPTIONAL_COMPONENT);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public boolean noPhysics;
    public boolean needsSync;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    protected boolean onGround;
    public int tickCount;
    private int remainingFireTicks;
    public double fallDistance;
    protected boolean firstTick = true;
    protected boolean wasTouchingWater;
    /**
     * noGravity, invisible, shiftKeyDown, silent and customNameVisible here, and pose below, are
     * plain fields in this stub. In the game they live in the synced entity data, so a change
     * there also reaches the clients tracking the entity; here only the custom name does.
     */
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean silent;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private @Nullable RemovalReason removalReason;
    private final @Nullable InterpolationHandler interpolation;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(Vec3.ZERO);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_CUSTOM_NAME, Optional.empty());
        defineSynchedData(builder);
        this.entityData = builder.build();
        // As in the game, after the synced data exists: makeBoundingBox overrides may read it.
        setPos(0.0, 0.0, 0.0);
        this.interpolation = createInterpolationHandler();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** Moves towards a position sent by the other side, through the interpolation handler if any. */
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        if (interpolation != null) {
            interpolation.interpolateTo(pos, yRot, xRot);
        } else {
            setPos(pos);
            setYRot(yRot % 360.0f);
            setXRot(xRot % 360.0f);
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    // --- identity ---------------------------------------------------------------------------------

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    // --- position and rotation --------------------------------------------------------------------

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    /** The block under the feet that sets friction and bounce. */
    public BlockPos getBlockPosBelowThatAffectsMyMovement() {
        // In the game this uses the supporting block tracked while the entity is on the ground,
        // when there is one. This stub always takes the block 0.500001 below the box's bottom at
        // the entity's x and z, so minY 64.0 gives block y 63.
        return BlockPos.containing(getX(), getBoundingBox().minY - 0.500001, getZ());
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition);
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    /** The position between last tick's and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
            zo + (getZ() - zo) * partialTick);
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getLightProbePosition(float partialTickTime) {
        return getEyePosition(partialTickTime);
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPosRaw(double x, double y, double z) {
        // Unlike the game, which also tells the level's entity storage about each move, this stub
        // only updates the position and the block position.
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    /** Places the entity and resets its old position, as for a teleport. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(double x, double y, double z) {
        snapTo(x, y, z, getYRot(), getXRot());
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    protected @Nullable InterpolationHandler createInterpolationHandler() {
        return null;
    }

    public @Nullable InterpolationHandler getInterpolation() {
        return interpolation;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Math.clamp(xRot % 360.0f, -90.0f, 90.0f);
        }
    }

    public float getYRot(float partialTick) {
        // The game eases yaw along the shorter way round. This stub lerps linearly, so yRotO 170
        // and yRot -170 at partial tick 0.5 give 0 instead of ±180.
        return partialTick == 1.0f ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0f ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public float getYHeadRot() {
        return 0.0f;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public float getVisualRotationYInDegrees() {
        return getYRot();
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getXRot(partialTick), getYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0f);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public boolean closerThan(Entity other, double dist) {
        return distanceToSqr(other) < dist * dist;
    }

    // --- motion and collision ---------------------------------------------------------------------

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /** The motion the server knows of, as in the game (not the distance from a start position never set). */
    public Vec3 getKnownMovement() {
        return getDeltaMovement();
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void setOnGroundWithMovement(boolean onGround, Vec3 movement) {
        // The game also records, from this movement, the block the entity stands on. This stub
        // ignores the movement and only sets the flag.
        setOnGround(onGround);
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) {
            setDeltaMovement(deltaMovement.add(0.0, -gravity, 0.0));
        }
    }

    /** Moves by {@code delta}, stopping at block collision boxes (unless noPhysics). */
    public void move(MoverType type, Vec3 delta) {
        // The mover type is ignored here. Unlike the game, there is no step-up onto low blocks, no
        // collision with other entities' shapes, and no block speed or stuck-speed factor, so only
        // block collision boxes stop the motion.
        if (noPhysics) {
            setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
            horizontalCollision = false;
            verticalCollision = false;
            return;
        }
        Vec3 allowed = collide(delta);
        if (allowed.lengthSqr() > COLLISION_EPSILON) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean blockedX = Math.abs(delta.x - allowed.x) > 1.0E-5;
        boolean blockedZ = Math.abs(delta.z - allowed.z) > 1.0E-5;
        horizontalCollision = blockedX || blockedZ;
        verticalCollision = delta.y != allowed.y;
        setOnGroundWithMovement(verticalCollision && delta.y < 0.0, allowed);
        if (onGround) {
            fallDistance = 0.0;
        } else if (allowed.y < 0.0) {
            fallDistance -= allowed.y;
        }
        if (horizontalCollision || verticalCollision) {
            Vec3 motion = getDeltaMovement();
            // Any vertical collision zeroes y motion in this stub. In the game the block landed on
            // decides, so a bouncing block such as slime can keep or reverse it.
            setDeltaMovement(blockedX ? 0.0 : motion.x, verticalCollision ? 0.0 : motion.y, blockedZ ? 0.0 : motion.z);
        }
    }

    private Vec3 collide(Vec3 delta) {
        AABB box = getBoundingBox();
        if (delta.lengthSqr() == 0.0) {
            return delta;
        }
        return collideBoundingBox(this, delta, box, level, List.of());
    }

    /** Sweeps {@code box} by {@code delta} against the level's block boxes and the given shapes, Y first. */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 delta, AABB box, Level level,
                                          List<VoxelShape> entityShapes) {
        List<VoxelShape> shapes = new ArrayList<>(entityShapes);
        // Only block boxes and the given shapes are swept against here; the game also adds the
        // world border's shape when the entity is close to it.
        for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(delta))) {
            shapes.add(shape);
        }
        return collideWithShapes(delta, box, shapes);
    }

    private static Vec3 collideWithShapes(Vec3 delta, AABB box, List<VoxelShape> shapes) {
        if (shapes.isEmpty()) {
            return delta;
        }
        Vec3 allowed = delta;
        for (Direction.Axis axis : Direction.axisStepOrder(delta)) {
            double step = delta.get(axis);
            if (step != 0.0) {
                double free = Shapes.collide(axis, box, shapes, step);
                allowed = allowed.with(axis, free);
                box = box.move(Vec3.ZERO.with(axis, free));
            }
        }
        return allowed;
    }

    /** Free distance below the box, up to {@code range}. */
    public double getAvailableSpaceBelow(double range) {
        AABB box = getBoundingBox();
        Vec3 down = collideBoundingBox(this, new Vec3(0.0, -range, 0.0), box, level, List.of());
        return -down.y;
    }

    public boolean canSimulateMovement() {
        // As in the game: a client-authoritative entity is moved by its client, not the server.
        return isLocalInstanceAuthoritative();
    }

    /** True on the side that drives this entity's movement. */
    public boolean isLocalInstanceAuthoritative() {
        return isClientAuthoritative() ? isLocalClientAuthoritative() : !level.isClientSide();
    }

    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    public boolean isClientAuthoritative() {
        return false;
    }

    protected MovementEmission getMovementEmission() {
        return MovementEmission.ALL;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isInLava() {
        // This is always false in the stub, as is isUnderWater, where the game reads fluid heights
        // updated each tick. wasTouchingWater is never set in this class, so isInWater stays false
        // unless a subclass sets it.
        return false;
    }

    public boolean isUnderWater() {
        return false;
    }

    public boolean isOnFire() {
        // This checks only the counter. The game also returns false for fire-immune entities and,
        // on clients, reads the synced burning flag.
        return remainingFireTicks > 0;
    }

    public void setRemainingFireTicks(int remainingFireTicks) {
        this.remainingFireTicks = remainingFireTicks;
    }

    // --- size and box -----------------------------------------------------------------------------

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected final AABB makeBoundingBox() {
        return makeBoundingBox(position);
    }

    protected AABB makeBoundingBox(Vec3 position) {
        return dimensions.makeBoundingBox(position);
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(getPose());
        setBoundingBox(makeBoundingBox());
    }

    public final float getBbWidth() {
        return dimensions.width();
    }

    public final float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    /** The entity render distance factor from the options. */
    public static double getViewScale() {
        return viewScale;
    }

    // --- flags ------------------------------------------------------------------------------------

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public @Nullable Entity getVehicle() {
        return null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // --- damage -----------------------------------------------------------------------------------

    /** Invulnerable entities only take damage that bypasses invulnerability, or from a creative player. */
    public final boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved() || invulnerable && !source.isCreativePlayer() && !source.bypassesInvulnerability();
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float damage);

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
        gameEvent(GameEvent.ENTITY_DIE);
    }

    // --- interaction ------------------------------------------------------------------------------

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public @Nullable ItemStack getPickResult() {
        return null;
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0f);
    }

    /** Drops {@code stack} as an item entity at this entity's position, raised by {@code yOffset}. */
    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    /** Game events (vibrations) are not simulated. */
    public void gameEvent(Holder<GameEvent> event, @Nullable Entity cause) {
    }

    public void gameEvent(Holder<GameEvent> event) {
        gameEvent(event, this);
    }

    // --- name and tags ----------------------------------------------------------------------------

    public @Nullable Component getCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).orElse(null);
    }

    public void setCustomName(@Nullable Component name) {
        entityData.set(DATA_CUSTOM_NAME, Optional.ofNullable(name));
    }

    public boolean hasCustomName() {
        return getCustomName() != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getName() {
        return hasCustomName() ? getCustomName() : getTypeName();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // --- messages ---------------------------------------------------------------------------------

    public void sendSystemMessage(Component message) {
    }

    // --- ticking and removal ----------------------------------------------------------------------

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        if (interpolation != null) {
            interpolation.interpolate();
        }
        setOldPosAndRot();
        tickCount++;
        // Burning only counts down by one per tick here. The game's base tick also deals fire
        // damage on a schedule and checks water, lava, portals and falling out of the world.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        firstTick = false;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public @Nullable RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public final void setRemoved(RemovalReason reason) {
        // Unlike the game, this does not pass the removal on to the level's entity storage, and
        // onRemoval runs only for the first reason given.
        if (removalReason == null) {
            removalReason = reason;
            onRemoval(reason);
        }
    }

    public void onRemoval(RemovalReason reason) {
    }

    // --- persistence ------------------------------------------------------------------------------

    /** Writes position, motion, rotation, flags, name, tags and the subclass's data. */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.putFloat("Yaw", getYRot());
        output.putFloat("Pitch", getXRot());
        output.putDouble("fall_distance", fallDistance);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        // The game writes the UUID as four ints and the custom name as a full text component. Here
        // both are plain strings, so name styling is lost and the saved form differs.
        output.putString("UUID", uuid.toString());
        if (hasCustomName()) {
            output.putString("CustomName", getCustomName().getString());
        }
        if (customNameVisible) {
            output.putBoolean("CustomNameVisible", true);
        }
        if (noGravity) {
            output.putBoolean("NoGravity", true);
        }
        if (silent) {
            output.putBoolean("Silent", true);
        }
        if (!tags.isEmpty()) {
            output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        }
        addAdditionalSaveData(output);
    }

    /** Saves with the type id; false for removed entities. */
    public boolean save(ValueOutput output) {
        if (isRemoved()) {
            return false;
        }
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void load(ValueInput input) {
        Vec3 pos = input.read("Pos", Vec3.CODEC).orElse(Vec3.ZERO);
        setDeltaMovement(input.read("Motion", Vec3.CODEC).orElse(Vec3.ZERO));
        setYRot(input.getFloatOr("Yaw", 0.0f));
        setXRot(input.getFloatOr("Pitch", 0.0f));
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) {
            // UUID.fromString throws IllegalArgumentException for a malformed string, which ends
            // the load before the name, flags, tags and position are applied.
            setUUID(UUID.fromString(id));
        }
        String name = input.getStringOr("CustomName", "");
        setCustomName(name.isEmpty() ? null : Component.literal(name));
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        silent = input.getBooleanOr("Silent", false);
        tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(tags::addAll);
        // Unlike the game, the position is not checked for finite values or clamped, and large
        // motion read above is not zeroed.
        setPos(pos);
        setOldPosAndRot();
        readAdditionalSaveData(input);
    }

    /** Called after a command changed this entity's saved data. */
    public void postDataManipulated() {
    }

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + uuid + " at " + position + "]";
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }

    /** Which movement effects (sounds, game events) the entity makes. */
    public enum MovementEmission {
        NONE(false, false),
        SOUNDS(true, false),
        EVENTS(false, true),
        ALL(true, true);

        private final boolean sounds;
        private final boolean events;

        MovementEmission(boolean sounds, boolean events) {
            this.sounds = sounds;
            this.events = events;
        }
    }
}
