package de.synetra.propwash.drone.client.trail;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.synetra.propwash.Constants;
import de.synetra.propwash.compat.flashback.client.ReplayView;
import de.synetra.propwash.compat.iris.client.IrisCompat;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.render.DroneRenderConfig;
import de.synetra.propwash.drone.client.render.DroneRenderResources;
import de.synetra.propwash.drone.client.render.QuadcopterRenderer;
import de.synetra.propwash.drone.led.DroneLeds;
import de.synetra.propwash.drone.led.LedColor;
import de.synetra.propwash.drone.led.LedMode;
import de.synetra.propwash.drone.led.LedSettings;
import de.synetra.propwash.drone.trail.TrailBuffer;
import de.synetra.propwash.drone.trail.TrailColor;
import de.synetra.propwash.drone.trail.TrailEmitter;
import de.synetra.propwash.drone.trail.TrailModel;
import de.synetra.propwash.mixin.drone.client.RenderTypeAccessor;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Draws the contrail ribbons: per trail a camera-facing strip of quads, in two widths (a wide
 * halo and a narrow core).
 *
 * <p>Trails are submitted as one custom geometry node from the world geometry hook and are
 * built in camera-relative coordinates. Nothing is submitted during a shadow pass.
 *
 * <p>The sample recording comes from {@code de.synetra.propwash.drone.trail}. This class owns
 * the GPU side: a translucent pipeline, one render type with the white texture, and the
 * vertex emission.
 */
public final class TrailRenderer {

    /** Drone ticks between re-reads of a drone's trail colour. */
    private static final int COLOR_REFRESH_TICKS = 20;

    /** The Iris shader program the trail pipeline is assigned to. */
    private static final String IRIS_PROGRAM = "ENTITIES_TRANSLUCENT";

    /** The Iris shadow-pass program the trail pipeline is assigned to. */
    private static final String IRIS_SHADOW_PROGRAM = "SHADOW_ENTITIES";

