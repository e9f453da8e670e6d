// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.Identifier;

/** The heads-up display: named layers drawn in order; the game hides it as a whole with F1, the stand-in never does. */
public class Hud {
    private final List<Layer> layers = new ArrayList<>();

    public boolean isHidden() {
        return false;
    }

    /** Adds a layer; with a "before" id it goes in front of that layer, else at the end. */
    public void addLayer(Identifier id, LayerRenderer renderer, Identifier before) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(before)) {
                layers.add(i, new Layer(id, renderer));
                return;
            }
        }
        layers.add(new Layer(id, renderer));
    }

    public void addLayer(Identifier id, LayerRenderer renderer) {
        layers.add(new Layer(id, renderer));
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layer layer : layers) {
            layer.renderer().extract(graphics, deltaTracker);
            graphics.nextStratum();
        }
    }

    /** Subtitles are drawn over screens; the stand-in plays no sounds, so there are none. */
    public void extractDeferredSubtitles() {
    }

    @FunctionalInterface
    public interface LayerRenderer {
        void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    private record Layer(Identifier id, LayerRenderer renderer) {
    }
}
