package de.synetra.propwash.guide.client.training;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.guide.training.Course;
import de.synetra.propwash.guide.training.Goal;
import de.synetra.propwash.guide.training.Lesson;
import de.synetra.propwash.guide.training.LessonRun;
import de.synetra.propwash.guide.training.TrainingFrame;
import de.synetra.propwash.guide.training.Zone;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.RaceLine;
import de.synetra.propwash.race.client.RaceLineRenderer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws a training field in the world: pads, zones, markers, pylons and rings,
 * plus the guide line from the drone through the upcoming rings.
 *
 * Colour doubles as meaning: gold is whatever the current goal is asking for,
 * light blue is upcoming, green is done, violet marks tricks and pylons.
 */
public final class TrainingRenderer {

    private TrainingRenderer() {
    }

    public static final Identifier WHITE = Constants.id("textures/entity/race/white.png");

    public static final int NEXT = 0xFFFFBB00;     // the gate you are aiming at
    public static final int UPCOMING = 0xFF9FD8FF; // rings further out
    public static final int DONE = 0xFF5BC85B;     // cleared
    public static final int TRICK = 0xFFC792EA;    // violet - a trick, not a route
    public static final int PAD = 0xFF9FD8FF;      // pad, same family as a gate: fly here

    /** Zone edge thickness, scaled with the field. */
    public static final double EDGE = 0.030;
    /** Outer glow shells - wider, fainter cuboids around the solid one. */
    public static final double GLOW = 0.070;
    /** Segments used to approximate the landing-ring circle. */
    public static final int CIRCLE = 40;
    /** Landing-beacon height in blocks, before scaling. */
    public static final double BEACON = 7.0;
    /** Horizontal distance beyond which the field isn't drawn. */
    private static final double MAX_DISTANCE = 192.0;
    /** Distance from the camera at which beams begin to fade. */
    private static final double NEAR_FADE_START = 1.0;
    /** Distance over which the fade runs from full to minimum. */
    private static final double NEAR_FADE_LENGTH = 4.0;
    /** Beams fade to this rather than to nothing - you can always see where you are going. */
    private static final float NEAR_FADE_MIN = 0.15F;

    private static @Nullable RenderType type;

    // Draw statistics, exposed through the getters below.
    private static long framesDrawn;
    private static int ringsDrawn;
    private static int trickZonesDrawn;
    private static int padsDrawn;

    public static long framesDrawn() {
        return framesDrawn;
    }

    public static int ringsDrawn() {
        return ringsDrawn;
    }

    public static int trickZonesDrawn() {
        return trickZonesDrawn;
    }

    public static int padsDrawn() {
        return padsDrawn;
    }

    private static RenderType type() {
        // Created on first use and reused afterwards.
        if (type == null) {
            type = RenderTypes.eyes(WHITE);
        }
        return type;
    }

