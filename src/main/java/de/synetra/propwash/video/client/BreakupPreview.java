package de.synetra.propwash.video.client;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.ui.TextFit;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.video.ImageArea;
import de.synetra.propwash.video.ImageFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * The break-up stages as one animated row of tiles in the config screen.
 *
 * <p>Every tile is the same tiny scene - sky, grass, a tree and a gate - pushed
 * through that stage's degradation: analogue snow, tearing and lost colour,
 * or the receiver's pixelation and frozen blocks. The frame ticks from the
 * millisecond clock, and the snow comes from the overlay's noise texture.
 */
final class BreakupPreview {

    private static final int TILES = 5;
    private static final int GAP = 6;
    /** Gap between stage rows once they wrap. */
    private static final int ROW_GAP = 8;
    /** Columns to try, widest first. */
    private static final int[] COLUMN_CHOICES = {5, 3, 2};
    /** Widest a tile gets. */
    private static final int MAX_TILE_WIDTH = 150;

    private static final float HORIZON = 0.58F;
    private static final int SKY_TOP = 0xFF5E9BD6;
    private static final int SKY_BOTTOM = 0xFFB7D6EF;
    private static final int GRASS_TOP = 0xFF6A9A3E;
    private static final int GRASS_BOTTOM = 0xFF3F6424;
    private static final int GATE = 0xFF3FD35C;
    private static final int LEAVES = 0xFF2F5A22;
    private static final int TRUNK = 0xFF5B3D22;

    /**
     * Each array needs TILES entries in stage order. The index picks both the caption key and the
     * switch case, and the last stage falls to default.
     */
    private static final String[] ANALOG = {"clean", "glitches", "colour_loss", "snow", "static"};
    private static final String[] DIGITAL = {"clean", "soft", "blocky", "freezes", "lost"};

    private BreakupPreview() {
    }

    /**
     * Draws the row of tiles; returns the y below it.
     *
     * <p>Columns drop until every caption wraps only between words and - on
     * digital - its "no video" fits inside the tile (see {@link #columns}).
     */
    static int extract(GuiGraphicsExtractor g, Font font, VideoSystem system, float strength,
            ImageFormat format, int x, int y, int width) {
        boolean digital = system == VideoSystem.DIGITAL;
        String[] names = digital ? DIGITAL : ANALOG;

        List<Component> labels = new ArrayList<>();
        for (int i = 0; i < TILES; i++) {
            labels.add(Component.translatable("propwash.video.config.preview.stage",
                    i + 1, Component.translatable("propwash.video.config.preview." + names[i])));
        }
        // The digital "no video" width is measured first so the tile size can fit it.
        int noVideo = digital
                ? ThemeText.smallWidth(font, Component.translatable("propwash.video.no_video").getString())
                : 0;

        int columns = columns(width, tile -> fits(font, labels, noVideo, format, tile));
        int tileWidth = tileWidth(width, columns);
        int tileHeight = tileHeight(tileWidth);

        // Out-of-range strength is clamped to [0, 1].
        float s = Math.clamp(strength, 0.0F, 1.0F);
        // One frame every 80 ms, about 12.5 frames per second.
        long frame = Util.getMillis() / 80L;

        int top = y;
        for (int first = 0; first < TILES; first += columns) {
            int last = Math.min(TILES, first + columns);
            // Captions are wrapped to the tile, so a longer translation grows
            // its row instead of bleeding into the next one.
            int labelLines = 1;
            for (int i = first; i < last; i++) {
                int x0 = x + (i - first) * (tileWidth + GAP);
                int x1 = x0 + tileWidth;
                int y1 = top + tileHeight;

                // A grey frame around the tile.
                g.fill(x0 - 1, top - 1, x1 + 1, y1 + 1, 0xFF4C4C4C);
                ImageArea area = ImageArea.of(format, tileWidth, tileHeight);
                if (!area.full()) {
                    // Letterbox/pillarbox bars read as black with the real format.
                    g.fill(x0, top, x1, y1, 0xFF000000);
                }
                // The scene is clipped to the format's visible area.
                int ix0 = x0 + area.x();
                int iy0 = top + area.y();
                int ix1 = ix0 + area.width();
                int iy1 = iy0 + area.height();
                g.enableScissor(ix0, iy0, ix1, iy1);
                try {
                    if (digital) {
                        digital(g, font, i, s, ix0, iy0, ix1, iy1, frame);
                    } else {
                        analog(g, i, s, ix0, iy0, ix1, iy1, frame);
                    }
                } finally {
                    // Clipping is turned off even if drawing throws, so later UI is not clipped.
                    g.disableScissor();
                }

                List<FormattedCharSequence> lines = font.split(labels.get(i), Math.max(1, tileWidth));
                labelLines = Math.max(labelLines, lines.size());
                for (int line = 0; line < lines.size(); line++) {
                    ThemeText.text(g, font, lines.get(line),
                            x0 + (tileWidth - font.width(lines.get(line))) / 2, y1 + 4 + line * 10,
                            0xFFB0B0B0);
                }
            }
            // Row height is the tile, the 4 px caption offset and 10 px per caption line (matching
            // the text placement above). ROW_GAP is added only between rows, never after the last.
            top += tileHeight + 4 + labelLines * 10 + (last < TILES ? ROW_GAP : 0);
        }
        return top;
    }