    /**
     * The trail pipeline: entity vertex and fragment shader, entity vertex format, one
     * sampler, translucent blending and no depth writes. Emissive, without overlay and
     * without cardinal lighting.
     */
    static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Constants.id("pipeline/drone_trail"))
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withShaderDefine("EMISSIVE")
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /** Ribbon base widths, minimum angular widths and peak alphas for core and halo. */
    private static final float CORE_WIDTH = 0.03F;
    private static final double CORE_MIN_ANGLE = 0.0014;
    private static final float HALO_WIDTH = 0.08F;
    private static final double HALO_MIN_ANGLE = 0.0036;
    private static final float HALO_ALPHA = 0.45F;
    /** The core is more alpha, less area than the halo. */
    private static final float CORE_ALPHA = 0.9F;

    /** How far below the drone's bounding box the ground probe reaches, in blocks. */
    private static final double GROUND_PROBE = 0.35D;

    /** Spine points per ribbon: the recorded samples plus the live head. */
    private static final int POINTS = 100 + 1;
    /**
     * The 65th armed drone gets no slot; each refusal is counted in refusedForCap.
     */
    private static final int MAX_TRAILS = 64;

    private static final Trail[] TRAILS = new Trail[MAX_TRAILS];

    // One scratch set, rewritten for every ribbon: sized to the longest spine.
    private static final float[] PX = new float[POINTS];
    private static final float[] PY = new float[POINTS];
    private static final float[] PZ = new float[POINTS];
    private static final float[] SX = new float[POINTS];
    private static final float[] SY = new float[POINTS];
    private static final float[] SZ = new float[POINTS];
    private static final float[] DIST = new float[POINTS];
    private static final float[] FRESH = new float[POINTS];
    private static final float[] VIS = new float[POINTS];

    private static final BlockPos.MutableBlockPos PROBE = new BlockPos.MutableBlockPos();
    private static final SubmitNodeCollector.CustomGeometryRenderer GEOMETRY = TrailRenderer::emit;

    private static @Nullable RenderType type;

    /** Client ticks counted while a level runs unpaused - the clock every emitter measures in. */
    private static long clockTicks;
    /**
     * Number of slots that are not free. Kept equal to claims minus releases; find and submit bail
     * out early at 0.
     */
    private static int used;

    private static double camX;
    private static double camY;
    private static double camZ;
    /**
     * In seconds: clockTicks plus the partial tick, over 20. For example, 200 ticks and partial
     * 0.5 give 10.025.
     */
    private static double frameTime;
    private static double frameRange;

    // Diagnostic counters. Reset only by a fresh process.
    private static long framesSubmitted;
    private static long shadowPassCalls;
    private static long refusedForCap;
    private static int lastTrailsDrawn;
    private static int lastQuads;

    private TrailRenderer() {
    }

    /** One recorder per drone slot. */
    private static final class Trail {

        /**
         * Holds up to 100 samples, so POINTS needs 100 plus one for the head.
         */
        private final TrailEmitter emitter = new TrailEmitter(100);

        /** The drone that owns the slot; {@code null} once it is gone and only its trail remains. */
        private @Nullable QuadcopterEntity drone;
        /**
         * -1 marks a free slot. A fading slot keeps its id after its drone is gone.
         */
        private int entityId = -1;

        /** Trail colour and its halo, refreshed on a budget - see {@link #COLOR_REFRESH_TICKS}. */
        private int color;
        private int halo;
        /**
         * Starts at the limit so the first tick reads the colour: ++ gives 21, which is at least
         * 20.
         */
        private int colorAge = COLOR_REFRESH_TICKS;

        /** Whether the drone stood on ground at its last tick. */
        private boolean groundBelow;

        /** Whether the trail takes part in this frame's draw. */
        private boolean visible;

        /** Whether this frame's interpolated drone position ends the spine. */
        private boolean head;
        private double headX;
        private double headY;
        private double headZ;

        /** Spine length drawn last frame. */
        private int pointsDrawn;

        private boolean free() {
            return entityId < 0;
        }

        private void release() {
            emitter.reset();
            drone = null;
            entityId = -1;
            // So the next claimant reads its colour on its first tick.
            colorAge = COLOR_REFRESH_TICKS;
            groundBelow = false;
            visible = false;
            head = false;
            pointsDrawn = 0;
        }
    }

    /**
     * Whether trails exist at all for the local player right now: the rule must allow them
     * and the player must have them switched on.
     */
    public static boolean active() {
        return TrailClient.ruleOn() && TrailConfig.get().enabled;
    }

    /**
     * Called every client tick for every drone. Keeps the slot's drone, ground state and
     * colour current, and claims a slot for an armed drone that has none.
     */
    static void onDroneTick(QuadcopterEntity drone) {
        // No claims while inactive; onClientTick drops the existing slots.
        if (!active()) {
            return;
        }

        Trail trail = find(drone.getId());
        if (trail == null) {
            // Only an armed drone claims a new slot.
            if (!drone.isArmed()) {
                return;
            }
            trail = claim(drone);
            if (trail == null) {
                return;
            }
        }

        trail.drone = drone;
        trail.groundBelow = groundBelow(drone);

        // With 20, the LED and paint lookup runs once every 20 drone ticks, not every tick.
        if (++trail.colorAge >= COLOR_REFRESH_TICKS) {
            trail.colorAge = 0;
            trail.color = colorOf(drone);
            trail.halo = TrailColor.halo(trail.color);
        }
    }

    static void onClientTick(Minecraft client) {
        final ClientLevel level = client.level;
        // The clock stands still while paused, without a level or with a frozen tick rate. Sample
        // ages stop with it, so trails do not fade then.
        if (level != null && !client.isPaused() && level.tickRateManager().runsNormally()) {
            clockTicks++;
        }

        if (used == 0) {
            return;
        }

        // Switching trails off or leaving the level drops all recordings at once instead of
        // letting them fade.
        if (!active() || client.level == null) {
            reset();
            return;
        }

        final ClientLevel world = client.level;
        for (final Trail trail : TRAILS) {
            if (trail == null || trail.free()) {
                continue;
            }

            final QuadcopterEntity drone = trail.drone;
            final boolean actorGone = drone == null
                    || drone.isRemoved()
                    || drone.level() != world;
            if (actorGone) {
                trail.drone = null;
            }

            // A slot whose drone is gone or disarmed frees once its last sample has faded.
            if ((actorGone || !drone.isArmed()) && trail.emitter.isEmpty()) {
                trail.release();
                // Keeps used equal to the number of claimed slots.
                used--;
            }
        }
    }

    /**
     * Drops every recording. Called on disconnect and when trails are switched off.
     */
    public static void reset() {
        for (final Trail trail : TRAILS) {
            if (trail != null) {
                trail.release();
            }
        }
        used = 0;
    }

    private static @Nullable Trail find(int entityId) {
        if (used == 0) {
            return null;
        }
        for (final Trail trail : TRAILS) {
            // Free slots hold -1 as their entity id.
            if (trail != null && trail.entityId == entityId) {
                return trail;
            }
        }
        return null;
    }

    private static @Nullable Trail claim(QuadcopterEntity drone) {
        for (int i = 0; i < TRAILS.length; i++) {
            Trail trail = TRAILS[i];

            // Slots are built on first use and reused afterwards.
            if (trail == null) {
                trail = new Trail();
                TRAILS[i] = trail;
            }

            if (trail.free()) {
                trail.release();
                trail.entityId = drone.getId();
                trail.drone = drone;
                used++;
                return trail;
            }
        }

        refusedForCap++;
        return null;
    }

    /**
     * Whether the drone is on the ground. The drone's own ground flag counts where it is
     * known; otherwise the block just below the drone is probed, and without a loaded level
     * there is nothing to stand on.
     */
    private static boolean groundBelow(QuadcopterEntity drone) {
        if (drone.onGround()
                && TrailModel.groundFlagKnown(drone.isClientAuthoritative(), drone.isLocalInstanceAuthoritative())) {
            return true;
        }

        final AABB box = drone.getBoundingBox();
        // Example: minY 64.2 gives probeY 63.85, block y 63. A full block's top, 64.0, reaches it
        // and counts as ground; a bottom slab's top, 63.5, does not.
        final double probeY = box.minY - GROUND_PROBE;
        PROBE.set(Mth.floor(drone.getX()), Mth.floor(probeY), Mth.floor(drone.getZ()));

        final ClientLevel level = Minecraft.getInstance().level;
        // An unloaded chunk counts as no ground rather than being read.
        if (level == null || drone.level() != level || !level.isLoaded(PROBE)) {
            return false;
        }

        final BlockState state = level.getBlockState(PROBE);
        if (state.isAir()) {
            return false;
        }

        // A block without collision yields no finite top and counts as no ground.
        final double top = state.getCollisionShape(level, PROBE).max(Direction.Axis.Y);
        if (!Double.isFinite(top)) {
            return false;
        }

        return PROBE.getY() + top >= probeY;
    }

    /**
     * Priority lives in {@link TrailColor}. Rainbow mode contributes no LED colour: its hue
     * changes with time.
     */
    static int colorOf(QuadcopterEntity drone) {
        LedColor led = null;
        // An LED colour counts only with a strip present, LEDs not off and a battery fitted.
        if (DroneLeds.strip(drone).isPresent() && !drone.ledsOff() && drone.hasBattery()) {
            final LedSettings settings = DroneLeds.settings(drone);
            if (settings.mode() != LedMode.RAINBOW) {
                led = settings.color();
            }
        }

        final UUID id = drone.getUUID();
        // Derived from the UUID, so the same drone always gets the same seed and thus the same
        // fallback pick.
        final long seed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        return TrailColor.pick(led, drone.paint(), seed);
    }

    private static RenderType type() {
        // Built once, on first use. The Iris assignment runs before the render type exists.
        if (type == null) {
            IrisCompat.assignPipeline(TrailRenderer.PIPELINE, IRIS_PROGRAM, IRIS_SHADOW_PROGRAM);

            // The white texture lets the vertex colour alone decide the ribbon's colour.
            type = RenderTypeAccessor.propwash$create(
                    "propwash_drone_trail",
                    RenderSetup.builder(TrailRenderer.PIPELINE)
                            .setOitPipelines(RenderPipelines.OIT_EYES)
                            .withTexture("Sampler0", DroneRenderResources.WHITE_TEXTURE)
                            .sortOnUpload()
                            .createRenderSetup());
        }

        return type;
    }

    /**
     * Advances every trail to this frame and submits one geometry node for all visible ones.
     */
    public static void submit(SubmitNodeCollector collector, PoseStack poseStack,
                              LevelRenderState levelState) {
        // Trails are never drawn into the shadow pass.
        if (IrisCompat.renderingShadowPass()) {
            shadowPassCalls++;
            return;
        }

        if (used == 0 || !active()) {
            lastTrailsDrawn = 0;
            lastQuads = 0;
            return;
        }

        final Minecraft client = Minecraft.getInstance();
        final ClientLevel level = client.level;
        final Vec3 camera = levelState.cameraRenderState.pos;
        if (level == null || camera == null) {
            return;
        }

        final float partial = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Samples are aged against this value, so it must be set before any emitter update below.
        frameTime = ((double) clockTicks + partial) / 20.0D;

        final double range = DroneRenderConfig.get().renderDistance * Entity.getViewScale();
        final Vector3fc forward = client.gameRenderer.mainCamera().forwardVector();

        // The head follows the interpolated drone position so the trail stays attached to
        // the drone between ticks.
        int visible = 0;
        for (final Trail trail : TRAILS) {
            if (trail == null || trail.free()) {
                continue;
            }

            final QuadcopterEntity drone = trail.drone;
            if (drone != null && !drone.isRemoved()) {
                trail.headX = Mth.lerp(partial, drone.xOld, drone.getX());
                // The head sits at the drone's mid-height, not at its feet.
                trail.headY = Mth.lerp(partial, drone.yOld, drone.getY()) + drone.getBbHeight() * 0.5D;
                trail.headZ = Mth.lerp(partial, drone.zOld, drone.getZ());

                final boolean ground = TrailModel.landed(trail.groundBelow, trail.emitter.speed());
                trail.emitter.update(frameTime, trail.headX, trail.headY, trail.headZ,
                        TrailModel.emits(drone.isArmed(), ground));

                trail.head = trail.emitter.emitting();
                // Only trails of live drones are culled by distance and view. A trail whose drone
                // is gone stays visible until empty and is faded only by VIS.
                trail.visible = !trail.emitter.isEmpty() && shows(drone, camera, forward, range);
            } else {
                // The drone is gone: the emitter stops and the remaining samples fade out.
                trail.emitter.update(frameTime, trail.headX, trail.headY, trail.headZ, false);
                trail.head = false;
                trail.visible = !trail.emitter.isEmpty();
            }

            if (trail.visible) {
                visible++;
            }
        }

        // Nothing is submitted and emit does not run, so the camera fields keep their previous
        // values.
        if (visible == 0) {
            lastTrailsDrawn = 0;
            lastQuads = 0;
            return;
        }

        // emit runs later from the collector and reads these fields, so they must be stored before
        // the node is submitted.
        camX = camera.x;
        camY = camera.y;
        camZ = camera.z;
        frameRange = range;

        collector.order(1).submitCustomGeometry(poseStack, type(), GEOMETRY);
        framesSubmitted++;
    }

    private static boolean shows(QuadcopterEntity drone, Vec3 camera, Vector3fc forward,
                                 double range) {
        if (QuadcopterRenderer.isOwnFpvDrone(drone) || drone.isInvisible()) {
            return false;
        }

        if (ReplayView.hides(drone, camera.x, camera.y, camera.z, forward)) {
            return false;
        }

        final double dx = drone.getX() - camera.x;
        final double dy = drone.getY() - camera.y;
        final double dz = drone.getZ() - camera.z;
        // Squared distances avoid a square root. This uses the tick position, not the interpolated
        // head.
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /**
     * Writes every visible ribbon into the node's buffer.
     */
    private static void emit(PoseStack.Pose pose, VertexConsumer buffer) {
        int trails = 0;
        int quads = 0;

        for (final Trail trail : TRAILS) {
            if (trail == null || trail.free() || !trail.visible) {
                // Resets pointsDrawn so drawn() reports false for a trail left out this frame.
                if (trail != null) {
                    trail.pointsDrawn = 0;
                }
                continue;
            }

            final int count = prepare(trail);
            trail.pointsDrawn = count;
            // A single point makes no segment.
            if (count < 2) {
                continue;
            }

            // Halo first, core on top.
            quads += ribbon(pose, buffer, count, HALO_WIDTH, HALO_MIN_ANGLE, HALO_ALPHA, trail.halo, false);
            // Only the core is pulled towards the camera.
            quads += ribbon(pose, buffer, count, CORE_WIDTH, CORE_MIN_ANGLE, CORE_ALPHA, trail.color, true);
            trails++;
        }

        lastTrailsDrawn = trails;
        lastQuads = quads;
    }

    /**
     * Fills the scratch columns with the trail's samples, followed by the live head if there
     * is one, and computes the side vector of every point. Returns the spine length in points.
     */
    private static int prepare(Trail trail) {
        final TrailBuffer buffer = trail.emitter.buffer();
        int count = 0;

        // Samples beyond POINTS are cut off. With 100 samples the head still fits as point 101.
        for (int i = 0; i < buffer.size() && count < POINTS; i++) {
            point(count++, buffer.x(i), buffer.y(i), buffer.z(i),
                    TrailModel.freshness(frameTime - buffer.time(i), buffer.life(i)));
        }

        // The head needs at least one sample before it and a free column.
        if (trail.head && count > 0 && count < POINTS) {
            point(count, trail.headX, trail.headY, trail.headZ, 1.0F);
            // The head point itself is fully transparent; the ribbon fades in towards it.
            VIS[count] = 0.0F;
            count++;
        }

        for (int i = 0; i < count; i++) {
            // End points use one-sided differences: the first point uses next minus itself, the
            // last uses itself minus prev.
            final int prev = Math.max(0, i - 1);
            final int next = Math.min(count - 1, i + 1);

            float tx = PX[next] - PX[prev];
            float ty = PY[next] - PY[prev];
            float tz = PZ[next] - PZ[prev];

            // Cross product of the spine tangent and the camera-relative position: the side
            // direction of a camera-facing strip. Where it degenerates, the previous side
            // vector is kept (or straight up for the first point).
            float sx = ty * PZ[i] - tz * PY[i];
            float sy = tz * PX[i] - tx * PZ[i];
            float sz = tx * PY[i] - ty * PX[i];
            final float length = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (length < 1.0E-6F) {
                if (i > 0) {
                    SX[i] = SX[i - 1];
                    SY[i] = SY[i - 1];
                    SZ[i] = SZ[i - 1];
                } else {
                    SX[i] = 0.0F;
                    SY[i] = 1.0F;
                    SZ[i] = 0.0F;
                }
                continue;
            }
            // Unit length, so half is the strip's half-width in blocks.
            sx /= length;
            sy /= length;
            sz /= length;
            SX[i] = sx;
            SY[i] = sy;
            SZ[i] = sz;
        }

        return count;
    }

    /** Converts one world position into the per-frame scratch columns. */
    private static void point(int i, double x, double y, double z, float freshness) {
        // Subtract the camera in double precision, then round once to float.
        final float px = (float) (x - camX);
        final float py = (float) (y - camY);
        final float pz = (float) (z - camZ);

        final float distance = (float) Math.sqrt(px * px + py * py + pz * pz);

        PX[i] = px;
        PY[i] = py;
        PZ[i] = pz;
        DIST[i] = distance;
        FRESH[i] = freshness;
        // Near fade times far fade towards the render range.
        VIS[i] = TrailModel.nearFade(distance) * TrailModel.farFade(distance, frameRange);
    }

    /**
     * One camera-facing strip of quads along the prepared spine. Each quad joins the left and
     * right corners of two neighbouring points; segments whose both ends are fully
     * transparent are skipped.
     *
     * <p>{@code pulled} ribbons have every point moved slightly towards the camera by
     * {@link TrailModel#corePull}.
     */
    private static int ribbon(PoseStack.Pose pose, VertexConsumer buffer, int count,
                              float width, double minAngle, float peakAlpha, int rgb, boolean pulled) {
        int quads = 0;

        // The previous point's corners and colour. The zeros are never drawn, because i = 0 emits
        // no quad.
        float ax0 = 0.0F;
        float ay0 = 0.0F;
        float az0 = 0.0F;
        float ax1 = 0.0F;
        float ay1 = 0.0F;
        float az1 = 0.0F;
        int ac = 0;

        for (int i = 0; i < count; i++) {
            final float distance = DIST[i];
            final float half = TrailModel.halfWidth(width, minAngle, distance, FRESH[i]);

            float cx = PX[i];
            float cy = PY[i];
            float cz = PZ[i];
            // Skipped at the camera to avoid dividing by zero. Scaling by corePull(distance) /
            // distance moves the point corePull(distance) blocks along the line of sight.
            if (pulled && distance > 1.0E-4F) {
                final float tuck = (float) TrailModel.corePull(distance) / distance;
                cx -= cx * tuck;
                cy -= cy * tuck;
                cz -= cz * tuck;
            }

            final float lx = cx - SX[i] * half;
            final float ly = cy - SY[i] * half;
            final float lz = cz - SZ[i] * half;
            final float rx = cx + SX[i] * half;
            final float ry = cy + SY[i] * half;
            final float rz = cz + SZ[i] * half;

            final float a = peakAlpha * TrailModel.alpha(FRESH[i]) * VIS[i];
            // Clamped to 0..1, because the product of fades is not range-checked here.
            final int color = ARGB.color(Math.max(0.0F, Math.min(1.0F, a)), rgb);

            // A segment with both ends faded out is skipped.
            if (i > 0 && (ARGB.alpha(ac) > 0 || ARGB.alpha(color) > 0)) {
                quad(pose, buffer, ax0, ay0, az0, ac, ax1, ay1, az1, ac,
                        rx, ry, rz, color, lx, ly, lz, color);
                // Counted once, although quad writes eight vertices.
                quads++;
            }

            ax0 = lx;
            ay0 = ly;
            az0 = lz;
            ax1 = rx;
            ay1 = ry;
            az1 = rz;
            ac = color;
        }

        return quads;
    }

    /**
     * Emits the quad in both windings, so the ribbon shows from either side.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer buffer,
                             float ax, float ay, float az, int ac,
                             float bx, float by, float bz, int bc,
                             float cx, float cy, float cz, int cc,
                             float dx, float dy, float dz, int dc) {
        vertex(pose, buffer, ax, ay, az, ac);
        vertex(pose, buffer, bx, by, bz, bc);
        vertex(pose, buffer, cx, cy, cz, cc);
        vertex(pose, buffer, dx, dy, dz, dc);

        // Same corners in reverse order, for the back face.
        vertex(pose, buffer, dx, dy, dz, dc);
        vertex(pose, buffer, cx, cy, cz, cc);
        vertex(pose, buffer, bx, by, bz, bc);
        vertex(pose, buffer, ax, ay, az, ac);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer,
                               float x, float y, float z, int color) {
        buffer.addVertex(pose, x, y, z)
                .setColor(color)
                // Centre of the white texture.
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightCoordsUtil.FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    // Diagnostics.

    public static int trailsTracked() {
        return used;
    }

    public static int lastTrailsDrawn() {
        return lastTrailsDrawn;
    }

    public static int lastQuads() {
        return lastQuads;
    }

    public static long framesSubmitted() {
        return framesSubmitted;
    }

    public static long shadowPassCalls() {
        return shadowPassCalls;
    }

    public static long refusedForCap() {
        return refusedForCap;
    }

    /**
     * The freshness of the newest trail sample, or 0 when there is none.
     */
    public static float newestFreshness(int entityId) {
        // Measured against frameTime of the last submitted frame, not the present moment.
        final Trail trail = find(entityId);
        if (trail == null || trail.emitter.isEmpty()) {
            return 0.0F;
        }
        final TrailBuffer buffer = trail.emitter.buffer();
        final int newest = buffer.newest();
        return TrailModel.freshness(frameTime - buffer.time(newest), buffer.life(newest));
    }

    public static int samples(int entityId) {
        final Trail trail = find(entityId);
        return trail == null ? 0 : trail.emitter.buffer().size();
    }

    public static boolean drawn(int entityId) {
        final Trail trail = find(entityId);
        // pointsDrawn comes from the last emit, so this reports last frame.
        return trail != null && trail.visible && trail.pointsDrawn >= 2;
    }

    public static boolean emitting(int entityId) {
        final Trail trail = find(entityId);
        return trail != null && trail.emitter.emitting();
    }

    /** One line of diagnosis for a single drone's trail. */
    public static String describe(int entityId) {
        final Trail trail = find(entityId);
        if (trail == null) {
            return "kein Platz";
        }
        return "Proben " + trail.emitter.buffer().size()
                + ", sendet " + trail.emitter.emitting()
                + ", Tempo " + (Math.round(trail.emitter.speed() * 10.0D) / 10.0D)
                + ", Boden " + trail.groundBelow
                + ", sichtbar " + trail.visible;
    }

    public static int color(int entityId) {
        final Trail trail = find(entityId);
        // -1 when there is no slot; as ARGB that same value is opaque white.
        return trail == null ? -1 : trail.color;
    }
}
