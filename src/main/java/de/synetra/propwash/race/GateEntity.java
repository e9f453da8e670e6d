package de.synetra.propwash.race;

import de.synetra.propwash.core.ExtraCollider;
import de.synetra.propwash.core.OrientedBox;
import de.synetra.propwash.race.world.WorldCourseMarker;
import de.synetra.propwash.race.world.WorldCourses;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A gate: a sized, framed opening, possibly rotated, tilted or stood on its side. All of that
 * state rides on the entity itself, never in the item stack: break a gate and it drops its item
 * and forgets the rest. Size, facing, course and gate index live here too, synced to clients.
 */
public class GateEntity extends Entity implements ExtraCollider {

    /** "No gate index": not yet part of a course. A gate's places start at 0, so -1 is free. */
    public static final int NO_INDEX = -1;

    /** "No course": an untracked gate. */
    public static final int NO_COURSE = 0;

    /**
     * The number of ticks between registry checks in tick(), staggered by entity id.
     */
    private static final int RECONCILE_INTERVAL = 20;

    /** How far below the world floor a missed pick parks its box, so it never wins against a real hit. */
    private static final double UNREACHABLE_DEPTH = 1.0E6;

    /** How often, in ticks, the stack state is re-probed. */
    private static final int STACK_INTERVAL = 5;

    /**
     * The half-size of the probe box neighbours() builds.
     */
    private static final double NEIGHBOUR_REACH = 0.1;

    /** Half-size of the tiny box a pick resolves to; it lies right on the traced ray. */
    private static final double PICK_POINT = 0.01;

    /** Opens the 3D editor on a gate. Set by the client mod; a no-op elsewhere. */
    private static volatile Consumer<GateEntity> editor = gate -> { };