    /**
     * Does the row at this tile width read cleanly?
     *
     * <p>Every caption has to break only between words, and the digital
     * "no video" has to fit inside the tile's picture without being cut.
     */
    private static boolean fits(Font font, List<Component> labels, int noVideo, ImageFormat format,
            int tileWidth) {
        for (Component label : labels) {
            if (ThemeText.breaksWord(font, label, tileWidth)) {
                return false;
            }
        }
        int image = ImageArea.of(format, tileWidth, tileHeight(tileWidth)).width();
        // noVideo is 0 on analogue, so only the caption check applies there.
        return noVideo == 0 || TextFit.mode(noVideo, noVideoRoom(image)) != TextFit.Mode.CUT;
    }

    /**
     * Columns for a {@code width}-px row: the widest choice whose tiles still
     * {@linkplain #fits read}, or a single column if none does.
     */
    static int columns(int width, IntPredicate fits) {
        // Widest first, so the first choice that fits wins.
        for (int columns : COLUMN_CHOICES) {
            if (fits.test(tileWidth(width, columns))) {
                return columns;
            }
        }
        // Single column is the last resort. It is returned even if those tiles do not read cleanly
        // either.
        return 1;
    }

    /**
     * Width of one tile in {@code columns} columns of a {@code width}-px row,
     * capped at {@link #MAX_TILE_WIDTH}.
     */
    static int tileWidth(int width, int columns) {
        // For example, width 300 with 5 columns gives (300 - 4 * 6) / 5 = 55. The floor of 1 keeps
        // very narrow or negative widths from giving zero or negative tiles.
        return Math.max(1, Math.min(MAX_TILE_WIDTH, (width - (columns - 1) * GAP) / columns));
    }

    /**
     * Height of one tile: a 16:9 frame, at least 20 px tall. {@code ImageArea}
     * places the format's picture inside it.
     */
    static int tileHeight(int tileWidth) {
        // For example, 55 px wide gives 55 * 9 / 16 = 30 px. A 20 px tile would give 11, which is
        // raised to 20.
        return Math.max(20, tileWidth * 9 / 16);
    }

    /** Room for the digital "no video" text inside a picture area this wide. */
    static int noVideoRoom(int imageWidth) {
        // For example, a 51 px picture leaves 47 px. Tiny pictures still get 4 px.
        return Math.max(4, imageWidth - 4);
    }

    // -- analogue -----------------------------------------------------------

    private static void analog(GuiGraphicsExtractor g, int stage, float s,
            int x0, int y0, int x1, int y1, long frame) {
        int w = x1 - x0;
        int h = y1 - y0;
        // The strength scales the break-up.
        float look = 0.35F + 0.65F * s;

        switch (stage) {
            case 0:
                scene(g, x0, y0, x1, y1, false);
                break;
            case 1:
                scene(g, x0, y0, x1, y1, false);
                int torn = y0 + (int) (hash(frame, 1) * h);
                // With look at 1.0 the shift reaches up to 10% of the width either way.
                int shift = Math.round((hash(frame, 2) - 0.5F) * w * 0.20F * look);
                // A positive shift trims the streak's left end and a negative one its right end,
                // so it never leaves the tile.
                g.fill(x0 + Math.max(0, shift), torn, x1 + Math.min(0, shift),
                        torn + 1, ARGB.color(Math.round(200 * look), 235, 235, 235));
                for (int i = 0; i < 6; i++) {
                    int sx = x0 + (int) (hash(frame, 10 + i) * w);
                    int sy = y0 + (int) (hash(frame, 20 + i) * h);
                    g.fill(sx, sy, sx + 2 + (int) (hash(frame, 30 + i) * 4), sy + 1,
                            ARGB.color(Math.round(220 * look), 250, 250, 250));
                }
                break;
            case 2:
                scene(g, x0, y0, x1, y1, true);
                snow(g, x0, y0, x1, y1, 0.16F * look, frame);
                break;
            case 3:
                scene(g, x0, y0, x1, y1, true);
                snow(g, x0, y0, x1, y1, 0.55F * look, frame);
                int band0 = y0 + h / 3;
                int band1 = y0 + h * 2 / 3;
                for (int y = band0; y < band1; y++) {
                    // Each row's blanked width varies with the frame and the row, giving a ragged
                    // edge.
                    int blank = Math.round(w * 0.08F * look * (0.6F + 0.8F * hash(frame + y, 3)));
                    g.fill(x0, y, x0 + blank, y + 1, 0xE0383838);
                    g.fill(x0 + blank, y, x0 + blank + Math.max(1, blank / 3), y + 1, 0x60999999);
                }
                break;
            default:
                g.fill(x0, y0, x1, y1, 0xFF7A7A7A);
                snow(g, x0, y0, x1, y1, 1.0F, frame);
                break;
        }

        // Faint scanlines on every other row, drawn over every analogue stage.
        for (int y = y0; y < y1; y += 2) {
            g.fill(x0, y, x1, y + 1, 0x14000000);
        }
    }

