/*
 * Keeps a growable byte array and a fill count, and builds every Blackbox value encoding on top of
 * the single-byte write, which doubles the array when full. ZigZag and variable-byte integers are
 * the base: signedVB maps to unsigned and feeds unsignedVB, and tag8x8svb and neg14Bit reuse them.
 * The tag methods pack several values behind a selector or header byte. tag8x4s16 and packed share
 * the half-byte carry in pending across one call. toByteArray copies the filled part, while
 * writeTo streams it directly.
 */
package de.synetra.propwash.blackbox;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Growable in-memory byte buffer with the Blackbox value encodings. */
public final class BlackboxBuffer {

    private byte[] data;
    private int size;
    /**
     * Holds a high nibble, already shifted into bits 4 to 7, that is waiting for its low nibble;
     * -1 means no half-filled byte.
     */
    private int pending = -1; // nibble carry shared by the tag8x4s16 packer

    public BlackboxBuffer(int initialCapacity) {
        // A floor of 16 keeps the length above zero, since doubling a zero-length array would
        // never make room.
        this.data = new byte[Math.max(16, initialCapacity)];
    }

    public int size() {
        return size;
    }

    public void clear() {
        // The array and its capacity are kept, and old bytes past size are simply overwritten by
        // later writes.
        size = 0;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }

    /** Streams the buffered bytes to an output without copying them first. */
    public void writeTo(OutputStream out) throws IOException {
        out.write(data, 0, size);
    }

    public void write(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        // Only the low 8 bits are stored, so callers pass masked values or values 0 to 255.
        data[size++] = (byte) value;
    }

