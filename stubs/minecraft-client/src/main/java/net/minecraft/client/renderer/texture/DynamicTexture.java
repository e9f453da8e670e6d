// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

/** A texture whose pixels are filled by code. */
public class DynamicTexture extends AbstractTexture {
    private final String label;
    private @Nullable NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label.get();
        this.pixels = pixels;
        createTexture(pixels.getWidth(), pixels.getHeight());
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this(label, new NativeImage(width, height, useCalloc));
    }

    private void createTexture(int width, int height) {
        texture = new GpuTexture(label, GpuFormat.RGBA8_UNORM, width, height);
        textureView = new GpuTextureView(texture);
    }

    public String label() {
        return label;
    }

    public @Nullable NativeImage getPixels() {
        return pixels;
    }

    /** Counts uploads; there is no GPU copy to refresh. */
    public void upload() {
        uploads++;
    }

    public int uploads() {
        return uploads;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
