/*
 * Draws OSD text, background boxes, rectangles and frames into a GuiGraphicsExtractor and adds an
 * edge chosen by the outline profile. A caller opens a pass with begin, which stores the graphics,
 * font, profiles and pixel scale and lets OsdFonts advance its per-frame state. The caller then
 * draws through the other methods and closes the pass with end. When the graphics implement
 * GuiLayerAccess, text and rectangles first try to hand prebuilt quads from the shared
 * OsdFonts.CACHE to the GUI render state; otherwise they draw offset copies or edge strips
 * directly and then the fill. All drawing goes through the graphics pose stack, and each method
 * that pushes a matrix pops it again, except push, which the caller balances with pop.
 */
package de.synetra.propwash.osd.client;

import de.synetra.propwash.osd.OsdColors;
import de.synetra.propwash.osd.OsdConfig;
import de.synetra.propwash.osd.OsdOutline;
import de.synetra.propwash.ui.client.theme.GuiLayerAccess;

import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * Zeichnet OSD-Text, Flächen und Rahmen mit dem gewählten Kanten- und Hintergrundprofil.
 */
final class OsdDraw {
    /** Höhe der Großbuchstaben der OSD-Bitmap, also die sichtbare Buchstabenhöhe. */
    static final int GLYPH_HEIGHT = 7;
    /** Vollständige Schriftzeilenhöhe. */
    static final int CELL_HEIGHT = 8;

    /**
     * Reused output vector for transformedBounds, so transforming the four corners allocates
     * nothing.
     */
    private final Vector2f corner = new Vector2f();
    /** Zuletzt kopierte Pose; wird wiederverwendet, solange sich die Matrix nicht ändert. */
    private @Nullable Matrix3x2f lastPose;
    /**
     * Set by begin and cleared by end; the drawing methods dereference it, so they need a
     * preceding begin.
     */
    private GuiGraphicsExtractor graphics;
    private Font font;
    /** Zwischengespeicherte Breitenfunktion der aktuellen Schrift. */
    private ToIntFunction<String> widths;
    /** Kantenprofil. */
    private OsdConfig.Outline outline = OsdConfig.Outline.THIN;
    /** Feldhintergrundprofil; {@code OFF} überspringt die Hintergrundfläche. */
    private OsdConfig.Background background = OsdConfig.Background.OFF;
    /**
     * Factor that turns a pose scale into physical pixels; physicalPixel falls back to one unit
     * when it is zero or negative.
     */
    private double pixelScale;

    /**
     * Null profiles fall back to THIN and OFF. OsdFonts.begin ignores a repeated graphics object,
     * so several passes in one frame advance the glyph and cache state only once.
     */
    void begin(final GuiGraphicsExtractor graphics, final Font font, final OsdConfig.Outline outline, final OsdConfig.Background background, final double pixelScale) {
        this.graphics = graphics;
        // The width function is rebuilt only when the font object changes, so the cache receives
        // the same function instance across passes that use one font.
        if (font != this.font || widths == null) {
            this.font = font;
            widths = font::width;
        }
        this.outline = outline == null ? OsdConfig.Outline.THIN : outline;
        this.background = background == null ? OsdConfig.Background.OFF : background;
        this.pixelScale = pixelScale;
        OsdFonts.begin(graphics);
    }

    /**
     * Drops only the graphics reference; the font, widths, profiles and cached pose remain for the
     * next pass.
     */
    void end() {
        graphics = null;
    }

    GuiGraphicsExtractor graphics() {
        return graphics;
    }

    /** Breite einer skalierten Zeile inklusive eines Pixels Zeichenabstand. */
    static float width(final Font font, final String text, final float scale) {
        // Example: text 10 units wide at scale 2 gives (10 + 1) * 2 = 22.
        return (font.width(text) + 1) * scale;
    }

    float width(final String text, final float scale) {
        return width(font, text, scale);
    }

    boolean hasBackground() {
        return background != OsdConfig.Background.OFF;
    }

