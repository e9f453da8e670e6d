// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.function.Supplier;

/** A few buffers used in turn, so a frame never writes the one the previous frame reads. */
public class MappableRingBuffer implements AutoCloseable {
    private static final int BUFFER_COUNT = 3;
    private final GpuBuffer[] buffers = new GpuBuffer[BUFFER_COUNT];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < BUFFER_COUNT; i++) {
            int index = i;
            buffers[i] = RenderSystem.getDevice().createBuffer(() -> label.get() + " #" + index, usage, size);
        }
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    public void rotate() {
        current = (current + 1) % BUFFER_COUNT;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) {
            buffer.close();
        }
    }
}