    /** The gate's stock size, as a {@link GateSize} ordinal. */
    private static final EntityDataAccessor<Byte> DATA_SIZE =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_GATE_INDEX =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COURSE =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_MOUNT =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Vector3fc> DATA_TILT =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.VECTOR3);
    /** 0 means the size standard's opening; anything else is a packed {@link GateSize custom opening}. */
    private static final EntityDataAccessor<Integer> DATA_OPENING =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.INT);
    /** What this entity is on the course: the low nibble holds the kind's ordinal, the high nibble its variant. */
    private static final EntityDataAccessor<Byte> DATA_KIND =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.BYTE);
    /** A freeform gate's encoded {@link FreeformRegion}; empty for every other kind. */
    private static final EntityDataAccessor<String> DATA_REGION =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_SIGNAL =
            SynchedEntityData.defineId(GateEntity.class, EntityDataSerializers.INT);

    /** The packed opening value that stands for the size's standard opening. */
    private static final int STANDARD_OPENING = 0;

    /**
     * Kind and variant share one byte: ordinal 3 with variant 2 packs to 3 | 2 << 4 = 0x23. Each
     * must stay within 0..15 to fit its nibble.
     */
    private static final int VARIANT_SHIFT = 4;
    private static final int KIND_MASK = 0x0F;

    // Cache of the solid shapes, rebuilt whenever anything that shapes them changed.
    private AABB @Nullable [] colliderCache;
    // The slanted parts for the oriented check; empty when the frame is axis-aligned.
    private OrientedBox @Nullable [] orientedCache;
    // Inputs of the caches above.
    private @Nullable GateTilt cacheTilt;
    private int cacheOpening = -1;
    private double cacheX, cacheY, cacheZ;
    private float cacheYaw;
    private int cacheMount = -1;
    private int cacheKind = -1;
    private @Nullable GateSize cacheSize;
    private GateStacking.@Nullable Base cacheBase;
    /** The identity this gate adopted from a datapack world course, if it came from one. */
    private @Nullable WorldCourseMarker worldCourse;
    /** Not synced: each side works out its own picture from the gates around it. */
    private boolean covered;
    private boolean supported;
    /** True while riders rest on this gate. Not synced either. */
    private boolean carrying;
    /** The entity's freeform region, decoded once per change of {@link #DATA_REGION} instead of every read. */
    private String regionText = "";
    private @Nullable FreeformRegion regionCache;
    /** Ticks left in the current flash. */
    private int pulseLeft;
    /** The target this gate is currently holding, so ending the flash can release exactly its own. */
    private @Nullable GateSignalTarget emitting;

    public GateEntity(EntityType<? extends GateEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: medium, untracked, standing and unflipped, untilted, standard opening, empty
        // region, default signal.
        builder.define(DATA_SIZE, (byte) GateSize.MEDIUM.ordinal());
        builder.define(DATA_GATE_INDEX, NO_INDEX);
        builder.define(DATA_COURSE, NO_COURSE);
        builder.define(DATA_MOUNT, (byte) GateMount.pack(GateMount.STANDING, false));
        builder.define(DATA_TILT, new Vector3f());
        builder.define(DATA_OPENING, STANDARD_OPENING);
        builder.define(DATA_KIND, (byte) 0);
        builder.define(DATA_REGION, "");
        builder.define(DATA_SIGNAL, GateSignal.DEFAULT.pack());
    }

    // --- Redstone signal -----------------------------------------------------------------------

    /** This gate's redstone behaviour: a packed field on the entity, synced like everything else about it. */
    public GateSignal signal() {
        return GateSignal.unpack(entityData.get(DATA_SIGNAL));
    }

    /** Set the behaviour. Turning it off ends a flash on the spot; shortening it cuts one short. */
    public void setSignal(GateSignal signal) {
        // On a client only the synced field changes; the pulse and the held target are adjusted on
        // the server.
        entityData.set(DATA_SIGNAL, signal.pack());
        if (level() instanceof ServerLevel level) {
            if (!signal.enabled()) {
                pulseLeft = 0;
            } else if (pulseLeft > signal.pulseTicks()) {
                pulseLeft = signal.pulseTicks();
            }
            updateEmission(level);
        }
    }

    /** Whether this gate signals at all: the signal only means something on the kinds that signal. */
    public boolean signals() {
        return kind().signals() && signal().enabled();
    }

    /** Ticks left in the current flash. */
    public int pulseLeft() {
        return pulseLeft;
    }

    /** The target this gate is holding while a flash lasts, or {@code null} once it's back to rest. */
    public @Nullable GateSignalTarget emitting() {
        return emitting;
    }

    /** The target this gate signals at: the gate itself on its own, the bottom of its stack on a tower. */
    public GateSignalTarget signalTarget() {
        GateEntity base = this;
        // On a stacked gate the target is the bottom of the column, so every gate in a tower
        // signals at the same place.
        if (inStack()) {
            List<GateEntity> column = stack();
            if (!column.isEmpty()) {
                base = column.getFirst();
            }
        }
        return GateSignalTarget.of(base.geometry());
    }

    /** Start a flash on this gate's signal target, if it signals at all. */
    public void pulse() {
        if (!(level() instanceof ServerLevel level) || isRemoved() || !signals()) {
            return;
        }
        pulseLeft = signal().pulseTicks();
        updateEmission(level);
    }

    /**
     * Bring {@link #emitting} in line with what this gate should be holding, releasing the old
     * target and holding the new one.
     */
    private void updateEmission(ServerLevel level) {
        // The target is null once the flash is over, the gate is removed or it stops signalling.
        // Equal targets return early, so a held target isn't released and re-held every tick.
        GateSignalTarget target = pulseLeft > 0 && !isRemoved() && signals() ? signalTarget() : null;
        GateSignalTarget current = emitting;
        if (Objects.equals(target, current)) {
            return;
        }
        emitting = target;
        // The old target is released before the new one is held, so this gate never holds two at
        // once.
        if (current != null) {
            GateSignals.release(level, current);
        }
        if (target != null) {
            GateSignals.hold(level, target);
            // Hold first, then register for ticking.
            GateSignals.track(this);
        }
    }

    /** Count one server tick down. True while this emitter still has anything going: time or a held target. */
    boolean signalTick(ServerLevel level) {
        // Returning false drops this emitter from ticking. A removed gate stops at once; its
        // target is released in onRemoval.
        if (isRemoved()) {
            return false;
        }
        // Only count down once the emission is in place, or when the gate no longer signals.
        if (emitting != null || !signals()) {
            // With pulseTicks 10, ten ticks of countdown run after the hold; the tick that reaches
            // 0 releases the target and returns false.
            pulseLeft = Math.max(0, pulseLeft - 1);
        }
        updateEmission(level);
        return pulseLeft > 0 || emitting != null;
    }

    /** This emitter is going away: release its target. */
    private void endEmission() {
        GateSignalTarget current = emitting;
        // The field is cleared before releasing, so this path releases a target at most once.
        emitting = null;
        if (current != null && level() instanceof ServerLevel level) {
            GateSignals.release(level, current);
        }
    }

    // --- Freeform ------------------------------------------------------------------------------

    /**
     * The freeform shape this gate carries, or {@code null} if it isn't freeform.
     * <p>
     * The decoded form is cached against the synched string, so it is only decoded again when
     * the region actually changed.
     */
    public @Nullable FreeformRegion region() {
        // The null check covers calls made before synched data exists.
        if (entityData == null || kind() != CourseElement.FREEFORM) {
            return null;
        }
        String text = entityData.get(DATA_REGION);
        // Decoding happens only when the synced string differs from the last one seen, so the same
        // string is never decoded twice in a row.
        if (!text.equals(regionText)) {
            regionText = text;
            regionCache = FreeformRegion.decode(text);
        }
        return regionCache;
    }

    public boolean freeform() {
        return region() != null;
    }

    /** The raw encoding of the freeform region, or empty for other kinds. */
    public String regionText() {
        return kind() == CourseElement.FREEFORM ? entityData.get(DATA_REGION) : "";
    }

    /** Make this gate a freeform gate with the given region and variant. */
    public void setFreeform(FreeformRegion region, int variant) {
        // The region is written before the kind, so the bounding box setKind builds already sees
        // it.
        entityData.set(DATA_REGION, region.encode());
        setKind(CourseElement.FREEFORM, variant);
        // Let the physics reach as far as the region does.
        FreeformReach.extend(FreeformReach.of(region));
        setBoundingBox(makeBoundingBox());
    }

    // --- Course kind ---------------------------------------------------------------------------

    public CourseElement kind() {
        return CourseElement.byOrdinal(entityData.get(DATA_KIND) & KIND_MASK);
    }

    /** This kind's variant; the entity always carries one valid for its kind. */
    public int variant() {
        // The byte is masked to 0..255 before the shift because a stored byte is signed: variant 8
        // packs to 0x80, which reads back as -128; shifted unmasked that gives -8, masked it gives
        // 128 >> 4 = 8.
        return kind().variant((entityData.get(DATA_KIND) & 0xFF) >> VARIANT_SHIFT);
    }

    /** True for every kind that isn't a gate. */
    public boolean element() {
        return !kind().gate();
    }

    /**
     * Set what this entity is and its variant. A kind that can't be mounted stands upright,
     * keeping only the yaw of its tilt.
     */
    public void setKind(CourseElement kind, int variant) {
        // A null kind becomes a plain GATE.
        CourseElement resolved = kind == null ? CourseElement.GATE : kind;
        entityData.set(DATA_KIND, (byte) (resolved.ordinal() | (resolved.variant(variant) << VARIANT_SHIFT)));
        // An unmountable kind is reset to standing and unflipped, and its pitch and roll are
        // zeroed.
        if (!resolved.mountable()) {
            entityData.set(DATA_MOUNT, (byte) GateMount.pack(GateMount.STANDING, false));
            GateTilt tilt = tilt();
            if (tilt.tilted()) {
                entityData.set(DATA_TILT, new Vector3f(tilt.yaw(), 0, 0));
            }
        }
        setBoundingBox(makeBoundingBox());
        ExtraCollider.extendReach(reach());
    }

    /** Change just the variant, keeping the kind. */
    public void setVariant(int variant) {
        setKind(kind(), variant);
    }

    // --- Tilt ----------------------------------------------------------------------------------

    public GateTilt tilt() {
        Vector3fc packed = entityData.get(DATA_TILT);
        return new GateTilt(packed.x(), packed.y(), packed.z());
    }

    public void setTilt(GateTilt tilt) {
        GateTilt resolved = tilt == null ? GateTilt.NONE : tilt;
        entityData.set(DATA_TILT, new Vector3f(resolved.yaw(), resolved.pitch(), resolved.roll()));
        setBoundingBox(makeBoundingBox());
        ExtraCollider.extendReach(reach());
    }

    // --- Custom opening ------------------------------------------------------------------------

    /** Whether the opening has been edited away from the size's standard. */
    public boolean customOpening() {
        return entityData.get(DATA_OPENING) != STANDARD_OPENING;
    }

    /**
     * The standard opening width: the size's inner pass for a gate, the kind's default for an
     * element, or a freeform region's width.
     */
    public double standardOpeningWidth() {
        CourseElement kind = kind();
        FreeformRegion region = region();
        if (region != null) {
            return region.width();
        }
        return kind.gate() ? size().openingWidth() : kind.defaultWidth();
    }

    /** The height counterpart of {@link #standardOpeningWidth()}. */
    public double standardOpeningHeight() {
        CourseElement kind = kind();
        FreeformRegion region = region();
        if (region != null) {
            return region.height();
        }
        return kind.gate() ? size().openingHeight() : kind.defaultHeight();
    }

    /** The opening's inner pass width: standard until it has been edited. */
    public double openingWidth() {
        int packed = entityData.get(DATA_OPENING);
        return packed == STANDARD_OPENING ? standardOpeningWidth() : GateSize.unpackOpeningWidth(packed);
    }

    public double openingHeight() {
        int packed = entityData.get(DATA_OPENING);
        return packed == STANDARD_OPENING ? standardOpeningHeight() : GateSize.unpackOpeningHeight(packed);
    }

    /** The outer width of the shape. */
    public double width() {
        CourseElement kind = kind();
        FreeformRegion region = region();
        if (region != null) {
            return region.width();
        }
        if (!kind.gate()) {
            return kind.outerWidth(openingWidth());
        }
        return customOpening() ? size().outer(openingWidth()) : size().width();
    }

    public double height() {
        CourseElement kind = kind();
        FreeformRegion region = region();
        if (region != null) {
            return region.height();
        }
        if (!kind.gate()) {
            return kind.outerHeight(openingHeight());
        }
        return customOpening() ? size().outer(openingHeight()) : size().height();
    }

    /** Set the opening, snapped. Landing on the standard clears back to it. */
    public void setOpening(double width, double height) {
        // A freeform gate's extents come from its region, so any edit is dropped.
        if (kind() == CourseElement.FREEFORM) {
            entityData.set(DATA_OPENING, STANDARD_OPENING);
            return;
        }
        double w = GateSize.snapOpening(width);
        double h = GateSize.snapOpening(height);
        // The 1e-6 tolerance absorbs floating error after snapping. A match stores
        // STANDARD_OPENING, so the gate keeps following its standard, for instance after a size
        // change, and saves no opening keys.
        boolean standard = Math.abs(w - standardOpeningWidth()) < 1e-6
                && Math.abs(h - standardOpeningHeight()) < 1e-6;
        entityData.set(DATA_OPENING, standard ? STANDARD_OPENING : GateSize.packOpening(w, h));
        setBoundingBox(makeBoundingBox());
        // Widen the collider search reach to cover this gate.
        ExtraCollider.extendReach(reach());
    }

    /** Set the opening from outer extents. */
    private void setOuter(double width, double height) {
        CourseElement kind = kind();
        if (!kind.gate()) {
            setOpening(kind.innerWidth(width), kind.innerHeight(height));
            return;
        }
        GateSize size = size();
        // For example, an outer width of 3.0 with frame 0.25 asks for an opening of 2.5 before
        // snapping.
        setOpening(width - 2 * size.frame(), height - 2 * size.frame());
    }

    /** How far this gate reaches from its position, in blocks, for the collider search. */
    public double reach() {
        CourseElement kind = kind();
        if (kind == CourseElement.FREEFORM) {
            return 8.0;
        }
        if (!kind.gate()) {
            double h = height();
            // Only a cube's width counts toward its diagonal.
            double w = kind == CourseElement.CUBE ? width() : 1.0;
            // For example, a cube 3 wide and 4 tall gives sqrt(25) + 1 = 6, raised to the floor of
            // 8.
            return Math.max(8.0, Math.sqrt(w * w + h * h) + 1.0);
        }
        if (tilt().none() && !customOpening()) {
            // An untilted gate of standard opening fits the default reach.
            return 8.0;
        }
        // A tilted or resized gate reaches its diagonal plus its height.
        double w = width();
        double h = height();
        // For example, a tilted gate 3 wide and 4 tall reaches 5 + 4 + 1 = 10; no floor of 8
        // applies on this path.
        return Math.sqrt(w * w + h * h) + h + 1.0;
    }

    public GateMount mount() {
        return GateMount.unpackMount(entityData.get(DATA_MOUNT));
    }

    public boolean flipped() {
        return GateMount.unpackFlipped(entityData.get(DATA_MOUNT));
    }

    /** Set how this gate stands and whether it is flipped. */
    public void setMount(GateMount mount, boolean flipped) {
        entityData.set(DATA_MOUNT, (byte) GateMount.pack(mount, flipped));
        setBoundingBox(makeBoundingBox());
    }

    /** Copy a full shape onto this entity in one step. */
    public void applyGeometry(GateGeometry geometry) {
        FreeformRegion region = geometry.region();
        if (region != null) {
            // The region carries the whole shape.
            setFreeform(region, geometry.variant());
            setPos(geometry.x(), geometry.y(), geometry.z());
            setBoundingBox(makeBoundingBox());
            // needsSync flags the new position for sending to clients.
            this.needsSync = true;
            return;
        }
        // Kind, mount and tilt are written before setOuter, which converts outer extents using the
        // kind, the size's frame and the standard opening.
        entityData.set(DATA_KIND, (byte) (geometry.kind().ordinal() | (geometry.variant() << VARIANT_SHIFT)));
        entityData.set(DATA_MOUNT, (byte) GateMount.pack(geometry.mount(), geometry.flipped()));
        // Copied component-wise.
        GateTilt tilt = geometry.tilt();
        entityData.set(DATA_TILT, new Vector3f(tilt.yaw(), tilt.pitch(), tilt.roll()));
        setOuter(geometry.width(), geometry.height());
        ExtraCollider.extendReach(reach());
        // Set the snapped yaw directly on the base entity.
        super.setYRot(GateGeometry.snapYaw(geometry.yawDegrees()));
        this.yRotO = getYRot();
        setPos(geometry.x(), geometry.y(), geometry.z());
        setBoundingBox(makeBoundingBox());
        this.needsSync = true;
    }

    public GateSize size() {
        return GateSize.byOrdinal(entityData.get(DATA_SIZE));
    }

    public void setSize(GateSize size) {
        entityData.set(DATA_SIZE, (byte) size.ordinal());
        refreshDimensions();
    }

    /** This gate's place on its course, or {@link #NO_INDEX} when it isn't part of one. */
    public int gateIndex() {
        return entityData.get(DATA_GATE_INDEX);
    }

    public void setGateIndex(int index) {
        // Anything below -1 clamps to NO_INDEX, so -5 becomes -1.
        entityData.set(DATA_GATE_INDEX, Math.max(NO_INDEX, index));
    }

    /** The id of the course this gate belongs to, or {@link #NO_COURSE} when untracked. */
    public int courseId() {
        return entityData.get(DATA_COURSE);
    }

    public void setCourseId(int courseId) {
        // A negative course id becomes NO_COURSE.
        entityData.set(DATA_COURSE, Math.max(NO_COURSE, courseId));
    }

    /** Claim a tracked place on a course: the course and the place on it, together. */
    public void setCourse(int courseId, int index) {
        setCourseId(courseId);
        // Without a course the gate has no place either.
        setGateIndex(courseId == NO_COURSE ? NO_INDEX : index);
    }

    /**
     * The datapack world course this gate adopted its identity from, or {@code null} for a player
     * built gate. While the registry has no course for this gate, the marker is adopted on the
     * periodic check.
     */
    public @Nullable WorldCourseMarker worldCourse() {
        return worldCourse;
    }

    /** Attach the world course identity. */
    public void setWorldCourse(@Nullable WorldCourseMarker marker) {
        this.worldCourse = marker;
    }

    /** Drop the world course identity. */
    public void clearWorldCourse() {
        this.worldCourse = null;
    }

    /** A gate counts toward a course only once it is tracked and has a place on it. */
    public boolean inCourse() {
        return courseId() != NO_COURSE && gateIndex() >= 0;
    }

    /** Where this gate points, snapped to the gate yaw grid. */
    public float facingYaw() {
        return GateGeometry.snapYaw(getYRot());
    }

    /** This gate's shape as {@link GateGeometry}, at its current position. */
    public GateGeometry geometry() {
        return geometryAt(getX(), getY(), getZ());
    }

    /** Light is probed at the geometry's centre rather than the raw entity position. */
    @Override
    public Vec3 getLightProbePosition(float partialTickTime) {
        GateGeometry geometry = geometry();
        return new Vec3(geometry.centerX(), geometry.centerY(), geometry.centerZ());
    }

    /** The gate's geometry at an arbitrary position. */
    private GateGeometry geometryAt(double x, double y, double z) {
        GateTilt tilt = tilt();
        CourseElement kind = kind();
        if (kind == CourseElement.FREEFORM) {
            // The region carries all of the shape; a default region stands in until one is known.
            FreeformRegion region = region();
            return GateGeometry.freeform(x, y, z, region == null ? FreeformRegion.single(2) : region, variant());
        }
        if (!kind.gate()) {
            // An element keeps its yaw, tilt and mount; its outer extents follow the opening.
            return GateGeometry.element(x, y, z, facingYaw(), kind, variant(),
                    width(), height(), tilt, mount());
        }
        // An untilted gate of standard opening needs only its size and mount.
        if (tilt.none() && !customOpening()) {
            return GateGeometry.of(x, y, z, facingYaw(), size(), mount(), flipped());
        }
        return GateGeometry.of(x, y, z, facingYaw(), size(), mount(), flipped(),
                width(), height(), tilt);
    }

    /** Snap the yaw onto the gate yaw grid and rebuild the bounding box if it changed. */
    @Override
    public void setYRot(float yRot) {
        float before = getYRot();
        // Non-finite values are passed through unsnapped.
        super.setYRot(Float.isFinite(yRot) ? GateGeometry.snapYaw(yRot) : yRot);
        // The rebuild is skipped before synched data exists, and when snapping leaves the yaw
        // unchanged.
        if (getYRot() != before && entityData != null) {
            // Only a real rotation change warrants rebuilding the bounding box.
            setBoundingBox(makeBoundingBox());
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // This runs whenever a synced field changes, on either side, so a client rebuilds the same
        // box and reach the server did.
        if (DATA_SIZE.equals(accessor)) {
            refreshDimensions();
        } else if (DATA_MOUNT.equals(accessor)) {
            setBoundingBox(makeBoundingBox());
        } else if (DATA_TILT.equals(accessor) || DATA_OPENING.equals(accessor) || DATA_KIND.equals(accessor)) {
            setBoundingBox(makeBoundingBox());
            ExtraCollider.extendReach(reach());
        } else if (DATA_REGION.equals(accessor)) {
            FreeformRegion region = region();
            if (region != null) {
                FreeformReach.extend(FreeformReach.of(region));
            }
            setBoundingBox(makeBoundingBox());
        }
    }

    /** The size's stock dimensions. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size().dimensions();
    }

    /**
     * The bounding box for a position: the exact box for an upright standard gate, the bounds of
     * the geometry for every other shape.
     */
    @Override
    protected AABB makeBoundingBox(Vec3 position) {
        // The null checks cover calls made before synched data exists.
        GateMount mount = entityData == null ? GateMount.STANDING : mount();
        boolean element = entityData != null && element();
        if (element || mount != GateMount.STANDING || (entityData != null && (!tilt().none() || customOpening()))) {
            // A one-element array, because the bounds callback can only write through an
            // effectively final holder.
            AABB[] out = new AABB[1];
            geometryAt(position.x(), position.y(), position.z()).bounds((minX, minY, minZ, maxX, maxY, maxZ) ->
                    out[0] = new AABB(minX, minY, minZ, maxX, maxY, maxZ));
            return out[0];
        }
        // An upright standard gate keeps its exact box.
        GateGeometry geometry = GateGeometry.of(position.x(), position.y(), position.z(),
                facingYaw(), size());
        double ex = geometry.halfExtentX();
        double ez = geometry.halfExtentZ();
        // The standard box is centred on x and z and rises from the entity's y, the gate's bottom.
        return new AABB(position.x() - ex, position.y(), position.z() - ez,
                position.x() + ex, position.y() + geometry.height(), position.z() + ez);
    }

    /** True when the gate has slanted collision parts. */
    public boolean oriented() {
        // colliders() is called for its side effect of rebuilding orientedCache.
        colliders();
        return orientedCache != null && orientedCache.length > 0;
    }

    /** The solid shapes of this gate, cached until anything that shapes them changes. */
    public AABB[] colliders() {
        // The cache is keyed on every input read here. Tilt is compared with equals because tilt()
        // builds a new object on each call; size and base are compared by reference. A null
        // colliderCache forces the first build regardless of the -1 sentinels.
        double x = getX(), y = getY(), z = getZ();
        float yaw = facingYaw();
        GateSize size = size();
        GateStacking.Base base = base();
        int mount = entityData.get(DATA_MOUNT);
        GateTilt tilt = tilt();
        int opening = entityData.get(DATA_OPENING);
        int kind = entityData.get(DATA_KIND);
        // Unchanged inputs, unchanged shape.
        if (colliderCache == null || x != cacheX || y != cacheY || z != cacheZ || yaw != cacheYaw
                || size != cacheSize || base != cacheBase || mount != cacheMount || !tilt.equals(cacheTilt)
                || opening != cacheOpening || kind != cacheKind) {
            List<AABB> boxes = new ArrayList<>(6);
            GateGeometry geometry = geometryAt(x, y, z);
            geometry.boxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                    boxes.add(new AABB(minX, minY, minZ, maxX, maxY, maxZ)), base);
            List<OrientedBox> oriented = new ArrayList<>(6);
            if (!geometry.alignedFrame()) {
                // Only a frame that isn't axis-aligned needs the slanted parts.
                geometry.parts(oriented::add, base);
            }
            AABB[] out = boxes.toArray(new AABB[0]);
            colliderCache = out;
            orientedCache = oriented.toArray(new OrientedBox[0]);
            cacheX = x;
            cacheY = y;
            cacheZ = z;
            cacheYaw = yaw;
            cacheSize = size;
            cacheBase = base;
            cacheMount = mount;
            cacheTilt = tilt;
            cacheOpening = opening;
            cacheKind = kind;
        }
        return colliderCache;
    }

    /** The slanted solid parts; empty when the frame is axis-aligned. */
    public OrientedBox[] orientedColliders() {
        colliders();
        OrientedBox[] cached = orientedCache;
        return cached == null ? new OrientedBox[0] : cached;
    }

