package de.synetra.propwash.video.record.h264;

/**
 * Per-encode mutable state: the picture buffers, the macroblock type planes used
 * for deblocking and entropy context, and picture-level coding decisions.
 */
final class EncodeContext {

	/**
	 * The deblocker treats INTRA as strength 3 or 4. Other kinds use coefficients and motion
	 * vectors.
	 */
	static final byte INTRA = 0;
	static final byte INTER = 1;
	static final byte SKIP = 2;

	final int width;
	final int height;
	final int mbWidth;
	final int mbHeight;

	final byte[] srcY;
	final byte[] srcU;
	final byte[] srcV;

	/** Per-macroblock-plane records, indexed mby * mbWidth + mbx. */
	final byte[] kind;
	final short[] mvX;
	final short[] mvY;
	/** Motion vectors of the previous frame. */
	final short[] prevMvX;
	final short[] prevMvY;
	final byte[] nzY;
	final byte[] nzU;
	final byte[] nzV;
	final byte[] intra4x4;

	/** Per-block Intra_4x4 prediction modes, indexed mb * 16 + luma block order. */
	final byte[] intraModes;

	/** Per-macroblock luma QP. */
	final byte[] mbQp;

	final int log2MaxFrameNum;

	Picture ref;
	Picture recon;

	boolean idr;
	boolean intra;
	int qp;
	int frameNum;
	int idrPicId;
	int preset;
	boolean deblock = true;

	/** Adaptive quantization strength. */
	double adaptiveQuant;
	/** Per-picture QP range and global motion vector. */
	int minQp = 10;
	int maxQp = 51;
	int globalMvX;
	int globalMvY;

	EncodeContext(int width, int height, int log2MaxFrameNum) {
		this.width = width;
		this.height = height;
		// Integer division: width or height pixels beyond a multiple of 16 get no macroblock.
		this.mbWidth = width / 16;
		this.mbHeight = height / 16;
		int mbCount = mbWidth * mbHeight;
		this.srcY = new byte[width * height];
		// 4:2:0 chroma, so each chroma plane is a quarter of the luma size.
		this.srcU = new byte[width * height / 4];
		this.srcV = new byte[width * height / 4];
		this.kind = new byte[mbCount];
		this.mvX = new short[mbCount];
		this.mvY = new short[mbCount];
		this.prevMvX = new short[mbCount];
		this.prevMvY = new short[mbCount];
		// Holds 16 luma 4x4 counts per macroblock and 4 per chroma plane.
		this.nzY = new byte[mbCount * 16];
		this.nzU = new byte[mbCount * 4];
		this.nzV = new byte[mbCount * 4];
		this.intra4x4 = new byte[mbCount];
		this.intraModes = new byte[mbCount * 16];
		this.mbQp = new byte[mbCount];
		this.log2MaxFrameNum = log2MaxFrameNum;
		// ref and recon are separate pictures.
		this.ref = new Picture(width, height);
		this.recon = new Picture(width, height);
	}

	int mbCount() {
		return mbWidth * mbHeight;
	}
}
