package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.race.RaceLine;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/**
 * The racing line: a glowing ribbon along the gate path from the quad toward the next gates, with
 * flow chevrons drifting along it.
 *
 * <p>The ribbon is extruded perpendicular to both the path tangent and the camera→sample view
 * direction, so it faces the camera. A thin bright core is drawn over a wide low-opacity halo.
 * Samples carry a {@link de.synetra.propwash.race.RaceLine.Sample#highlight() highlight} fraction
 * that blends the colour from {@link #LINE_COLOR} toward {@link #NEXT_COLOR}.
 *
 * <p>Everything fades with distance, both near the camera and toward {@link #MAX_DISTANCE}, and
 * the whole line fades out while the target gate is hidden behind blocks. See
 * {@link RaceConfig#raceLine}.
 */
public final class RaceLineRenderer {

    /** The ribbon colour. */
    public static final int LINE_COLOR   = 0xFFA8E6FF;
    /** The colour highlighted samples blend toward. */
    public static final int NEXT_COLOR   = 0xFF33FF66;

    // ---- Geometry ------------------------------------------------------------------------------

    /** Half-width of the bright core strip. */
    private static final float  CORE_HALF      = 0.035f;
    /** Half-width of the soft halo around the core. */
    private static final float  GLOW_HALF      = 0.15f;
    /** Core opacity. */
    private static final float  CORE_ALPHA     = 0.90f;
    /**
     * Halo opacity, kept low so the core reads over it.
     */
    private static final float  GLOW_ALPHA     = 0.22f;

    // ---- Flow chevrons -------------------------------------------------------------------------

    /** Metres between chevrons. */
    private static final double CHEVRON_SPACING    = 2.4;
    /** Flow speed, metres per second. */
    private static final double CHEVRON_SPEED      = 3.2;
    /** Sideways offset of each chevron arm from the centre line. */
    private static final float  CHEVRON_HALF       = 0.20f;
    /** Metres from the tip to the back vertex. */
    private static final float  CHEVRON_LENGTH     = 0.22f;
    /** Arm thickness along the path. */
    private static final float  CHEVRON_THICKNESS  = 0.07f;
    /**
     * Chevron opacity before the distance fade.
     */
    private static final float  CHEVRON_ALPHA      = 0.95f;
    /** Fraction of each chevron pulled toward white. */
    private static final float  CHEVRON_WHITEN     = 0.35f;

    // ---- Visibility ----------------------------------------------------------------------------

    /** Fade-in starts this far from the camera. */
    private static final double NEAR_CAMERA       = 0.9;
    /** Distance over which the near fade-in completes. */
    private static final double NEAR_FADE         = 2.2;
    /** Distance at which the line is fully faded out. */
    private static final double MAX_DISTANCE      = 224.0;
    /** Metres of dissolve before {@link #MAX_DISTANCE}. */
    private static final double FAR_FADE          = 48.0;
    /**
     * Within this many blocks of the target gate it counts as in sight, both for the anchor itself
     * and for where a blocked ray lands.
     */
    private static final double SIGHT_SLACK       = 0.75;
    /** How fast the {@link #sight} factor moves per second, so a full change takes a fifth of a second. */
    private static final float  SIGHT_FADE_PER_SECOND = 5.0f;

    /** Built lazily on first use. */
    private static @Nullable RenderType type;
    /** Frames in which a path was submitted. */
    private static long framesDrawn;
    /** How many samples the last submitted path had. */
    private static int lastSamples;

    /**
     * How open the path to the target gate is, from 0 to 1. Time-smoothed so the line fades rather
     * than switches.
     */
    private static float sight = 1f;
    /**
     * Clock reading of the previous sight update; 0 means none yet.
     */
    private static long sightNanos;

    private RaceLineRenderer() {}

    // ---- State ---------------------------------------------------------------------------------

    public static boolean enabled() {
        return RaceConfig.CONFIG.get().raceLine;
    }

    /** True when enabled, racing and not spectating. */
    public static boolean active() {
        return enabled()
                && ClientRaceTracker.INSTANCE.tracker().racing()
                && !FpvView.spectating();
    }

    public static long framesDrawn() {
        return framesDrawn;
    }

