// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An ARGB pixel image in memory, read from and written to PNG. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * Ignores zero: the int array always starts zeroed, while the game's class leaves native
     * memory uninitialized when it is false.
     */
    public NativeImage(int width, int height, boolean zero) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage buffered = ImageIO.read(in);
        if (buffered == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), true);
        buffered.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void check(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(int x, int y, int argb) {
        check(x, y);
        pixels[y * width + x] = argb;
    }

    /**
     * Always the alpha byte; the game's class gives luminance for a luminance-format image.
     */
    public byte getLuminanceOrAlpha(int x, int y) {
        return (byte) (getPixel(x, y) >>> 24);
    }

    public void writeToFile(Path path) throws IOException {
        check(0, 0);
        BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        buffered.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(buffered, "png", path.toFile())) {
            throw new IOException("No PNG writer");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
