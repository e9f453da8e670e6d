package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintChannel;
import de.synetra.propwash.build.PaintSlot;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.client.render.DronePreview;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/// Hit-tests the assembled drone against the mouse and reports which [PaintSlot] a point on screen
/// belongs to. The picker sees the drone as [DronePreview] draws it: it reuses the preview's
/// rotation and uniform scale and the render state's pivot and pose scale, so a ray cast here lands
/// on the part drawn under the cursor. Props are tested against the plane of their disc rather than
/// a box.
public final class PaintPicker {
    /// Part-space units per model block.
    private static final float MM = 128.0f;

    private PaintPicker() {
    }

    /// The preview's render state, scale, rotation and screen centre that [#project] and [#pick]
    /// map through.
    public record View(DroneRenderState state, float scale, Quaternionf rotation, float centerX, float centerY) {
        /// How many display units one millimetre of part space becomes. `poseScale` is the render
        /// state's and one part unit is 1/128 of a block.
        float unitsPerMillimetre() {
            // For example, with poseScale 1 one millimetre becomes 1/128 of a display unit. This
            // is the same ratio as MM.
            return state.poseScale * (1.0f / 128.0f);
        }
    }

    /// Resolves the view for a build drawn into the given screen region, or null when there is no
    /// build, the region is smaller than 8 pixels on a side, or no render state is available.
    /// `left/top/right/bottom` is the on-screen region and `rotationYDegrees` the current heading.
    public static @Nullable View view(
            DroneBuild build,
            PartWear wear,
            DronePaint paint,
            int left,
            int top,
            int right,
            int bottom,
            float rotationYDegrees
    ) {
        // Degenerate regions are rejected before any render state is built.
        if (build == null || right - left < 8 || bottom - top < 8) {
            return null;
        }
        DroneRenderState state = DroneVisuals.previewState(build, wear, paint);
        if (state == null) {
            return null;
        }
        float scale = DroneVisuals.previewScale(state, right - left, bottom - top);
        return new View(state, scale, DronePreview.rotation(rotationYDegrees), (left + right) * 0.5f, (top + bottom) * 0.5f);
    }

    /// Projects a part-space point to the screen, so anchor handles can be drawn over it.
    public static Vector2f project(View view, Vector3fc millimetres) {
        float k = view.unitsPerMillimetre();
        // Order: subtract the pivot, scale to display units, rotate, then apply the screen scale.
        // pick undoes these steps in reverse.
        Vector3f p = new Vector3f(millimetres).sub(view.state.pivot).mul(k);
        view.rotation.transform(p);
        return new Vector2f(view.centerX + p.x * view.scale, view.centerY + p.y * view.scale);
    }

