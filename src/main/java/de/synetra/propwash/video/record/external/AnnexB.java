package de.synetra.propwash.video.record.external;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Splits an H.264 Annex-B byte stream (start-code separated, as ffmpeg writes it) into access units.
 *
 * <p>MP4 carries NAL units by length rather than start code, so the muxer must be fed complete frames:
 * every NAL belonging to one coded picture. Flushing in the middle of an access unit would put parts of
 * two frames in one sample.
 *
 * <p>A boundary falls between NAL units when one starts a new picture:
 * <ul>
 *   <li>an AUD, parameter set, SEI or H.264 type 14 to 18 does once the current picture already has a slice;</li>
 *   <li>the first slice of a picture does once a slice is already held.</li>
 * </ul>
 *
 * <p>A NAL is handed on only once the next start code follows; {@link #finish()} flushes the last one.
 * Units without any slice are dropped.
 */
public final class AnnexB {

	// H.264 NAL unit types (the low 5 bits of the first payload byte); only the ones we branch on.
	public static final int SLICE = 1, IDR = 5, SEI = 6, SPS = 7, PPS = 8, AUD = 9;

	/**
	 * Starts at 64 KiB. feed() grows it only when compacting cannot make room, so it ends up at
	 * least as large as the biggest NAL plus one read.
	 */
	private byte[] buffer = new byte[1 << 16];
	private int length;
	private int nalStart = -1; // buffer offset of the NAL in progress, -1 before the first start code
	private int scanFrom; // next offset to examine
	private final List<byte[] > current = new ArrayList<>();
	private boolean currentHasSlice;

	private final Consumer<AccessUnit> output;

	public AnnexB(Consumer<AccessUnit> output) {
		this.output = output;
	}

	/**
	 * A count of zero or less is ignored. Bytes stay buffered until a later start code or finish()
	 * hands them on.
	 */
	public void feed(byte[] data, int offset, int count) {
		if (count <= 0) {
			return;
		}
		// Compact first, since the bytes before nalStart have already been handed on. Only grow,
		// to double or to the exact need, if room is still short.
		if (length + count > buffer.length) {
			compact();
			if (length + count > buffer.length) {
				buffer = Arrays.copyOf(buffer,
						Math.max(buffer.length * 2, length + count));
			}
		}
		System.arraycopy(data, offset, buffer, length, count);
		length += count;
		scan();
	}

	/** Flushes the trailing NAL and emits any unit still held. */
	public void finish() {
		if (nalStart >= 0) {
			nal(nalStart, length); // the last NAL has no following start code
			nalStart = -1;
		}
		// Resetting the cursors lets the same parser take a new stream. emit() then clears the
		// held unit.
		length = 0;
		scanFrom = 0;
		emit();
	}

	private void scan() {
		// A NAL is handed on when the next start code is found.
		int i = Math.max(0, scanFrom);
		// A start code needs three bytes, so the last candidate offset is length - 3.
		for (int end = length - 3; i <= end; ) {
			// Shortcut: a byte above 1 at i + 2 rules out a start code beginning at i, i + 1 or i + 2.
			if ((buffer[i + 2] & 0xFF) > 1) {
				i += 3;
				continue;
			}
			if (buffer[i] != 0 || buffer[i + 1] != 0 || buffer[i + 2] != 1) {
				i++;
				continue;
			}
			if (nalStart >= 0) {
				nal(nalStart, i);
			}
			// nalStart points past the 3-byte code. The extra zero of a 4-byte code ends up
			// trailing the previous NAL, and nal() trims it.
			nalStart = i + 3;
			i += 3;
		}
		// Rescan the last three bytes on the next feed, since a start code may straddle two reads.
		// A code found here again gives an empty range, which nal() drops.
		scanFrom = Math.max(0, length - 3);
	}

	/** Drops the bytes before the NAL in progress (or before the scan cursor when there is none). */
	private void compact() {
		// With a NAL in progress, everything from nalStart on must survive. Without one, nothing
		// before the scan cursor can still start a code.
		int keep = nalStart >= 0 ? nalStart : scanFrom;
		keep = Math.max(0, Math.min(keep, length));
		if (keep == 0) {
			return;
		}
		System.arraycopy(buffer, keep, buffer, 0, length - keep);
		length -= keep;
		scanFrom = Math.max(0, scanFrom - keep);
		if (nalStart >= 0) {
			nalStart -= keep;
		}
	}

	private void nal(int from, int to) {
		while (to > from && buffer[to - 1] == 0) {
			to--; // trailing zeros are padding or part of the next start code
		}
		if (to <= from) {
			return;
		}
		// Copied out because the buffer is compacted and overwritten by later feeds.
		byte[] nal = Arrays.copyOfRange(buffer, from, to);
		int type = nal[0] & 0x1F;
		boolean slice = type == SLICE || type == IDR;
		// H.264 slice header: first_mb_in_slice is ue(v), zero iff the top bit of the second byte is set.
		boolean firstSlice = slice && nal.length > 1 && (nal[1] & 0x80) != 0;
		boolean prefix = type == AUD || type == SPS || type == PPS || type == SEI
				|| (type >= 14 && type <= 18); // prefix NAL, subset SPS and further non-slice types
		// Only split once a slice is held. This keeps the parameter sets, SEI and AUD that lead a
		// picture with its slices, and treats every slice but the first of a picture as part of
		// the same unit.
		if (currentHasSlice && (prefix || firstSlice)) {
			emit();
		}
		current.add(nal);
		if (slice) {
			currentHasSlice = true;
		}
	}

	private void emit() {
		if (current.isEmpty()) {
			return;
		}
		// Snapshot, so clearing current never changes a unit already handed to the consumer.
		List<byte[] > nals = List.copyOf(current);
		current.clear();
		boolean hadSlice = currentHasSlice;
		currentHasSlice = false;
		// A unit with no slice, such as trailing parameter sets, is dropped here.
		if (hadSlice) {
			output.accept(new AccessUnit(nals));
		}
	}

	/** H.264 type (low 5 bits of the first payload byte); -1 for an empty buffer. */
	public static int type(byte[] nal) {
		return nal.length == 0 ? -1 : nal[0] & 0x1F;
	}

	/** One coded picture: its NALs, parameter sets included. */
	public record AccessUnit(List<byte[] > nals) {

		/**
		 * A unit counts as a keyframe if any of its NALs is IDR.
		 */
		public boolean keyframe() {
			for (byte[] n : nals) {
				if (type(n) == IDR) {
					return true;
				}
			}
			return false;
		}

		/** The first NAL of the given H.264 type (e.g. {@link AnnexB#SPS}), or null. */
		public byte[] find(int type) {
			for (byte[] n : nals) {
				if (type(n) == type) {
					return n;
				}
			}
			return null;
		}

		/** Length-prefixed (4-byte big-endian) NAL units, parameter sets and AUD excluded — the MP4 sample body. */
		public byte[] toSample() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] n : nals) {
				int t = type(n);
				if (t == SPS || t == PPS || t == AUD) {
					continue;
				}
				// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these four calls
				// write the length big-endian. For example, 300 becomes 00 00 01 2C. SEI and other
				// NALs are kept.
				out.write(n.length >>> 24);
				out.write(n.length >>> 16);
				out.write(n.length >>> 8);
				out.write(n.length);
				out.writeBytes(n);
			}
			return out.toByteArray();
		}
	}
}