    public static int lastSamples() {
        return lastSamples;
    }

    // ---- Path ----------------------------------------------------------------------------------

    /**
     * Where the line starts: the piloted drone's body centre, or the tracker's last known position
     * when no drone is being flown.
     */
    public static @Nullable Vec3 anchor(float a) {
        PilotSession s = PilotSession.INSTANCE;
        QuadcopterEntity e = s.isActive() ? s.drone() : null;
        if (e != null) {
            // Lifts the anchor by half the bounding-box height, from the feet to the body centre.
            return e.getPosition(a).add(0.0D, e.getBbHeight() * 0.5D, 0.0D);
        }
        return ClientRaceTracker.INSTANCE.lastPosition();
    }

    /**
     * The path this frame would draw, or {@link RaceLine.Path#EMPTY} when there is nothing to aim
     * at.
     */
    public static RaceLine.Path currentPath(float a) {
        if (!enabled()) {
            return RaceLine.Path.EMPTY;
        }
        Vec3 anchor = anchor(a);
        if (anchor == null) {
            return RaceLine.Path.EMPTY;
        }
        int ahead = RaceConfig.CONFIG.get().raceLineGates;
        // The racing path takes precedence. The approach path only applies while flying outside a
        // race.
        if (active()) {
            return RaceLine.of(ClientRaceTracker.INSTANCE.tracker(),
                    ahead, anchor.x, anchor.y, anchor.z);
        }
        // Flying but not racing: show the approach path instead.
        if (PilotSession.INSTANCE.isActive()) {
            return RaceLine.approach(ClientRaceTracker.INSTANCE.tracker(),
                    ahead, anchor.x, anchor.y, anchor.z);
        }
        return RaceLine.Path.EMPTY;
    }

    /** How open the path to the target gate is, in {@code 0..1}. */
    public static float sight() {
        return sight;
    }

