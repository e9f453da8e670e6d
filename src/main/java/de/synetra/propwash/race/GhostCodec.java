/*
 * Serializes a ghost track to a Deflate-compressed byte array and reads it back. encode writes the
 * header fields in the same order the decoder reads them, then all X residuals, all Y residuals,
 * all Z residuals, and finally four rotation residuals per sample, each as a ZigZag varint. decode
 * repeats every step with the same predictors. It rejects input that is too large or that inflates
 * past 4 MiB, and it rejects out-of-range counts, intervals, origins or rotation values. Version 1
 * streams differ only in having no look block.
 */
package de.synetra.propwash.race;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Der Codec der Geisterspur:
 *
 * <pre>
 * Kopf     int magic "PWG1" | ubyte version | ubyte frameLen | utf8[] frame
 *          | int layout
 *          | varlong lookLen | bytes[] look     (ab Version 2: das
 *          |                                      Aussehen; {@link GhostLook})
 *          | varlong lapNanos
 *          | varlong intervalNanos
 *          | varlong n  | double x0 | double y0 | double z0
 * Körper   ZigZag-VarLongs:
 *          - X, Y, Z je Achse über alle Samples: Differenz zur linearen
 *            Vorhersage in 1/64 Block
 *          - Rotation je Sample: die vier Quaternion-Komponenten als
 *            Differenz zum vorigen Sample in 1/2047 (Komponenten liegen
 *            in [-1, 1])
 * </pre>
 *
 * Der gesamte Strom ist Deflate-komprimiert.
 *
 * Drift der Differenzenbildung ist unmöglich: jedes Sample wird absolut
 * gequantisiert und der Dekoder rechnet denselben Akkumulator nach.
 */
public final class GhostCodec {

    /** Magic → "PWG1" */
    public static final int MAGIC = 0x50574731;
    /**
     * This is the version written by default. decode accepts it and VERSION_WITHOUT_LOOK, and
     * fails on any other value.
     */
    public static final int VERSION = 2;
    /** Version ohne Aussehen */
    public static final int VERSION_WITHOUT_LOOK = 1;

    /** 1/64 Block */
    public static final int POSITION_STEPS = 64;
    /** 1/2047 bei Komponenten in [-1, 1] */
    public static final int ROTATION_STEPS = 2047;

    /** Decoder-Limit gegen aufgeblähte Daten (4 MiB dekodiert) */
    private static final int MAX_DECODED_BYTES = 4 * 1024 * 1024;

    /** Obergrenze einer akzeptierten gespeicherten Geisterspur (Container, 0,5 MB) */
    public static final int MAX_ENCODED_BYTES = 512 * 1024;
    /**
     * Frame names are cut to this many UTF-8 bytes on write, and a larger length byte is rejected
     * on read.
     */
    private static final int MAX_FRAME_LENGTH = 64;

    private GhostCodec() {}

    public static byte[] encode(GhostTrack track) {
        // The default path writes version 2, which includes the look block.
        return encode(track, VERSION);
    }

