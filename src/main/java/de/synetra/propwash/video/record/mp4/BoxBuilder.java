/*
 * Serializes a tree of ISO base media boxes into one growable big-endian byte array through
 * chained writer calls. Each open or full call needs a matching close in reverse order, because
 * close patches the size of the box opened most recently. toByteArray refuses to return while any
 * box is still open.
 */
package de.synetra.propwash.video.record.mp4;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds an ISO base media file box tree. Boxes are written length-first:
 * {@link #open} records the current position and reserves 4 bytes for the
 * size, {@link #close} patches it.
 */
final class BoxBuilder {
    private byte[] data = new byte[1024];
    private int length;
    /**
     * Stack of box start offsets, so nesting deeper than 32 open boxes throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] starts = new int[32];
    private int depth;

    BoxBuilder open(String type) {
        starts[depth++] = length;
        return u32(0L).fourCc(type);
    }

    BoxBuilder full(String type, int version, int flags) {
        // Full-box header puts the version in the top byte and masks flags to the low 24 bits; for
        // example, version 1 with flags 7 gives 0x01000007.
        return open(type).u32(((long) version << 24) | (flags & 0xFFFFFFL));
    }

    BoxBuilder close() {
        // The size includes the header, so a box opened at 100 with length now 116 gets size 16.
        int size = length - starts[--depth];
        data[starts[depth]] = (byte) (size >>> 24);
        data[starts[depth] + 1] = (byte) (size >>> 16);
        data[starts[depth] + 2] = (byte) (size >>> 8);
        data[starts[depth] + 3] = (byte) size;
        return this;
    }

    BoxBuilder u8(int value) {
        ensure(1);
        data[length++] = (byte) value;
        return this;
    }

    BoxBuilder u16(int value) {
        ensure(2);
        data[length++] = (byte) (value >>> 8);
        data[length++] = (byte) value;
        return this;
    }

    BoxBuilder u32(long value) {
        ensure(4);
        data[length++] = (byte) (value >>> 24);
        data[length++] = (byte) (value >>> 16);
        data[length++] = (byte) (value >>> 8);
        data[length++] = (byte) value;
        return this;
    }

    BoxBuilder u64(long value) {
        return u32(value >>> 32).u32(value & 0xFFFFFFFFL);
    }

    BoxBuilder zeros(int count) {
        ensure(count);
        Arrays.fill(data, length, length + count, (byte) 0);
        length += count;
        return this;
    }

    BoxBuilder bytes(byte[] value) {
        ensure(value.length);
        System.arraycopy(value, 0, data, length, value.length);
        length += value.length;
        return this;
    }

    BoxBuilder fourCc(String type) {
        byte[] ascii = type.getBytes(StandardCharsets.US_ASCII);
        if (ascii.length != 4) {
            throw new IllegalArgumentException(type);
        }
        return bytes(ascii);
    }

    /**
     * Writes the identity transformation matrix: 1.0 in 16.16 fixed point on the first two
     * diagonal slots and 1.0 in 2.30 on the last.
     */
    BoxBuilder matrix() {
        return u32(0x00010000L).u32(0).u32(0)
                .u32(0).u32(0x00010000L).u32(0)
                .u32(0).u32(0).u32(0x40000000L);
    }

    byte[] toByteArray() {
        if (depth != 0) {
            throw new IllegalStateException("open boxes: " + depth);
        }
        return Arrays.copyOf(data, length);
    }

    private void ensure(int extra) {
        if (length + extra > data.length) {
            // At least doubles the array, so many small writes copy it only rarely.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + extra));
        }
    }
}