// -- Our interactions with entity collision ---------------------------------------------------------------------

    /** Adds the colliders that intersect the query. */
    @Override
    public void collectColliders(AABB query, List<AABB> out) {
        for (AABB box : colliders()) {
            if (box.intersects(query)) {
                out.add(box);
            }
        }
    }

    /** Splits the parts that touch the query into aligned boxes and slanted parts. */
    @Override
    public void collectOrientedColliders(AABB query, List<AABB> aligned, List<OrientedBox> oriented) {
        OrientedBox[] parts = orientedColliders();
        // Without slanted parts every collider is an axis-aligned box.
        if (parts.length == 0) {
            collectColliders(query, aligned);
            return;
        }
        for (OrientedBox part : parts) {
            if (part.aligned()) {
                // Axis-aligned parts go in as plain boxes.
                AABB box = new AABB(part.minX(), part.minY(), part.minZ(),
                        part.maxX(), part.maxY(), part.maxZ());
                if (box.intersects(query)) {
                    aligned.add(box);
                }
            } else if (part.maxX() > query.minX && part.minX() < query.maxX
                    && part.maxY() > query.minY && part.minY() < query.maxY
                    && part.maxZ() > query.minZ && part.minZ() < query.maxZ) {
                // Slanted parts are admitted when their outer bounds overlap the query, using
                // strict inequalities, so merely touching faces don't count; the exact test is
                // left to whoever reads the oriented list.
                oriented.add(part);
            }
        }
    }

    /** Not solid to vanilla movement; collision goes through the colliders instead. */
    @Override
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return false;
    }

    // -- Picking and immunity --------------------------------------------------------------------

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    /** Explosions never affect gates. */
    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    /** Gates don't set off block triggers. */
    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    /**
     * The box a pick ray resolves to. A freeform gate only resolves for a picker who may pick it;
     * every other gate resolves against its colliders.
     */
    public AABB pickBox(Vec3 from, Vec3 to, @Nullable Entity picker) {
        if (kind() == CourseElement.FREEFORM) {
            return pickFreeform(from, to, picker);
        }
        return pickBox(from, to);
    }

    /** Whether a picker can pick freeform gates. */
    public static boolean picksFreeform(@Nullable Entity picker) {
        // Non-players never pick freeform gates.
        if (!(picker instanceof Player player)) {
            return false;
        }
        // A course tool in either hand always picks.
        if (CourseToolItem.isCourseTool(player.getMainHandItem())
                || CourseToolItem.isCourseTool(player.getOffhandItem())) {
            return true;
        }
        // A freeform gate item picks while crouching.
        return player.isShiftKeyDown()
                && (player.getMainHandItem().getItem() instanceof FreeformGateItem
                || player.getOffhandItem().getItem() instanceof FreeformGateItem);
    }

    /**
     * Resolves a pick at the point where the ray crosses the freeform passage, or parks it out of
     * reach when the picker may not pick or the ray misses.
     */
    private AABB pickFreeform(Vec3 from, Vec3 to, @Nullable Entity picker) {
        if (picksFreeform(picker)) {
            GateGeometry geometry = geometry();
            // A freeform geometry's first stage is its passage. crossing returns a negative t on a
            // miss, and t is a fraction along from to to.
            Passage passage = geometry.stages().getFirst();
            // Try one side of the passage first, then the other.
            double t = passage.crossing(from.x, from.y, from.z, to.x, to.y, to.z, true);
            if (t < 0.0) {
                t = passage.crossing(from.x, from.y, from.z, to.x, to.y, to.z, false);
            }
            if (t >= 0.0) {
                Vec3 hit = from.lerp(to, t);
                return new AABB(hit.x - PICK_POINT, hit.y - PICK_POINT, hit.z - PICK_POINT,
                        hit.x + PICK_POINT, hit.y + PICK_POINT, hit.z + PICK_POINT);
            }
        }
        // The parked box is a single point a million blocks below the world's minimum height, so
        // any real hit lies nearer along the ray.
        double below = level().getMinY() - UNREACHABLE_DEPTH;
        return new AABB(getX(), below, getZ(), getX(), below, getZ());
    }

    /**
     * The collider a ray picks: the one containing its start, else the nearest hit. A ray that
     * misses every collider gets a box parked far below the world.
     */
    public AABB pickBox(Vec3 from, Vec3 to) {
        OrientedBox[] parts = orientedColliders();
        if (parts.length > 0) {
            return pickOriented(parts, from, to);
        }
        AABB best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB box : colliders()) {
            // A start inside a collider wins at once; otherwise the nearest clip wins by squared
            // distance.
            if (box.contains(from)) {
                return box;
            }
            Optional<Vec3> hit = box.clip(from, to);
            if (hit.isPresent()) {
                double distance = hit.get().distanceToSqr(from);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = box;
                }
            }
        }
        if (best != null) {
            return best;
        }
        double below = level().getMinY() - UNREACHABLE_DEPTH;
        return new AABB(getX(), below, getZ(), getX(), below, getZ());
    }

    /**
     * Ray against the slanted parts: a tiny box just past the nearest hit, or one parked out of
     * reach when nothing is hit.
     */
    private AABB pickOriented(OrientedBox[] parts, Vec3 from, Vec3 to) {
        double best = Double.MAX_VALUE;
        for (OrientedBox part : parts) {
            // A start inside a slanted part resolves to a box around the start itself.
            if (part.contains(from.x, from.y, from.z)) {
                return new AABB(from.x - PICK_POINT, from.y - PICK_POINT, from.z - PICK_POINT,
                        from.x + PICK_POINT, from.y + PICK_POINT, from.z + PICK_POINT);
            }
            double t = part.clip(from.x, from.y, from.z, to.x, to.y, to.z);
            if (t >= 0 && t < best) {
                best = t;
            }
        }
        // best stays at MAX_VALUE when nothing is hit, and a t above 1 lies past the ray's end, so
        // both fall through to the parked box.
        if (best <= 1.0) {
            Vec3 hit = from.lerp(to, best);
            // Nudge the point a small step further along the ray, into the hit part.
            Vec3 back = to.subtract(from).normalize().scale(PICK_POINT);
            // For example, a ray along +x hitting at x = 5 centres the box at x = 5.01.
            Vec3 center = hit.add(back);
            return new AABB(center.x - PICK_POINT, center.y - PICK_POINT, center.z - PICK_POINT,
                    center.x + PICK_POINT, center.y + PICK_POINT, center.z + PICK_POINT);
        }
        // Nothing hit within the ray.
        double below = level().getMinY() - UNREACHABLE_DEPTH;
        return new AABB(getX(), below, getZ(), getX(), below, getZ());
    }

    /** Hand back the matching item for middle-click: kind and size survive, the rest comes back standard. */
    @Override
    public @Nullable ItemStack getPickResult() {
        // This returns null when the kind and size have no matching item.
        return RaceModule.item(kind(), size())
                .map(ItemStack::new)
                .orElse(null);
    }

    // --- Stacking: what this gate rests on, and what rests on it --------------------------------

    /** True while another gate is seated on this one. */
    public boolean covered() {
        return covered;
    }

    /** True while this gate rests on another. */
    public boolean supported() {
        return supported;
    }

    /** The ends the frame shows for this gate, from its kind, mount, tilt and stack state. */
    public GateStacking.Base base() {
        // Poles decide their own ends.
        if (kind() == CourseElement.GATE_POLE) {
            return GatePoles.base(mount(), supported);
        }
        // Elements always show mounted ends.
        if (element()) {
            return GateStacking.Base.MOUNTED;
        }
        GateMount mount = mount();
        if (tilt().tilted()) {
            // A tilted gate never joins a stack.
            return GateStacking.Base.MOUNTED;
        }
        if (!mount.stackable()) {
            // A mount that can't stack has fixed ends.
            return mount.base();
        }
        return GateStacking.Base.of(supported, covered);
    }

    /** True for an upright, untilted gate whose mount can stack. */
    public boolean stackable() {
        return !element() && mount().stackable() && !tilt().tilted();
    }

    /** True while this gate is part of a vertical column: covered, supported, or carrying a rider. */
    public boolean inStack() {
        // && binds tighter than ||, so carrying counts on its own, even for a gate that can't
        // stack.
        return stackable() && (covered || supported) || carrying;
    }

    /** True while this gate carries pole riders. */
    public boolean carrying() {
        return carrying;
    }

    /** Recompute {@link #covered()}, {@link #supported()} and {@link #carrying()} from the gates around this one. */
    public void refreshStack() {
        if (kind() == CourseElement.GATE_POLE) {
            covered = false;
            // A pole is supported through its pole link, not by probing the gate below.
            supported = GatePoleLinks.support(this) != null;
            carrying = !GatePoleLinks.riders(this).isEmpty();
            return;
        }
        if (!stackable()) {
            covered = false;
            supported = false;
            // Only a gate kind carries riders here.
            carrying = kind().gate() && !GatePoleLinks.riders(this).isEmpty();
            return;
        }
        covered = gateAbove() != null;
        supported = gateBelow() != null;
        // A covered gate doesn't count as carrying.
        carrying = !covered && !GatePoleLinks.riders(this).isEmpty();
    }

    /** Re-derive the facts for the whole local column. */
    public void refreshColumn() {
        for (GateEntity gate : stack()) {
            gate.refreshStack();
        }
    }

    /** Gates whose box reaches the probe point at this gate's x and z, ourselves excluded. */
    private List<GateEntity> neighbours(double y) {
        double x = getX(), z = getZ();
        // The probe is a 0.2-block cube around the point, so only gates whose box crosses this
        // gate's vertical axis at that height are found.
        AABB area = new AABB(x - NEIGHBOUR_REACH, y - NEIGHBOUR_REACH, z - NEIGHBOUR_REACH,
                x + NEIGHBOUR_REACH, y + NEIGHBOUR_REACH, z + NEIGHBOUR_REACH);
        return level().getEntitiesOfClass(GateEntity.class, area,
                e -> e != this && !e.isRemoved());
    }

    /** The gate seated on this one's top, if any. */
    public @Nullable GateEntity gateAbove() {
        GateGeometry own = geometry();
        // The probe sits at this gate's seat, and the other gate must rest on this one.
        for (GateEntity other : neighbours(GateStacking.seat(own))) {
            if (GateStacking.restsOn(other.geometry(), own)) {
                return other;
            }
        }
        return null;
    }

    /** The gate this one rests on, if any. */
    public @Nullable GateEntity gateBelow() {
        GateGeometry own = geometry();
        // The probe sits at this gate's base, and this gate must rest on the other.
        for (GateEntity other : neighbours(own.y())) {
            if (GateStacking.restsOn(own, other.geometry())) {
                return other;
            }
        }
        return null;
    }

    // --- Columns ---------------------------------------------------------------------------------

    /**
     * The stack this gate belongs to, bottom first: found by descending to the base and ascending
     * from there, at most eight gates either way.
     */
    public List<GateEntity> stack() {
        // The descent takes at most eight steps and stops if it comes back to this gate, so a loop
        // can't spin forever. With a tower of ten and this gate on top, the descent stops on the
        // second gate and the ascent collects eight without reaching this one, so the result
        // collapses to this gate alone.
        GateEntity bottom = this;
        for (int guard = 0; guard < 8; guard++) {
            GateEntity below = bottom.gateBelow();
            if (below == null || below == this) {
                break;
            }
            bottom = below;
        }
        List<GateEntity> column = new ArrayList<>();
        for (GateEntity current = bottom; current != null && !column.contains(current)
                && column.size() < 8; current = current.gateAbove()) {
            column.add(current);
        }
        // A degenerate column that never reaches us collapses to ourselves rather than omitting us.
        if (!column.contains(this)) {
            column.clear();
            column.add(this);
        }
        return column;
    }

    // --- Breaking ---------------------------------------------------------------------------------

    /** Drop the gates above this one into the gap it leaves. */
    private void settleAbove(ServerLevel level) {
        GateEntity above = gateAbove();
        // Supports start at this gate's own base, so the first gate above drops into exactly its
        // place.
        double support = getY();
        List<GateEntity> moved = new ArrayList<>();
        while (above != null && !moved.contains(above) && moved.size() < 8) {
            // The next gate is found before the move, because after the drop its seat is searched
            // from the lower position and it would be missed.
            GateEntity next = above.gateAbove();
            above.dropTo(support);
            moved.add(above);
            // Each gate overlaps the one below it by its frame.
            support += above.size().height() - above.size().frame();
            above = next;
        }
        // Stack facts are refreshed only after every gate has moved, so none probes its neighbours
        // halfway through the settle.
        for (GateEntity gate : moved) {
            gate.refreshStack();
        }
        // The gate below has lost its cover too.
        GateEntity below = gateBelow();
        if (below != null) {
            below.refreshStack();
        }
        if (!moved.isEmpty()) {
            level.playSound(null, getX(), support, getZ(), SoundEvents.ARMOR_STAND_FALL,
                    SoundSource.NEUTRAL, 1.0F, 0.9F);
        }
    }

    /** Set a gate down at a specific height, carrying whatever rides on it. */
    private void dropTo(double y) {
        // Pick the riders up before the move and carry them along after.
        List<GateEntity> riders = GatePoleLinks.riders(this);
        // Riders move by the same delta and carry their own riders in turn. Dropping from y 70 to
        // 67.25 moves each rider down 2.75.
        double delta = y - getY();
        setPos(getX(), y, getZ());
        this.needsSync = true;
        CourseRegistry registry = CourseRegistry.get();
        // Only a gate the registry tracks is reconciled after the move.
        if (registry != null && registry.courseOf(getUUID()) != NO_COURSE) {
            registry.reconcile(this);
        }
        for (GateEntity rider : riders) {
            rider.dropTo(rider.getY() + delta);
        }
    }

    /** Let the client mod hook in the 3D editor. */
    public static void setEditor(Consumer<GateEntity> opener) {
        editor = opener;
    }

    /**
     * Secondary use with a gate item or course tool opens the editor; a gate item otherwise stacks
     * onto this gate, and dyeing and the course tool get their turn after that.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        ItemStack stack = player.getItemInHand(hand);
        boolean tool = stack.getItem() instanceof GateItem || stack.getItem() instanceof CourseToolItem;
        // This is checked first, so secondary use with a gate item opens the editor instead of
        // stacking. The editor opens on the client, and both sides report SUCCESS.
        if (tool && player.isSecondaryUseActive()) {
            if (level().isClientSide()) {
                editor.accept(this);
            }
            return InteractionResult.SUCCESS;
        }
        if (stack.getItem() instanceof GateItem gateItem) {
            return gateItem.stackOn(this, player, stack, location);
        }
        if (GatePoleLinks.dye(this, player, stack)) {
            return InteractionResult.SUCCESS;
        }
        // The course tool acts on the server only.
        if (stack.getItem() instanceof CourseToolItem) {
            if (player instanceof ServerPlayer serverPlayer) {
                CourseToolItem.useOnGate(stack, serverPlayer, this);
            }
            return InteractionResult.SUCCESS;
        }
        return super.interact(player, hand, location);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Only a building player's own direct hit can break a gate.
        if (isRemoved() || isInvulnerableToBase(source)) {
            return false;
        }
        // The direct entity must be the player, so projectiles and other indirect hits never break
        // a gate.
        if (!(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player || !player.mayBuild()) {
            return false;
        }
        // Breaking takes a crouch or a course tool in the main hand.
        if (!player.isShiftKeyDown() && !CourseToolItem.isCourseTool(player.getMainHandItem())) {
            player.sendOverlayMessage(Component.translatable("propwash.race.gate.break_hint"));
            return false;
        }
        // Only those who may edit the course can break its gates.
        CourseRegistry registry = CourseRegistry.get();
        CourseRegistry.Course course = registry == null ? null
                : registry.course(registry.courseOf(getUUID()));
        if (course != null && !CourseRegistry.canEdit(player, course)) {
            player.sendOverlayMessage(Component.translatable(
                    "propwash.race.tool.not_owner", course.id, CourseRegistry.ownerName(course))
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // A player with infinite materials gets no drop.
        if (!player.hasInfiniteMaterials()) {
            RaceModule.item(kind(), size()).ifPresent(item ->
                    spawnAtLocation(level, new ItemStack(item)));
        }
        GatePoleLinks.detach(this, player);
        level.playSound(null, getX(), getY() + 0.5, getZ(), SoundEvents.ARMOR_STAND_BREAK,
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        gameEvent(GameEvent.ENTITY_DIE, player);
        kill(level);
        return true;
    }

    // --- Ticking & persistence --------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // First pass on load, then inexpensive periodic revalidation.
        if (tickCount <= 1 || (tickCount + getId()) % STACK_INTERVAL == 0) {
            // Adding the entity id staggers gates over the five-tick cycle. Id 7 refreshes at
            // tickCount 3, 8, 13 and so on, so neighbouring gates don't all probe on the same
            // tick.
            refreshStack();
        }
        // Server only; client gates never register as emitters.
        if (pulseLeft > 0 && emitting == null && !level().isClientSide()) {
            // A flash without an emission (such as one read from a save) gets tracked so it can end.
            GateSignals.track(this);
        }
        if (level().isClientSide()) {
            return;
        }
        // The same stagger over twenty ticks: id 7 checks at tickCount 13, 33, 53.
        if ((tickCount + getId()) % RECONCILE_INTERVAL != 0) {
            return;
        }
        CourseRegistry registry = CourseRegistry.get();
        if (registry == null) {
            return;
        }
        WorldCourseMarker marker = worldCourse;
        // The marker is only adopted while the registry has no course for this UUID; once bound,
        // the gate is reconciled instead.
        if (marker != null && registry.courseOf(getUUID()) == NO_COURSE) {
            // An unbound gate with a world course marker adopts that course.
            WorldCourses.adopt(registry, this, marker);
        } else {
            registry.reconcile(this);
        }
    }

    @Override
    public void onRemoval(Entity.RemovalReason reason) {
        super.onRemoval(reason);
        // Release any held signal target.
        endEmission();
        // A removal that doesn't destroy keeps pole links, the column above and the registry
        // entry; the held signal is still released above.
        if (!(level() instanceof ServerLevel level) || !reason.shouldDestroy()) {
            // Only a gate destroyed on the server unlinks and settles its column.
            return;
        }
        GatePoleLinks.detach(this, null);
        // The column settles over the gap.
        settleAbove(level);
        CourseRegistry registry = CourseRegistry.get();
        if (registry != null) {
            registry.gateDestroyed(this);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Size and kind are read first, because the standard opening, the reach and the opening
        // fallbacks below all depend on them.
        input.read("Size", GateSize.CODEC).ifPresent(this::setSize);
        CourseElement kind = CourseElement.byKey(input.getStringOr("Kind", CourseElement.GATE.key()));
        // The saved variant goes through kind.variant, so the entity keeps one that is valid for
        // its kind.
        entityData.set(DATA_KIND, (byte) (kind.ordinal() | (kind.variant(input.getIntOr("Variant", 0)) << VARIANT_SHIFT)));
        if (kind == CourseElement.FREEFORM) {
            FreeformRegion region = FreeformRegion.decode(input.getStringOr("Region", ""));
            // A missing or undecodable region falls back to FreeformRegion.single(2), both for the
            // data and for the reach.
            entityData.set(DATA_REGION, (region == null ? FreeformRegion.single(2) : region).encode());
            FreeformReach.extend(FreeformReach.of(region == null ? FreeformRegion.single(2) : region));
        }
        // Negative saved values clamp to NO_INDEX and NO_COURSE.
        setGateIndex(input.getIntOr("GateIndex", NO_INDEX));
        setCourseId(input.getIntOr("Course", NO_COURSE));
        worldCourse = input.read("WorldCourse", WorldCourseMarker.CODEC).orElse(null);
        GateMount mount = input.read("Mount", GateMount.CODEC).orElse(GateMount.STANDING);
        entityData.set(DATA_MOUNT, (byte) GateMount.pack(mount, input.getBooleanOr("Flipped", false)));
        GateTilt tilt = input.read("Tilt", GateTilt.CODEC).orElse(GateTilt.NONE);
        entityData.set(DATA_TILT, new Vector3f(tilt.yaw(), tilt.pitch(), tilt.roll()));
        // Reach is widened once the kind and tilt are known; setOpening widens it again for its
        // own extents.
        ExtraCollider.extendReach(reach());
        // A gate saved at its standard opening has no opening keys, and these fallbacks equal the
        // standard, so setOpening stores STANDARD_OPENING again.
        double width = input.getDoubleOr("OpeningWidth", standardOpeningWidth());
        double height = input.getDoubleOr("OpeningHeight", standardOpeningHeight());
        // setOpening ignores the opening on a freeform gate.
        setOpening(width, height);
        setBoundingBox(makeBoundingBox());
        // Missing keys fall back to the defaults.
        GateSignal signal = new GateSignal(
                input.getBooleanOr("RedstoneSignal", GateSignal.DEFAULT.enabled()),
                input.getIntOr("PulseTicks", 10),
                input.getBooleanOr("SignalRaceOnly", false));
        // For example, a save with SignalPulse 15 and PulseTicks 10 resumes with 10 ticks left,
        // and a disabled signal resumes with none.
        entityData.set(DATA_SIGNAL, signal.pack());
        // A flash in progress resumes, capped at the pulse length.
        pulseLeft = signal.enabled() ? Math.clamp(input.getIntOr("SignalPulse", 0), 0, signal.pulseTicks()) : 0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Position and yaw are saved by vanilla.
        output.store("Size", GateSize.CODEC, size());
        CourseElement kind = kind();
        // Omitted for plain gates.
        if (!kind.gate()) {
            // Only non-gate kinds store Kind and Variant; a save without them reads back as
            // CourseElement.GATE with variant 0.
            output.putString("Kind", kind.key());
            output.putInt("Variant", variant());
        }
        if (kind == CourseElement.FREEFORM) {
            output.putString("Region", entityData.get(DATA_REGION));
        }
        output.putInt("GateIndex", gateIndex());
        output.putInt("Course", courseId());
        // storeNullable drops the key entirely when there is no marker.
        output.storeNullable("WorldCourse", WorldCourseMarker.CODEC, worldCourse);
        output.store("Mount", GateMount.CODEC, mount());
        output.putBoolean("Flipped", flipped());
        // Omitted when untilted.
        GateTilt tilt = tilt();
        if (!tilt.none()) {
            output.store("Tilt", GateTilt.CODEC, tilt);
        }
        // Omitted at the standard opening.
        if (customOpening()) {
            output.putDouble("OpeningWidth", openingWidth());
            output.putDouble("OpeningHeight", openingHeight());
        }
        // Omitted at the default; a running flash is saved too.
        GateSignal signal = signal();
        // The signal keys are written all together or not at all, and each read fallback stands in
        // for a skipped key.
        if (!signal.equals(GateSignal.DEFAULT)) {
            output.putBoolean("RedstoneSignal", signal.enabled());
            output.putInt("PulseTicks", signal.pulseTicks());
            output.putBoolean("SignalRaceOnly", signal.raceOnly());
        }
        // SignalPulse is written on its own, since a flash can run on a default signal.
        if (pulseLeft > 0) {
            output.putInt("SignalPulse", pulseLeft);
        }
    }
}
