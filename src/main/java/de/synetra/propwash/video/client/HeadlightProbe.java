/*
 * Snapshots one horizontal band of an RGBA8 texture twice and compares the two readbacks. begin
 * checks the texture, allocates two buffers sized for the band and queues the first copy; finish
 * then queues the second, or cancel abandons it. Each copy's callback maps its buffer, copies the
 * bytes out, closes the buffer and reports to arrived. arrived counts down pending from two and
 * calls the sink when it reaches zero, with the comparison or with null if anything broke.
 */
package de.synetra.propwash.video.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;

import de.synetra.propwash.video.HeadlightCheck;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * One headlight check in flight: the same band of the source texture is copied into client
 * buffers once on {@link #begin} and once on {@link #finish()}, and the two copies are compared
 * when both have been read back.
 */
final class HeadlightProbe {
    private static final int USAGE = 9;

    private final GpuTexture source;
    private final GpuBuffer before;
    private final GpuBuffer after;
    private final int width;
    private final int y;
    private final int rows;
    private final int bytes;
    private final Consumer<HeadlightCheck.@Nullable Result> sink;
    private byte @Nullable [] beforeData;
    private byte @Nullable [] afterData;
    /**
     * Readbacks still owed; each call to arrived takes one.
     */
    private int pending = 2;
    /**
     * Set by cancel or by a failed mapping; a later readback then skips mapping and the sink gets
     * null.
     */
    private boolean broken;
    private boolean afterQueued;

    private HeadlightProbe(
            GpuTexture source,
            GpuBuffer before,
            GpuBuffer after,
            int width,
            int y,
            int rows,
            Consumer<HeadlightCheck.@Nullable Result> sink
    ) {
        this.source = source;
        this.before = before;
        this.after = after;
        this.width = width;
        this.y = y;
        this.rows = rows;
        // Band size at four bytes per pixel: a 320-wide band of 8 rows is 10240 bytes, and read
        // maps exactly this many.
        this.bytes = width * rows * 4;
        this.sink = sink;
    }

    /** Starts a check by queueing the first copy of the band; returns null for unsupported textures or sizes. */
    static @Nullable HeadlightProbe begin(
            GpuTexture source,
            int width,
            int height,
            int index,
            Consumer<HeadlightCheck.@Nullable Result> sink
    ) {
        // Only four-byte RGBA8 pixels match the byte count used for the band, so other formats and
        // empty sizes get no probe and no buffers.
        if (source.getFormat() != GpuFormat.RGBA8_UNORM || source.getFormat().blockSize() != 4
                || width <= 0 || height <= 0) {
            return null;
        }
        int rows = HeadlightCheck.bandRows(height);
        int y = HeadlightCheck.bandStart(height, index);
        long size = (long) width * rows * 4L;
        GpuDevice device = RenderSystem.getDevice();
        GpuBuffer before = device.createBuffer(() -> "propwash headlight check before", USAGE, size);
        GpuBuffer after = device.createBuffer(() -> "propwash headlight check after", USAGE, size);
        HeadlightProbe probe = new HeadlightProbe(
                source, before, after, width, y, rows, sink
        );
        // If queueing the first copy throws, the probe is never returned, so both buffers are
        // closed here before the exception propagates.
        try {
            probe.copy(before, true);
        } catch (RuntimeException exception) {
            before.close();
            after.close();
            throw exception;
        }
        return probe;
    }

    /** Queues the second copy of the band. */
    void finish() {
        copy(after, false);
        afterQueued = true;
    }

    /** Abandons the check; the sink receives null. */
    void cancel() {
        broken = true;
        // Once the second copy is queued, its readback sees broken and delivers the null itself.
        if (afterQueued) {
            return;
        }
        // The second buffer never got a copy, so it is closed here, and arrived stands in for its
        // readback so pending can still reach zero once the first readback lands.
        if (!after.isClosed()) {
            after.close();
        }
        arrived(false, null);
    }

    private void copy(GpuBuffer target, boolean first) {
        RenderSystem.getDevice().createCommandEncoder()
                .copyTextureToBuffer(source, target, 0L, () -> read(target, first), 0, 0, y, width, rows);
    }

    private void read(GpuBuffer target, boolean first) {
        byte[] data = null;
        try {
            // A cancelled probe or a closed buffer is not mapped; data stays null and the result
            // becomes null.
            if (!broken && !target.isClosed()) {
                try (GpuBufferSlice.MappedView view = target.map(0L, bytes, true, false)) {
                    data = new byte[bytes];
                    view.data().get(0, data);
                }
            }
        } catch (RuntimeException exception) {
            broken = true;
            data = null;
        } finally {
            // The buffer is closed on every path, success or failure.
            if (!target.isClosed()) {
                target.close();
            }
        }
        // Called after the finally block, so the count advances even when mapping failed.
        arrived(first, data);
    }

    private void arrived(boolean first, byte @Nullable [] data) {
        if (first) {
            beforeData = data;
        } else {
            afterData = data;
        }
        pending--;
        if (pending > 0) {
            return;
        }
        byte[] in = beforeData;
        byte[] out = afterData;
        if (broken || in == null || out == null) {
            sink.accept(null);
            return;
        }
        // The pixel count is passed rather than the byte count: 320 by 8 gives 2560.
        sink.accept(HeadlightCheck.compare(in, out, width * rows));
    }
}
