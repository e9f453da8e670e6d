/*
 * Paints a fixed landscape into the rectangle x0,y0,w,h, layered back to front so each later fill
 * covers the earlier ones: sky, clouds, hills, ground, trees, then a far gate and a near gate.
 * Every size derives from w and h through a base unit of about h/90 pixels, so the scene scales
 * with the preview. Clouds and trees are clipped to the rectangle's horizontal edges, while the
 * hills, ground and gates are laid out to stay inside it.
 */
package de.synetra.propwash.osd.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Eine gemalte Kulisse für die Vorschau, über die die OSD-Elemente gezeichnet werden:
 * Himmel, Wolken, Hügel, Boden, Bäume und zwei Tore.
 */
final class OsdPreviewScene {

    /**
     * Colours are ARGB; the top byte is alpha, and FF is opaque.
     */
    private static final int SKY_TOP = 0xFF3B6FBF;
    private static final int SKY_HORIZON = 0xFFBFD6EE;
    private static final int FAR_HILLS = 0xFF86A5BA;
    private static final int MID_HILLS = 0xFF6F9A5A;
    private static final int MID_HILLS_SHADE = 0xFF628C4F;

    private static final int GROUND_FAR = 0xFF6A9848;
    private static final int GROUND_NEAR = 0xFF365F24;

    /**
     * A low alpha lets the bands only slightly lighten the ground gradient beneath them.
     */
    private static final int GROUND_BAND = 0x12FFFFFF;

    /**
     * The clouds and their shade are partly translucent, so the sky gradient shows through.
     */
    private static final int CLOUD = 0xB8F4F8FC;
    private static final int CLOUD_SHADE = 0x90C9D6E4;

    private static final int LEAVES = 0xFF2E5B25;
    private static final int LEAVES_LIGHT = 0xFF3E7432;
    private static final int LEAVES_DARK = 0xFF21431A;
    private static final int TRUNK = 0xFF5B3E24;

    private static final int GATE_POST = 0xFF22262C;
    private static final int GATE_EDGE = 0xFF363B43;
    private static final int GATE_GREEN = 0xFF52E07F;
    private static final int GATE_WHITE = 0xFFE4E8EC;
    private static final int GATE_CAP = 0xFFE2A928;

    /**
     * A translucent black that darkens whatever lies under a gate.
     */
    private static final int SHADOW = 0x38000000;

    /** Je Wolke: Anteil der Breite, Anteil der Höhe, Größe. */
    private static final float[][] CLOUDS = {{0.14f, 0.30f, 1.0f}, {0.47f, 0.36f, 0.70f}, {0.74f, 0.27f, 1.20f}, {0.93f, 0.40f, 0.60f}};

    /** Je Baum: Anteil der Breite, Abstand unter dem Horizont als Anteil der Höhe, Größe. */
    private static final float[][] TREES = {{0.04f, 0.0f, 1.0f}, {0.12f, 0.01f, 1.35f}, {0.21f, 0.0f, 0.85f}, {0.64f, 0.0f, 0.90f}, {0.72f, 0.012f, 1.25f}, {0.83f, 0.0f, 1.0f}, {0.95f, 0.02f, 1.50f}};

    private OsdPreviewScene() {
    }

    static void draw(GuiGraphicsExtractor g, int x0, int y0, int w, int h) {
        int x1 = x0 + w;
        int y1 = y0 + h;
        // The horizon sits at 11/20 of the height; for h=180 it lies at y0+99, and the unit is
        // round(180/90)=2.
        int horizon = y0 + h * 11 / 20;
        // At least 1, so very small previews still get nonzero columns and strokes.
        int unit = Math.max(1, Math.round(h / 90.0f));

        g.fillGradient(x0, y0, x1, horizon, SKY_TOP, SKY_HORIZON);

        for (float[] cloud : CLOUDS) {
            // A cloud's unit is round(unit*2*size); with unit 2 and size 1.2 this gives 5.
            cloud(g, x0 + Math.round(w * cloud[0]), y0 + Math.round(h * cloud[1]), Math.max(1, Math.round(unit * 2 * cloud[2])), x0, x1);
        }

        // Hills come after the clouds and cover any cloud that hangs low; the ground starts at the
        // horizon, where the hills end.
        hills(g, x0, x1, horizon, w, h, unit);
        ground(g, x0, x1, horizon, y1);

        // Trees are drawn after the ground so they stand on it.
        for (float[] tree : TREES) {
            int tx = x0 + Math.round(w * tree[0]);
            int base = horizon + Math.round(h * tree[1]);
            tree(g, tx, base, Math.max(1, Math.round(unit * tree[2])), x0, x1);
        }

        // The far gate is 7% of the width, at least 8 px, and 3/4 as tall; for w=320 this is 22 by
        // 16.
        int farWidth = Math.max(8, Math.round(w * 0.07f));
        gate(g, x0 + Math.round(w * 0.42f), horizon + Math.round(h * 0.05f), farWidth, farWidth * 3 / 4, GATE_WHITE, unit);

        int nearWidth = Math.max(16, Math.round(w * 0.30f));
        // The near gate is drawn last and lower, with posts twice as thick, so it appears closest.
        gate(g, x0 + w / 2 - Math.round(w * 0.02f), horizon + Math.round(h * 0.20f), nearWidth, nearWidth * 3 / 4, GATE_GREEN, unit * 2);
    }