    public void ascii(String text) {
        // Characters outside ASCII become the charset's replacement byte, '?'.
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            write(b);
        }
    }

    /** ZigZag-encoded variable-byte integer. */
    public void signedVB(int value) {
        // ZigZag maps 0, -1, 1, -2 to 0, 1, 2, 3; for -3, (-6) ^ (-1) gives 5, so small magnitudes
        // of either sign stay short.
        unsignedVB((value << 1) ^ (value >> 31));
    }

    public void unsignedVB(int value) {
        // Iterate as unsigned so ZigZag-encoded negatives (bit 31 set) cannot loop forever.
        long unsigned = value & 0xFFFFFFFFL;
        // Seven bits per byte, lowest group first, with 0x80 set on every byte but the last; 300
        // becomes 0xAC then 0x02.
        while (unsigned > 0x7F) {
            write((int) ((unsigned & 0x7F) | 0x80));
            unsigned >>>= 7;
        }
        write((int) unsigned);
    }

    /** Negates the value and writes its low 14 bits as an unsigned variable-byte integer. */
    public void neg14Bit(int value) {
        // For a value of -50 this writes 50, and for 10 it writes 16374 as 0xF6 0x7F.
        unsignedVB((-value) & 0x3FFF);
    }

    /**
     * Writes three signed 32-bit values under a 2-bit selector
     * (0: 2 bits each, 1: 4 bits each, 2: 6 bits each, 3: 1 to 4 bytes each).
     */
    public void tag2x3s32(int a, int b, int c) {
        // The widest value picks the selector: outside 32 means beyond 6-bit [-32, 31], outside 8
        // beyond [-8, 7], outside 2 beyond [-2, 1]; (1, -2, 0) gives selector 0 and (5, 0, 0)
        // gives 1.
        int selector;
        if (outside(a, 32) || outside(b, 32) || outside(c, 32)) {
            selector = 3;
        } else if (outside(a, 8) || outside(b, 8) || outside(c, 8)) {
            selector = 2;
        } else if (outside(a, 2) || outside(b, 2) || outside(c, 2)) {
            selector = 1;
        } else {
            selector = 0;
        }

        switch (selector) {
            // Selector 0 leaves bits 6 and 7 clear, so all three 2-bit values fit one byte.
            case 0 -> write((a & 0x03) << 4 | (b & 0x03) << 2 | (c & 0x03));
            case 1 -> {
                write(0x40 | (a & 0x0F));
                write((b & 0x0F) << 4 | (c & 0x0F));
            }
            case 2 -> {
                write(0x80 | (a & 0x3F));
                write(b & 0x3F);
                write(c & 0x3F);
            }
            default -> {
                int widthA = byteWidth(a);
                int widthB = byteWidth(b);
                int widthC = byteWidth(c);
                // Each width minus one fills a 2-bit slot, a lowest; a = 200, b = c = 0 gives
                // header 0xC1, then C8 00, 00, 00.
                write(0xC0 | ((widthC - 1) << 4) | ((widthB - 1) << 2) | (widthA - 1));
                littleEndian(a, widthA);
                littleEndian(b, widthB);
                littleEndian(c, widthC);
            }
        }
    }

    /** Writes four signed 16-bit values in 4-bit-nibble packing, two's complement. */
    public void tag8x4s16(int a, int b, int c, int d) {
        // Each kind takes 2 bits of the header byte, a in the lowest pair, and a kind of 0 writes
        // no data.
        int ka = nibbleKind(a);
        int kb = nibbleKind(b);
        int kc = nibbleKind(c);
        int kd = nibbleKind(d);

        write(ka | (kb << 2) | (kc << 4) | (kd << 6));
        // Starts each group on a byte boundary, so no nibble carries over from an earlier call.
        pending = -1;
        packed(ka, a);
        packed(kb, b);
        packed(kc, c);
        packed(kd, d);
        // An odd nibble count leaves a half byte, flushed with a zero low nibble; (3, 0, 0, 0)
        // writes header 0x01, then 0x30.
        if (pending >= 0) {
            write(pending);
        }
    }

    /** Writes up to 8 signed values, skipping (zeros) indicated by a lead header byte. */
    public void tag8x8svb(int[] values, int count) {
        // A single value goes out without a header byte.
        if (count == 1) {
            signedVB(values[0]);
            return;
        }
        // Bit i is set for each nonzero value, so count must be at most 8 for the mask to fit one
        // byte; zeros are then skipped in the data.
        int header = 0;
        for (int i = 0; i < count; i++) {
            if (values[i] != 0) {
                // Values {0, 5, 0, -1} with count 4 give header 0x0A, then 10 and 1 as ZigZag
                // bytes.
                header |= 1 << i;
            }
        }
        write(header);
        for (int i = 0; i < count; i++) {
            if (values[i] != 0) {
                signedVB(values[i]);
            }
        }
    }

    /**
     * Values are laid out high nibble first, so a pending half byte shifts every later value by 4
     * bits across byte boundaries.
     */
    private void packed(int kind, int v) {
        switch (kind) {
            case 1 -> { // nibble
                if (pending < 0) {
                    pending = (v & 0x0F) << 4;
                } else {
                    write(pending | (v & 0x0F));
                    pending = -1;
                }
            }
            case 2 -> { // byte
                if (pending < 0) {
                    write(v & 0xFF);
                } else {
                    // The byte's high nibble completes the waiting byte, and its low nibble
                    // becomes the new carry.
                    write(pending | ((v >> 4) & 0x0F));
                    pending = (v & 0x0F) << 4;
                }
            }
            case 3 -> { // word
                if (pending < 0) {
                    // Words go high byte first, unlike littleEndian in tag2x3s32; only the low 16
                    // bits are kept.
                    write((v >> 8) & 0xFF);
                    write(v & 0xFF);
                } else {
                    write(pending | ((v >> 12) & 0x0F));
                    write((v >> 4) & 0xFF);
                    pending = (v & 0x0F) << 4;
                }
            }
            default -> {
                // zero: nothing to write
            }
        }
    }

    /**
     * Low byte first, for the given number of bytes.
     */
    private void littleEndian(int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            write((value >> (8 * i)) & 0xFF);
        }
    }

    private static boolean outside(int value, int limit) {
        // Accepts [-limit, limit - 1], the two's-complement range of a field one bit wider than
        // log2(limit).
        return value >= limit || value < -limit;
    }

    private static int byteWidth(int value) {
        // Picks the fewest bytes whose signed two's-complement range holds the value.
        if (value >= -128 && value < 128) {
            return 1;
        } else if (value >= -32768 && value < 32768) {
            return 2;
        } else if (value >= -8388608 && value < 8388608) {
            return 3;
        } else {
            return 4;
        }
    }

    private static int nibbleKind(int value) {
        if (value == 0) {
            return 0; // zero
        } else if (value >= -8 && value < 8) {
            return 1; // nibble
        } else if (value >= -128 && value < 128) {
            return 2; // byte
        } else {
            return 3; // word
        }
    }
}