    /**
     * True when there is no target gate ahead, the anchor is already at it, or a block ray-cast from
     * {@code anchor} to it is unobstructed or stops within {@link #SIGHT_SLACK} of it. The target is
     * the first ahead sample whose {@link RaceLine.Sample#gate() gate} value is zero.
     */
    public static boolean targetInSight(Level level, Vec3 anchor, RaceLine.Path path) {
        RaceLine.Sample target = null;
        for (RaceLine.Sample s : path.ahead()) {
            // Uses a tolerance rather than exact equality, because gate is a double.
            if (Math.abs(s.gate()) < 1e-9) {
                target = s;
                break;
            }
        }
        if (target == null) {
            return true;   // no gate in range, nothing to hide behind
        }
        Vec3 to = new Vec3(target.x(), target.y(), target.z());
        if (anchor.distanceTo(to) < SIGHT_SLACK) {
            return true;   // already at the gate
        }
        BlockHitResult hit = level.clip(new ClipContext(
                anchor, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A ray that stops within the slack still counts, so blocks touching the gate do not hide
        // it.
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceTo(to) <= SIGHT_SLACK;
    }

    private static void updateSight(Level level, Vec3 anchor, RaceLine.Path path) {
        long now = ClientRaceTracker.INSTANCE.now();
        // The first update after a reset (sightNanos is 0) uses a full second, so the factor lands
        // on its target at once. Otherwise the step is clamped to 0..1 s, so a clock going
        // backwards never reverses the fade and a long stall cannot overshoot. At 60 fps, dt is
        // about 0.0167 s and the step is about 0.083.
        float dt = sightNanos == 0L ? 1f : Math.max(0f, Math.min(1f, ((now - sightNanos) / 1e9f)));
        sightNanos = now;
        float target = targetInSight(level, anchor, path) ? 1f : 0f;
        float step = SIGHT_FADE_PER_SECOND * dt;
        // Moves toward the target by at most one step and never past it, so sight always stays in
        // 0..1.
        sight = sight < target ? Math.min(target, sight + step) : Math.max(target, sight - step);
    }

    // ---- Drawing -------------------------------------------------------------------------------

    private static RenderType type() {
        if (type == null) {
            // Created once and reused on every later frame.
            type = RenderTypes.eyes(BoxDraw.WHITE_TEXTURE);
        }
        return type;
    }

    static void submit(SubmitNodeCollector collector, PoseStack poseStack, LevelRenderState levelState) {
        // Cleared first so every early return reports zero samples for this frame.
        lastSamples = 0;
        Minecraft mc = Minecraft.getInstance();
        if (!enabled() || mc.gui.hud.isHidden()) {
            return;
        }
        Vec3 camera = levelState.cameraRenderState.pos;
        if (camera == null) {
            return;
        }
        // Partial tick, so the anchor is interpolated between game ticks and matches the drawn
        // drone.
        float a = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        RaceLine.Path path = currentPath(a);
        Vec3 anchor = anchor(a);
        if (path.isEmpty() || anchor == null || mc.level == null) {
            // Resetting here means the next path that appears starts fully visible, with no
            // fade-in from a stale value.
            sight = 1f;        // nothing should start faded when a path appears
            sightNanos = 0L;
            return;
        }
        // Sight is updated once per frame here, before the geometry is submitted.
        updateSight(mc.level, anchor, path);
        // Below this threshold the line would be invisible anyway, so no geometry is submitted.
        if (sight <= 0.01f) {
            return;            // the target gate is hidden, draw nothing
        }
        double secs = ClientRaceTracker.INSTANCE.now() / 1e9;
        submitPath(collector, poseStack, camera, path, secs, sight);
        framesDrawn++;
        // Counts both the ahead and behind samples.
        lastSamples = path.ahead().size() + path.behind().size();
    }

    /**
     * Emit {@code path} as the glowing ribbon with flow chevrons on its ahead part.
     *
     * @param seconds clock the chevrons flow by
     * @param alpha a scalar on top of each sample's own fade ({@link RaceLine.Sample#alpha()})
     */
    public static void submitPath(SubmitNodeCollector collector, PoseStack poseStack,
                                  Vec3 camera, RaceLine.Path path, double seconds, float alpha) {
        if (path.isEmpty() || alpha <= 0.01f) {
            return;
        }
        // Wraps the flow distance into one spacing. For example, at 10 s the flow has gone 32 m,
        // giving a phase of 0.8 m, so chevrons sit at 0.8, 3.2, 5.6, ... along the path.
        double phase = seconds * CHEVRON_SPEED % CHEVRON_SPACING;
        List<RaceLine.Sample> ahead = path.ahead();
        List<RaceLine.Sample> behind = path.behind();
        // Draw order matters for blending. Each halo goes down before its core so the core shows
        // on top, and chevrons come last so they overlay both ribbons.
        collector.order(1).submitCustomGeometry(poseStack, type(), (pose, vc) -> {
            ribbon(pose, vc, behind, camera, GLOW_HALF, GLOW_ALPHA, alpha);
            ribbon(pose, vc, behind, camera, CORE_HALF, CORE_ALPHA, alpha);
            ribbon(pose, vc, ahead, camera, GLOW_HALF, GLOW_ALPHA, alpha);
            ribbon(pose, vc, ahead, camera, CORE_HALF, CORE_ALPHA, alpha);
            chevrons(pose, vc, ahead, camera, phase, alpha);
        });
    }

    /** Distance fade for a sample as seen from the camera, times its own alpha and {@code alpha}. */
    private static float visibility(RaceLine.Sample s, Vec3 camera, float alpha) {
        double dx = s.x() - camera.x, dy = s.y() - camera.y, dz = s.z() - camera.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The near fade's input runs from 0 at 0.9 m to 1 at 3.1 m from the camera.
        double near = RaceLine.smooth((d - NEAR_CAMERA) / NEAR_FADE);
        // The far fade's input runs from 0 at 176 m to 1 at 224 m, so the line is gone at
        // MAX_DISTANCE.
        double far = 1.0 - RaceLine.smooth((d - (MAX_DISTANCE - FAR_FADE)) / FAR_FADE);
        return (float) (near * far) * s.alpha() * alpha;
    }

    /** A vertex's colour: line colour blended toward the highlight colour, with the given alpha. */
    static int color(float highlight, float alpha) {
        // Highlight and alpha are clamped to 0..1 before blending, so out-of-range sample values
        // cannot wrap the colour channels.
        int c = ARGB.srgbLerp(Math.max(0f, Math.min(1f, highlight)), LINE_COLOR, NEXT_COLOR);
        return ARGB.color(Math.max(0f, Math.min(1f, alpha)), c);
    }

    /**
     * One ribbon strip. The width runs along the cross product of the segment tangent and the
     * camera→sample view ray, so the band faces the camera.
     */
    private static void ribbon(PoseStack.Pose pose, VertexConsumer vc, List<RaceLine.Sample> s,
                               Vec3 camera, float half, float alpha, float fade) {
        int n = s.size();
        if (n < 2) {
            return;
        }
        float[] lx = new float[n * 3];
        float[] rx = new float[n * 3];
        int[] col = new int[n];
        for (int i = 0; i < n; i++) {
            RaceLine.Sample p = s.get(i);
            // Central difference for the tangent. The first and last samples fall back to a
            // one-sided difference because the index is clamped.
            RaceLine.Sample prev = s.get(Math.max(0, i - 1));
            RaceLine.Sample next = s.get(Math.min(n - 1, i + 1));

            double tx = next.x() - prev.x(), ty = next.y() - prev.y(), tz = next.z() - prev.z();
            double vx = p.x() - camera.x, vy = p.y() - camera.y, vz = p.z() - camera.z;

            // Perpendicular across the ribbon: t x v.
            double sx = ty * vz - tz * vy;
            double sy = tz * vx - tx * vz;
            double sz = tx * vy - ty * vx;
            double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // This happens when the tangent is parallel to the view ray or the sample sits at the
            // camera.
            if (len < 1e-9) {
                // Tangent along the view: no perpendicular exists, so widen vertically.
                sx = 0.0;
                sy = half;
                sz = 0.0;
            } else {
                sx = sx / len * half;
                sy = sy / len * half;
                sz = sz / len * half;
            }
            // Vertices are camera-relative, so the float coordinates stay small and precise far
            // from the world origin.
            float cx = (float) vx, cy = (float) vy, cz = (float) vz;   // camera-relative centre
            lx[i * 3]     = cx - (float) sx; lx[i * 3 + 1] = cy - (float) sy; lx[i * 3 + 2] = cz - (float) sz;
            rx[i * 3]     = cx + (float) sx; rx[i * 3 + 1] = cy + (float) sy; rx[i * 3 + 2] = cz + (float) sz;
            // fade is the caller's overall alpha, and alpha is this strip's own opacity.
            col[i] = color(p.highlight(), visibility(p, camera, fade) * alpha);
        }
        for (int i = 0; i + 1 < n; i++) {
            // Skips only segments transparent at both ends, so a segment fading in from zero is
            // still drawn.
            if (ARGB.alpha(col[i]) == 0 && ARGB.alpha(col[i + 1]) == 0) {
                continue;
            }
            int a = i * 3, b = (i + 1) * 3;
            quad(pose, vc,
                    lx[a], lx[a + 1], lx[a + 2], col[i],
                    rx[a], rx[a + 1], rx[a + 2], col[i],
                    rx[b], rx[b + 1], rx[b + 2], col[i + 1],
                    lx[b], lx[b + 1], lx[b + 2], col[i + 1]);
        }
    }

    /**
     * Chevrons along the path, pointing forward and drifting with {@code phase}. Each is two arms
     * from a shared tip back to offset points on either side, tinted toward white.
     */
    private static void chevrons(PoseStack.Pose pose, VertexConsumer vc, List<RaceLine.Sample> s,
                                 Vec3 camera, double phase, float alpha) {
        int n = s.size();
        if (n < 2) {
            return;
        }
        // The chevron loop stops at the last sample's distance.
        double total = s.get(n - 1).distance();
        int seg = 0;
        for (double d = phase; d <= total; d += CHEVRON_SPACING) {
            // Because d only grows, seg only moves forward. Stopping at n - 2 keeps seg + 1 a
            // valid index.
            while (seg + 2 < n && s.get(seg + 1).distance() < d) {
                seg++;
            }
            RaceLine.Sample a = s.get(seg), b = s.get(seg + 1);
            double span = b.distance() - a.distance();
            // A zero-length segment uses its start point, and the clamp keeps f in 0..1 when d
            // lies before the first sample.
            double f = span < 1e-9 ? 0 : Math.max(0, Math.min(1, (d - a.distance()) / span));
            // Reconstruct a sample at distance d by interpolating every field.
            double x = a.x() + (b.x() - a.x()) * f, y = a.y() + (b.y() - a.y()) * f, z = a.z() + (b.z() - a.z()) * f;
            RaceLine.Sample at = new RaceLine.Sample(x, y, z, d,
                    a.gate() + (b.gate() - a.gate()) * f,
                    a.alpha() + (b.alpha() - a.alpha()) * (float) f,
                    a.highlight() + (b.highlight() - a.highlight()) * (float) f);
            float va = visibility(at, camera, alpha) * CHEVRON_ALPHA;
            // Chevrons this faint are skipped entirely.
            if (va < 0.02f) {
                continue;
            }

            double tx = b.x() - a.x(), ty = b.y() - a.y(), tz = b.z() - a.z();
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Coincident samples give no direction to point along.
            if (tl < 1e-9) {
                continue;
            }
            tx /= tl; ty /= tl; tz /= tl;

            double vx = x - camera.x, vy = y - camera.y, vz = z - camera.z;
            double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
            double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // Looking straight along the path leaves no sideways axis, so the chevron is dropped.
            if (sl < 1e-9) {
                continue;
            }
            sx /= sl; sy /= sl; sz /= sl;

            // Blends 35% toward white, using the same alpha so the whitening does not change
            // opacity.
            int c = ARGB.srgbLerp(CHEVRON_WHITEN, color(at.highlight(), va), ARGB.color(va, 0xFFFFFF));
            float cx = (float) vx, cy = (float) vy, cz = (float) vz;
            float half = CHEVRON_LENGTH * 0.5f;
            // The tip sits half the length ahead of the centre and the back point half behind,
            // giving CHEVRON_LENGTH in total.
            float tipX = cx + (float) tx * half, tipY = cy + (float) ty * half, tipZ = cz + (float) tz * half;
            float baX = cx - (float) tx * half, baY = cy - (float) ty * half, baZ = cz - (float) tz * half;
            float thX = (float) tx * CHEVRON_THICKNESS, thY = (float) ty * CHEVRON_THICKNESS, thZ = (float) tz * CHEVRON_THICKNESS;

            // side takes the values -1 and +1, one pass for each arm.
            for (int side = -1; side <= 1; side += 2) {
                float wx = baX + (float) sx * CHEVRON_HALF * side;
                float wy = baY + (float) sy * CHEVRON_HALF * side;
                float wz = baZ + (float) sz * CHEVRON_HALF * side;
                quad(pose, vc,
                        wx - thX, wy - thY, wz - thZ, c,
                        wx,       wy,       wz,       c,
                        tipX,     tipY,     tipZ,     c,
                        tipX - thX, tipY - thY, tipZ - thZ, c);
            }
        }
    }

    /** Emits the quad once per winding so it shows from both sides. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
                             float ax, float ay, float az, int ac,
                             float bx, float by, float bz, int bc,
                             float cx, float cy, float cz, int cc,
                             float dx, float dy, float dz, int dc) {
        vertex(pose, vc, ax, ay, az, ac);
        vertex(pose, vc, bx, by, bz, bc);
        vertex(pose, vc, cx, cy, cz, cc);
        vertex(pose, vc, dx, dy, dz, dc);
        // The second pass repeats the four vertices in reverse order, which flips the winding.
        vertex(pose, vc, dx, dy, dz, dc);
        vertex(pose, vc, cx, cy, cz, cc);
        vertex(pose, vc, bx, by, bz, bc);
        vertex(pose, vc, ax, ay, az, ac);
    }

    /** One full-bright vertex with the given colour. */
    static void vertex(PoseStack.Pose pose, VertexConsumer vc,
                       float x, float y, float z, int argb) {
        // UV 0.5, 0.5 samples the middle of the white texture, so the vertex colour alone sets the
        // tint.
        vc.addVertex(pose, x, y, z).setColor(argb).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightCoordsUtil.FULL_BRIGHT).setNormal(pose, 0, 1, 0);
    }
}