    /// The slot whose part the screen point `(mouseX, mouseY)` lies over, or empty when it hits
    /// nothing paintable. Each part reports the distance along the ray where it is struck, and the
    /// largest distance wins.
    public static Optional<PaintSlot> pick(View view, double mouseX, double mouseY) {
        // For a unit rotation the conjugate is its inverse, so this undoes the preview rotation.
        Quaternionf back = new Quaternionf(view.rotation).conjugate();
        // Origin sits in the camera plane; direction runs along the view axis.
        Vector3f origin = new Vector3f((float) (mouseX - view.centerX) / view.scale, (float) (mouseY - view.centerY) / view.scale, 0.0f);
        back.transform(origin);
        Vector3f direction = back.transform(new Vector3f(0.0f, 0.0f, 1.0f));
        if (direction.y < 0.0f) {
            // Point the ray upward so the largest hit distance belongs to the topmost part.
            direction.negate();
        }
        float k = view.unitsPerMillimetre();
        // The direction is not divided by k, so it keeps unit length in part space and all hit
        // distances are in millimetres, comparable across parts.
        origin.div(k).add(view.state.pivot);

        DroneRenderState s = view.state;
        // Motors are tested first and win outright, so a click on a bell paints the motor rather
        // than the arm under it.
        for (int slot = 0; slot < 4; slot++) {
            // A motor hit returns at once, whatever other parts lie further along the ray.
            if (!Float.isNaN(hit(s.motors[slot], origin, direction, 0.0f, 1.0f))) {
                return Optional.of(PaintSlot.MOTORS);
            }
        }
        // Propellers are tested against the plane of their disc, 2 units above the hub, within a
        // slightly shrunken radius.
        PaintSlot front = null;
        float nearest = Float.NEGATIVE_INFINITY;
        // One radius, taken from the build's prop, serves all four discs.
        float radius = s.build.prop().diameterMm * 0.5f;
        float bestProp = Float.NEGATIVE_INFINITY;
        PaintSlot propHit = null;
        for (int slot = 0; slot < 4; slot++) {
            Vector3fc hub = s.props[slot].position;
            // A ray parallel to the disc plane never crosses it. Without this skip the division
            // below would blow up.
            if (Math.abs(direction.y) < 1.0e-4f) {
                continue;
            }
            float t = (hub.y() + 2.0f - origin.y) / direction.y;
            float x = origin.x + direction.x * t - hub.x();
            float z = origin.z + direction.z * t - hub.z();
            // The 0.9 factor applies to the squared radius, so the effective radius is about 0.949
            // of the disc. For example, 60 becomes about 56.9. Among props the largest distance,
            // the topmost disc, wins.
            if (x * x + z * z <= radius * radius * 0.9f && t > bestProp) {
                bestProp = t;
                propHit = PaintSlot.prop(slot);
            }
        }
        // Accessories and their bases, the camera, the battery and the stack compete on hit distance.
        for (int i = 0; i < DroneAssembly.MOUNTS; i++) {
            // A null type marks an empty mount, which has nothing to hit.
            if (s.accessoryType[i] != null) {
                float body = hit(s.accessories[i], origin, direction, s.accessoryTilt[i], s.accessoryStretch[i]);
                if (!Float.isNaN(body) && body > nearest) {
                    nearest = body;
                    front = PaintSlot.ACCESSORIES;
                }
                // The base needs a strictly larger distance, so on a tie with its body the slot
                // stays ACCESSORIES.
                float base = hit(s.accessoryBases[i], origin, direction, 0.0f, 1.0f);
                if (!Float.isNaN(base) && base > nearest) {
                    nearest = base;
                    front = PaintSlot.TPU;
                }
            }
        }
        float camera = hit(s.video, origin, direction, s.cameraTiltDegrees, 1.0f);
        if (!Float.isNaN(camera) && camera > nearest) {
            nearest = camera;
            front = PaintSlot.CAMERA;
        }
        // A missing battery is treated as a miss, not tested against its box.
        float battery = s.batteryMissing ? Float.NaN : hit(s.battery, origin, direction, 0.0f, 1.0f);
        if (!Float.isNaN(battery) && battery > nearest) {
            nearest = battery;
            front = PaintSlot.BATTERY;
        }
        float stack = hit(s.stack, origin, direction, 0.0f, 1.0f);
        if (!Float.isNaN(stack) && stack > nearest) {
            nearest = stack;
            front = PaintSlot.STACK;
        }
        // A prop wins unless a solid part is struck further along the ray.
        if (propHit != null && (front == null || bestProp >= nearest)) {
            return Optional.of(propHit);
        }
        if (front != null) {
            return Optional.of(front);
        }
        // The frame is the fallback.
        if (!Float.isNaN(hit(s.frame, origin, direction, 0.0f, 1.0f))) {
            return Optional.of(PaintSlot.FRAME);
        }
        return Optional.empty();
    }

