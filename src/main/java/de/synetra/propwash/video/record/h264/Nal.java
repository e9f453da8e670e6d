package de.synetra.propwash.video.record.h264;

/**
 * NAL unit framing. The first byte holds nal_ref_idc (bits 5-6) and
 * nal_unit_type (bits 0-4); emulation prevention 0x03 is inserted into
 * the RBSP after two zero bytes that are followed by a byte of 0x00 to 0x03.
 */
public final class Nal {

    public static final int SLICE = 1;
    public static final int IDR = 5;
    public static final int SPS = 7;
    public static final int PPS = 8;

    private Nal() {
    }

    /**
     * Wraps a finished bit stream; {@code nal_unit_type} bits 0-4, {@code nal_ref_idc} bits 5-6.
     */
    public static byte[] wrap(int refIdc, int type, BitWriter rbsp) {
        return wrap(refIdc, type, rbsp.raw(), rbsp.byteLength());
    }

    /**
     * Inserts emulation prevention into an RBSP and prepends the header byte. Returns a NAL without start code.
     */
    public static byte[] wrap(int refIdc, int type, byte[] rbsp, int length) {
        // Emulation prevention adds at most one byte per two input bytes, so this size cannot
        // overflow.
        byte[] out = new byte[1 + length + length / 2 + 4];
        // Masking keeps forbidden_zero_bit at 0.
        out[0] = (byte) ((refIdc & 0x3) << 5 | (type & 0x1F));
        int n = 1;
        int zeros = 0;
        for (int i = 0; i < length; i++) {
            int b = rbsp[i] & 0xFF;
            // Resetting the count after 0x03 inserts a new 0x03 after every second zero in a long
            // zero run.
            if (zeros >= 2 && b <= 3) {
                out[n++] = 3;
                zeros = 0;
            }
            out[n++] = (byte) b;
            zeros = b == 0 ? zeros + 1 : 0;
        }
        byte[] exact = new byte[n];
        System.arraycopy(out, 0, exact, 0, n);
        return exact;
    }

    /**
     * Removes the header byte and emulation prevention.
     */
    public static byte[] unwrap(byte[] nal, int offset, int length) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(length);
        int zeros = 0;
        // Header byte skipped.
        for (int i = offset + 1; i < offset + length; i++) {
            int b = nal[i] & 0xFF;
            // Any 0x03 after two zeros is dropped, mirroring wrap.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    public static int type(byte[] nal, int offset) {
        // offset points at the header byte, not a start code.
        return nal[offset] & 0x1F;
    }
}