    /**
     * Zeichnet eine OSD-Zeile an ({@code x}, {@code y}) mit Skalierung und Kantenprofil.
     */
    void text(final String s, final float x, final float y, final float scale, final int argb) {
        // Empty strings and fully transparent colours draw nothing and leave the pose stack
        // untouched.
        if (s.isEmpty() || OsdColors.alpha(argb) == 0) {
            return;
        }
        final Matrix3x2fStack stack = graphics.pose();
        stack.pushMatrix();
        try {
            // Translating before scaling keeps x and y in the caller's units, while the edge
            // offsets and glyph positions below are scaled.
            stack.translate(x, y);
            stack.scale(scale, scale);
            final float alpha = OsdColors.alpha(argb) / 255f;
            // On the layered path the finally block still pops the matrix pushed above.
            if (layeredText(s, argb, alpha)) {
                return;
            }
            // Direct path: the edge is black, with an alpha that the profile derives from the text
            // alpha.
            final float edgeAlpha = OsdOutline.stackAlpha(alpha, outline);
            final int edge = OsdColors.withAlpha(0, OsdOutline.copyAlpha(edgeAlpha));
            // Kante zuerst, die Füllung darüber.
            if (OsdColors.alpha(edge) > 0) {
                // SHADOW draws one copy offset by one local unit down and to the right, THIN draws
                // four copies one physical pixel away, and THICK draws eight copies one unit away.
                // Any other profile draws no edge.
                switch (outline) {
                    case SHADOW -> textCopy(s, 1, 1, edge);
                    case THIN -> textCross(s, physicalPixel(), edge);
                    case THICK -> textRing(s, 1, edge);
                    default -> {
                    }
                }
            }
            // fillAlpha receives the edge alpha only when an edge was drawn; otherwise it receives
            // zero.
            final int fill = OsdColors.withAlpha(
                    argb, OsdOutline.fillAlpha(alpha, OsdColors.alpha(edge) > 0 ? edgeAlpha : 0f));
            if (OsdColors.alpha(fill) > 0) {
                graphics.text(font, s, 0, 0, fill, false);
            }
        } finally {
            stack.popMatrix();
        }
    }

    /**
     * Übergibt den gecachten Text als Quads an den GUI-Renderzustand; {@code false} fällt auf das
     * direkte Zeichnen zurück.
     */
    private boolean layeredText(final String s, final int argb, final float alpha) {
        // Only graphics implementing GuiLayerAccess can take quads; any other graphics make the
        // caller draw offset copies instead.
        if (!(graphics instanceof final GuiLayerAccess access)) {
            return false;
        }
        // A null shape sends text back to direct drawing. An empty shape has nothing to draw, so
        // the text counts as handled.
        final OsdTextCache.Shape shape = OsdFonts.CACHE.text(s, outline, outlineEdge(), widths);
        if (shape == null) {
            return false;
        }
        if (shape.isEmpty()) {
            return true;
        }
        final Matrix3x2fStack stack = graphics.pose();
        stack.pushMatrix();
        try {
            // The shape's top offset is applied to the pose before submit takes its snapshot, so
            // the snapshot includes it.
            stack.translate(0, shape.top());
            return submit(shape, access, argb, layerShade(alpha));
        } finally {
            stack.popMatrix();
        }
    }

    /** Kantenfarbe: Schwarz mit dem Alpha des Kantenprofils. */
    private int layerShade(final float alpha) {
        // Example: text alpha 0.5 and a profile factor of 0.8 give black at alpha 0.4.
        return OsdColors.withAlpha(0, alpha * outline.alphaFactor());
    }

    /** THIN nutzt einen physischen Pixel, alle anderen Profile einen GUI-Pixel. */
    private float outlineEdge() {
        // The THIN edge width goes through quantizeEdge before it reaches the cache; every other
        // profile uses one unit.
        return switch (outline) {
            case THIN -> OsdTextCache.quantizeEdge(physicalPixel());
            default -> 1;
        };
    }

    private boolean submit(
            final OsdTextCache.Shape shape, final GuiLayerAccess access, final int argb, final int edge) {
        // Outline quads come first in the shape, followed by the fill quads. Example: 12 outline
        // and 5 fill quads give first 0 and count 17 with a visible edge, and first 12 and count 5
        // without one.
        final boolean frame = OsdColors.alpha(edge) > 0;
        final int first = frame ? 0 : shape.outlineCount();
        final int count = shape.fillCount() + (frame ? shape.outlineCount() : 0);
        // An empty range still reports success, so callers do not fall back to direct drawing.
        if (count == 0) {
            return true;
        }
        final Matrix3x2f pose = poseSnapshot();
        // The bounds cover the outline area only when the edge is drawn.
        ScreenRectangle bounds = transformedBounds(pose, frame ? shape.allBounds() : shape.fillBounds());
        final @Nullable ScreenRectangle scissor = access.propwash$scissor();
        // An active scissor clips the bounds. If they do not overlap, the element is hidden
        // entirely and is skipped while still reporting success.
        if (scissor != null) {
            bounds = scissor.intersection(bounds);
            if (bounds == null) {
                return true;
            }
        }
        access.propwash$renderState().addGuiElement(new OsdQuads(
                pose, shape.quads(), first, count, shape.outlineCount(), edge, argb, scissor, bounds));
        return true;
    }

