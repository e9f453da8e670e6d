// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

/** A buffer backed by direct memory (JOML writes matrices there by address), so mapping reads and writes plain bytes. */
public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocateDirect(Math.toIntExact(size));
    }

    public String label() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return data.capacity();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return map(0L, size(), read, write);
    }

    public GpuBufferSlice.MappedView map(long offset, long length, boolean read, boolean write) {
        if (closed) {
            throw new IllegalStateException("Buffer already closed: " + label);
        }
        ByteBuffer view = data.duplicate();
        view.position(Math.toIntExact(offset));
        view.limit(Math.toIntExact(offset + length));
        return new GpuBufferSlice.MappedView(view.slice().order(java.nio.ByteOrder.nativeOrder()));
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
