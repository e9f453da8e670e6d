// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

/** Records factories for picture-in-picture GUI renderers. */
public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new ArrayList<>();

    private PictureInPictureRendererRegistry() {
    }

    public static synchronized void register(Factory factory) {
        FACTORIES.add(factory);
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> createPictureInPictureRenderer(Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