    /** Kopie der aktuellen Pose, wiederverwendet bei gleichem Inhalt. */
    private Matrix3x2f poseSnapshot() {
        final Matrix3x2fStack stack = graphics.pose();
        Matrix3x2f snapshot = lastPose;
        // All six matrix entries are compared, so consecutive submissions under an unchanged pose
        // share one snapshot instance; a changed pose gets a new copy instead of overwriting the
        // previous snapshot.
        if (snapshot == null
                || snapshot.m00() != stack.m00() || snapshot.m01() != stack.m01() || snapshot.m10() != stack.m10()
                || snapshot.m11() != stack.m11() || snapshot.m20() != stack.m20() || snapshot.m21() != stack.m21()) {
            snapshot = new Matrix3x2f(stack);
            lastPose = snapshot;
        }
        return snapshot;
    }

    /**
     * Takes an x, y, width, height array and transforms all four corners, because rotation can
     * move any corner to an extreme; the result is their axis-aligned hull.
     */
    private ScreenRectangle transformedBounds(final Matrix3x2fc pose, final int[] bounds) {
        final float x1 = bounds[0];
        final float y1 = bounds[1];
        final float x2 = bounds[0] + bounds[2];
        final float y2 = bounds[1] + bounds[3];
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i selects the x edge and bit 1 the y edge, so i from 0 to 3 visits each
            // corner once.
            pose.transformPosition((i & 1) == 0 ? x1 : x2, (i & 2) == 0 ? y1 : y2, corner);
            left = Math.min(left, corner.x);
            top = Math.min(top, corner.y);
            right = Math.max(right, corner.x);
            bottom = Math.max(bottom, corner.y);
        }
        // The origin is floored and the far edges are ceiled, e.g. left 1.5 and right 3.5 give x 1
        // and width 3.
        return new ScreenRectangle(
                Mth.floor(left), Mth.floor(top), Mth.ceil(right) - Mth.floor(left), Mth.ceil(bottom) - Mth.floor(top));
    }

    /** Vier versetzte Kopien in Kreuzform als dünne Kante. */
    private void textCross(final String s, final float d, final int edge) {
        textCopy(s, -d, 0, edge);
        textCopy(s, d, 0, edge);
        textCopy(s, 0, -d, edge);
        textCopy(s, 0, d, edge);
    }

    /**
     * Eight copies on the 3 by 3 grid around the origin, skipping the centre, each d away along
     * each axis.
     */
    private void textRing(final String s, final float d, final int edge) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx != 0 || dy != 0) {
                    textCopy(s, dx * d, dy * d, edge);
                }
            }
        }
    }

    private void textCopy(final String s, final float dx, final float dy, final int argb) {
        final Matrix3x2fStack stack = graphics.pose();
        stack.pushMatrix();
        try {
            stack.translate(dx, dy);
            graphics.text(font, s, 0, 0, argb, false);
        } finally {
            stack.popMatrix();
        }
    }

    /**
     * Hintergrundfläche eines Feldes, abgetönt nach dem Hintergrundprofil.
     */
    void box(final float x0, final float y0, final float x1, final float y1, final int argb) {
        // Draws nothing when the background profile is OFF. The colour is shaded by the profile
        // factor, and empty or inverted rectangles are skipped.
        if (!hasBackground()) {
            return;
        }
        final int shade = OsdColors.shade(argb, background.alphaFactor());
        if (OsdColors.alpha(shade) > 0 && x1 > x0 && y1 > y0) {
            fillF(x0, y0, x1, y1, shade);
        }
    }

    /** Eine einzelne gefärbte Fläche. */
    void fill(final int x0, final int y0, final int x1, final int y1, final int argb) {
        if (OsdColors.alpha(argb) > 0) {
            graphics.fill(x0, y0, x1, y1, argb);
        }
    }

    /**
     * Zeichnet Rechtecke als Vierergruppen (x0, y0, x1, y1) mit Kante nach dem Kantenprofil.
     */
    void rects(final int argb, final int... rects) {
        // Trailing values that do not form a full group of four are ignored.
        rects(argb, rects, rects.length / 4);
    }

    void rects(final int argb, final int[] rects, final int count) {
        if (OsdColors.alpha(argb) == 0) {
            return;
        }
        // Clamps count to the complete groups in the array; e.g. 10 values with count 5 give
        // length 8, which is two rectangles.
        final int length = Math.min(rects.length / 4, count) * 4;
        if (graphics instanceof final GuiLayerAccess access) {
            final float alpha = OsdColors.alpha(argb) / 255f;
            final OsdTextCache.Shape shape = OsdFonts.CACHE.rects(rects, length / 4, outline, outlineEdge());
            if (submit(shape, access, argb, layerShade(alpha))) {
                return;
            }
        }
        // Direct path: edge strips for every rectangle are drawn before any fill, so no strip
        // lands on top of a neighbouring rectangle's fill.
        final float edgeAlpha = OsdOutline.stackAlpha(OsdColors.alpha(argb) / 255f, outline);
        final int edge = OsdColors.withAlpha(0, edgeAlpha);
        if (OsdColors.alpha(edge) > 0) {
            // THIN strips are one physical pixel wide; other profiles use one local unit.
            final float thin = outline == OsdConfig.Outline.THIN ? physicalPixel() : 1;
            for (int i = 0; i < length; i += 4) {
                final float[] strips = outline == OsdConfig.Outline.SHADOW
                        ? OsdOutline.shadow(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], thin)
                        : OsdOutline.ring(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], thin);
                for (int s = 0; s < strips.length; s += 4) {
                    // Strips with zero or negative extent are skipped.
                    if (strips[s + 2] > strips[s] && strips[s + 3] > strips[s + 1]) {
                        fillF(strips[s], strips[s + 1], strips[s + 2], strips[s + 3], edge);
                    }
                }
            }
        }
        for (int i = 0; i < length; i += 4) {
            graphics.fill(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], argb);
        }
    }

    /**
     * Ein Pixel breiter Rahmen aus vier Rechtecken.
     */
    void frame(final int x0, final int y0, final int x1, final int y1, final int argb) {
        // The top and bottom rows span the full width, and the side columns exclude those rows, so
        // no pixel is drawn twice. Example: 0,0,4,3 gives rows (0,0,4,1) and (0,2,4,3) and sides
        // (0,1,1,2) and (3,1,4,2).
        rects(
                argb,
                x0, y0, x1, y0 + 1,
                x0, y1 - 1, x1, y1,
                x0, y0 + 1, x0 + 1, y1 - 1,
                x1 - 1, y0 + 1, x1, y1 - 1);
    }

    /**
     * Verschiebt, dreht und skaliert die Pose; mit {@link #pop()} wieder abbauen.
     */
    void push(final float x, final float y, final float rotation, final float scale) {
        // Because the order is translate, then rotate, then scale, rotation and scaling act around
        // x, y. The rotation is in radians, as JOML expects.
        final Matrix3x2fStack stack = graphics.pose();
        stack.pushMatrix();
        stack.translate(x, y);
        if (rotation != 0f) {
            stack.rotate(rotation);
        }
        stack.scale(scale, scale);
    }

    void pop() {
        graphics.pose().popMatrix();
    }

    /**
     * Füllt ein Rechteck mit Gleitkommakanten über eine skalierte Einheitsfläche.
     */
    private void fillF(final float x0, final float y0, final float x1, final float y1, final int argb) {
        // graphics.fill takes integer coordinates, so a unit square is scaled so that its edges
        // reach the fractional coordinates.
        final Matrix3x2fStack stack = graphics.pose();
        stack.pushMatrix();
        try {
            stack.translate(x0, y0);
            stack.scale(x1 - x0, y1 - y0);
            graphics.fill(0, 0, 1, 1, argb);
        } finally {
            stack.popMatrix();
        }
    }

    /**
     * Größe eines physischen Pixels in lokalen Einheiten, höchstens ein GUI-Pixel.
     */
    private float physicalPixel() {
        // The pose scale is the length of the first matrix column (m00, m01). Example: scale 2 and
        // pixelScale 3 give 1/6, while a scale of 0.5 with pixelScale 1 gives 2, which the min
        // caps to 1.
        final Matrix3x2fStack stack = graphics.pose();
        final float scale = (float) Math.sqrt(
                stack.m00() * stack.m00() + stack.m01() * stack.m01());
        return scale > 0 && pixelScale > 0 ? Math.min(1, (float) (1 / (scale * pixelScale))) : 1;
    }
}
