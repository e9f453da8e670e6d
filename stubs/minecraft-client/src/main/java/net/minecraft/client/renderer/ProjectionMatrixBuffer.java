// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** A uniform buffer holding one projection matrix. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String label) {
        this.buffer = RenderSystem.getDevice().createBuffer(() -> label, 136, 64);
    }

    public GpuBufferSlice getBuffer(Matrix4fc matrix) {
        try (GpuBufferSlice.MappedView view = buffer.map(false, true)) {
            matrix.get(view.data());
        }
        return buffer.slice();
    }

    public GpuBufferSlice getBuffer(Projection projection) {
        return getBuffer(projection.getMatrix(new Matrix4f()));
    }

    @Override
    public void close() {
        buffer.close();
    }
}
