package de.synetra.propwash.guide.scene;

import de.synetra.propwash.race.FreeformRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Auto-zoom for scene playback: samples the scene every {@link #SAMPLE_TICKS} ticks and stores the
 * world boxes of everything worth framing (drones, moving, new or nearby actors, raised blocks near
 * the camera target, visible callouts, key hints and highlights).
 *
 * <p>Each box is a footprint on the ground plus the band the subject occupies upright. At playback
 * time, {@link #fit} projects the boxes of the samples around the current time and computes a zoom
 * factor and center shift that fit them into the viewport margins.
 */
public final class SceneFraming {

    /** Viewport border (fractions of the viewport): left/right, upper, lower. */
    public static final float MARGIN_SIDE = 0.12f;
    public static final float MARGIN_TOP = 0.11f;
    public static final float MARGIN_BOTTOM = 0.17f;

    /** Largest fit factor. */
    public static final float MAX_FIT = 3.0f;
    /** Smallest fit factor. */
    public static final float MIN_FIT = 0.45f;

    /**
     * Spacing of the samples, in ticks.
     */
    public static final float SAMPLE_TICKS = 2f;
    /**
     * Samples within this many ticks of the current time contribute to the fit.
     */
    public static final float WINDOW_TICKS = 24f;
    /** Actors closer to the camera target than this (times the effective view radius) are always framed. */
    public static final float NEARBY = 1.3f;
    /** Fraction of the nearby radius within which raised blocks are framed. */
    public static final float BLOCK_NEARBY = 0.6f;
    /**
     * Scale applied to a drone's footprint radius to cover its drawn size.
     */
    public static final float DRONE_VISUAL_SCALE = 1.75f;
    /** Extra margin beyond the drone's frame and props, in mm of real drone size. */
    public static final float DRONE_MARGIN_MM = 20f;

    /** Actors first seen within this many ticks are always framed. */
    public static final float NEW_ACTOR_TICKS = 40f;

    private static final float PILOT_HEIGHT = 2.35f;
    private static final float PILOT_HALF = 0.3f;

    /** Squared distance below which an actor counts as standing still. */
    private static final float MOVE_EPSILON = 1e-4f;
    /** Extra height for hanging gates. */
    private static final float HANG_DROP = 1.0f;
    /** Half thickness of a flat-mounted gate. */
    private static final float FLAT_HALF_DEPTH = 0.25f;

    /** Per sample: the flattened world boxes (minX, minY, minZ, maxX, maxY, maxZ). */
    private final float[][] samples;

    private SceneFraming(float[][] samples) {
        this.samples = samples;
    }

    public static SceneFraming of(Scene scene) {
        // One sample every SAMPLE_TICKS plus one for the end, and at least one. A duration of 10
        // gives 6 samples at 0, 2, 4, 6, 8 and 10. A duration of 11 gives 7 samples, the last one
        // at 11.
        int count = Math.max(1, (int) Math.ceil(scene.duration() / SAMPLE_TICKS) + 1);
        float[][] samples = new float[count][];

        // First sighting time and last position per actor id.
        Map<String, Float> firstSeen = new HashMap<>();
        Map<String, ScenePos> lastPos = new HashMap<>();

        for (int i = 0; i < count; i++) {
            // The last index can run past the duration, so its time is capped and that sample
            // shows the final state.
            float t = Math.min(scene.duration(), i * SAMPLE_TICKS);
            SceneState state = SceneEvaluator.evaluate(scene, t);
            List<float[]> boxes = new ArrayList<>();

            var camera = state.camera();
            // The nearby radius shrinks as the camera zooms in. Zoom is floored at 0.1 so a zero
            // zoom cannot divide by zero. With view radius 8 and zoom 2 this is 8 / 2 * 1.3 = 5.2
            // blocks.
            float nearby = scene.viewRadius() / Math.max(0.1f, camera.zoom()) * NEARBY;

            for (var actor : state.visibleActors()) {
                String id = actor.id();
                // The first sighting is kept for the whole scene, so an actor that disappears and
                // comes back is not new again.
                float since = t - firstSeen.computeIfAbsent(id, k -> t);
                // put returns the position from this actor's previous visible sample, so movement
                // is measured between consecutive sightings.
                var before = lastPos.put(id, actor.position());
                // MOVE_EPSILON is squared, so this means a shift of more than 0.01 blocks since
                // that sighting.
                boolean moving = before != null && distanceSq(before, actor.position()) > MOVE_EPSILON;
                boolean near = distanceSq(actor.position(), camera.target()) <= nearby * nearby;
                if (actor.spec() instanceof ActorSpec.Drone || moving || since < NEW_ACTOR_TICKS || near) {
                    boxes.add(box(actor.spec(), actor.position(), actor.yaw()));
                }
            }
            float blockNear = nearby * BLOCK_NEARBY;
            for (var block : state.blocks()) {
                BlockPlacement at = block.at();
                // Only raised, full-size blocks near the camera target are framed.
                if (at.y() < 1 || !(block.scale() > 0.5f)) continue;
                // The negated comparison also rejects a NaN distance.
                if (!(distanceSq(at.center(), camera.target()) <= blockNear * blockNear)) continue;
                // The placement is the block's minimum corner, so the box is the unit cube from
                // there.
                boxes.add(new float[]{at.x(), at.y(), at.z(), at.x() + 1f, at.y() + 1f, at.z() + 1f});
            }
            // Visible callouts and key hints contribute their anchor point.
            for (var c : state.callouts()) if (c.alpha() > 0) boxes.add(point(c.anchor()));
            for (var hint : state.keyHints()) if (hint.anchor() != null && hint.alpha() > 0) {
                boxes.add(point(hint.anchor()));
            }
            // Visible highlights contribute their box.
            for (var h : state.highlights()) if (h.alpha() > 0) {
                boxes.add(new float[]{h.min().x(), h.min().y(), h.min().z(), h.max().x(), h.max().y(), h.max().z()});
            }

            // Six floats per box. A sample with nothing framed stores an empty array, and fit
            // skips it.
            float[] flat = new float[boxes.size() * 6];
            for (int b = 0; b < boxes.size(); b++) {
                System.arraycopy(boxes.get(b), 0, flat, b * 6, 6);
            }
            samples[i] = flat;
        }
        return new SceneFraming(samples);
    }

    private static float distanceSq(ScenePos a, ScenePos b) {
        float dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    private static float[] point(ScenePos p) {
        return new float[]{p.x(), p.y(), p.z(), p.x(), p.y(), p.z()};
    }

    /**
     * The world box of one actor at its own position: the rectangle it fills on the ground and the
     * band it occupies upright.
     */
    private static float[] box(ActorSpec spec, ScenePos p, float yaw) {
        return switch (spec) {
            case ActorSpec.Drone drone -> around(p, droneRadius(drone), 0.2f * drone.scale());
            case ActorSpec.Pilot pilot -> around(p, PILOT_HALF, PILOT_HEIGHT);
            case ActorSpec.Gate gate -> gateBox(gate, p, yaw);
            case ActorSpec.Item item -> around(p, 0.3f * item.scale(), 0.6f * item.scale());
            case ActorSpec.Block block -> around(p, 0.5f, 1.0f);
            case ActorSpec.Remote remote -> around(p, 0.45f * remote.scale(), 0.9f * remote.scale());
        };
    }

    private static float[] gateBox(ActorSpec.Gate gate, ScenePos p, float yaw) {
        if (gate.isFreeform()) {
            FreeformRegion region = FreeformRegion.decode(gate.region());
            float half = region == null ? 0.5f : Math.max(region.width(), region.height()) * 0.5f;
            // Horizontal or unknown regions get a fixed vertical half-extent.
            float up = region != null && !region.horizontal() ? region.height() * 0.5f : 0.5f;
            return new float[]{p.x() - half, p.y() - up, p.z() - half, p.x() + half, p.y() + up, p.z() + half};
        }
        if (gate.isElement()) {
            // Element gates get a generous fixed box.
            float reach = gate.element().equals("cube") ? 2.0f : 1.6f;
            // A non-positive opening height falls back to 4.0. Either way 0.8 is added on top.
            float height = gate.openingHeight() > 0 ? gate.openingHeight() + 0.5f : 4.0f;
            return around(p, reach, height + 0.8f);
        }
        // outerWidth receives the default full width and returns a full width, so it is halved
        // here. For "large" the default is 6.0, which gives half 3.0.
        float half = gate.outerWidth(gateHalf(gate.size()) * 2f) * 0.5f;
        float height = gate.outerHeight(gateHeight(gate.size()));
        return switch (gate.mount()) {
                    case "hanging" -> around(p, half, height + HANG_DROP);
                    // Flat mounts extend along the facing direction with a thin vertical band.
                    case "wall_dive", "floor_flat", "ceiling_flat" -> {
                        // The gate's height lies along its facing direction and its width across
                        // it. At yaw 0 the box spans x ± half and z from p.z to p.z + height. At
                        // yaw 90 it spans x from p.x − height to p.x and z ± half.
                        double r = Math.toRadians(yaw);
                        float fx = (float) -Math.sin(r) * height, fz = (float) Math.cos(r) * height;
                        float rx = (float) Math.abs(Math.cos(r)) * half, rz = (float) Math.abs(Math.sin(r)) * half;
                        yield new float[]{
                                        p.x() + Math.min(0, fx) - rx, p.y() - FLAT_HALF_DEPTH, p.z() + Math.min(0, fz) - rz,
                                        p.x() + Math.max(0, fx) + rx, p.y() + FLAT_HALF_DEPTH, p.z() + Math.max(0, fz) + rz};
                    }
                    default -> around(p, half, height);
                };
    }

    private static float gateHalf(String size) {
        return switch (size) {
            case "small" -> 1.5f;
            case "large" -> 3.0f;
            default -> 2.0f;
        };
    }

    private static float gateHeight(String size) {
        return "small".equals(size) ? 3.0f : 4.0f;
    }

    /**
     * Footprint radius of a drone: half wheelbase plus half prop diameter plus margin, scaled to
     * its drawn size.
     */
    public static float droneRadius(ActorSpec.Drone drone) {
        // Millimetres become blocks at 1000 mm per block. A 200 mm wheelbase with 127 mm props
        // gives 100 + 63.5 + 20 = 183.5 mm. Times 1.75 that is 321 mm, or about 0.32 blocks at
        // scale 1.
        float mm = drone.build().frame().wheelbaseMm * 0.5f
                + drone.build().prop().diameterMm * 0.5f + DRONE_MARGIN_MM;
        return mm * DRONE_VISUAL_SCALE / 1000f * drone.scale();
    }

    private static float[] around(ScenePos p, float half, float height) {
        // Square footprint ± half around the position. The band runs from p.y up to p.y + height.
        return new float[]{p.x() - half, p.y(), p.z() - half, p.x() + half, p.y() + height, p.z() + half};
    }

    public int sampleCount() {
        return samples.length;
    }

    /**
     * Scene projection with framing auto-zoom plus user zoom {@code userZoom} (1.0 = normal;
     * non-positive or non-finite values count as 1.0). The returned projection is centered so the
     * framed content lies in the middle of the available area.
     */
    public SceneProjection projection(CameraSpec camera, float time, float basePixelsPerBlock,
                                      float left, float top, float width, float height, float userZoom) {
        // NaN fails the > 0 test and also falls back to 1.
        float user = userZoom > 0 && Float.isFinite(userZoom) ? userZoom : 1f;
        SceneProjection raw = new SceneProjection(camera, basePixelsPerBlock, left + width / 2f, top + height / 2f);
        float[] fit = fit(raw, time, left, top, width, height);
        float scale = fit[0] * user;
        // This scales the content's offset from the raw center and then places the content center
        // on the target. For an offset of 40 px, scale 1.5 and target 500, centerX is 440, and 440
        // + 60 = 500.
        float centerX = fit[3] - fit[1] * scale, centerY = fit[4] - fit[2] * scale;
        return new SceneProjection(camera, basePixelsPerBlock * scale, centerX, centerY);
    }

    /**
     * Determines {@code {zoom, boundsCenterX, boundsCenterY, targetX, targetY}} for a raw scene
     * projection: the bounds center is where the framed content lies relative to the raw center,
     * the target where it should be placed. Uses the samples within {@link #WINDOW_TICKS} of
     * {@code time}, blended out towards the edges of that window. Returns the identity fit if the
     * area is empty or nothing is framed.
     */
    public float[] fit(SceneProjection raw, float time, float left, float top,
                       float width, float height) {
        // The identity keeps the raw center as target, so projection returns the raw view scaled
        // only by user zoom.
        float[] identity = {1f, 0f, 0f, raw.centerX(), raw.centerY()};
        if (!(width > 0) || !(height > 0) || !Float.isFinite(time)) {
            return identity;
        }
        // For a width of 1000 the content may span x 120 to 880. For a height of 600 it may span y
        // 66 to 498.
        float minX = left + width * MARGIN_SIDE, maxX = left + width - width * MARGIN_SIDE;
        float minY = top + height * MARGIN_TOP, maxY = top + height - height * MARGIN_BOTTOM;

        // Samples within half the window count fully; farther ones are kept separately with their weight.
        final float sentinel = Float.MAX_VALUE;
        float[] full = {sentinel, sentinel, -sentinel, -sentinel}; // minX , minY , maxX , maxY
        List<float[]> partial = new ArrayList<>();
        float[] projected = new float[3];
        // At time 30 this visits samples 3 to 27, capped at the last sample.
        int first = Math.max(0, (int) Math.floor((time - WINDOW_TICKS) / SAMPLE_TICKS));
        int last = Math.min(samples.length - 1, (int) Math.ceil((time + WINDOW_TICKS) / SAMPLE_TICKS));
        for (int i = first; i <= last; i++) {
            float distance = Math.abs(i * SAMPLE_TICKS - time);
            // Within 12 ticks the weight is 1. It then falls linearly to 0 at 24 ticks, so 18
            // ticks away gives 0.5.
            float weight = distance <= WINDOW_TICKS / 2f ? 1f
                    : Math.clamp(2f - 2f * distance / WINDOW_TICKS, 0f, 1f);
            if (weight <= 0f) continue;
            for (int b = 0; b < samples[i].length; b += 6) {
                // Full-weight boxes merge into one shared union. Each partial box keeps its own
                // bounds, with its weight in slot 4.
                float[] bounds = weight >= 1f
                        ? full
                        : new float[]{sentinel, sentinel, -sentinel, -sentinel, weight};
                // Corner bits choose min or max per axis (bit 0 x, bit 1 y, bit 2 z). All eight
                // corners are projected because the rotation can make any of them extreme.
                for (int corner = 0; corner < 8; corner++) {
                    float x = samples[i][b + ((corner & 1) == 0 ? 0 : 3)];
                    float y = samples[i][b + ((corner & 2) == 0 ? 1 : 4)];
                    float z = samples[i][b + ((corner & 4) == 0 ? 2 : 5)];
                    raw.project(x, y, z, projected);
                    bounds[0] = Math.min(bounds[0], projected[0] - raw.centerX());
                    bounds[1] = Math.min(bounds[1], projected[1] - raw.centerY());
                    bounds[2] = Math.max(bounds[2], projected[0] - raw.centerX());
                    bounds[3] = Math.max(bounds[3], projected[1] - raw.centerY());
                }
                if (weight < 1f) partial.add(bounds);
            }
        }
        // While the sentinels are still in place, min exceeds max, so no full-weight box was seen.
        if (full[0] > full[2]) {
            if (partial.isEmpty()) return identity;
            // Without any full-weight box, the strongest partial box serves as the anchor.
            var strongest = partial.getFirst();
            for (var box : partial) {
                // Strictly greater, so on a tie the first box wins.
                if (box[4] > strongest[4]) strongest = box;
            }
            System.arraycopy(strongest, 0, full, 0, 4);
        }
        for (var box : partial) {
            float weight = box[4];
            // Each partial box extends the union by its weight's share of the gap, and never
            // shrinks it. A min of −100 against a partial −200 at weight 0.5 becomes −150.
            full[0] = Math.min(full[0], full[0] + (box[0] - full[0]) * weight);
            full[1] = Math.min(full[1], full[1] + (box[1] - full[1]) * weight);
            full[2] = Math.max(full[2], full[2] + (box[2] - full[2]) * weight);
            full[3] = Math.max(full[3], full[3] + (box[3] - full[3]) * weight);
        }
        // Spans are floored at 1 px so a single point cannot divide by zero.
        float spanX = Math.max(1f, full[2] - full[0]);
        float spanY = Math.max(1f, full[3] - full[1]);
        // The axis with the tighter fit decides. An area of 760×432 and a span of 400×300 give
        // min(1.9, 1.44) = 1.44.
        float target = Math.clamp(Math.min((maxX - minX) / spanX, (maxY - minY) / spanY), MIN_FIT, MAX_FIT);
        return new float[]{target, (full[0] + full[2]) / 2f, (full[1] + full[3]) / 2f, (minX + maxX) / 2f, (minY + maxY) / 2f};
    }
}
