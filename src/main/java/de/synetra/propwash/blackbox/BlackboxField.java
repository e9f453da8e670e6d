package de.synetra.propwash.blackbox;

/**
 * One field of a frame, with the predictor and encoding codes written to the
 * Blackbox log header:
 *
 * <p>Predictors: 0 zero · 1 previous · 2 straight line · 3 average2 ·
 * 5 motor 0 · 6 increment · 7 home coord ·
 * 9 vbatref · 10 lastMainFrameTime · 11 minmotor.
 *
 * <p>Encodings: 0 signed VB · 1 unsigned VB · 3 neg 14-bit ·
 * 6 tag8_8svb (up to 8 fields under one header) · 7 tag2_3s32 (3 fields under one header) ·
 * 8 tag8_4s16 (4 fields under one header) · 9 null.
 */
public record BlackboxField(
        String name,
        boolean signed,
        int iPredictor,
        int iEncoding,
        int pPredictor,
        int pEncoding) {

    // Predictors
    public static final int PREDICT_ZERO = 0;
    /**
     * Predictor and encoding codes are written verbatim into the header, so each must keep its
     * numeric value.
     */
    public static final int PREDICT_PREVIOUS = 1;
    public static final int PREDICT_STRAIGHT_LINE = 2;
    public static final int PREDICT_AVERAGE_2 = 3;
    public static final int PREDICT_MOTOR_0 = 5;
    public static final int PREDICT_INC = 6;
    public static final int PREDICT_HOME_COORD = 7;
    public static final int PREDICT_VBATREF = 9;
    public static final int PREDICT_LAST_MAIN_FRAME_TIME = 10;
    public static final int PREDICT_MINMOTOR = 11;

    // Encodings
    public static final int SIGNED_VB = 0;
    public static final int UNSIGNED_VB = 1;
    public static final int NEG_14BIT = 3;
    public static final int TAG8_8SVB = 6;
    public static final int TAG2_3S32 = 7;
    public static final int TAG8_4S16 = 8;
    /**
     * NULL marks a field that is not written at all, like loopIteration in P-frames.
     */
    public static final int NULL = 9;

    /** Convenience factory for fields with identical I and P predictors/encodings. */
    public static BlackboxField simple(String name, boolean signed, int predictor, int encoding) {
        return new BlackboxField(name, signed, predictor, encoding, predictor, encoding);
    }
}