    public static void submit(final SubmitNodeCollector collector, final PoseStack poseStack,
                              final LevelRenderState levelState) {
        final TrainingSession session = TrainingSession.INSTANCE;
        final Course course = session.course();
        final LessonRun run = session.run();
        final Minecraft minecraft = Minecraft.getInstance();
        final Vec3 camera = levelState.cameraRenderState.pos;
        // Nothing is drawn without a course, run or camera position, or with the HUD hidden. The
        // statistics then keep their last values and framesDrawn does not advance.
        if (course == null || run == null || camera == null || minecraft.gui.hud.isHidden()) {
            return;
        }

        final TrainingFrame frame = course.frame();
        // Only horizontal distance to the frame origin counts. Height is ignored.
        if (Math.hypot(frame.x() - camera.x, frame.z() - camera.z) > MAX_DISTANCE) {
            return;
        }

        // A slow ease for the thing you're aiming at. 0.75-1.0 keeps it loud at the
        // low end too - the colour carries the message.
        final double seconds = (Util.getNanos() % 3_600_000_000_000L) / 1_000_000_000.0;
        // Pulse swings between 0.75 and 1.0 with a period of 1 / 1.2, about 0.83 s. The hour-long
        // wrap keeps seconds small enough for sin to stay precise. The pulse jumps once at each
        // wrap.
        final float pulse = (float) (0.75 + 0.25 * Math.sin(seconds * Math.PI * 2 * 1.2));

        final Lesson lesson = course.lesson();
        final Goal goal = run.goal();
        final boolean success = run.state() == LessonRun.State.SUCCESS;
        final int active = run.activeRing();

        final List<GateGeometry> rings = course.rings();
        int gatesVisible = 0;
        for (int i = 0; i < rings.size(); i++) {
            // Must follow the same skip rule as the drawing loop further down, or the counts stop
            // matching what is drawn.
            if (success || !run.ringDone(i)) {
                gatesVisible++;
            }
        }
        ringsDrawn = gatesVisible;
        int tricksVisible = 0;
        for (final Zone zone : lesson.zones()) {
            if (zone.kind() == Zone.Kind.TRICK) {
                tricksVisible++;
            }
        }
        trickZonesDrawn = tricksVisible;
        padsDrawn = lesson.pads().size();
        collector.order(1).submitCustomGeometry(poseStack, type(), (pose, buffer) -> {
            final Draw draw = new Draw(pose, buffer, camera);

            // Pads go down first - so everything else reads on top of them.
            for (int i = 0; i < lesson.pads().size(); i++) {
                pad(draw, course, i, goal, pulse, success);
            }
            for (int i = 0; i < lesson.zones().size(); i++) {
                zone(draw, course, i, goal, run, pulse, success);
            }
            for (int i = 0; i < lesson.markers().size(); i++) {
                marker(draw, course, i, goal, run, pulse);
            }

            // Pylons: a post from the frame floor up to each pylon's height.
            for (int p = 0; p < lesson.pylons().size(); p++) {
                // Pylon posts start at the frame floor, whatever the ground height is at that
                // point.
                draw.beam(
                    course.pylonX(p), frame.y(), course.pylonZ(p),
                    course.pylonX(p), frame.y() + course.pylonHeight(p), course.pylonZ(p),
                    0.09 * frame.scale(),
                    ARGB.color(0.7f, TRICK)
                );
            }
            //Hoops
            // Passed rings simply ARE NOT DRAWN - hiding one makes the path unmistakable.
            for (int i = 0; i < rings.size(); i++) {
                // Cleared rings are skipped only while the run is unfinished. On success every
                // ring is drawn, in green.
                final boolean done = run.ringDone(i);
                if (done && !success) {
                    continue;
                }

                int color;
                float alpha;
                if (success) {
                    // Once the whole course is clear those gates become the shape of
                    // it, so they turn green and settle back.
                    color = DONE;
                    alpha = 0.45f;
                } else if (i == active || (active < 0 && i == 0)) {
                    color = NEXT;
                    alpha = pulse;
                } else {
                    // ahead counts rings past the active one. With no active ring it is the ring
                    // index itself. Under a Laps goal, rings behind the active one wrap round.
                    // Example: 6 rings, active 4, ring 1 gives -3 + 6 = 3.
                    int ahead = active < 0 ? i : i - active;
                    if (goal instanceof Goal.Laps && ahead < 0) {
                        ahead += rings.size();
                    }

                    color = UPCOMING;
                    // One ring ahead shows 0.7, two show 0.5, three or more show 0.32.
                    alpha = ahead <= 1 ? 0.7f : ahead == 2 ? 0.5f : 0.32f;
                }

                ring(draw, rings.get(i), color, alpha, i == active && !success);
            }
        });

        // The guide line is only drawn while the run is neither successful nor finished.
        if (!success && !run.finished()) {
            guideLine(collector, poseStack, camera, run, seconds);
        }
        // Counts submissions that got past the early returns, not runs of the geometry callback.
        framesDrawn++;
    }