    /// Where to draw a slot's anchor handles, in part space; empty when the slot owns nothing in
    /// this build.
    public static List<Vector3fc> anchors(View view, PaintSlot slot) {
        DroneRenderState s = view.state;
        List<Vector3fc> out = new ArrayList<>();
        switch (slot) {
            case FRAME -> {
                // One anchor per arm, pulled in toward the hub so it sits over the arm rather than
                // the motor beyond it.
                for (int i = 0; i < 4; i++) {
                    out.add(new Vector3f(s.motors[i].position).mul(0.55f));
                }
            }
            case TPU -> {
                for (int i = 0; i < 4; i++) {
                    // Scaled about the part-space origin, further out than the frame anchors at
                    // 0.55.
                    out.add(new Vector3f(s.motors[i].position).mul(0.85f));
                }
            }
            case MOTORS -> {
                for (int i = 0; i < 4; i++) {
                    out.add(center(s.motors[i], 0.0f));
                }
            }
            case STACK -> out.add(center(s.stack, 0.0f));
            case BATTERY -> out.add(center(s.battery, 0.0f));
            // The antenna has no part of its own here and shares the video part's centre.
            case CAMERA, ANTENNA -> out.add(center(s.video, s.cameraTiltDegrees));
            case ACCESSORIES -> {
                for (int i = 0; i < DroneAssembly.MOUNTS; i++) {
                    if (s.accessoryType[i] != null) {
                        out.add(center(s.accessories[i], s.accessoryTilt[i]));
                    }
                }
            }
            default -> {
                if (slot.isProp()) {
                    // Just above the hub, at the height the prop disc is picked at.
                    Vector3fc hub = s.props[slot.propPosition()].position;
                    // The +2 matches the disc height used in pick.
                    out.add(new Vector3f(hub).add(0.0f, 2.0f, 0.0f));
                }
            }
        }
        return out;
    }

    /// The colours the parts wear before they are painted, so an untouched slot reads back the
    /// colour the mesh already shows.
    public static Map<PaintSlot, Integer> defaults(DroneBuild build) {
        DroneRenderResources res = DroneVisuals.resources();
        Map<PaintSlot, Integer> out = new EnumMap<>(PaintSlot.class);
        // The part order decides which base colour each slot keeps: frame, stack, battery, video,
        // then motor and prop pairs, then accessories.
        for (DroneAssembly.Part part : parts(res.assembly(build))) {
            if (part.model() == null) {
                continue;
            }
            for (DroneRenderResources.TintGroup group : res.paintGroups(part.model())) {
                if (group.channel() == PaintChannel.PROP) {
                    // A prop group seeds all four prop slots.
                    for (int i = 0; i < 4; i++) {
                        out.putIfAbsent(PaintSlot.prop(i), group.base());
                    }
                } else {
                    // First writer wins.
                    out.putIfAbsent(PaintSlot.of(group.channel(), 0), group.base());
                }
            }
        }
        return out;
    }

    private static List<DroneAssembly.Part> parts(DroneAssembly assembly) {
        List<DroneAssembly.Part> parts =
                new ArrayList<>(List.of(assembly.frame(), assembly.stack(), assembly.battery(), assembly.video()));
        for (int i = 0; i < 4; i++) {
            parts.add(assembly.motor(i));
            parts.add(assembly.prop(i));
        }
        // Every occupied mount contributes its body and its base.
        for (AccessoryMount mount : AccessoryMount.values()) {
            DroneAssembly.Accessory accessory = assembly.accessory(mount);
            if (accessory.present()) {
                parts.add(accessory.body());
                parts.add(accessory.base());
            }
        }
        return parts;
    }