    // -- digital ------------------------------------------------------------

    private static void digital(GuiGraphicsExtractor g, Font font, int stage, float s,
            int x0, int y0, int x1, int y1, long frame) {
        int w = x1 - x0;
        int h = y1 - y0;

        switch (stage) {
            case 0:
                scene(g, x0, y0, x1, y1, false);
                break;
            case 1:
                pixelated(g, x0, y0, x1, y1, 2, 0, frame);
                g.fill(x0, y0, x1, y1, 0x14FFFFFF);
                break;
            case 2:
                pixelated(g, x0, y0, x1, y1, Math.max(3, w / 22), 0.35F * (0.4F + 0.6F * s), frame);
                break;
            case 3:
                // Dividing the frame by 6 updates the blocks only every 480 ms, so the picture
                // visibly stalls.
                pixelated(g, x0, y0, x1, y1, Math.max(4, w / 16), 0.6F * (0.4F + 0.6F * s), frame / 6L);
                int stale = y0 + h / 5;
                g.fill(x0, stale, x1, stale + h / 4, 0x30000000);
                break;
            default:
                g.fill(x0, y0, x1, y1, 0xFF050505);
                String text = Component.translatable("propwash.video.no_video").getString();
                // Centred in the picture, limited to the room inside it.
                int room = noVideoRoom(w);
                // Centring on the clamped width keeps fitted text inside the picture.
                int shown = Math.min(ThemeText.smallWidth(font, text), room);
                ThemeText.smallFitted(g, font, text, x0 + (w - shown) / 2,
                        y0 + (h - ThemeText.smallLineHeight()) / 2, room, 0xFFE6E6E6);
                break;
        }
    }

    /** Block-quantised scene - the mosaic a dying digital link turns into. */
    private static void pixelated(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
            int size, float breakup, long frame) {
        int w = x1 - x0;
        int h = y1 - y0;
        // Round up so a partial block covers the remainder. The fill below clamps it to the edge.
        int columns = (w + size - 1) / size;
        int rows = (h + size - 1) / size;

        for (int row = 0; row < rows; row++) {
            // Smeared rows and frozen regions sample the scene higher up.
            boolean smearRow = breakup > 0 && hash(frame * 31L + row / 2, 5) < breakup * 0.45F;
            int drag = smearRow ? 1 + (int) (hash(frame, 7 + row) * 3) : 0;
            for (int col = 0; col < columns; col++) {
                boolean frozen = breakup > 0
                        && hash(frame * 17L + (col / 5 * 7L) + row / 2, 9) < breakup * 0.30F;
                float fx = (col + 0.5F) / columns;
                // Subtracting moves the sample point up the scene. The clamp on the next line
                // keeps the top rows inside it.
                float fy = (row + 0.5F - (smearRow ? drag : 0) - (frozen ? 1.5F : 0)) / rows;
                int color = sceneColor(Math.clamp(fx, 0, 1), Math.clamp(fy, 0, 1));
                int bx0 = x0 + col * size;
                int by0 = y0 + row * size;
                g.fill(bx0, by0, Math.min(x1, bx0 + size), Math.min(y1, by0 + size), color);
            }
        }
    }

