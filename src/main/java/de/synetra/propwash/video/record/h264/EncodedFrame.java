package de.synetra.propwash.video.record.h264;

/**
 * One encoded access unit: its NAL units in order and whether it is a keyframe.
 *
 * @param nals     the NAL units
 * @param keyframe whether this access unit is a sync sample
 * @param qp       the picture quantizer
 */
public record EncodedFrame(byte[][] nals, boolean keyframe, int qp) {

	/** Total size in bytes when packed as length-prefixed samples. */
	public int sampleSize() {
		int size = 0;
		for (byte[] nal : nals) {
			// Each NAL adds a 4-byte length prefix.
			size += 4 + nal.length;
		}
		return size;
	}

	/** Packs the NALs as a length-prefixed sample (the MP4 mdat representation). */
	public byte[] toSample() {
		byte[] out = new byte[sampleSize()];
		int o = 0;
		for (byte[] nal : nals) {
			int len = nal.length;
			// The length prefix is 4 bytes, big-endian.
			out[o] = (byte) (len >>> 24);
			out[o + 1] = (byte) (len >>> 16);
			out[o + 2] = (byte) (len >>> 8);
			out[o + 3] = (byte) len;
			System.arraycopy(nal, 0, out, o + 4, len);
			o += 4 + len;
		}
		return out;
	}

	/** Packs the NALs with 0x00000001 start codes (Annex B). */
	public byte[] toAnnexB() {
		int size = 0;
		for (byte[] nal : nals) {
			size += 4 + nal.length;
		}
		byte[] out = new byte[size];
		int o = 0;
		for (byte[] nal : nals) {
			// Bytes 0–2 stay zero from allocation, so each NAL is preceded by 00 00 00 01.
			out[o + 3] = 1;
			System.arraycopy(nal, 0, out, o + 4, nal.length);
			o += 4 + nal.length;
		}
		return out;
	}
}
