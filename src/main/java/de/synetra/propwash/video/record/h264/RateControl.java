package de.synetra.propwash.video.record.h264;

/**
 * Frame-level rate control. It picks a per-frame QP from a fixed quality anchor plus a boost
 * driven by the fill of a virtual buffer, and enforces the maximum bitrate as a cap.
 *
 * <p>Bits are modelled as growing roughly {@code 2^(-QP/6)}; the previous frame of the same type
 * (key vs inter) gives a bit estimate for a candidate QP, so QP is raised until the estimate fits
 * the remaining buffer room, stopping at {@code maxQp}.
 */
final class RateControl {

    /** QP reduction applied to key frames. */
    static final int KEYFRAME_BONUS = 2;

    private static final double MAX_BOOST = 18.0;
    private static final double TARGET_FILL = 0.9;

    private final int minQp;
    private final int maxQp;
    private final double capPerFrame;   // maxBitrate / fps: bits drained from the buffer per frame.
    private final double buffer;        // buffer size in bits (equal to the max bitrate).

    private final double[] lastBits = new double[2]; // [type] bits of the last frame of that type
    private final int[] lastQp = new int[2];         // [type] QP that frame was coded at

    private final int quality;     // QP anchor, fixed at construction
    private double fill;           // virtual buffer fill in bits: + frame bits, - capPerFrame, floored at 0
    private double boost;          // QP added to the anchor, driven by the buffer fill level
    private int current;           // last QP handed out

    RateControl(long maxBitrate, int fps, int quality, int minQp, int maxQp) {
        // A non-positive fps is treated as 1.
        double fps1 = Math.max(1, fps);
        this.capPerFrame = maxBitrate / fps1;
        this.buffer = maxBitrate;
        this.quality = quality;
        this.minQp = minQp;
        this.maxQp = maxQp;
        this.current = quality;
    }

    /** The QP the last {@link #qpFor} call returned. */
    int qp() {
        return current;
    }

    /** Buffer fill as a fraction of the full buffer (tests / diagnostics). */
    double fill() {
        return fill / buffer;
    }

    /**
     * Chooses the QP for the next frame (keyframe if {@code keyFrame}): the quality anchor plus the
     * current boost, lowered by {@link #KEYFRAME_BONUS} for key frames, then raised while the
     * estimated frame size exceeds the room left below the target buffer fill.
     */
    int qpFor(boolean keyFrame) {
        int t = keyFrame ? 1 : 0;
        // Room below the 90% target plus one frame's drain, but never less than half a drain. With
        // cap 200000, buffer 8e6 and fill 7.5e6, 7.2e6-7.5e6+2e5 is negative, so the room is
        // 100000.
        double roomBeforeMax = Math.max(capPerFrame * 0.5, buffer * TARGET_FILL - fill + capPerFrame);

        int qp = quality;

        // Key frames may land KEYFRAME_BONUS below the anchor. The result always stays within
        // [minQp, maxQp].
        qp = clamp((int) Math.round(qp + boost) - (keyFrame ? KEYFRAME_BONUS : 0));

        // No estimate exists until a frame of this type has been recorded, so the first key and
        // first inter frame use anchor plus boost only.
        if (lastBits[t] > 0) {
            // QP only rises here. At maxQp the loop stops even if the estimate still exceeds the
            // room.
            while (qp < maxQp && estimate(t, qp) > roomBeforeMax) {
                qp++;
            }
        }
        current = qp;
        return qp;
    }

    /** Records the finished frame's size and advances the buffer fill and the boost. */
    void update(boolean keyFrame, int qp, long bits) {
        int t = keyFrame ? 1 : 0;
        // Floored at 1 so that a zero-bit frame still counts as recorded in qpFor.
        lastBits[t] = Math.max(1, bits);
        lastQp[t] = qp;

        fill = Math.max(0, fill + bits - capPerFrame);

        // Raise the boost while the buffer is above a quarter full (faster above half full),
        // lower it again once it is nearly empty.
        double fillRatio = fill / buffer;
        // Between 0.1 and 0.25 the boost stays unchanged. For example, a ratio of 0.75 adds
        // 0.25*4+0.25 = 1.25.
        if (fillRatio > 0.5) {
            boost = Math.min(MAX_BOOST, boost + (fillRatio - 0.5) * 4 + 0.25);
        } else if (fillRatio > 0.25) {
            boost = Math.min(MAX_BOOST, boost + 0.125);
        } else if (fillRatio < 0.1) {
            // Calm, near-empty: restore fidelity.
            boost = Math.max(0, boost - 0.25);
        }
    }

    /** A repeat frame costs no extra bits and drains the buffer. */
    void repeated() {
        // Leaves lastBits, lastQp and boost unchanged.
        fill = Math.max(0, fill - capPerFrame);
    }

    /** Bit estimate for frame type {@code t} at {@code qp} from the last such frame (exponential model). */
    private double estimate(int t, int qp) {
        // Every six QP steps halve or double the estimate: 100000 bits at QP 26 gives 50000 at QP
        // 32.
        return lastBits[t] * Math.pow(2.0, (lastQp[t] - qp) / 6.0);
    }

    private int clamp(int qp) {
        return Math.max(minQp, Math.min(maxQp, qp));
    }
}
