// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.commands.RenderPass;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeStorage;

/** Turns stored submissions into draws; here the custom geometry is run into a counting consumer. */
public class FeatureRenderDispatcher {
    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        // Only each layer's custom geometry is carried into the frame, unlike the game's
        // dispatcher, which also draws the other kinds of submission, such as models and items.
        List<SubmitNodeStorage.CustomGeometrySubmit> geometry = new ArrayList<>();
        for (SubmitNodeStorage.Layer layer : storage.layers().values()) {
            geometry.addAll(layer.customGeometry);
        }
        boolean empty = storage.isEmpty();
        storage.clear();
        return new PreparedFrame(geometry, empty);
    }

    /** Returns the number of vertices the custom geometry emitted. */
    public static int renderAllFeatures(RenderPass pass, PreparedFrame frame) {
        // The pass argument is never used and nothing is drawn: each custom renderer writes into a
        // consumer that only counts addVertex calls, while the game draws this geometry into real
        // buffers.
        CountingConsumer consumer = new CountingConsumer();
        for (SubmitNodeStorage.CustomGeometrySubmit submit : frame.geometry) {
            submit.renderer().render(submit.pose(), consumer);
        }
        return consumer.vertices;
    }

    /** The submissions of one frame, taken out of the storage. */
    public static final class PreparedFrame implements AutoCloseable {
        private final List<SubmitNodeStorage.CustomGeometrySubmit> geometry;
        private final boolean empty;

        PreparedFrame(List<SubmitNodeStorage.CustomGeometrySubmit> geometry, boolean empty) {
            this.geometry = geometry;
            this.empty = empty;
        }

        public boolean isEmpty() {
            return empty;
        }

        @Override
        public void close() {
        }
    }

    private static final class CountingConsumer implements VertexConsumer {
        int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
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
