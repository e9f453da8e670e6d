/*
 * Collects triangle-free quad geometry (four vertices per face) for boxes, cylinders, flat rings
 * and three-plane glow sprites into growable position, normal and colour arrays, then snapshots
 * them into a Shape. Every shape method maps a unit primitive centred on the origin through a
 * caller-supplied matrix, transforming normals with the matrix's normal matrix and renormalising
 * them. Shape methods all funnel into vertex, which owns the parallel arrays and the vertex count.
 * build may be called at any point; it copies the used prefix and leaves the builder usable for
 * further appends.
 */
package de.synetra.propwash.drone.client.render;

import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class ShapeBuilder {

    /**
     * Share of a glow's diameter given to its core disc; glow also passes it as the outer ring's
     * inner ratio, so ring and core meet at 0.35 times the glow radius.
     */
    public static final float GLOW_CORE_RATIO = 0.35F;
    public static final int GLOW_SEGMENTS = 12;

    /**
     * Each row is one face of the unit cube centred on the origin: three floats for the face
     * normal, then four corners of three floats each, read by cube as face[3 + v * 3].
     */
    private static final float[][] CUBE_FACES = {
            {0, 1, 0,  -0.5F, 0.5F, -0.5F,  -0.5F, 0.5F, 0.5F,  0.5F, 0.5F, 0.5F,  0.5F, 0.5F, -0.5F},
            {0, -1, 0, -0.5F, -0.5F, -0.5F, 0.5F, -0.5F, -0.5F, 0.5F, -0.5F, 0.5F, -0.5F, -0.5F, 0.5F},
            {0, 0, -1, -0.5F, -0.5F, -0.5F, -0.5F, 0.5F, -0.5F, 0.5F, 0.5F, -0.5F, 0.5F, -0.5F, -0.5F},
            {0, 0, 1,  -0.5F, -0.5F, 0.5F,  0.5F, -0.5F, 0.5F,  0.5F, 0.5F, 0.5F,  -0.5F, 0.5F, 0.5F},
            {-1, 0, 0, -0.5F, -0.5F, -0.5F, -0.5F, -0.5F, 0.5F,  -0.5F, 0.5F, 0.5F, -0.5F, 0.5F, -0.5F},
            {1, 0, 0,  0.5F, -0.5F, -0.5F,  0.5F, 0.5F, -0.5F,   0.5F, 0.5F, 0.5F,  0.5F, -0.5F, 0.5F}
    };

    /**
     * Applied only to the copied positions in build, never to normals or to the stored arrays, so
     * shapes are assembled in unscaled units.
     */
    private final float unitScale;
    private float[] positions = new float[96];
    private float[] normals = new float[96];
    /**
     * colors.length is the vertex capacity; positions and normals hold three floats per vertex, so
     * the three arrays start at 32 vertices and grow together.
     */
    private int[] colors = new int[32];
    private int vertices;

    /**
     * Scratch vectors and the normal matrix are overwritten by each shape call, so a call must
     * finish before another starts on the same builder.
     */
    private final Vector3f scratch = new Vector3f();
    private final Vector3f scratchNormal = new Vector3f();
    private final Matrix3f normalMatrix = new Matrix3f();

    public ShapeBuilder(float unitScale) {
        this.unitScale = unitScale;
    }

    /**
     * Returns a fresh matrix each time, so callers such as glow can rotate or scale it in place
     * without affecting other shapes.
     */
    public static Matrix4f at(float x, float y, float z) {
        return new Matrix4f().translation(x, y, z);
    }

    /**
     * The unit cube spans -0.5 to 0.5, so scaling by the sizes gives full edge lengths sx, sy, sz
     * centred on (cx, cy, cz).
     */
    public ShapeBuilder box(float cx, float cy, float cz,
                            float sx, float sy, float sz, int color) {
        return cube(at(cx, cy, cz).scale(sx, sy, sz), color);
    }

    /**
     * Corner order does not matter: (0,0,0) to (2,-4,6) gives centre (1,-2,3) and size (2,4,6).
     */
    public ShapeBuilder boxBetween(float x0, float y0, float z0,
                                   float x1, float y1, float z1, int color) {
        return box((x0 + x1) * 0.5F, (y0 + y1) * 0.5F, (z0 + z1) * 0.5F,
                Math.abs(x1 - x0), Math.abs(y1 - y0), Math.abs(z1 - z0), color);
    }

    public ShapeBuilder cube(Matrix4fc transform, int color) {
        // JOML's normal() stores the inverse transpose of the upper 3x3, so normals stay
        // perpendicular under non-uniform scale; the face normal is transformed once per face, not
        // per vertex.
        transform.normal(normalMatrix);
        for (float[] face : CUBE_FACES) {
            scratchNormal.set(face[0], face[1], face[2]);
            normalMatrix.transform(scratchNormal).normalize();
            for (int v = 0; v < 4; v++) {
                scratch.set(face[3 + v * 3], face[4 + v * 3], face[5 + v * 3]);
                transform.transformPosition(scratch);
                vertex(scratch, scratchNormal, color);
            }
        }
        return this;
    }

    /**
     * Unit cylinder of radius 0.5 and height 1 along Y, at least 3 segments; each segment adds one
     * side quad and two cap wedges, 12 vertices per segment.
     */
    public ShapeBuilder cylinder(Matrix4fc transform, int segments, int color) {
        transform.normal(normalMatrix);
        int n = Math.max(3, segments);
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        Vector3f c = new Vector3f();
        Vector3f d = new Vector3f();
        Vector3f normal = new Vector3f();

        for (int i = 0; i < n; i++) {
            double t0 = 2.0 * Math.PI * i / n;
            double t1 = 2.0 * Math.PI * (i + 1) / n;
            float x0 = (float) Math.cos(t0) * 0.5F;
            float z0 = (float) -Math.sin(t0) * 0.5F;
            float x1 = (float) Math.cos(t1) * 0.5F;
            float z1 = (float) -Math.sin(t1) * 0.5F;

            // The side normal points at the segment's middle angle, so each side quad is shaded
            // flat.
            double mid = (t0 + t1) * 0.5;
            normal.set((float) Math.cos(mid), 0.0F, (float) -Math.sin(mid));
            normalMatrix.transform(normal).normalize();
            transform.transformPosition(a.set(x0, -0.5F, z0));
            transform.transformPosition(b.set(x1, -0.5F, z1));
            transform.transformPosition(c.set(x1, 0.5F, z1));
            transform.transformPosition(d.set(x0, 0.5F, z0));
            quad(a, b, c, d, normal, color);

            // Caps are emitted as quads whose first two vertices are the centre, giving a
            // zero-area edge so they fit the four-vertex layout.
            normal.set(0.0F, 1.0F, 0.0F);
            normalMatrix.transform(normal).normalize();
            transform.transformPosition(a.set(0.0F, 0.5F, 0.0F));
            transform.transformPosition(b.set(x0, 0.5F, z0));
            transform.transformPosition(c.set(x1, 0.5F, z1));
            quad(a, a, b, c, normal, color);

            // The bottom wedge lists its rim points in the reverse order of the top wedge,
            // matching its opposite normal.
            normal.set(0.0F, -1.0F, 0.0F);
            normalMatrix.transform(normal).normalize();
            transform.transformPosition(a.set(0.0F, -0.5F, 0.0F));
            transform.transformPosition(b.set(x1, -0.5F, z1));
            transform.transformPosition(c.set(x0, -0.5F, z0));
            quad(a, a, b, c, normal, color);
        }
        return this;
    }

    /**
     * Flat ring in the local XZ plane with outer radius 0.5; the inner edge takes innerColor and
     * the outer edge outerColor, so colour blends across the ring's width.
     */
    public ShapeBuilder annulus(Matrix4fc transform, float innerRatio,
                                int segments, int innerColor, int outerColor) {
        transform.normal(normalMatrix);
        int n = Math.max(3, segments);
        // innerRatio is clamped to 0..1 then halved: 0.35 puts the inner edge at 0.175, and 0
        // collapses it to the centre so each quad becomes a filled wedge.
        float inner = Math.max(0.0F, Math.min(1.0F, innerRatio)) * 0.5F;
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        Vector3f c = new Vector3f();
        Vector3f d = new Vector3f();
        Vector3f normal = new Vector3f(0.0F, 1.0F, 0.0F);
        normalMatrix.transform(normal).normalize();

        for (int i = 0; i < n; i++) {
            double t0 = 2.0 * Math.PI * i / n;
            double t1 = 2.0 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(t0);
            float s0 = (float) -Math.sin(t0);
            float c1 = (float) Math.cos(t1);
            float s1 = (float) -Math.sin(t1);

            transform.transformPosition(a.set(c0 * inner, 0.0F, s0 * inner));
            transform.transformPosition(b.set(c0 * 0.5F, 0.0F, s0 * 0.5F));
            transform.transformPosition(c.set(c1 * 0.5F, 0.0F, s1 * 0.5F));
            transform.transformPosition(d.set(c1 * inner, 0.0F, s1 * inner));

            vertex(a, normal, innerColor);
            vertex(b, normal, outerColor);
            vertex(c, normal, outerColor);
            vertex(d, normal, innerColor);
        }
        return this;
    }

    /**
     * For radius 10 the core disc reaches 3.5 (0.175 of inner = 7) and the ring spans 3.5 to 10,
     * fading core to mid to edge; plane 0 is horizontal, and planes 1 and 2 are turned a quarter
     * turn about X and Z.
     */
    public ShapeBuilder glow(float cx, float cy, float cz, float radius,
                             int core, int mid, int edge) {
        float diameter = radius * 2.0F;
        float inner = GLOW_CORE_RATIO * diameter;
        for (int plane = 0; plane < 3; plane++) {
            // Scaling Y and Z by -1 turns the disc half a turn about X, which flips its normal and
            // its winding, so each plane is emitted once per facing.
            for (int side = -1; side <= 1; side += 2) {
                Matrix4f base = at(cx, cy, cz);
                if (plane == 1) {
                    base.rotateX((float) (Math.PI * 0.5));
                } else if (plane == 2) {
                    base.rotateZ((float) (Math.PI * 0.5));
                }
                annulus(new Matrix4f(base).scale(inner, side, side * inner), 0.0F, GLOW_SEGMENTS, core, mid);
                annulus(new Matrix4f(base).scale(diameter, side, side * diameter), GLOW_CORE_RATIO, GLOW_SEGMENTS, mid, edge);
            }
        }
        return this;
    }

    public boolean isEmpty() {
        return vertices == 0;
    }

    /**
     * Returns the shared Shape.EMPTY when nothing was added; otherwise copies exactly vertices
     * entries so later appends cannot change the returned shape.
     */
    public Shape build() {
        if (vertices == 0) {
            return Shape.EMPTY;
        }
        float[] p = Arrays.copyOf(positions, vertices * 3);
        for (int i = 0; i < p.length; i++) {
            p[i] *= unitScale;
        }
        return new Shape(p, Arrays.copyOf(normals, vertices * 3), Arrays.copyOf(colors, vertices));
    }

    private void quad(Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                      Vector3f normal, int color) {
        vertex(a, normal, color);
        vertex(b, normal, color);
        vertex(c, normal, color);
        vertex(d, normal, color);
    }

    /**
     * When the vertex count reaches capacity all three arrays double together, keeping index p =
     * vertices * 3 valid for positions and normals.
     */
    private void vertex(Vector3f position, Vector3f normal, int color) {
        if (vertices == colors.length) {
            int capacity = colors.length * 2;
            positions = Arrays.copyOf(positions, capacity * 3);
            normals = Arrays.copyOf(normals, capacity * 3);
            colors = Arrays.copyOf(colors, capacity);
        }
        int p = vertices * 3;
        positions[p] = position.x;
        positions[p + 1] = position.y;
        positions[p + 2] = position.z;
        normals[p] = normal.x;
        normals[p + 1] = normal.y;
        normals[p + 2] = normal.z;
        colors[vertices] = color;
        vertices++;
    }
}
