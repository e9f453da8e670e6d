package de.synetra.propwash.blackbox;

import java.util.List;

/**
 * Encodes flight-loop records into the Blackbox log format: an ASCII header
 * followed by I/P main frames, S slow frames, H/G GPS frames and E events.
 *
 * <ul>
 *   <li>G-frame coordinates are written relative to the home position (predictor {@code HOME_COORD}),</li>
 *   <li>a forced I-frame after the first frame is preceded by a "logging resume" event, and</li>
 *   <li>{@link #end()} writes {@code E 255} "End of log".</li>
 * </ul>
 */
public final class BlackboxEncoder {

    public static final String PRODUCT = "Blackbox flight data recorder by Nicholas Sherlock";

    // Event protocol
    public static final int EVENT_SYNC_BEEP = 0;
    public static final int EVENT_LOGGING_RESUME = 14;
    public static final int EVENT_LOG_END = 255;

    // GPS home state flags for S frames
    public static final int STATE_GPS_FIX_HOME = 1;
    public static final int STATE_GPS_FIX = 2;
    public static final int STATE_GPS_FIX_EVER = 4;

    /** H frames are repeated every this many I-frames. */
    static final int HOME_REPEAT_I_FRAMES = 128;

    private final BlackboxBuffer out;

    /** Ring of the current and the two previous records, indexed via {@code current}. */
    private final int[][] history = new int[3][56];
    /**
     * Scratch array reused for the four TAG8_8SVB deltas of each P-frame.
     */
    private final int[] group = new int[8];
    private final int[] slow = new int[5];

    private int current;
    private boolean started;
    private boolean ended;
    private int iInterval = 32;
    private int vbatReference;
    private final boolean[] dTerm = new boolean[3];

    // S frames
    private boolean slowWritten;
    private long lastSlowIteration;

    // G/H
    private boolean homeSet;
    private int homeLat;
    private int homeLon;
    private int intraFrames;
    private boolean gpsWritten;
    private int lastSats;
    private int lastLat;
    private int lastLon;

    private long frames;

    public BlackboxEncoder(BlackboxBuffer out) {
        this.out = out;
    }

    /** Begins a log: writes the ASCII header and resets the encoder state. */
    public void begin(BlackboxSetup setup) {
        // The history slots need no reset, because the first frame after begin is always an
        // I-frame, and it fills both predictor slots. The header is appended to whatever the
        // buffer already holds.
        BlackboxBuffer b = out;
        iInterval = setup.iInterval();
        vbatReference = setup.vbatReference();
        for (int a = 0; a < 3; a++) {
            dTerm[a] = setup.dTerm(a);
        }
        started = false;
        ended = false;
        slowWritten = false;
        homeSet = false;
        gpsWritten = false;
        intraFrames = 0;
        frames = 0;

        header(b, "Product", PRODUCT);
        header(b, "Data version", "2");

        // The header's field order must match the write order in intra and inter.
        List<BlackboxField> main = BlackboxLayout.main(setup);
        StringBuilder names = new StringBuilder();
        StringBuilder signed = new StringBuilder();
        StringBuilder iPred = new StringBuilder();
        StringBuilder iEnc = new StringBuilder();
        StringBuilder pPred = new StringBuilder();
        StringBuilder pEnc = new StringBuilder();
        for (BlackboxField field : main) {
            separate(names, signed, iPred, iEnc, pPred, pEnc);
            names.append(field.name());
            signed.append(field.signed() ? 1 : 0);
            iPred.append(field.iPredictor());
            iEnc.append(field.iEncoding());
            pPred.append(field.pPredictor());
            pEnc.append(field.pEncoding());
        }
        header(b, "Field I name", names.toString());
        header(b, "Field I signed", signed.toString());
        header(b, "Field I predictor", iPred.toString());
        header(b, "Field I encoding", iEnc.toString());
        header(b, "Field P predictor", pPred.toString());
        header(b, "Field P encoding", pEnc.toString());

        simpleFields(b, 'H', BlackboxLayout.home());
        simpleFields(b, 'G', BlackboxLayout.gps());
        simpleFields(b, 'S', BlackboxLayout.slow());

        for (String[] line : setup.lines()) {
            header(b, line[0], line[1]);
        }
    }