    /// Which slots this build can paint: a slot is offered when some part has a tint group in its
    /// channel. When no part has any tint group, every slot is offered.
    public static Set<PaintSlot> available(DroneBuild build) {
        DroneRenderResources res = DroneVisuals.resources();
        Set<PaintChannel> channels = EnumSet.noneOf(PaintChannel.class);
        boolean any = false;
        for (DroneAssembly.Part part : parts(res.assembly(build))) {
            if (part.model() == null) {
                continue;
            }
            for (DroneRenderResources.TintGroup group : res.paintGroups(part.model())) {
                channels.add(group.channel());
                any = true;
            }
        }
        Set<PaintSlot> slots = EnumSet.noneOf(PaintSlot.class);
        for (PaintSlot slot : PaintSlot.values()) {
            // When no part carries any tint group, nothing is filtered out.
            if (!any || channels.contains(slot.channel())) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /// Centre of a part's box in part space, tilted about X and moved to the part's position. A
    /// slot with no box gives just its position.
    private static Vector3f center(DroneRenderState.PartSlot slot, float tiltDegrees) {
        Vector3f local = new Vector3f();
        if (slot.useItem && !slot.item.isEmpty()) {
            AABB box = slot.item.getModelBoundingBox();
            local.set(
                    ((float) (box.minX + box.maxX)) * 0.5f * MM,
                    ((float) (box.minY + box.maxY)) * 0.5f * MM,
                    ((float) (box.minZ + box.maxZ)) * 0.5f * MM
            );
        } else if (!slot.useItem && !slot.solid.isEmpty()) {
            // Solid bounds are in blocks. For example, a box from 0 to 0.5 has its centre at 0.25
            // × 128 = 32 mm.
            local.set(slot.solid.min()).add(slot.solid.max()).mul(MM * 0.5f);
        }
        if (tiltDegrees != 0.0f) {
            // The tilt is applied before the position is added, so the part turns about its own
            // origin.
            new Quaternionf().rotationX((float) Math.toRadians(tiltDegrees)).transform(local);
        }
        return local.add(slot.position);
    }

    /// Distance along the ray to where it leaves a part's box, or `NaN` on a miss. The ray is
    /// carried into the part's own box frame (undoing the tilt and the X stretch), then
    /// slab-intersected there; the distance is unchanged because origin and direction are mapped
    /// alike. Boxes larger than 4 blocks on any axis are ignored.
    private static float hit(DroneRenderState.PartSlot slot, Vector3fc origin, Vector3fc direction, float tiltDegrees, float stretchX) {
        AABB box;
        ItemStackRenderState item = slot.item;
        if (slot.useItem && item != null && !item.isEmpty()) {
            box = item.getModelBoundingBox();
        } else if (!slot.useItem && !slot.solid.isEmpty()) {
            box = new AABB(
                    slot.solid.min().x(),
                    slot.solid.min().y(),
                    slot.solid.min().z(),
                    slot.solid.max().x(),
                    slot.solid.max().y(),
                    slot.solid.max().z()
            );
        } else {
            return Float.NaN;
        }
        // 4 blocks is 512 part units.
        if (box.getXsize() > 4.0 || box.getYsize() > 4.0 || box.getZsize() > 4.0) {
            return Float.NaN;
        }
        Vector3f o = new Vector3f(origin).sub(slot.position);
        Vector3f d = new Vector3f(direction);
        if (tiltDegrees != 0.0f) {
            Quaternionf undo = new Quaternionf().rotationX((float) -Math.toRadians(tiltDegrees));
            undo.transform(o);
            undo.transform(d);
        }
        // A stretch of 0 is skipped to avoid dividing by zero, and 1 changes nothing.
        if (stretchX != 0.0f && stretchX != 1.0f) {
            o.x /= stretchX;
            d.x /= stretchX;
        }
        // The box is in blocks and is converted to part units to match the ray.
        float[] min = {(float) box.minX * MM, (float) box.minY * MM, (float) box.minZ * MM};
        float[] max = {(float) box.maxX * MM, (float) box.maxY * MM, (float) box.maxZ * MM};
        float[] from = {o.x, o.y, o.z};
        float[] dir = {d.x, d.y, d.z};
        float enter = Float.NEGATIVE_INFINITY;
        float exit = Float.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            // If the ray is parallel to this slab, it hits only when its origin already lies
            // between the faces.
            if (Math.abs(dir[axis]) < 1.0e-6f) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) {
                    return Float.NaN;
                }
                continue;
            }
            float t0 = (min[axis] - from[axis]) / dir[axis];
            float t1 = (max[axis] - from[axis]) / dir[axis];
            enter = Math.max(enter, Math.min(t0, t1));
            exit = Math.min(exit, Math.max(t0, t1));
        }
        // The far side is returned, so with the upward ray the distance reflects the part's top.
        // The ray is treated as a full line, so a negative exit still counts as a hit.
        return enter <= exit ? exit : Float.NaN;
    }

}