    /**
     * The race line from the drone through the rings still ahead.
     */
    private static void guideLine(final SubmitNodeCollector collector, final PoseStack poseStack, final Vec3 camera, final LessonRun run, final double seconds) {
        final List<GateGeometry> upcoming = run.upcomingRings();
        final PilotSession pilot = PilotSession.INSTANCE;
        final QuadcopterEntity drone = pilot.drone();
        if (upcoming.isEmpty() || drone == null) {
            return;
        }
        final float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Anchored at the vertical middle of the drone's bounding box, interpolated by the partial
        // tick to match where the drone is rendered.
        final Vec3 anchor = drone.getPosition(partial).add(0, drone.getBbHeight() * 0.5, 0);
        // Laps loop back to the start, so the line is not cut off at the last upcoming ring.
        final boolean loop = run.goal() instanceof Goal.Laps;
        // Laps get an unbounded horizon. Other goals stop at the last upcoming ring.
        final int horizon = loop ? Integer.MAX_VALUE : upcoming.size();
        final RaceLine.Path path = RaceLine.build(upcoming, 0, 3, horizon, 0, anchor.x, anchor.y, anchor.z);
        RaceLineRenderer.submitPath(collector, poseStack, camera, path, seconds, 1.0f);
    }

    /** A ring: four bars plus soft glows, and a plane fill on the current target. */
    private static void ring(final Draw draw, final GateGeometry ring, final int rgb, final float alpha, final boolean currentTarget) {
        final double width = ring.width();
        final double frame = ring.frame();
        final double height = ring.height();
        final double depth = ring.depth();
        final double half = width * 0.5;
        final double halfDepth = depth * 0.5;
        final int core = ARGB.color(Math.clamp(alpha, 0, 1), rgb);
        // The glow is a fainter copy of the core colour.
        final int glow = ARGB.color(Math.clamp(alpha * 0.28f, 0, 1), rgb);

        // Side posts span the full height. Top and bottom bars are inset by the frame width so
        // they do not overlap the posts. Example: width 3, frame 0.2 gives posts at -1.5..-1.3 and
        // 1.3..1.5, and crossbars from -1.3 to 1.3.
        bar(draw, ring, -half, -half + frame, 0, height, halfDepth, core);
        bar(draw, ring, half - frame, half, 0, height, halfDepth, core);
        bar(draw, ring, -half + frame, half - frame, 0, frame, halfDepth, core);
        bar(draw, ring, -half + frame, half - frame, height - frame, height, halfDepth, core);

        final double edge = GLOW;
        // Glow shells grow by GLOW on each side and in depth. The crossbar glows keep the posts'
        // inner span sideways, so glows do not stack at the corners.
        bar(draw, ring, -half - edge, -half + frame + edge, -edge, height + edge, halfDepth + edge, glow);
        bar(draw, ring, half - frame - edge, half + edge, -edge, height + edge, halfDepth + edge, glow);
        bar(draw, ring, -half + frame, half - frame, -edge, frame + edge, halfDepth + edge, glow);
        bar(draw, ring, -half + frame, half - frame, height - frame - edge, height + edge, halfDepth + edge, glow);

        // Only the current gate gets a faint fill across its opening.
        if (!currentTarget) {
            return;
        }
        final int plane = ARGB.color(0.06f, rgb);
        // The fill sits in the gate plane (depth 0), inset by the frame so it covers only the
        // opening.
        final double inset = half - frame;
        draw.quad(
            ring.worldX(-inset, frame, 0), ring.worldY(-inset, frame, 0), ring.worldZ(-inset, frame, 0),
            ring.worldX(inset, frame, 0), ring.worldY(inset, frame, 0), ring.worldZ(inset, frame, 0),
            ring.worldX(inset, height - frame, 0), ring.worldY(inset, height - frame, 0), ring.worldZ(inset, height - frame, 0),
            ring.worldX(-inset, height - frame, 0), ring.worldY(-inset, height - frame, 0), ring.worldZ(-inset, height - frame, 0),
            plane
        );
    }