    /** @param version die ausgehende Version (2 oder 1 ohne Aussehen) */
    static byte[] encode(GhostTrack track, int version) {
        // Only versions 1 and 2 can be produced, since decode rejects every other value.
        if (version != VERSION && version != VERSION_WITHOUT_LOOK) {
            throw new IllegalArgumentException("Unbekannte Version " + version);
        }
        // The capacity is only a starting guess for the size; the buffer grows as needed.
        var bytes = new ByteArrayOutputStream(track.samples() * 6 + 64);
        var deflater = new Deflater(Deflater.BEST_COMPRESSION);
        // Closing the DataOutputStream finishes the deflate stream, so bytes holds the complete
        // result only after this block; the finally block then frees the deflater's native
        // resources.
        try (var out = new DataOutputStream(new DeflaterOutputStream(bytes, deflater))) {
            out.writeInt(MAGIC);
            out.writeByte(version);
            var frame = track.frame().getBytes(StandardCharsets.UTF_8);
            // The length byte and the payload use the same truncated length, so the reader
            // consumes exactly the bytes written.
            out.writeByte(Math.min(frame.length, MAX_FRAME_LENGTH));
            out.write(frame, 0, Math.min(frame.length, MAX_FRAME_LENGTH));
            out.writeInt(track.layout());
            if (version >= 2) {
                // A missing look is written as length 0, which decode reads back as no look.
                byte[] look = track.look() == null ? new byte[0] : track.look().encode();
                writeVarLong(out, look.length);
                out.write(look);
            }
            writeVarLong(out, track.lapNanos());
            writeVarLong(out, track.intervalNanos());
            writeVarLong(out, track.samples());
            // Sample 0 becomes the origin, so every quantized position is relative to it and the
            // first residual of each axis is always 0.
            double ox = track.x(0);
            double oy = track.y(0);
            double oz = track.z(0);
            out.writeDouble(ox);
            out.writeDouble(oy);
            out.writeDouble(oz);
            double[] origin = {ox, oy, oz};
            for (int axis = 0; axis < 3; axis++) {
                long previous = 0, beforePrevious = 0;
                for (int i = 0; i < track.samples(); i++) {
                    // Quantizes to 1/64 block relative to the origin; for example, an offset of
                    // 1.01 blocks gives round(64.64) = 65.
                    long q = Math.round((track.positions()[i * 3 + axis] - origin[axis]) * POSITION_STEPS);
                    // Sample 0 is predicted as 0, sample 1 as sample 0, and later samples by
                    // linear extrapolation. With q = 0, 64, 128, 190 the residuals are 0, 64, 0
                    // and 190 − 192 = −2, which is written as zigzag 3.
                    long predicted = i >= 2 ? 2 * previous - beforePrevious : previous;
                    writeVarLong(out, zigzag(q - predicted));
                    beforePrevious = previous;
                    previous = q;
                }
            }
            // q und -q beschreiben dieselbe Lage: das Vorzeichen wird an das
            // vorige Sample angeglichen, damit die Differenzen klein bleiben
            var last = new int[4];
            var rotation = new float[4];
            // The sign comparison starts against the identity quaternion.
            var reference = new float[]{0, 0, 0, 1};
            for (int i = 0; i < track.samples(); i++) {
                float dot = 0;
                for (int c = 0; c < 4; c++) {
                    rotation[c] = track.rotation(i, c);
                    dot += rotation[c] * reference[c];
                }
                // A negative dot product means the quaternion lies in the opposite hemisphere, so
                // it is negated; the negated value becomes the reference for the next sample.
                float sign = dot < 0 ? -1 : 1;
                for (int c = 0; c < 4; c++) {
                    rotation[c] *= sign;
                    reference[c] = rotation[c];
                    // Clamping keeps q in [−2047, 2047], the range decode accepts; for example,
                    // 0.5 gives round(1023.5) = 1024.
                    int q = Math.round(Math.clamp(rotation[c], -1, 1) * ROTATION_STEPS);
                    // Residuals are taken against the previous quantized value, not the float, so
                    // the encoder and decoder accumulators stay identical.
                    writeVarLong(out, zigzag(q - last[c]));
                    last[c] = q;
                }
            }
        } catch (IOException e) {
            // Writes go only to memory, so an IOException is wrapped as an unchecked exception
            // instead of being declared to callers.
            throw new IllegalStateException("Geisterspur nicht kodierbar", e);
        } finally {
            deflater.end();
        }
        return bytes.toByteArray();
    }