    public long frames() {
        return frames;
    }

    public boolean started() {
        return started;
    }

    /**
     * Encodes one record of 56 values starting at {@code index}. {@code intraForced} forces an
     * I-frame and, after the first frame, a logging-resume event.
     */
    public void frame(int[] data, int index, boolean intraForced) {
        if (ended) {
            return;
        }
        int[] cur = history[current];
        // data must hold 56 values starting at index.
        System.arraycopy(data, index, cur, 0, 56);
        int looped = cur[0];
        // The unsigned remainder keeps iterations past 2^31 on the interval grid. iInterval must
        // be non-zero. With 32, iterations 0, 32 and 64 are I-frames.
        boolean iFrame = !started || intraForced
                || Integer.remainderUnsigned(looped, iInterval) == 0;

        if (started && intraForced) {
            event(EVENT_LOGGING_RESUME);
            out.unsignedVB(looped);
            out.unsignedVB(cur[1]);
        }

        slowIfChanged(cur, looped);
        if (iFrame) {
            intra(cur);
        } else {
            inter(cur);
        }
        // The sync beep follows the very first main frame and carries its time.
        if (!started) {
            started = true;
            event(EVENT_SYNC_BEEP);
            out.unsignedVB(cur[1]);
        }
        // GPS goes after the main frame because the G time field is predicted from it.
        gps(cur, iFrame);
        frames++;

        if (iFrame) {
            int saved = current;
            rotate();
            // both previous slots now hold the I-frame, so the next P-frame predicts from it alone
            System.arraycopy(history[saved], 0, history[previousIndex(2)], 0, 56);
        } else {
            rotate();
        }
    }

    /**
     * Closes the log with an end event (type 255) followed by {@code End of log}
     * and a 0 byte. Later calls do nothing.
     */
    public void end() {
        if (ended) {
            return;
        }
        ended = true;
        event(EVENT_LOG_END);
        out.ascii("End of log");
        out.write(0);
    }

    private void rotate() {
        current = (current + 1) % 3;
    }

    /**
     * Age 1 is the previous record and age 2 the one before it. Adding 3 keeps the modulus
     * non-negative.
     */
    private int previousIndex(int age) {
        return (current + 3 - age) % 3;
    }

    private void slowIfChanged(int[] cur, int iteration) {
        // Setting the home alone changes the state flags, so it forces a new S frame.
        int state = cur[45] | (homeSet ? STATE_GPS_FIX_HOME : 0);
        boolean changed = !slowWritten
                || slow[0] != cur[44] || slow[1] != state
                || slow[2] != cur[46] || slow[3] != cur[47] || slow[4] != cur[48];
        // Unchanged S frames are still repeated every 256 I-frame intervals.
        long slowInterval = iInterval * 256L;
        if (!changed && ((iteration & 0xFFFFFFFFL) - lastSlowIteration) < slowInterval) {
            return;
        }
        slow[0] = cur[44];
        slow[1] = state;
        slow[2] = cur[46];
        slow[3] = cur[47];
        slow[4] = cur[48];
        slowWritten = true;
        lastSlowIteration = iteration & 0xFFFFFFFFL;

        BlackboxBuffer b = out;
        b.write('S');
        b.unsignedVB(slow[0]);
        b.unsignedVB(slow[1]);
        // The last three slow fields share one TAG2_3S32 group, matching the layout.
        b.tag2x3s32(slow[2], slow[3], slow[4]);
    }