    /** One colour for a point of the scene, matching what {@link #scene} draws. */
    private static int sceneColor(float fx, float fy) {
        // These fractions must stay in step with scene(), or the pixelated stages stop matching
        // the clean tile.
        if (fx >= 0.56F && fx <= 0.84F && fy >= 0.28F && fy <= 0.74F) {
            boolean post = fx <= 0.585F || fx >= 0.815F;
            boolean beam = fy <= 0.32F;
            if (post || beam) {
                return GATE;
            }
        }
        if (fx >= 0.12F && fx <= 0.25F && fy >= 0.30F && fy <= 0.50F) {
            return LEAVES;
        }
        if (fx >= 0.17F && fx <= 0.20F && fy > 0.50F && fy < 0.58F) {
            return TRUNK;
        }
        if (fy < HORIZON) {
            return ARGB.srgbLerp(fy / HORIZON, SKY_TOP, SKY_BOTTOM);
        }
        return ARGB.srgbLerp((fy - HORIZON) / (1.0F - HORIZON), GRASS_TOP, GRASS_BOTTOM);
    }

    // -- the scene --------------------------------------------------------

    /**
     * The preview scene: sky over grass, a tree on the left and a gate in the
     * middle, optionally greyed out.
     */
    private static void scene(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, boolean grey) {
        int w = x1 - x0;
        int h = y1 - y0;
        int horizon = y0 + Math.round(h * HORIZON);

        g.fillGradient(x0, y0, x1, horizon, tone(SKY_TOP, grey), tone(SKY_BOTTOM, grey));
        g.fillGradient(x0, horizon, x1, y1, tone(GRASS_TOP, grey), tone(GRASS_BOTTOM, grey));

        // The tree, left of the gate.
        g.fill(x0 + Math.round(w * 0.17F), y0 + Math.round(h * 0.47F),
                x0 + Math.round(w * 0.20F), horizon, tone(TRUNK, grey));
        // Drawn after the trunk, so the leaves cover the trunk between 47% and 50% of the height.
        // sceneColor() starts the trunk at 0.50 for the same result.
        g.fill(x0 + Math.round(w * 0.12F), y0 + Math.round(h * 0.30F),
                x0 + Math.round(w * 0.25F), y0 + Math.round(h * 0.50F), tone(LEAVES, grey));

        // The gate: two posts and a beam.
        int gx0 = x0 + Math.round(w * 0.56F);
        int gx1 = x0 + Math.round(w * 0.84F);
        int gy0 = y0 + Math.round(h * 0.28F);
        int gy1 = y0 + Math.round(h * 0.74F);
        int post = Math.max(2, w / 40);
        int gate = tone(GATE, grey);
        g.fill(gx0, gy0, gx0 + post, gy1, gate);
        g.fill(gx1 - post, gy0, gx1, gy1, gate);
        g.fill(gx0, gy0, gx1, gy0 + post, gate);
    }

    /** Snow over the scene from the overlay's noise texture. */
    private static void snow(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
            float amount, long frame) {
        // No snow is drawn when the amount is zero or the noise texture is not available.
        if (amount <= 0 || !VideoOverlay.ensureNoiseTexture()) {
            return;
        }
        int w = x1 - x0;
        int h = y1 - y0;
        // Scrolling offsets wrap within the 512 px noise texture.
        float u = (frame * 97L) % 512L;
        float v = (frame * 61L) % 512L;
        int alpha = Math.round(Math.clamp(amount, 0.0F, 1.0F) * 255);
        g.blit(RenderPipelines.GUI_TEXTURED, VideoOverlay.NOISE_TEXTURE,
                x0, y0, u, v, w, h, w, h, 512, 512,
                ARGB.color(alpha, 255, 255, 255));
    }

    /** Greys a colour out by its luma when {@code grey} is set. */
    private static int tone(int argb, boolean grey) {
        if (!grey) {
            return argb;
        }
        // The luma weights are the Rec. 601 ones.
        int luma = Math.round(ARGB.red(argb) * 0.299F + ARGB.green(argb) * 0.587F + ARGB.blue(argb) * 0.114F);
        return ARGB.color(ARGB.alpha(argb), luma, luma, luma);
    }

    /** Deterministic noise in [0, 1) from a seed and a salt. */
    private static float hash(long seed, int salt) {
        // Long multiplication wraps on overflow in Java, and the mixing relies on that wrap.
        long h = seed * -7046029254386353131L + salt * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        // The top 24 bits times 2^-24 give a value in [0, 1). 24 bits fit a float's mantissa
        // exactly, so the result never rounds up to 1.0.
        return (h >>> 40) * 0x1p-24F;
    }
}
