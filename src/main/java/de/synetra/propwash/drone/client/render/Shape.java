package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/// Ein Mesh als Scheitelliste mit Position, Normale und Farbe je Scheitel.
public final class Shape {

    /**
     * EMPTY keeps min and max at the origin.
     */
    public static final Shape EMPTY = new Shape(new float[0], new float[0], new int[0]);

    /// `[x, y, z, x, y, z, …]` je Scheitel.
    private final float[] positions;
    private final float[] normals;
    /// Je Scheitel eine ARGB-Farbe.
    private final int[] colors;
    private final Vector3f min = new Vector3f();
    private final Vector3f max = new Vector3f();

    Shape(float[] positions, float[] normals, int[] colors) {
        this.positions = positions;
        this.normals = normals;
        this.colors = colors;
        // An empty mesh returns before the loop, so min and max stay at (0, 0, 0).
        if (positions.length == 0) return;
        min.set(Float.POSITIVE_INFINITY);
        max.set(Float.NEGATIVE_INFINITY);
        for (int i = 0; i < positions.length; i += 3) {
            min.min(new Vector3f(positions[i], positions[i + 1], positions[i + 2]));
            max.max(new Vector3f(positions[i], positions[i + 1], positions[i + 2]));
        }
    }

    public int vertexCount() {
        // The vertex count comes from colors. positions and normals must hold three floats per
        // colour entry, or position lookups run past the array.
        return colors.length;
    }

    public boolean isEmpty() {
        return colors.length == 0;
    }

    /// Die Farbe eines Scheitels.
    int color(int vertex) {
        return colors[vertex];
    }

    Vector3fc position(int vertex, Vector3f dest) {
        int p = vertex * 3;
        return dest.set(positions[p], positions[p + 1], positions[p + 2]);
    }

    Vector3fc normal(int vertex, Vector3f dest) {
        int p = vertex * 3;
        return dest.set(normals[p], normals[p + 1], normals[p + 2]);
    }

    /// Minimum und Maximum der Positionen; bei leerem Mesh der Nullpunkt.
    public Vector3fc min() {
        return min;
    }

    public Vector3fc max() {
        return max;
    }

    /// Kopie, in der alle Scheitel mit der Grundfarbe `baseRgb` die Farbe `rgb` bekommen; Alpha
    /// bleibt erhalten. Ohne Treffer das Original.
    public Shape recolored(int baseRgb, int rgb) {
        int base = baseRgb & 0xFFFFFF;
        int[] recolored = null;
        for (int v = 0; v < colors.length; v++) {
            if ((colors[v] & 0xFFFFFF) != base) continue;
            // The colour array is copied only on the first match. positions and normals stay
            // shared with the original.
            if (recolored == null) recolored = colors.clone();
            // Only the RGB bits change. For example, 0x80FF0000 with base 0xFF0000 and rgb
            // 0x00FF00 becomes 0x8000FF00.
            recolored[v] = colors[v] & ~0xFFFFFF | rgb & 0xFFFFFF;
        }
        return recolored == null ? this : new Shape(positions, normals, recolored);
    }

    public void emit(PoseStack.Pose pose, VertexConsumer buffer, int lightCoords, int overlayCoords, int tint) {
        for (int v = 0; v < colors.length; v++) {
            int p = v * 3;
            // Tint -1 lässt die Farben unverändert, sonst wird kanalweise multipliziert
            int color = tint == -1 ? colors[v] : multiply(colors[v], tint);
            // Every vertex uses the same UV point, 0.5 and 0.5.
            buffer.addVertex(pose, positions[p], positions[p + 1], positions[p + 2])
                    .setColor(color)
                    .setUv(0.5f, 0.5f)
                    .setOverlay(overlayCoords)
                    .setLight(lightCoords)
                    .setNormal(pose, normals[p], normals[p + 1], normals[p + 2]);
        }
    }

    /// Kanalweises, gerundetes Produkt zweier ARGB-Farben.
    public static int multiply(int a, int b) {
        // The +127 rounds to nearest instead of truncating: 128 × 128 gives (16384 + 127) / 255 =
        // 64. The >>> shift keeps the top byte unsigned.
        int alpha = ((a >>> 24) * (b >>> 24) + 127) / 255;
        int red = (((a >>> 16) & 0xFF) * ((b >>> 16) & 0xFF) + 127) / 255;
        int green = (((a >>> 8) & 0xFF) * ((b >>> 8) & 0xFF) + 127) / 255;
        int blue = ((a & 0xFF) * (b & 0xFF) + 127) / 255;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

}
