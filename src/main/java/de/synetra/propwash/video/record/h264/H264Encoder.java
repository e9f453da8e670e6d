package de.synetra.propwash.video.record.h264;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Baseline H.264 encoder: I420 frames in, NAL units out.
 *
 * <p>One instance per recording: reference pictures, rate-control state and
 * the worker pool belong to the session.
 *
 * <p>Buffers passed to {@link #encode} are read, never retained. Slices,
 * deblocking and half-pel planes are spread over the worker pool when more
 * than one thread is configured.
 */
public final class H264Encoder implements AutoCloseable {

    /**
     * Shared by all encoders so worker names stay unique within the process.
     */
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    /**
     * frame_num wraps at 256.
     */
    private static final int LOG2_MAX_FRAME_NUM = 8;

    /**
     * Level table: {idc, max MB/s, max frame MBs, max bitrate kbit/s}.
     */
    private static final int[][] LEVELS = {
            {10, 1485, 99, 64},
            {11, 3000, 396, 192},
            {12, 6000, 396, 384},
            {13, 11880, 396, 768},
            {20, 11880, 396, 2000},
            {21, 19800, 792, 4000},
            {22, 20250, 1620, 4000},
            {30, 40500, 1620, 10000},
            {31, 108000, 3600, 14000},
            {32, 216000, 5120, 20000},
            {40, 245760, 8192, 20000},
            {41, 245760, 8192, 50000},
            {42, 522240, 8704, 50000},
            {50, 589824, 22080, 135000},
            {51, 983040, 36864, 240000},
            {52, 2073600, 36864, 240000}
    };

    private final int width;
    private final int height;
    private final int fps;
    private final EncoderSettings settings;
    private final EncodeContext context;
    private final SliceEncoder[] slices;

    // Per slice: first and one-past-last macroblock row.
    private final int[][] sliceRows;

    // One scratch row per band of the half-pel computation.
    private final int[][] halfScratch;
    private final ExecutorService pool;
    private final RateControl rate;
    private final int threads;

    // Deblocking workers: per row how many macroblocks are filtered.
    private final java.util.concurrent.atomic.AtomicIntegerArray deblockProgress;
    private final AtomicInteger deblockNextRow = new AtomicInteger();
    /**
     * Sized for every macroblock, so collecting vectors for the median never overflows.
     */
    private final short[] mvScratch;

    private final byte[] sps;
    private final byte[] pps;

    /**
     * Counts encoded and repeated frames.
     */
    private long frameIndex;
    private int framesSinceIdr;
    private boolean halfPending;
    private int idrCount;
    private boolean closed;

    public H264Encoder(int width, int height, int fps, EncoderSettings settings) {
        // Even sizes are required because the chroma planes are taken as exactly half size.
        if (width <= 0 || height <= 0 || (width & 1) != 0 || (height & 1) != 0)
            throw new IllegalArgumentException("size " + width + "x" + height);
        this.width = width;
        this.height = height;
        // A non-positive fps counts as 1, so the SPS time_scale stays positive.
        this.fps = Math.max(1, fps);
        this.settings = settings;
        // Coded size rounds up to whole macroblocks, e.g. 1080 becomes 1088.
        int codedWidth = (width + 15) & ~15;
        int codedHeight = (height + 15) & ~15;
        this.context = new EncodeContext(codedWidth, codedHeight, LOG2_MAX_FRAME_NUM);

        int mbRows = codedHeight / 16;
        // At least one slice and at most one slice per macroblock row.
        int sliceCount = Math.max(1, Math.min(settings.slices(), mbRows));
        this.slices = new SliceEncoder[sliceCount];
        this.sliceRows = new int[sliceCount][2];
        for (int s = 0; s < sliceCount; s++) {
            slices[s] = new SliceEncoder(context);
            // Rows split as evenly as integer division allows: 68 rows over 3 slices give 0-22,
            // 22-45 and 45-68.
            sliceRows[s][0] = mbRows * s / sliceCount;
            sliceRows[s][1] = mbRows * (s + 1) / sliceCount;
        }
        // Threads are capped by the slice count; a single thread means no pool, and every stage
        // runs inline.
        int threads = Math.max(1, Math.min(settings.threads(), sliceCount));
        // Since threads never exceeds the slice count, this is one band per slice.
        this.halfScratch = new int[Math.max(sliceCount, threads)][codedWidth + 384];
        this.pool = threads > 1
                ? Executors.newFixedThreadPool(threads, r -> {
                    Thread t = new Thread(r, "Propwash video encoder " + THREAD_IDS.incrementAndGet());
                    // Daemon threads do not keep the JVM alive if close is never called.
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                })
                : null;
        this.rate = new RateControl(settings.bitrate(), this.fps,
                settings.quality(), settings.minQp(), settings.maxQp());
        this.context.minQp = settings.minQp();
        this.context.maxQp = settings.maxQp();
        this.context.adaptiveQuant = settings.adaptiveQuant();
        this.threads = threads;
        this.deblockProgress = new java.util.concurrent.atomic.AtomicIntegerArray(mbRows);
        this.mvScratch = new short[context.mbCount()];

        this.sps = buildSps(codedWidth, codedHeight);
        this.pps = buildPps();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int fps() {
        return fps;
    }

    /**
     * SPS NAL unit (without start code) — for MP4 avcC or conformance tools.
     */
    public byte[] sps() {
        // A copy, so callers cannot alter the stored parameter set.
        return sps.clone();
    }

    public byte[] pps() {
        return pps.clone();
    }

    /**
     * Level indicator for the avcC box ({@code 31} = 3.1 and so on).
     */
    public int level() {
        // Byte 0 is the NAL header and bytes 1 and 2 hold profile and constraint flags, so byte 3
        // is level_idc; 66 and 0xC0 are non-zero, so no emulation byte can shift it.
        return sps[3] & 0xFF;
    }

    public long frames() {
        return frameIndex;
    }

    /**
     * Current QP of the rate control (diagnostics).
     */
    public int currentQp() {
        return rate.qp();
    }

    /**
     * How far the hypothetical decoder buffer is filled.
     */
    public double bufferFill() {
        return rate.fill();
    }

    /**
     * Encodes one I420 frame.
     *
     * @param i420   width*height*3/2 bytes
     * @param preset speed preset, clamped to 0..2
     */
    public EncodedFrame encode(byte[] i420, int preset) {
        return encode(ByteBuffer.wrap(i420), preset);
    }

    /**
     * Same as {@link #encode(byte[], int)} for buffers that are not backed by an
     * array. The buffer is only read.
     */
    public EncodedFrame encode(ByteBuffer i420, int preset) {
        if (closed) throw new IllegalStateException("closed");
        load(i420);

        EncodeContext c = context;
        // The first frame and every gop-th frame after it are IDR; a gop of 1 or less makes every
        // frame IDR.
        boolean idr = framesSinceIdr == 0 || framesSinceIdr >= settings.gop();
        if (idr) framesSinceIdr = 0;

        c.idr = idr;
        c.intra = idr;
        // frame_num counts frames since the last IDR modulo 256, repeated frames included.
        c.frameNum = framesSinceIdr % (1 << LOG2_MAX_FRAME_NUM);
        // Consecutive IDR pictures alternate idr_pic_id between 0 and 1.
        c.idrPicId = idrCount & 1;
        c.qp = rate.qpFor(idr);
        c.preset = Math.max(0, Math.min(2, preset));
        c.deblock = settings.deblock();
        // Half planes are built only before a P frame with preset 0 or 1; IDR frames and preset 2
        // leave them pending.
        if (halfPending && !idr && c.preset != 2) {
            computeHalfPlanes(c.ref);
        }

        // Order matters: slices are coded first, deblocking then filters the new picture, and only
        // afterwards does finishReference swap it in and pad its edges.
        byte[][] nals = runSlices();
        if (c.deblock) deblock();
        finishReference();

        long bits = 0;
        for (byte[] nal : nals) {
            bits += nal.length * 8L;
        }
        // Rate control sees the real output size, NAL headers and emulation prevention bytes
        // included.
        rate.update(idr, c.qp, bits);

        // Counters advance only after a frame is fully coded; an exception leaves the GOP position
        // unchanged.
        if (idr) idrCount++;
        framesSinceIdr++;
        frameIndex++;
        return new EncodedFrame(nals, idr, c.qp);
    }

    /**
     * Repeats the previous picture as a P slice in which every macroblock is
     * skipped. Used when a frame arrives too late.
     */
    public EncodedFrame repeat() {
        // A skipped P slice needs an earlier picture to copy.
        if (frameIndex == 0) throw new IllegalStateException("no reference");
        EncodeContext c = context;
        int frameNum = framesSinceIdr % (1 << LOG2_MAX_FRAME_NUM);
        BitWriter w = new BitWriter(64);
        w.ue(0);            // first_mb_in_slice
        w.ue(0);            // slice_type P
        w.ue(0);            // pps id
        w.bits(frameNum, LOG2_MAX_FRAME_NUM);
        w.bits(0, 1);       // no num_ref_idx override
        w.bits(0, 1);       // no reordering l0
        w.bits(0, 1);       // dec_ref_pic_marking: sliding window
        // slice_qp_delta is relative to pic_init_qp 26 from the PPS.
        w.se(c.qp - 26);
        w.ue(1);            // disable deblocking: reference is already filtered
        // The skip run covers every macroblock, so no macroblock data follows; every skip vector
        // is then predicted as zero, the decoded picture equals the reference, and the reference
        // here stays unchanged.
        w.ue(c.mbCount());  // mb_skip_run: every macroblock skipped
        w.trailing();
        // nal_ref_idc 2 makes the repeat a reference picture, so frame_num advances with
        // framesSinceIdr below.
        byte[] nal = Nal.wrap(2, Nal.SLICE, w);
        rate.repeated();
        framesSinceIdr++;
        frameIndex++;
        return new EncodedFrame(new byte[][]{nal}, false, c.qp);
    }

    // --- diagnostics ---------------------------------------------------------------

    int macroblockCount() {
        return context.mbCount();
    }

    int macroblockWidth() {
        return context.mbWidth;
    }

    int macroblockQp(int mb) {
        return context.mbQp[mb];
    }

    int motionX(int mb) {
        return context.mvX[mb];
    }

    int motionY(int mb) {
        return context.mvY[mb];
    }

    boolean macroblockIntra(int mb) {
        return context.kind[mb] == 0;
    }

    /**
     * Local reconstruction as I420 (width*height, cropped like the decoder
     * output).
     */
    byte[] reconstructionI420() {
        Picture p = context.ref;
        int w = width, h = height;
        byte[] out = new byte[w * h * 3 / 2];
        for (int row = 0; row < h; row++) {
            // The reference is padded, so rows start at origin and step by stride; only the
            // visible width x height area is copied.
            System.arraycopy(p.y, p.origin + row * p.stride, out, row * w, w);
        }
        int cw = w / 2, ch = h / 2;
        for (int row = 0; row < ch; row++) {
            System.arraycopy(p.u, p.originC + row * p.strideC, out, w * h + row * cw, cw);
            System.arraycopy(p.v, p.originC + row * p.strideC, out, w * h + cw * ch + row * cw, cw);
        }
        return out;
    }

    private byte[][] runSlices() {
        int count = slices.length;
        byte[][] out = new byte[count][];
        if (pool == null) {
            for (int s = 0; s < count; s++) {
                out[s] = slices[s].encode(sliceRows[s][0], sliceRows[s][1]);
            }
            return out;
        }
        java.util.List<Future<byte[]>> futures = new java.util.ArrayList<>(count);
        for (int s = 0; s < count; s++) {
            int slice = s;
            // Each task captures its own slice index; all slices share the context but code
            // disjoint row ranges.
            futures.add(pool.submit(() -> slices[slice].encode(sliceRows[slice][0], sliceRows[slice][1])));
        }
        // Results are collected in slice order, so NAL units come out in picture order; the first
        // failed slice throws here.
        for (int s = 0; s < count; s++) {
            out[s] = await(futures.get(s));
        }
        return out;
    }

    /**
     * Multi-threaded deblocking: row r must not filter column x before row r-1
     * is filtered up to and including column x+1. Rows are handed out to the
     * workers in order.
     */
    private void deblock() {
        EncodeContext c = context;
        int rows = c.mbHeight;
        // Without a pool, or with a single row, there is nothing to overlap.
        if (pool == null || rows < 2) {
            Deblocker.filterRows(c, 0, rows);
            return;
        }
        // Progress is reset every frame.
        for (int r = 0; r < rows; r++) {
            deblockProgress.set(r, 0);
        }
        // Cleared before any worker starts; counts left from the last frame would let rows run
        // ahead of unfiltered rows above.
        deblockNextRow.set(0);
        // Workers beyond the row count would exit at once.
        int workers = Math.min(threads, rows);
        java.util.List<Future<?>> futures = new java.util.ArrayList<>(workers);
        for (int i = 0; i < workers; i++) {
            futures.add(pool.submit(this::deblockWorker));
        }
        for (Future<?> f : futures) {
            await(f);
        }
    }

    private void deblockWorker() {
        EncodeContext c = context;
        int width = c.mbWidth;
        int[] bs = new int[4];
        for (; ; ) {
            // Rows are claimed in increasing order, so the row above is always held by a running
            // worker and the wait below ends.
            int row = deblockNextRow.getAndIncrement();
            if (row >= c.mbHeight) {
                return;
            }
            for (int mbx = 0; mbx < width; mbx++) {
                if (row > 0) {
                    // Column mbx of this row may start once the row above is filtered through
                    // column mbx+1; the last column clamps, e.g. width 120 and mbx 119 need 120,
                    // not 121.
                    int needed = Math.min(width, mbx + 2);
                    int spins = 0;
                    // Busy-waits for 200 checks, then parks 20 microseconds per check so a slow
                    // row above does not occupy a core.
                    while (deblockProgress.get(row - 1) < needed) {
                        if (++spins < 200) {
                            Thread.onSpinWait();
                        } else {
                            java.util.concurrent.locks.LockSupport.parkNanos(20_000);
                        }
                    }
                }
                // The row below polls this counter, so it is written only after filterMacroblock;
                // the filtered samples of columns 0..mbx are then visible before that row filters
                // the column beneath them.
                Deblocker.filterMacroblock(c, mbx, row, bs);
                // Publish the filtered column for the row below.
                deblockProgress.lazySet(row, mbx + 1);
            }
        }
    }

    /**
     * Global motion of the encoded motion field: component-wise median of the
     * inter-macroblock vectors.
     */
    private void updateGlobalMotion() {
        EncodeContext c = context;
        int count = 0;
        short[] scratch = mvScratch;
        for (int i = 0; i < c.mbCount(); i++) {
            if (c.kind[i] == 1) {
                scratch[count++] = c.mvX[i];
            }
        }
        // Fewer than one inter macroblock in eight resets global motion to zero; e.g. 8160
        // macroblocks need at least 1020.
        if (count < c.mbCount() / 8) {
            // Too few inter macroblocks for a reliable estimate.
            c.globalMvX = 0;
            c.globalMvY = 0;
            return;
        }
        java.util.Arrays.sort(scratch, 0, count);
        // kind 1 marks inter macroblocks; for an even count this takes the upper median.
        c.globalMvX = scratch[count / 2];
        count = 0;
        for (int i = 0; i < c.mbCount(); i++) {
            if (c.kind[i] == 1) {
                scratch[count++] = c.mvY[i];
            }
        }
        java.util.Arrays.sort(scratch, 0, count);
        c.globalMvY = scratch[count / 2];
    }

    private void finishReference() {
        EncodeContext c = context;
        Picture done = c.recon;
        // The fresh reconstruction becomes the reference, and the old reference buffer takes the
        // next frame's reconstruction.
        c.recon = c.ref;
        c.ref = done;
        // Intra frames leave the previous motion field and global motion untouched.
        if (!c.intra) {
            updateGlobalMotion();
            System.arraycopy(c.mvX, 0, c.prevMvX, 0, c.mvX.length);
            System.arraycopy(c.mvY, 0, c.prevMvY, 0, c.mvY.length);
        }
        // Edges are padded before any half-plane work reads beyond the picture.
        done.padRows(0, done.height);
        done.padTopBottom();
        // Half planes are computed lazily, only before a frame that searches them.
        halfPending = true;
    }

    /**
     * Lazy computation of the half planes of the current reference, split into
     * bands over the worker pool.
     */
    private void computeHalfPlanes(Picture done) {
        // Cleared first, so each reference gets its half planes at most once.
        halfPending = false;
        int bands = halfScratch.length;
        int top = -3, bottom = done.halfBottom();
        if (pool == null || bands == 1) {
            done.computeHalfPlanes(top, bottom, halfScratch[0]);
            done.padHalfPlanes();
            return;
        }
        java.util.List<Future<?>> futures = new java.util.ArrayList<>(bands);
        for (int band = 0; band < bands; band++) {
            // Bands tile the range without gaps: top -3, bottom 1093 and 4 bands start at -3, 271,
            // 545 and 819 and end at 1093.
            int from = top + (bottom - top) * band / bands;
            int to = top + (bottom - top) * (band + 1) / bands;
            int[] scratch = halfScratch[band];
            futures.add(pool.submit(() -> done.computeHalfPlanes(from, to, scratch)));
        }
        for (Future<?> f : futures) {
            await(f);
        }
        // Padding runs only after every band has finished.
        done.padHalfPlanes();
    }

    private static <T> T await(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            // Worker exceptions are rethrown with their own type; checked causes are wrapped.
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error er) {
                throw er;
            }
            throw new IllegalStateException(cause);
        }
    }

    // --- I420 loading onto the coded stride, edges extended -----------------------

    private void load(ByteBuffer i420) {
        int w = width, h = height;
        // The frame is read from index 0 up to the limit; position is ignored and left unchanged.
        if (i420.limit() < w * h * 3 / 2) {
            throw new IllegalArgumentException("frame too small: " + i420.limit());
        }
        EncodeContext c = context;
        copyPlane(i420, 0, w, h, c.srcY, c.width, c.height);
        int cw = w / 2, ch = h / 2;
        copyPlane(i420, w * h, cw, ch, c.srcU, c.width / 2, c.height / 2);
        copyPlane(i420, w * h + cw * ch, cw, ch, c.srcV, c.width / 2, c.height / 2);
    }

    /**
     * Copies a plane and extends its right and bottom edge by replication.
     */
    private static void copyPlane(ByteBuffer in, int offset, int w, int h,
                                  byte[] out, int ow, int oh) {
        for (int row = 0; row < oh; row++) {
            // Rows past the picture repeat its last row, e.g. coded rows 1080-1087 copy row 1079.
            int srcRow = Math.min(row, h - 1);
            // Absolute bulk get, so the buffer position does not move.
            in.get(offset + srcRow * w, out, row * ow, w);
            if (ow > w) {
                byte edge = in.get(offset + srcRow * w + w - 1);
                java.util.Arrays.fill(out, row * ow + w, row * ow + ow, edge);
            }
        }
    }

    /**
     * Rate-distortion lambda per QP: 0.85 * 2^((QP-12)/6), at least 1.
     */
    static int lambdaFor(int qp) {
        // Example: QP 30 gives 0.85 * 8 = 6.8, rounded to 7; low QPs round to 0 and are raised to
        // 1.
        return Math.max(1, (int) Math.round(0.85 * Math.pow(2, (qp - 12) / 6.0)));
    }

    // --- parameter sets ------------------------------------------------------------

    private byte[] buildSps(int codedWidth, int codedHeight) {
        int mbs = (codedWidth / 16) * (codedHeight / 16);
        long mbps = (long) mbs * fps;
        // The clamp keeps a huge bitrate from overflowing int.
        int kbps = (int) Math.min(Integer.MAX_VALUE, settings.bitrate() / 1000L);
        int level = 52;
        for (int[] entry : LEVELS) {
            // Neither dimension may exceed sqrt(8 * max frame MBs); 8192 allows 256 macroblocks.
            int maxDim = (int) Math.sqrt(entry[2] * 8.0);
            // The first level meeting every limit wins: 1920x1088 at 30 fps (8160 MBs, 244800
            // MB/s, up to 20000 kbit/s) selects 40; if none fits, 52 stays.
            if (entry[1] >= mbps && entry[2] >= mbs && entry[3] >= kbps
                    && codedWidth / 16 <= maxDim && codedHeight / 16 <= maxDim) {
                level = entry[0];
                break;
            }
        }

        BitWriter w = new BitWriter(64);
        w.bits(66, 8);        // profile_idc: Baseline
        w.bits(0xC0, 8);      // constraint_set0_flag and constraint_set1_flag
        w.bits(level, 8);
        w.ue(0);              // sps id
        // Writes 4, matching the frame_num wrap at 256 used by encode and repeat.
        w.ue(LOG2_MAX_FRAME_NUM - 4);
        w.ue(2);              // pic_order_cnt_type 2: display order = decoding order
        w.ue(1);              // one reference
        w.bits(0, 1);         // gaps in frame_num not allowed
        w.ue(codedWidth / 16 - 1);
        w.ue(codedHeight / 16 - 1);
        w.bits(1, 1);         // frame MBs only
        w.bits(1, 1);         // direct_8x8_inference
        boolean crop = codedWidth != width || codedHeight != height;
        w.bit(crop);
        if (crop) {
            w.ue(0);
            // Crop offsets count 2-sample units in 4:2:0 and crop only right and bottom: 1080
            // coded as 1088 gives a bottom offset of 4.
            w.ue((codedWidth - width) / 2);
            w.ue(0);
            w.ue((codedHeight - height) / 2);
        }
        w.bits(1, 1);         // VUI present
        w.bits(1, 1);         // aspect ratio
        w.bits(1, 8);         // SAR 1:1
        w.bits(0, 1);         // overscan
        w.bits(1, 1);         // video signal type
        w.bits(5, 3);         // video format unspecified
        w.bits(0, 1);         // limited range
        w.bits(1, 1);         // colour description
        w.bits(1, 8);
        w.bits(1, 8);
        w.bits(1, 8);         // BT.709
        w.bits(0, 1);         // chroma loc
        w.bits(1, 1);         // timing info
        w.bits(1000, 32);     // units in tick
        // time_scale is 2 * fps * units in tick, so the signalled frame rate is fps; 30 fps gives
        // 60000.
        w.bits(fps * 2000, 32);
        w.bits(1, 1);         // fixed_frame_rate
        w.bits(0, 1);         // no NAL HRD
        w.bits(0, 1);         // no VCL HRD
        w.bits(0, 1);         // no pic_struct
        w.bits(1, 1);         // bitstream restrictions
        w.bits(1, 1);         // motion vectors over picture boundaries
        w.ue(0);              // max_bytes_per_pic_denom
        w.ue(0);              // max_bits_per_mb_denom
        w.ue(9);              // log2_max_mv_length_horizontal
        w.ue(9);              // log2_max_mv_length_vertical
        w.ue(0);              // max_num_reorder_frames: IPPP order
        w.ue(1);              // max_dec_frame_buffering
        w.trailing();
        return Nal.wrap(3, Nal.SPS, w);
    }

    private static byte[] buildPps() {
        BitWriter w = new BitWriter(16);
        w.ue(0);      // pps id
        w.ue(0);      // sps id
        w.bits(0, 1); // CAVLC
        w.bits(0, 1); // bottom_field_pic_order absent
        w.ue(0);      // one slice group
        w.ue(0);      // one reference in l0 by default
        // num_ref_idx_l1_default_active_minus1.
        w.ue(0);
        w.bits(0, 1); // weighted pred
        // weighted_bipred_idc 0.
        w.bits(0, 2);
        w.se(0);      // QP neutral: slice_qp_delta picks the QP
        // pic_init_qs and chroma_qp_index_offset both neutral.
        w.se(0);
        w.se(0);
        w.bits(1, 1); // deblocking filter control present: slices choose deblocking
        w.bits(0, 1); // not constrained intra
        w.bits(0, 1); // no redundant pictures
        w.trailing();
        return Nal.wrap(3, Nal.PPS, w);
    }

    @Override
    public void close() {
        closed = true;
        if (pool != null) {
            // Interrupts running workers without waiting for them.
            pool.shutdownNow();
        }
    }
}
