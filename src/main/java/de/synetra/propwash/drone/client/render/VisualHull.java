/*
 * Turns a drone assembly into point sets and answers geometric queries on them: bounds, centre,
 * radii, projected extent, half height and the lowest point under a rotation. compute builds three
 * sets from the same parts: coarse points (bounding-box corners plus eight rim points per prop),
 * contact points from mesh vertices passed through HullMath.reduce, and per-prop-slot profile
 * rings for each damage variant plus a blur variant. The bounds and radius queries read only the
 * coarse points, while lowestPoint and contactPoints read contact plus the prop rings. All
 * coordinates from part geometry are multiplied by 128 before use, and clampPartBounds caps
 * oversized item models on both paths.
 */
package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.build.AccessoryMount;

import java.util.Arrays;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class VisualHull {

    /**
     * clampPartBounds caps boxes to a cube of this half-size; Builder.profile uses the same 8
     * times 128 as its limit.
     */
    public static final double MAX_PART_EXTENT_BLOCKS = 8.0;

    /**
     * This and SUPPORT_DIRECTIONS are passed unchanged to HullMath.reduce when the contact set is
     * built.
     */
    public static final int MAX_CONTACT_POINTS = 4096;

    public static final int SUPPORT_DIRECTIONS = 4096;

    public static final int RING_POINTS = 32;

    public static final int PROFILE_DIRECTIONS = 17;

    /**
     * Variant indices 0 to BLUR - 1 select PropDamage by ordinal, and index BLUR selects the blur
     * part, so each slot holds BLUR + 1 rings.
     */
    public static final int BLUR = PropDamage.values().length;

    /**
     * All zeros, so the two-argument lowestPoint uses variant 0 for every slot.
     */
    private static final int[] PRISTINE = new int[4];
    private static final float[][][] NO_PROPS = new float[0][][];

    /**
     * Coarse points used for min, max, radius and projectedExtent.
     */
    private final float[] points;
    /**
     * Reduced mesh points; lowestPoint combines them with one ring per prop slot.
     */
    private final float[] contact;
    private final float[][][] props;
    private final Vector3f min = new Vector3f();
    private final Vector3f max = new Vector3f();

    VisualHull(float[] points) {
        this(points, points, NO_PROPS);
    }

    VisualHull(float[] points, float[] contact, float[][][] props) {
        this.points = points;
        // With no contact points and no props the coarse points stand in as contact, so
        // lowestPoint still has data.
        this.contact = contact.length == 0 && props.length == 0 ? points : contact;
        this.props = props;
        min.set(Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY);
        for (int i = 0; i + 2 < points.length; i += 3) {
            min.set(Math.min(min.x, points[i]), Math.min(min.y, points[i + 1]), Math.min(min.z, points[i + 2]));
            max.set(Math.max(max.x, points[i]), Math.max(max.y, points[i + 1]), Math.max(max.z, points[i + 2]));
        }
        // An empty point set leaves min and max infinite, so a fixed box replaces them to keep
        // center and halfHeight finite.
        if (points.length == 0) {
            min.set(-50.0F, -10.0F, -50.0F);
            max.set(50.0F, 30.0F, 50.0F);
        }
    }

    /**
     * Only whole parts are sampled here: each part contributes its eight box corners. The video
     * part and accessory bodies are rotated about X by their tilt, and accessory bodies are
     * stretched along X before rotating.
     */
    static VisualHull compute(DroneAssembly assembly) {
        Builder b = new Builder();
        b.part(assembly.frame(), null);
        b.part(assembly.stack(), null);
        b.part(assembly.battery(), null);
        b.part(assembly.video(), new Quaternionf().rotationX((float) Math.toRadians(assembly.cameraTiltDegrees())));
        b.part(assembly.transmitter(), null);
        for (AccessoryMount mount : AccessoryMount.values()) {
            DroneAssembly.Accessory accessory = assembly.accessory(mount);
            if (accessory.present()) {
                b.part(accessory.base(), null);
                b.part(accessory.body(), new Quaternionf().rotationX((float) Math.toRadians(accessory.tiltDegrees())),
                        accessory.stretchX());
            }
        }
        float propRadius = assembly.build().prop().diameterMm * 0.5F;
        for (int i = 0; i < 4; i++) {
            b.part(assembly.motor(i), null);
            Vector3fc hub = assembly.prop(i).position();
            // Eight points at 45 degree steps on a circle of the prop radius, raised 2.5 above
            // each hub, stand in for the spinning disc.
            for (int k = 0; k < 8; k++) {
                double a = 2.0 * Math.PI * k / 8.0;
                b.point(hub.x() + (float) Math.cos(a) * propRadius,
                        hub.y() + 2.5F,
                        hub.z() + (float) Math.sin(a) * propRadius);
            }
        }
        return new VisualHull(b.build(), fixed(assembly), props(assembly, propRadius));
    }

    /**
     * Same parts as compute except the props, but sampled from model extents or shape vertices
     * rather than box corners.
     */
    private static float[] fixed(DroneAssembly assembly) {
        Builder c = new Builder();
        c.mesh(assembly.frame(), null, 1.0F);
        c.mesh(assembly.stack(), null, 1.0F);
        c.mesh(assembly.battery(), null, 1.0F);
        c.mesh(assembly.video(), new Quaternionf().rotationX((float) Math.toRadians(assembly.cameraTiltDegrees())), 1.0F);
        c.mesh(assembly.transmitter(), null, 1.0F);
        for (AccessoryMount mount : AccessoryMount.values()) {
            DroneAssembly.Accessory accessory = assembly.accessory(mount);
            if (accessory.present()) {
                c.mesh(accessory.base(), null, 1.0F);
                c.mesh(accessory.body(), new Quaternionf().rotationX((float) Math.toRadians(accessory.tiltDegrees())),
                        accessory.stretchX());
            }
        }
        for (int i = 0; i < 4; i++) {
            c.mesh(assembly.motor(i), null, 1.0F);
        }
        return HullMath.reduce(c.build(), MAX_CONTACT_POINTS, SUPPORT_DIRECTIONS);
    }

    /**
     * For each of four slots and every variant, the part's vertices are folded into a 2D
     * radius-height profile, passed through HullMath.outline and HullMath.rings, then moved to the
     * hub.
     */
    private static float[][][] props(DroneAssembly assembly, float propRadius) {
        float[][][] out = new float[4][BLUR + 1][];
        for (int slot = 0; slot < 4; slot++) {
            for (int variant = 0; variant <= BLUR; variant++) {
                DroneAssembly.Part part = variant == BLUR
                        ? assembly.blur(slot)
                        : assembly.prop(slot, PropDamage.values()[variant]);
                Builder profile = new Builder();
                profile.profile(part, variant == BLUR);
                float[] outline = profile.build();
                // An empty profile falls back to a single point: at the hub axis for the broken
                // variant, at the prop radius otherwise, both 2.5 above the hub.
                if (outline.length == 0) {
                    outline = variant == PropDamage.BROKEN.ordinal()
                            ? new float[] {0.0F, 2.5F, 0.0F}
                            : new float[] {propRadius, 2.5F, 0.0F};
                }
                Vector3fc hub = part.position();
                float[] rings = HullMath.rings(HullMath.outline(outline, PROFILE_DIRECTIONS), RING_POINTS);
                for (int k = 0; k + 2 < rings.length; k += 3) {
                    rings[k] += hub.x();
                    rings[k + 1] += hub.y();
                    rings[k + 2] += hub.z();
                }
                out[slot][variant] = rings;
            }
        }
        return out;
    }

    /**
     * Only boxes longer than 16 on some axis are intersected with the cube from -8 to 8; for
     * example x from -20 to 1 becomes -8 to 1. Otherwise the same instance is returned, which
     * Builder.mesh relies on to detect clamping.
     */
    public static AABB clampPartBounds(AABB box) {
        double limit = MAX_PART_EXTENT_BLOCKS;
        if (box.getXsize() > 2.0 * limit || box.getYsize() > 2.0 * limit || box.getZsize() > 2.0 * limit) {
            return box.intersect(new AABB(-limit, -limit, -limit, limit, limit, limit));
        }
        return box;
    }

    public Vector3fc min() {
        return min;
    }

    public Vector3fc max() {
        return max;
    }

    public Vector3f center(Vector3f dest) {
        return dest.set(min).add(max).mul(0.5F);
    }

    public float lowestPoint(Quaternionfc orientation, Vector3fc pivot) {
        return lowestPoint(orientation, pivot, PRISTINE);
    }

    /**
     * Each point's offset from the pivot is weighted by the three coefficients from
     * DronePhysique.rotatedY and summed; the smallest sum over contact points and each slot's
     * chosen ring is returned, or 0 when no points exist.
     */
    public float lowestPoint(Quaternionfc orientation, Vector3fc pivot, int[] propVariants) {
        float ax = DronePhysique.rotatedY(orientation, 1.0F, 0.0F, 0.0F);
        float ay = DronePhysique.rotatedY(orientation, 0.0F, 1.0F, 0.0F);
        float az = DronePhysique.rotatedY(orientation, 0.0F, 0.0F, 1.0F);
        float lowest = lowest(contact, ax, ay, az, pivot, Float.POSITIVE_INFINITY);
        for (int slot = 0; slot < props.length; slot++) {
            // Variants are clamped into 0..BLUR, and slots beyond the array's length fall back to
            // variant 0.
            int variant = slot < propVariants.length ? Math.max(0, Math.min(BLUR, propVariants[slot])) : 0;
            lowest = lowest(props[slot][variant], ax, ay, az, pivot, lowest);
        }
        return Float.isFinite(lowest) ? lowest : 0.0F;
    }

    private static float lowest(float[] data, float ax, float ay, float az, Vector3fc pivot, float lowest) {
        for (int i = 0; i + 2 < data.length; i += 3) {
            float y = ax * (data[i] - pivot.x()) + ay * (data[i + 1] - pivot.y()) + az * (data[i + 2] - pivot.z());
            lowest = Math.min(lowest, y);
        }
        return lowest;
    }

    /**
     * Props are counted by their variant 0 ring, whatever variant lowestPoint is later given.
     */
    public int contactPoints() {
        int count = contact.length / 3;
        for (float[][] slot : props) {
            count += slot[0].length / 3;
        }
        return count;
    }

    /**
     * Largest distance from the pivot over the coarse points; 100 is returned when there are no
     * points or all lie on the pivot.
     */
    public float radius(Vector3fc pivot) {
        float best = 0.0F;
        for (int i = 0; i + 2 < points.length; i += 3) {
            float dx = points[i] - pivot.x();
            float dy = points[i + 1] - pivot.y();
            float dz = points[i + 2] - pivot.z();
            best = Math.max(best, dx * dx + dy * dy + dz * dz);
        }
        return best > 0.0F ? (float) Math.sqrt(best) : 100.0F;
    }

    /**
     * Same as radius but ignoring Y, giving the reach in the horizontal plane.
     */
    public float horizontalRadius(Vector3fc pivot) {
        float best = 0.0F;
        for (int i = 0; i + 2 < points.length; i += 3) {
            float dx = points[i] - pivot.x();
            float dz = points[i + 2] - pivot.z();
            best = Math.max(best, dx * dx + dz * dz);
        }
        return best > 0.0F ? (float) Math.sqrt(best) : 100.0F;
    }

    /**
     * Rotates each offset from the pivot and returns the larger of the X and Y spans. If the X
     * span is not positive, which includes the empty case, it returns 0.
     */
    public float projectedExtent(Quaternionfc rotation, Vector3fc pivot) {
        float x0 = Float.POSITIVE_INFINITY, x1 = Float.NEGATIVE_INFINITY;
        float y0 = Float.POSITIVE_INFINITY, y1 = Float.NEGATIVE_INFINITY;
        Vector3f p = new Vector3f();
        for (int i = 0; i + 2 < points.length; i += 3) {
            rotation.transform(p.set(
                    points[i] - pivot.x(),
                    points[i + 1] - pivot.y(),
                    points[i + 2] - pivot.z()));
            x0 = Math.min(x0, p.x);
            x1 = Math.max(x1, p.x);
            y0 = Math.min(y0, p.y);
            y1 = Math.max(y1, p.y);
        }
        return x1 > x0 ? Math.max(x1 - x0, y1 - y0) : 0.0F;
    }

    /**
     * Larger distance from the pivot's Y to either vertical bound, so an off-centre pivot still
     * covers the whole hull.
     */
    public float halfHeight(Vector3fc pivot) {
        return Math.max(Math.abs(max.y() - pivot.y()), Math.abs(min.y() - pivot.y()));
    }

    /**
     * Growable float array of xyz triples; each sampling method appends through point, and build
     * copies the filled part.
     */
    private static final class Builder {

        private float[] data = new float[192];
        private int size;
        private final Vector3f scratch = new Vector3f();

        void part(DroneAssembly.Part part, Quaternionf rotation) {
            part(part, rotation, 1.0F);
        }

        /**
         * Prefers the item's clamped model bounds, then the solid shape's bounds, and adds nothing
         * when both are empty.
         */
        void part(DroneAssembly.Part part, Quaternionf rotation, float stretchX) {
            float mm = 128.0F;
            float x0, y0, z0, x1, y1, z1;
            if (part.item() != null && !part.item().isEmpty()) {
                AABB box = boundsOf(part.item());
                x0 = (float) box.minX * mm;
                y0 = (float) box.minY * mm;
                z0 = (float) box.minZ * mm;
                x1 = (float) box.maxX * mm;
                y1 = (float) box.maxY * mm;
                z1 = (float) box.maxZ * mm;
            } else if (!part.solid().isEmpty()) {
                x0 = part.solid().min().x() * mm;
                y0 = part.solid().min().y() * mm;
                z0 = part.solid().min().z() * mm;
                x1 = part.solid().max().x() * mm;
                y1 = part.solid().max().y() * mm;
                z1 = part.solid().max().z() * mm;
            } else {
                return;
            }
            // Bits 0, 1 and 2 of c pick min or max on X, Y and Z, covering all eight corners;
            // stretch applies before rotation, then the part's position is added.
            for (int c = 0; c < 8; c++) {
                scratch.set(((c & 1) == 0 ? x0 : x1) * stretchX, (c & 2) == 0 ? y0 : y1, (c & 4) == 0 ? z0 : z1);
                if (rotation != null) {
                    rotation.transform(scratch);
                }
                Vector3fc at = part.position();
                point(scratch.x + at.x(), scratch.y + at.y(), scratch.z + at.z());
            }
        }

        /**
         * Appends every extent vertex of the item model, or every vertex of the solid shape when
         * there is no item.
         */
        void mesh(DroneAssembly.Part part, Quaternionf rotation, float stretchX) {
            ItemStackRenderState item = part.item();
            float mm = 128.0F;
            if (item != null && !item.isEmpty()) {
                AABB raw = item.getModelBoundingBox();
                AABB box = VisualHull.clampPartBounds(raw);
                // Vertices are clamped into the box only when clampPartBounds returned a new box,
                // so unclamped models keep their exact extents.
                boolean clamp = box != raw;
                int before = size;
                Vector3fc at = part.position();
                item.visitExtents(vertex -> {
                    float x = vertex.x();
                    float y = vertex.y();
                    float z = vertex.z();
                    if (clamp) {
                        x = (float) Math.max(box.minX, Math.min(box.maxX, x));
                        y = (float) Math.max(box.minY, Math.min(box.maxY, y));
                        z = (float) Math.max(box.minZ, Math.min(box.maxZ, z));
                    }
                    scratch.set(x * mm * stretchX, y * mm, z * mm);
                    if (rotation != null) {
                        rotation.transform(scratch);
                    }
                    point(scratch.x + at.x(), scratch.y + at.y(), scratch.z + at.z());
                });
                // No extents reported: fall back to the bounding box corners.
                if (size == before) {
                    part(part, rotation, stretchX);
                }
            } else {
                Shape shape = part.solid();
                Vector3fc position = part.position();
                Vector3f vertex = new Vector3f();
                for (int v = 0; v < shape.vertexCount(); v++) {
                    shape.position(v, vertex);
                    vertex.mul(mm);
                    vertex.x *= stretchX;
                    if (rotation != null) {
                        rotation.transform(vertex);
                    }
                    point(vertex.x + position.x(), vertex.y + position.y(), vertex.z + position.z());
                }
            }
        }

        /**
         * Writes each vertex as (radius, height, 0); radius is capped at 1024 and height clamped
         * to -1024..1024. The blur part uses the larger of |x| and |z| instead of the Euclidean
         * distance.
         */
        void profile(DroneAssembly.Part part, boolean square) {
            ItemStackRenderState item = part.item();
            float mm = 128.0F;
            float limit = 8.0F * mm;
            if (item != null && !item.isEmpty()) {
                item.visitExtents(vertex -> {
                    float x = vertex.x() * mm;
                    float z = vertex.z() * mm;
                    // For x 0.03 and z 0.04 the scaled values are 3.84 and 5.12, giving radius
                    // 6.4, or 5.12 when square.
                    float radius = square ? Math.max(Math.abs(x), Math.abs(z)) : (float) Math.sqrt(x * x + z * z);
                    point(Math.min(radius, limit), Math.max(-limit, Math.min(limit, vertex.y() * mm)), 0.0F);
                });
            } else {
                // Items without a model fall back to the solid shape, or to the translucent one
                // when the solid shape is empty.
                Shape shape = !part.solid().isEmpty() ? part.solid() : part.translucent();
                for (int v = 0; v < shape.vertexCount(); v++) {
                    shape.position(v, scratch);
                    float x = scratch.x * mm;
                    float z = scratch.z * mm;
                    float radius = square ? Math.max(Math.abs(x), Math.abs(z)) : (float) Math.sqrt(x * x + z * z);
                    point(Math.min(radius, limit), Math.max(-limit, Math.min(limit, scratch.y * mm)), 0.0F);
                }
            }
        }

        void point(float x, float y, float z) {
            // Points with any NaN or infinite coordinate are dropped, so bounds and radii stay
            // finite.
            if (!(Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z))) {
                return;
            }
            // Doubling from 192 floats always leaves room for the three writes below.
            if (size + 3 > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = x;
            data[size++] = y;
            data[size++] = z;
        }

        float[] build() {
            return Arrays.copyOf(data, size);
        }

        private static AABB boundsOf(ItemStackRenderState item) {
            return VisualHull.clampPartBounds(item.getModelBoundingBox());
        }
    }
}