    /** I frame — order follows {@link BlackboxLayout#main}. */
    private void intra(int[] c) {
        BlackboxBuffer b = out;
        b.write('I');
        b.unsignedVB(c[0]);
        b.unsignedVB(c[1]);
        for (int a = 0; a < 3; a++) {
            b.signedVB(c[2 + a]);
        }
        for (int a = 0; a < 3; a++) {
            b.signedVB(c[5 + a]);
        }
        for (int a = 0; a < 3; a++) {
            if (dTerm[a]) {
                b.signedVB(c[8 + a]);
            }
        }
        for (int a = 0; a < 3; a++) {
            b.signedVB(c[11 + a]);
        }
        for (int a = 0; a < 3; a++) {
            b.signedVB(c[14 + a]); // rcCommand[0..2]
        }
        b.unsignedVB(c[17]); // rcCommand[3]
        for (int a = 0; a < 4; a++) {
            b.signedVB(c[18 + a]); // setpoint[0..3]
        }
        // VBATREF predictor, then NEG_14BIT. With reference 420 and a reading of 400, the stored
        // value is 20.
        b.neg14Bit(c[22] - vbatReference);
        b.signedVB(c[23]);
        b.signedVB(c[24]);
        b.unsignedVB(c[25]);
        for (int a = 0; a < 3; a++) {
            b.signedVB(c[26 + a]);
        }
        for (int a = 0; a < 3; a++) {
            b.signedVB(c[29 + a]); // gyroUnfilt[0..2]
        }
        for (int a = 0; a < 4; a++) {
            b.signedVB(c[32 + a]); // debug[0..3]
        }
        // motor[0] is stored minus 48, the MINMOTOR base. Motors 1 to 3 are stored relative to
        // motor[0].
        b.unsignedVB(c[36] - 48); // motor[0], MINMOTOR predictor
        for (int m = 1; m < 4; m++) {
            b.signedVB(c[36 + m] - c[36]);
        }
        for (int m = 0; m < 4; m++) {
            b.unsignedVB(c[40 + m]);
        }
        // Counts I-frames for the home repeat in gps.
        intraFrames++;
    }

    /** P frame — order follows {@link BlackboxLayout#main}. */
    private void inter(int[] c) {
        BlackboxBuffer b = out;
        int[] p1 = history[previousIndex(1)];
        int[] p2 = history[previousIndex(2)];
        b.write('P');
        // The prediction is 2*p1 - p2, so times 1000, 1125, 1250 encode 0. Right after an I-frame
        // both slots hold that frame, so the delta is simply the time since it.
        b.signedVB(c[1] - 2 * p1[1] + p2[1]); // time, STRAIGHT_LINE

        for (int a = 0; a < 3; a++) {
            b.signedVB(c[2 + a] - p1[2 + a]); // prev
        }
        // I-term deltas share one TAG2_3S32 group
        b.tag2x3s32(c[5] - p1[5], c[6] - p1[6], c[7] - p1[7]);
        for (int a = 0; a < 3; a++) {
            if (dTerm[a]) {
                b.signedVB(c[8 + a] - p1[8 + a]);
            }
        }
        for (int a = 0; a < 3; a++) {
            b.signedVB(c[11 + a] - p1[11 + a]);
        }
        // rcCommand deltas, then setpoint deltas, four per TAG8_4S16 group
        b.tag8x4s16(c[14] - p1[14], c[15] - p1[15], c[16] - p1[16], c[17] - p1[17]);
        b.tag8x4s16(c[18] - p1[18], c[19] - p1[19], c[20] - p1[20], c[21] - p1[21]);
        // vbat, amperage, baroAlt and rssi deltas under one TAG8_8SVB header
        int[] g = group;
        g[0] = c[22] - p1[22];
        g[1] = c[23] - p1[23];
        g[2] = c[24] - p1[24];
        g[3] = c[25] - p1[25];
        // With count 4 a header byte is always written, and zero deltas are skipped.
        b.tag8x8svb(g, 4);
        average(b, c, p1, p2, 26, 3); // gyroADC
        average(b, c, p1, p2, 29, 3); // gyroUnfilt
        average(b, c, p1, p2, 32, 4); // debug
        average(b, c, p1, p2, 36, 4); // motors
        for (int m = 0; m < 4; m++) {
            b.signedVB(c[40 + m] - p1[40 + m]);
        }
    }