    /**
     * A sine over t in turns: one period spans 1/frequency of the width, and phase shifts it by a
     * fraction of a period.
     */
    private static float wave(float t, float frequency, float phase) {
        return (float) Math.sin((t * frequency + phase) * Math.PI * 2.0);
    }

    /**
     * Zwei Hügelschichten über dem Horizont, jede aus zwei Sinuswellen anderer Frequenz,
     * in Spalten von {@code unit} Pixeln.
     */
    private static void hills(GuiGraphicsExtractor g, int x0, int x1, int horizon, int w, int h, int unit) {
        for (int x = x0; x < x1; x += unit) {
            // t runs from 0 up to just under 1 across the width; Math.max guards a zero width.
            float t = (x - x0) / (float) Math.max(1, w);
            // The height is 6% of h plus or minus at most 4%; for h=180 that is roughly 4 to 18
            // px.
            int far = Math.round(h * (0.06f + 0.025f * wave(t, 1.3f, 0.10f) + 0.015f * wave(t, 3.7f, 0.60f)));
            g.fill(x, horizon - far, Math.min(x1, x + unit), horizon, FAR_HILLS);
        }

        for (int x = x0; x < x1; x += unit) {
            float t = (x - x0) / (float) Math.max(1, w);
            int mid = Math.round(h * (0.025f + 0.020f * wave(t, 2.1f, 0.35f) + 0.010f * wave(t, 5.3f, 0.20f)));
            // The mid layer's formula can go slightly negative (0.025-0.030), so it is raised to
            // one unit, which also leaves room for the shade strip.
            mid = Math.max(unit, mid);
            g.fill(x, horizon - mid, Math.min(x1, x + unit), horizon, MID_HILLS);
            // A darker strip one unit thick along the top of the mid hills.
            g.fill(x, horizon - mid, Math.min(x1, x + unit), horizon - mid + unit, MID_HILLS_SHADE);
        }
    }

    /** Der Boden unter dem Horizont, mit hellen Bändern, die nach unten breiter werden. */
    private static void ground(GuiGraphicsExtractor g, int x0, int x1, int horizon, int y1) {
        g.fillGradient(x0, horizon, x1, y1, GROUND_FAR, GROUND_NEAR);

        // Bands start one pixel below the horizon, alternate between lit and unlit, and grow by
        // 1.45 each step; with the horizon at 99, the lit bands are 100..102, then 104..107.
        float band = 1.5f;
        float y = horizon + 1.0f;
        boolean light = true;
        while (y < y1) {
            int top = Math.round(y);
            int bottom = Math.min(y1, Math.round(y + band));
            // Skips bands that rounding or clamping at y1 leaves with no height.
            if (light && bottom > top) {
                g.fill(x0, top, x1, bottom, GROUND_BAND);
            }
            y += band;
            // Because the growth is geometric, the loop ends after a number of steps logarithmic
            // in the height.
            band *= 1.45f;
            light = !light;
        }
    }

    /** Drei Reihen und ein Schattenstreifen darunter, auf die Breite der Szene beschnitten. */
    private static void cloud(GuiGraphicsExtractor g, int cx, int cy, int u, int clipX0, int clipX1) {
        // Each row is {left, right, vertical offset} in units of u; the widest row lies at the
        // bottom, and the shade row sits two units below it.
        int[][] rows = {{-3, 3, -1}, {-7, 7, 0}, {-9, 10, 1}};
        for (int[] row : rows) {
            // Only the horizontal extent is clipped; clouds are placed high enough that the
            // vertical extent is not needed.
            int left = Math.max(clipX0, cx + row[0] * u);
            int right = Math.min(clipX1, cx + row[1] * u);
            if (right > left) {
                g.fill(left, cy + row[2] * u, right, cy + (row[2] + 1) * u, CLOUD);
            }
        }
        int left = Math.max(clipX0, cx - 8 * u);
        int right = Math.min(clipX1, cx + 9 * u);
        if (right > left) {
            g.fill(left, cy + 2 * u, right, cy + 3 * u, CLOUD_SHADE);
        }
    }

