package de.synetra.propwash.video.record.h264;

import java.util.Arrays;

/**
 * Append-only MSB-first bit packer with Exp-Golomb helpers.
 */
public final class BitWriter {

	private byte[] data;
	private int length;
	/**
	 * Holds the not-yet-flushed bits; after every call only the low `pending` bits (fewer than 8)
	 * are kept.
	 */
	private long accumulator;
	private int pending;

	public BitWriter() {
		this(4096);
	}

	public BitWriter(int initialCapacity) {
		this.data = new byte[Math.max(16, initialCapacity)];
	}

	/** Clears the writer to empty without freeing the internal buffer. */
	public void reset() {
		length = 0;
		accumulator = 0;
		pending = 0;
	}

	/** Writes the low {@code count} bits of {@code value}, most significant first. */
	public void bits(int value, int count) {
		if (count == 0) {
			return;
		}
		if (count > 32 || count < 0) {
			throw new IllegalArgumentException("count " + count);
		}
		// A count of up to 32 plus at most 7 held bits is 39 bits, which fits in the long.
		long mask = (1L << count) - 1L;
		accumulator = (accumulator << count) | ((long) value & mask);
		pending += count;
		while (pending >= 8) {
			pending -= 8;
			put((byte) (accumulator >>> pending));
		}
		// Drops the bits already flushed, so the accumulator never holds more than 7 bits between
		// calls.
		accumulator &= (1L << pending) - 1L;
	}

	public void bit(boolean bit) {
		bits(bit ? 1 : 0, 1);
	}

	/** Unsigned Exp-Golomb. */
	public void ue(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("ue " + value);
		}
		// Uses long so that Integer.MAX_VALUE + 1 does not wrap. For example, value 3 gives v = 4,
		// len 3 and zeros 2, which writes 00100.
		long v = value + 1L;
		int len = 64 - Long.numberOfLeadingZeros(v);
		int zeros = len - 1;
		// Emit the leading zero bits in chunks of at most 16, then the body.
		for (int i = zeros; i > 16; i -= 16) {
			bits(0, 16);
		}
		bits(0, zeros > 16 ? zeros - 16 : zeros);
		if (len > 32) {
			bits((int) (v >>> 32), len - 32);
			bits((int) v, 32);
		} else {
			bits((int) v, len);
		}
	}

	/** Signed Exp-Golomb. */
	public void se(int value) {
		// Maps 1→1, -1→2, 2→3, -2→4 and 0→0.
		ue(value > 0 ? 2 * value - 1 : -2 * value);
	}

	public static int ueLength(int value) {
		int v = value + 1;
		// The code length is 2*bits(value+1)-1. For example, value 3 gives 4, which has 3 bits, so
		// the length is 5.
		return 2 * (32 - Integer.numberOfLeadingZeros(v)) - 1;
	}

	public static int seLength(int value) {
		return ueLength(value > 0 ? 2 * value - 1 : -2 * value);
	}

	/** Appends the RBSP trailing bits: a 1 bit followed by zeros to the byte boundary. */
	public void trailing() {
		bits(1, 1);
		align();
	}

	/** Pads with zero bits to the next byte boundary (no-op when aligned). */
	public void align() {
		if (pending > 0) {
			bits(0, 8 - pending);
		}
	}

	public boolean aligned() {
		return pending == 0;
	}

	public long bitLength() {
		return (long) length * 8 + pending;
	}

	public int byteLength() {
		return length;
	}

	/** Returns the bytes written so far. Requires byte alignment. */
	public byte[] toByteArray() {
		if (pending != 0) {
			throw new IllegalStateException("not byte aligned");
		}
		return Arrays.copyOf(data, length);
	}

	/** Appends the bytes of another writer. Both writers must be byte aligned. */
	public void append(BitWriter other) {
		if (other.pending != 0 || this.pending != 0) {
			throw new IllegalStateException("not byte aligned");
		}
		ensure(other.length);
		System.arraycopy(other.data, 0, data, length, other.length);
		length += other.length;
	}

	/**
	 * This is the live internal array, not a copy; bytes past byteLength() are stale, and the
	 * array is replaced whenever the writer grows.
	 */
	byte[] raw() {
		return data;
	}

	private void put(byte b) {
		if (length == data.length) {
			// Doubling keeps repeated single-byte appends at amortized constant cost.
			data = Arrays.copyOf(data, data.length * 2);
		}
		data[length++] = b;
	}

	private void ensure(int extra) {
		if (length + extra > data.length) {
			data = Arrays.copyOf(data, Math.max(data.length * 2, length + extra));
		}
	}
}