    // GPS H/G frames
    private void gps(int[] c, boolean iFrame) {
        // Without a fix, neither H nor G is written and the home stays unset.
        if (c[49] == 0) {
            return; // no fix -> no G data
        }
        BlackboxBuffer b = out;

        boolean writeHome = false;
        if (!homeSet) {
            // The home stays fixed until the next begin.
            homeSet = true; // the first fix becomes home
            homeLat = c[51];
            homeLon = c[52];
            writeHome = true;
        } else if (iFrame && intraFrames % HOME_REPEAT_I_FRAMES == 0) {
            writeHome = true; // repeat home periodically on I-frames
        }
        if (writeHome) {
            b.write('H');
            b.signedVB(homeLat);
            b.signedVB(homeLon);
        }
        // Only the satellite count and coordinates decide repetition, so a change in altitude,
        // speed or course alone writes no G frame. A written H always forces a G.
        boolean unchanged = !writeHome && gpsWritten
                && lastSats == c[50] && lastLat == c[51] && lastLon == c[52];
        if (unchanged) {
            return; // skip identical G frames
        }
        // G frame: the time delta to the last main frame is always 0; coordinates are home-relative.
        b.write('G');
        b.unsignedVB(0);                 // LAST_MAIN_FRAME_TIME
        b.unsignedVB(c[50]);             // satellites
        b.signedVB(c[51] - homeLat);     // HOME_COORD[0]
        b.signedVB(c[52] - homeLon);     // HOME_COORD[1]
        b.signedVB(c[53]);               // altitude
        b.unsignedVB(c[54]);             // speed
        b.unsignedVB(c[55]);             // ground course
        gpsWritten = true;
        lastSats = c[50];
        lastLat = c[51];
        lastLon = c[52];
    }

    public boolean homeSet() {
        return homeSet;
    }

    private void event(int type) {
        out.write('E');
        out.write(type);
    }

    /** AVERAGE_2 predicts with (last + last before that) / 2. */
    private static void average(BlackboxBuffer b, int[] c, int[] p1, int[] p2, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            // The long sum cannot overflow. Division truncates toward zero, so p1 = 3 and p2 = -4
            // predict 0.
            b.signedVB(c[i] - (int) (((long) p1[i] + p2[i]) / 2));
        }
    }

    private static void separate(StringBuilder... builders) {
        for (StringBuilder sb : builders) {
            // Commas go only between entries.
            if (!sb.isEmpty()) {
                sb.append(',');
            }
        }
    }

    private static void simpleFields(BlackboxBuffer b, char type, List<BlackboxField> fields) {
        StringBuilder name = new StringBuilder();
        StringBuilder signed = new StringBuilder();
        StringBuilder predictor = new StringBuilder();
        StringBuilder encoding = new StringBuilder();
        for (BlackboxField field : fields) {
            separate(name, signed, predictor, encoding);
            name.append(field.name());
            signed.append(field.signed() ? 1 : 0);
            predictor.append(field.iPredictor());
            encoding.append(field.iEncoding());
        }
        header(b, "Field " + type + " name", name.toString());
        header(b, "Field " + type + " signed", signed.toString());
        header(b, "Field " + type + " predictor", predictor.toString());
        header(b, "Field " + type + " encoding", encoding.toString());
    }

    private static void header(BlackboxBuffer b, String key, String value) {
        // Each header line reads "H key:value" followed by a newline.
        b.ascii("H " + key + ":" + value + "\n");
    }
}