    /** Stamm und gestufte Krone; jede Stufe reicht bis zur Oberkante der nächsten. */
    private static void tree(GuiGraphicsExtractor g, int cx, int base, int u, int clipX0, int clipX1) {
        // Each canopy row is {left, right, top, colour}, with the top in units above the base
        // (negative is up).
        int[][] canopy = {{-2, 2, -9, LEAVES_LIGHT}, {-4, 4, -8, LEAVES_LIGHT}, {-5, 5, -7, LEAVES}, {-5, 5, -5, LEAVES}, {-4, 4, -3, LEAVES_DARK}};
        int trunkLeft = Math.max(clipX0, cx - u);
        int trunkRight = Math.min(clipX1, cx + u);
        if (trunkRight > trunkLeft) {
            // The trunk spans three units up from the base; the last canopy row covers -3 to -2,
            // so only the lower two units of the trunk stay visible.
            g.fill(trunkLeft, base - 3 * u, trunkRight, base, TRUNK);
        }
        for (int i = 0; i < canopy.length; i++) {
            int[] row = canopy[i];
            // The last row ends at -2, which is why the crown sits on the trunk.
            int nextTop = i + 1 < canopy.length ? canopy[i + 1][2] : -2;
            int left = Math.max(clipX0, cx + row[0] * u);
            int right = Math.min(clipX1, cx + row[1] * u);
            if (right > left) {
                g.fill(left, base + row[2] * u, right, base + nextTop * u, row[3]);
            }
        }
    }

    /** Ein Torrahmen mit Schatten, Pfosten, farbigem Innenstreifen, Kante und Kappen an den Ecken. */
    private static void gate(GuiGraphicsExtractor g, int cx, int base, int width, int height, int light, int post) {
        // base is the gate's bottom edge, and the frame extends height pixels up from it.
        int left = cx - width / 2;
        int right = left + width;
        int top = base - height;

        // The shadow is shifted right by one post and reaches two posts past the right edge, just
        // below the base.
        g.fill(left + post, base, right + post * 2, base + Math.max(1, post / 2 + 1), SHADOW);

        // Four bars, each one post thick, form the dark frame.
        g.fill(left, top, left + post, base, GATE_POST);
        g.fill(right - post, top, right, base, GATE_POST);
        g.fill(left, top, right, top + post, GATE_POST);
        g.fill(left, base - post, right, base, GATE_POST);

        // The coloured stripes run half a post wide, at least 1, just inside the frame.
        int stripe = Math.max(1, post / 2);
        g.fill(left + post, top + post, left + post + stripe, base - post, light);
        g.fill(right - post - stripe, top + post, right - post, base - post, light);
        g.fill(left + post, top + post, right - post, top + post + stripe, light);
        g.fill(left + post, base - post - stripe, right - post, base - post, light);

        g.fill(left, top, right, top + Math.max(1, stripe / 2), GATE_EDGE);

        // Each corner cap is a square a bit larger than the post; with post 4, the cap is 6 and
        // overhangs by 1 on each side, centred on the corner post.
        int cap = post + Math.max(1, post / 2);
        g.fill(left - (cap - post) / 2, top - (cap - post) / 2, left - (cap - post) / 2 + cap, top - (cap - post) / 2 + cap, GATE_CAP);
        g.fill(right - post - (cap - post) / 2, top - (cap - post) / 2, right - post - (cap - post) / 2 + cap, top - (cap - post) / 2 + cap, GATE_CAP);
        // The lower caps mirror the upper ones around the base, so they also overhang below the
        // frame.
        g.fill(left - (cap - post) / 2, base - cap + (cap - post) / 2, left - (cap - post) / 2 + cap, base + (cap - post) / 2, GATE_CAP);
        g.fill(right - post - (cap - post) / 2, base - cap + (cap - post) / 2, right - post - (cap - post) / 2 + cap, base + (cap - post) / 2, GATE_CAP);
    }
}