    /** A solid bar spanned in ring-local space, its depth mirrored about the gate plane. */
    private static void bar(final Draw draw, final GateGeometry ring,
                            final double s0, final double s1, final double up0, final double up1,
                            final double halfDepth, final int color) {
        final double[] c = new double[24];
        // Corner index bits match the layout cuboidFaces expects. Depth runs symmetrically to both
        // sides of the gate plane.
        for (int i = 0; i < 8; i++) {
            final double s = (i & 1) == 0 ? s0 : s1;
            final double up = (i & 2) == 0 ? up0 : up1;
            final double d = (i & 4) == 0 ? -halfDepth : halfDepth;
            c[i * 3] = ring.worldX(s, up, d);
            c[i * 3 + 1] = ring.worldY(s, up, d);
            c[i * 3 + 2] = ring.worldZ(s, up, d);
        }
        draw.cuboidFaces(c, color);
    }

    /**
     * A zone box: its twelve edges as beams and its faces as a faint veil.
     */
    private static void zone(final Draw draw, final Course course, final int index,
                             final @Nullable Goal goal, final LessonRun run,
                             final float pulse, final boolean success) {
        final Zone zone = course.lesson().zones().get(index);
        final TrainingFrame frame = course.frame();

        // A zone is the target only when a Hover or Heading goal names this index.
        final boolean target = (goal instanceof Goal.Hover hover && hover.zone() == index)
            || (goal instanceof Goal.Heading heading && heading.zone() == index);

        final int rgb;
        final float alpha;
        // Trick zones are checked first, so they never turn green or gold. They brighten only
        // under a Tricks or Combo goal.
        if (zone.kind() == Zone.Kind.TRICK) {
            rgb = TRICK;
            alpha = goal instanceof Goal.Tricks || goal instanceof Goal.Combo ? 0.55f : 0.25f;
        } else if (success) {
            rgb = DONE;
            alpha = 0.4f;
        } else if (target && run.inZone()) {
            rgb = DONE; // frame colours light up green once held
            alpha = 0.9f;
        } else if (target) {
            rgb = NEXT;
            alpha = pulse;
        } else {
            rgb = UPCOMING;
            alpha = 0.35f;
        }

        final double[] c = new double[24];
        for (int i = 0; i < 8; i++) {
            final double lx = (i & 1) == 0 ? zone.minX() : zone.maxX();
            final double ly = (i & 2) == 0 ? zone.minY() : zone.maxY();
            final double lz = (i & 4) == 0 ? zone.minZ() : zone.maxZ();
            // Frame-local x and z both feed each world horizontal coordinate. World y depends on
            // local y alone.
            c[i * 3] = frame.worldX(lx, lz);
            c[i * 3 + 1] = frame.worldY(ly);
            c[i * 3 + 2] = frame.worldZ(lx, lz);
        }

        final int edge = ARGB.color(alpha, rgb);
        // The twelve edges join corner pairs that differ in exactly one bit.
        final int[][] edges = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7},
            {0, 2}, {1, 3}, {4, 6}, {5, 7},
            {0, 4}, {1, 5}, {2, 6}, {3, 7},
        };
        // A zone is a volume you fly INTO, so show it like one: bright edges
        // and the faces as a barely-there veil.
        final double thick = EDGE * Math.max(0.6, frame.scale());
        // Beam thickness is a half-width. Scale is floored at 0.6 so small fields keep visible
        // edges. Example: scale 0.5 still gives 0.03 * 0.6 = 0.018.
        for (final int[] e : edges) {
            draw.beam(c[e[0] * 3], c[e[0] * 3 + 1], c[e[0] * 3 + 2],
                c[e[1] * 3], c[e[1] * 3 + 1], c[e[1] * 3 + 2], thick, edge);
        }
        draw.cuboidFaces(c, ARGB.color(alpha * 0.08f, rgb));
    }

    /**
     * A landing ring flat at the pad's own altitude: a bright circle with a faint fill.
     * The goal pad pulses, turns green on success, and gets a beacon while it is still wanted.
     */
    private static void pad(final Draw draw, final Course course, final int index,
                            final @Nullable Goal goal, final float pulse, final boolean success) {
        final TrainingFrame frame = course.frame();
        final double cx = course.padX(index);
        final double cz = course.padZ(index);
        final double y = course.padHeight(index) + 0.03; // just off the surface: no z-fighting
        final double r = course.padRadius(index);

        final boolean target = goal instanceof Goal.Land land && land.pad() == index;
        // Pad 0 is light blue and other pads gold, whether or not they are the target. Only a
        // successful target pad turns green.
        final int rgb = success && target ? DONE : (index == 0 ? UPCOMING : NEXT);
        final float alpha = target ? pulse : (index == 0 ? 0.6f : 0.75f);
        final int line = ARGB.color(alpha, rgb);

        // The ring - the rim is what you see at a glance, at any speed.
        final double thick = 0.035 * Math.max(0.6, frame.scale());
        circle(draw, cx, y, cz, r, thick, line);

        // Two inner rings on every pad but the first - it reads as an aim, not a gate.
        if (index > 0) {
            circle(draw, cx, y, cz, r * 0.53, thick, ARGB.color(alpha * 0.8f, rgb));
            circle(draw, cx, y, cz, r * 0.27, thick, ARGB.color(alpha * 0.8f, rgb));
        }

        // A faint fill so the pad's shape reads from any angle.
        final int fill = ARGB.color(alpha * 0.12f, rgb);
        // Each segment is a triangle from the centre. The fourth vertex repeats the third, so the
        // quad collapses to a triangle.
        for (int i = 0; i < CIRCLE; i++) {
            final double a0 = (2 * Math.PI * i) / CIRCLE;
            final double a1 = (2 * Math.PI * (i + 1)) / CIRCLE;
            draw.quad(
                cx, y, cz,
                cx + Math.cos(a0) * r, y, cz + Math.sin(a0) * r,
                cx + Math.cos(a1) * r, y, cz + Math.sin(a1) * r,
                cx + Math.cos(a1) * r, y, cz + Math.sin(a1) * r,
                fill
            );
        }

        // A beacon rising from the pad you are meant to land on.
        if (target && !success) {
            // Beacon height is BEACON times the field scale, for example 7 blocks at scale 1.
            draw.beam(cx, y, cz, cx, y + BEACON * frame.scale(), cz,
                0.06 * frame.scale(), ARGB.color(alpha * 0.45f, rgb));
        }
    }

    /**
     * A marker: a mast with a wider glow around it and a cube on top.
     * During a heading goal, markers already passed turn green and the next one pulses.
     */
    private static void marker(final Draw draw, final Course course, final int index,
                               final @Nullable Goal goal, final LessonRun run, final float pulse) {
        final TrainingFrame frame = course.frame();
        final double x = course.markerX(index);
        final double z = course.markerZ(index);
        final double h = course.markerHeight(index);

        int rgb = UPCOMING;
        float alpha = 0.4f;
        if (goal instanceof Goal.Heading heading) {
            // indexOf gives this marker's place in the heading's sequence, or -1 when it is not
            // part of it. Places below markerStep count as passed.
            final int steps = heading.markers().indexOf(index);
            if (steps >= 0 && steps < run.markerStep()) {
                rgb = DONE;
                alpha = 0.8f;
            } else if (steps == run.markerStep()) {
                rgb = NEXT;
                alpha = pulse;
            }
        } else if (run.state() == LessonRun.State.SUCCESS) {
            rgb = DONE;
            alpha = 0.6f;
        }

        final double w = 0.12 * frame.scale();
        draw.beam(x, frame.y(), z, x, frame.y() + h, z, w, ARGB.color(alpha, rgb)); // mast
        // Same axis as the mast, 2.6 times as thick at a quarter of its alpha.
        draw.beam(x, frame.y(), z, x, frame.y() + h, z, w * 2.6, ARGB.color(alpha * 0.25f, rgb)); // its glow

        // The head you aim at - a cube centred on the top of the mast.
        final double head = 0.35 * frame.scale();
        final double yTop = frame.y() + h;
        final double[] c = new double[24];
        for (int i = 0; i < 8; i++) {
            // The cube is 2 * head across, 0.7 blocks at scale 1, centred on the mast top.
            c[i * 3] = x + ((i & 1) == 0 ? -head : head);
            c[i * 3 + 1] = yTop + ((i & 2) == 0 ? -head : head);
            c[i * 3 + 2] = z + ((i & 4) == 0 ? -head : head);
        }
        draw.cuboidFaces(c, ARGB.color(alpha, rgb));
    }

    private static void circle(final Draw draw, final double cx, final double y, final double cz,
                               final double r, final double thick, final int color) {
        for (int i = 0; i < CIRCLE; i++) {
            // 40 segments of 9 degrees each. Neighbouring beams share endpoints, so the rim
            // closes.
            final double a0 = (2 * Math.PI * i) / CIRCLE;
            final double a1 = (2 * Math.PI * (i + 1)) / CIRCLE;
            draw.beam(cx + Math.cos(a0) * r, y, cz + Math.sin(a0) * r,
                cx + Math.cos(a1) * r, y, cz + Math.sin(a1) * r, thick, color);
        }
    }

    /**
     * Quad, cuboid and beam primitives with the camera offset applied once per vertex.
     */
    private static final class Draw {
        private final PoseStack.Pose pose;
        private final VertexConsumer buffer;
        private final Vec3 camera;

        Draw(final PoseStack.Pose pose, final VertexConsumer buffer, final Vec3 camera) {
            this.pose = pose;
            this.buffer = buffer;
            this.camera = camera;
        }

        void vertex(final double x, final double y, final double z, final int color) {
            // Positions are made camera-relative while still doubles and only then cast to float.
            // This keeps precision far from the world origin. Every vertex samples the same texel
            // at the centre of the texture, so its look comes from the vertex colour.
            buffer.addVertex(pose, (float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z))
                .setColor(color)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightCoordsUtil.FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
        }

        void quad(final double ax, final double ay, final double az,
                  final double bx, final double by, final double bz,
                  final double cx, final double cy, final double cz,
                  final double dx, final double dy, final double dz,
                  final int color) {
            // Fully transparent quads are skipped entirely, so veils and fills whose alpha rounds
            // to zero cost nothing.
            if (ARGB.alpha(color) == 0) {
                return;
            }
            // Wound both ways, so it renders from whichever side you are on.
            vertex(ax, ay, az, color);
            vertex(bx, by, bz, color);
            vertex(cx, cy, cz, color);
            vertex(dx, dy, dz, color);
            vertex(dx, dy, dz, color);
            vertex(cx, cy, cz, color);
            vertex(bx, by, bz, color);
            vertex(ax, ay, az, color);
        }

        /** Corner arguments are indices into an eight-corner table - bit 0/1/2 pick low/high on x/y/z. */
        void face(final double[] c, final int a, final int b, final int cc, final int d, final int color) {
            quad(
                c[a * 3], c[a * 3 + 1], c[a * 3 + 2],
                c[b * 3], c[b * 3 + 1], c[b * 3 + 2],
                c[cc * 3], c[cc * 3 + 1], c[cc * 3 + 2],
                c[d * 3], c[d * 3 + 1], c[d * 3 + 2],
                color
            );
        }

        /** {@code c} is eight corners as {@code (x,y,z)} triples, indexed so bit 0/1/2 picks min/max on x/y/z. */
        void cuboidFaces(final double[] c, final int color) {
            // Faces in order: z-min, z-max, y-min, y-max, x-min, x-max. Each one lists its corners
            // around the perimeter, never across a diagonal, so the quad does not fold over
            // itself.
            face(c, 0, 1, 3, 2, color);
            face(c, 4, 5, 7, 6, color);
            face(c, 0, 1, 5, 4, color);
            face(c, 2, 3, 7, 6, color);
            face(c, 0, 2, 6, 4, color);
            face(c, 1, 3, 7, 5, color);
        }

        /**
         *
         * @param ax the source position X in world space
         * @param ay the source position Y in world space
         * @param az the source position Z in world space
         * @param bx the destination X in world space
         * @param by the destination Y in world space
         * @param bz the destination Z in world space
         * @param half the beam's half thickness in blocks
         * @param color argb color
         */
        void beam(double ax, double ay, double az, double bx, double by, double bz, final double half, int color) {
            double dx = bx - ax;
            double dy = by - ay;
            double dz = bz - az;
            final double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Zero-length beams and non-positive thickness draw nothing. This check also keeps the
            // divisions by length below from dividing by zero.
            if (length < 1.0E-6 || half <= 0) {
                return;
            }

            // Fade the beam as the nearest point on its axis comes close to the camera,
            // never below NEAR_FADE_MIN.
            final double along = Math.clamp(
                ((camera.x - ax) * dx + (camera.y - ay) * dy + (camera.z - az) * dz)
                    / (length * length), 0, 1);
            // along is the projection of the camera onto the axis as a fraction of its length. It
            // is clamped to 0-1 so the nearest point lies on the segment, not on the infinite line
            // through it.
            final double nearestPoint = Math.sqrt(
                Math.pow(ax + dx * along - camera.x, 2)
                    + Math.pow(ay + dy * along - camera.y, 2)
                    + Math.pow(az + dz * along - camera.z, 2));
            final float fade = (float) Math.clamp(
                (nearestPoint - NEAR_FADE_START) / NEAR_FADE_LENGTH, NEAR_FADE_MIN, 1);
            // ARGB.alpha gives 0-255, so the fade scales the existing alpha rather than replacing
            // it. Example: nearest point 3 blocks away gives (3 - 1) / 4 = 0.5, so alpha 255
            // becomes 128. Anything nearer than 1.6 blocks hits the 0.15 floor, about 38.
            color = ARGB.color(Math.round(ARGB.alpha(color) * fade), color);
            dx /= length;
            dy /= length;
            dz /= length;

            double px;
            double py;
            double pz;
            // Near vertical, (-dz, 0, dx) shrinks towards zero length and cannot be normalised, so
            // the x axis is used instead. Below the 0.9 threshold the horizontal part of the axis
            // is at least sqrt(1 - 0.81), about 0.44, so the division at the normalise step stays
            // well defined.
            if (Math.abs(dy) < 0.9) {
                // Not near vertical: a horizontal side vector perpendicular to the axis.
                px = -dz;
                py = 0;
                pz = dx;
            } else {
                px = 1;
                py = 0;
                pz = 0;
            }
            final double pl = Math.sqrt(px * px + py * py + pz * pz);
            px /= pl;
            py /= pl;
            pz /= pl;
            // The second side vector: perpendicular to both the axis and the first.
            final double qx = dy * pz - dz * py;
            final double qy = dz * px - dx * pz;
            final double qz = dx * py - dy * px;

            final double[] corners = new double[24];
            for (int i = 0; i < 8; i++) {
                // Bits 0 and 1 offset along the two side vectors and bit 2 picks the start or end
                // point. This is the same corner layout cuboidFaces expects.
                final double s = (i & 1) == 0 ? -half : half;
                final double up = (i & 2) == 0 ? -half : half;
                final boolean far = (i & 4) != 0;
                corners[i * 3] = (far ? bx : ax) + px * s + qx * up;
                corners[i * 3 + 1] = (far ? by : ay) + py * s + qy * up;
                corners[i * 3 + 2] = (far ? bz : az) + pz * s + qz * up;
            }
            //Draw it
            cuboidFaces(corners, color);
        }
    }
}
