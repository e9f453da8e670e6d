/*
 * Checks how OsdQuads turns a flat array of rectangles into vertices. A recording VertexConsumer
 * captures each vertex's position and colour, and the tests compare them with the expected corner
 * order, colour sequence and pose transform. The first quad in QUADS is drawn in the edge colour
 * and the others in the fill colour. The first and count arguments choose which quads are emitted.
 */
package de.synetra.propwash.osd.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.Test;

class OsdQuadsTest {

    /**
     * The edge and fill values are distinct, so the recorded colour list shows which quads were
     * drawn with each.
     */
    private static final int EDGE = 0x80000000;
    private static final int FILL = 0xFFFFFFFF;
    /** One outline quad followed by two fill quads, as x0, y0, x1, y1. */
    private static final float[] QUADS = {
        0, 0, 4, 4,
        1, 1, 2, 2,
        3, 1, 4, 2,
    };

    @Test
    void aFrameDrawsOutlineFirstInTheEdgeColour() {
        Recorder out = new Recorder();
        quads(0, 3).buildVertices(out);
        // Three quads with four corners each give twelve vertices.
        assertEquals(12, out.points.size());
        assertEquals(List.of(EDGE, EDGE, EDGE, EDGE, FILL, FILL, FILL, FILL, FILL, FILL, FILL, FILL), out.colors);
        // Corners run top left, bottom left, bottom right, top right.
        assertArrayEquals(new float[] {0, 0}, out.points.get(0));
        assertArrayEquals(new float[] {0, 4}, out.points.get(1));
        assertArrayEquals(new float[] {4, 4}, out.points.get(2));
        assertArrayEquals(new float[] {4, 0}, out.points.get(3));
    }

    @Test
    void withoutAFrameOnlyTheFillIsDrawnThroughThePose() {
        Recorder out = new Recorder();
        // The pose maps (x, y) to (10 + 2x, 20 + 2y). The first fill quad's corner (1, 1) lands at
        // (12, 22), and vertex 6, the bottom-right corner (4, 2) of the second fill quad, lands at
        // (18, 24).
        new OsdQuads(new Matrix3x2f().translate(10, 20).scale(2), QUADS, 1, 2, 1, EDGE, FILL,
                null, new ScreenRectangle(0, 0, 30, 30)).buildVertices(out);
        // Starting at quad 1 with a count of 2 leaves out the outline quad at index 0, leaving the
        // eight vertices of the two fill quads.
        assertEquals(8, out.points.size());
        assertFalse(out.colors.contains(EDGE));
        assertArrayEquals(new float[] {12, 22}, out.points.get(0));
        assertArrayEquals(new float[] {18, 24}, out.points.get(6));
    }

    private static OsdQuads quads(int first, int count) {
        // The identity pose keeps the recorded positions equal to the raw coordinates in QUADS.
        return new OsdQuads(new Matrix3x2f(), QUADS, first, count, 1, EDGE, FILL, null, null);
    }

    /** Keeps the position and colour of each vertex. */
    private static final class Recorder implements VertexConsumer {
        final List<float[]> points = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Only x and y are kept because the quads are flat.
            points.add(new float[] {x, y});
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packs the channels into one ARGB int and records it through the int overload, so
            // both colour paths end in the same list.
            return setColor(alpha << 24 | red << 16 | green << 8 | blue);
        }

        @Override
        public VertexConsumer setColor(int argb) {
            colors.add(argb);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // UV, lightmap and normal data are dropped; these tests look only at position and
            // colour.
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
