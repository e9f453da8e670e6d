package de.synetra.propwash.video.record;

import java.nio.ByteBuffer;

/**
 * Downscales decoded I420 frames into thumbnails.
 *
 * <p>Each output pixel averages a 3x3 grid of samples from its cell.</p>
 */
public final class Thumbnail {

    /** A 16:9 thumbnail size. */
    public static final int WIDTH = 256;
    public static final int HEIGHT = 144;

    /** Samples per output pixel, per axis. */
    private static final int TAPS = 3;

    private Thumbnail() {}

    /**
     * Downscales one I420 frame to packed ARGB.
     *
     * @param i420   {@code width*height} luma bytes, then the two chroma planes at a quarter size
     * @param width  the decoded frame width
     * @param height the decoded frame height
     * @param outW   the thumbnail width
     * @param outH   the thumbnail height
     */
    public static int[] fromI420(byte[] i420, int width, int height, int outW, int outH) {
        return fromI420(ByteBuffer.wrap(i420), width, height, outW, outH);
    }

    public static int[] fromI420(ByteBuffer i420, int width, int height, int outW, int outH) {
        // An I420 frame needs width*height*3/2 bytes, e.g. 3,110,400 for 1920x1080. With odd sizes
        // the chroma planes are rounded down.
        if (width <= 0 || height <= 0 || outW <= 0 || outH <= 0 || i420.limit() < width * height * 3 / 2) {
            throw new IllegalArgumentException("bad frame " + width + "x" + height + " -> " + outW + "x" + outH);
        }

        final int chromaW = width / 2;
        final int chromaH = height / 2;
        final int uPlane = width * height;
        final int vPlane = uPlane + chromaW * chromaH;
        final int[] argb = new int[outW * outH];

        final double sx = (double) width / outW;
        final double sy = (double) height / outH;

        for (int oy = 0; oy < outH; oy++) {
            for (int ox = 0; ox < outW; ox++) {
                // Sum the taps, then divide once.
                int y = 0, u = 0, v = 0;

                for (int ty = 0; ty < TAPS; ty++) {
                    // The taps sit at 1/6, 1/2 and 5/6 of the cell. E.g. width 1920 to 256 gives
                    // sx = 7.5, and the first cell samples x = 1, 3 and 6. The min keeps the last
                    // row and column inside the frame.
                    final int py = Math.min(height - 1, (int) ((oy + (ty + 0.5) / TAPS) * sy));

                    for (int tx = 0; tx < TAPS; tx++) {
                        final int px = Math.min(width - 1, (int) ((ox + (tx + 0.5) / TAPS) * sx));

                        y += i420.get(py * width + px) & 0xff;

                        // Chroma is stored at half resolution on both axes. Clamping keeps odd
                        // frame sizes from indexing past the end of a plane.
                        final int c = Math.min(chromaH - 1, py / 2) * chromaW + Math.min(chromaW - 1, px / 2);

                        u += i420.get(uPlane + c) & 0xff;
                        v += i420.get(vPlane + c) & 0xff;
                    }
                }

                final int n = TAPS * TAPS;
                argb[oy * outW + ox] = rgb709(y / (double) n, u / (double) n, v / (double) n);
            }
        }

        return argb;
    }

    /** BT.709 limited-range YUV to opaque ARGB. */
    public static int rgb709(double y, double u, double v) {
        // Limited range puts luma in 16..235 and centres chroma on 128 with a span of 224. E.g. y
        // = 235 with u = v = 128 gives opaque white.
        final double yy = (y - 16.0) / 219.0;
        final double cb = (u - 128.0) / 224.0;
        final double cr = (v - 128.0) / 224.0;
        final int r = channel(yy + 1.5748 * cr);
        final int g = channel(yy - 0.1873 * cb - 0.4681 * cr);
        final int b = channel(yy + 1.8556 * cb);

        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int channel(double c) {
        // Some valid YUV combinations fall outside RGB, so each channel is clamped to 0..1 before
        // scaling.
        return (int) Math.round(Math.max(0.0, Math.min(1.0, c)) * 255.0);
    }
}