    public static GhostTrack decode(byte[] data) throws IOException {
        // The size check applies to the compressed bytes before any inflation; empty input and
        // anything above 512 KiB fail.
        if (data.length == 0 || data.length > MAX_ENCODED_BYTES) {
            throw new IOException("Geisterspur mit " + data.length + " Bytes");
        }
        // LimitedStream sits above the inflater, so a small input fails with an IOException once
        // more than 4 MiB of inflated data has been read.
        try (var in = new DataInputStream(new LimitedStream(
                new InflaterInputStream(new ByteArrayInputStream(data)), MAX_DECODED_BYTES))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Keine Propwash-Geisterspur");
            }
            int version = in.readUnsignedByte();
            if (version != VERSION && version != VERSION_WITHOUT_LOOK) {
                throw new IOException("Unbekannte Version " + version);
            }
            int frameLength = in.readUnsignedByte();
            if (frameLength > MAX_FRAME_LENGTH) {
                throw new IOException("Klasse zu lang");
            }
            var frame = new byte[frameLength];
            in.readFully(frame);
            int layout = in.readInt();
            GhostLook look = null;
            if (version >= 2) {
                long lookLength = readVarLong(in);
                // The length is bounded by GhostLook.MAX_BYTES before the array is allocated.
                if (lookLength < 0 || lookLength > GhostLook.MAX_BYTES) {
                    throw new IOException("Aussehen zu groß: " + lookLength);
                }
                byte[] lookData = new byte[(int) lookLength];
                in.readFully(lookData);
                // ungültiges Aussehen → ohne Aussehen, nicht ungültige Spur
                look = lookLength == 0 ? null : GhostLook.decode(lookData).orElse(null);
            }
            long lapNanos = readVarLong(in);
            long interval = readVarLong(in);
            long count = readVarLong(in);
            // Intervals from 1 ns up to one second and 2 to 12 001 samples are accepted; the count
            // bound also keeps the int cast and the array sizes below within range.
            if (interval <= 0 || interval > 1_000_000_000L || count < 2 || count > 12_001L) {
                throw new IOException("Ungültige Geisterspur: " + count + " Punkte, Abstand " + interval);
            }
            int samples = (int) count;
            // The three doubles are read in X, Y, Z order; NaN or infinity rejects the track.
            double[] origin = {in.readDouble(), in.readDouble(), in.readDouble()};
            for (double value : origin) {
                if (!Double.isFinite(value)) {
                    throw new IOException("Ungültiger Ursprung");
                }
            }
            var positions = new double[samples * 3];
            for (int axis = 0; axis < 3; axis++) {
                long previous = 0, beforePrevious = 0;
                for (int i = 0; i < samples; i++) {
                    // This uses the same predictor as encode, so adding the decoded residual
                    // restores q exactly. Dividing by 64 turns steps back into blocks; for
                    // example, q = 65 gives origin + 1.015625.
                    long predicted = i >= 2 ? 2 * previous - beforePrevious : previous;
                    long q = predicted + unzigzag(readVarLong(in));
                    positions[i * 3 + axis] = origin[axis] + (double) q / POSITION_STEPS;
                    beforePrevious = previous;
                    previous = q;
                }
            }
            var rotations = new float[samples * 4];
            var last = new long[4];
            for (int i = 0; i < samples; i++) {
                double length = 0;
                for (int c = 0; c < 4; c++) {
                    last[c] += unzigzag(readVarLong(in));
                    // A running value beyond ±2047 cannot come from encode, which clamps to that
                    // range.
                    if (Math.abs(last[c]) > ROTATION_STEPS) {
                        throw new IOException("Ungültige Lage");
                    }
                    rotations[i * 4 + c] = (float) last[c] / ROTATION_STEPS;
                    length += rotations[i * 4 + c] * rotations[i * 4 + c];
                }
                // If the squared length is below 1e-6, w is set to 1 so the value becomes almost
                // the identity. Otherwise the quaternion is rescaled to unit length, which removes
                // quantization error.
                if (length < 1e-6) {
                    rotations[i * 4 + 3] = 1;
                } else {
                    float scale = (float) (1 / Math.sqrt(length));
                    for (int c = 0; c < 4; c++) {
                        rotations[i * 4 + c] *= scale;
                    }
                }
            }
            return new GhostTrack(interval, positions, rotations, lapNanos, new String(frame, StandardCharsets.UTF_8), layout, look);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    static long zigzag(long value) {
        // Maps signed values to unsigned ones so that small magnitudes stay short: 0→0, −1→1, 1→2,
        // −2→3.
        return (value << 1) ^ (value >> 63);
    }

    static long unzigzag(long value) {
        // This is the inverse of zigzag; for example, 3 gives 1 ^ −1 = −2.
        return (value >>> 1) ^ -(value & 1);
    }

    /**
     * Writes 7 bits per byte, lowest group first, with the top bit marking that more bytes follow;
     * 300 becomes 0xAC, 0x02. Because of the unsigned shift, negative values take ten bytes.
     */
    private static void writeVarLong(DataOutputStream out, long value) throws IOException {
        long v = value;
        while ((v & ~0x7FL) != 0) {
            out.writeByte((int) (v & 0x7F | 0x80));
            v >>>= 7;
        }
        out.writeByte((int) v);
    }

    private static long readVarLong(DataInputStream in) throws IOException {
        long value = 0;
        // At most ten bytes (shifts 0 to 63) are read, and a longer continuation chain fails.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarLong zu lang");
    }

    /** Schneidet die dekodierte Datenmenge hart ab — gegen Zip-Bomben. */
    private static final class LimitedStream extends InputStream {
        private final InputStream in;
        /**
         * The number of bytes still allowed; it is decremented only for bytes actually returned.
         */
        private long left;

        LimitedStream(InputStream in, long limit) {
            this.in = in;
            this.left = limit;
        }

        @Override
        public int read() throws IOException {
            // Throws once the budget is spent, even if the underlying stream has already reached
            // its end.
            if (left <= 0) {
                throw new IOException("Geisterspur zu groß");
            }
            int b = in.read();
            if (b >= 0) {
                left--;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (left <= 0) {
                throw new IOException("Geisterspur zu groß");
            }
            // Requests are clipped to the remaining budget, so a single bulk read cannot overshoot
            // it.
            int read = in.read(buffer, offset, (int) Math.min(length, left));
            if (read > 0) {
                left -= read;
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            // close passes through, so the try-with-resources in decode also closes the inflater
            // chain.
            in.close();
        }
    }
}
