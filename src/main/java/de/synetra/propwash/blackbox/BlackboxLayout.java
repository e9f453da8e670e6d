/*
 * Builds the field descriptors for main, GPS, home and slow frames that the encoder's begin writes
 * into the header as name, signed, predictor and encoding lines. The list order must match the
 * order in which the encoder writes values in its I, P, S, H and G frame methods, or a reader
 * would assign values to the wrong columns. Only main depends on the setup, through the enabled
 * D-term axes. main returns a new mutable list, while the others return immutable List.of lists.
 */
package de.synetra.propwash.blackbox;

import java.util.ArrayList;
import java.util.List;

/** Field layout of all frame types, as announced in the log header. */
public final class BlackboxLayout {

    /**
     * Only static factories are used, so no instances are made.
     */
    private BlackboxLayout() {}

    /**
     * Main-frame fields in stream order. The D-term fields are present only for the axes
     * the setup enables.
     */
    public static List<BlackboxField> main(BlackboxSetup setup) {
        List<BlackboxField> f = new ArrayList<>();
        // P encoding NULL means P frames carry no loopIteration value; the encoder's inter writes
        // nothing for it and the increment predictor supplies it.
        f.add(new BlackboxField("loopIteration", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB,
                BlackboxField.PREDICT_INC, BlackboxField.NULL));
        // In P frames time is written as c - 2·p1 + p2; times 1000, 1125 and 1250 leave 0.
        f.add(new BlackboxField("time", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB,
                BlackboxField.PREDICT_STRAIGHT_LINE, BlackboxField.SIGNED_VB));
        for (int a = 0; a < 3; a++) {
            f.add(new BlackboxField("axisP[" + a + "]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                    BlackboxField.PREDICT_PREVIOUS, BlackboxField.SIGNED_VB));
        }
        for (int a = 0; a < 3; a++) {
            // The three I-term P deltas share one TAG2_3S32 selector, and the encoder writes them
            // in a single tag2x3s32 call, so they must stay consecutive.
            f.add(new BlackboxField("axisI[" + a + "]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                    BlackboxField.PREDICT_PREVIOUS, BlackboxField.TAG2_3S32));
        }
        for (int a = 0; a < 3; a++) {
            // Disabled axes are left out here, and the encoder skips the same axes through its
            // dTerm flags, so both must read the same setup.
            if (setup.dTerm(a)) {
                f.add(new BlackboxField("axisD[" + a + "]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                        BlackboxField.PREDICT_PREVIOUS, BlackboxField.SIGNED_VB));
            }
        }
        for (int a = 0; a < 3; a++) {
            f.add(new BlackboxField("axisF[" + a + "]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                    BlackboxField.PREDICT_PREVIOUS, BlackboxField.SIGNED_VB));
        }
        for (int a = 0; a < 3; a++) {
            // rcCommand 0 to 2 and rcCommand[3] make one TAG8_4S16 group of four in P frames, and
            // the four setpoints make the next.
            f.add(new BlackboxField("rcCommand[" + a + "]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                    BlackboxField.PREDICT_PREVIOUS, BlackboxField.TAG8_4S16));
        }
        f.add(new BlackboxField("rcCommand[3]", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB,
                BlackboxField.PREDICT_PREVIOUS, BlackboxField.TAG8_4S16));
        for (int a = 0; a < 4; a++) {
            f.add(new BlackboxField("setpoint[" + a + "]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                    BlackboxField.PREDICT_PREVIOUS, BlackboxField.TAG8_4S16));
        }
        f.add(new BlackboxField("vbatLatest", false, BlackboxField.PREDICT_VBATREF, BlackboxField.NEG_14BIT,
                BlackboxField.PREDICT_PREVIOUS, BlackboxField.TAG8_8SVB));
        f.add(new BlackboxField("amperageLatest", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                BlackboxField.PREDICT_PREVIOUS, BlackboxField.TAG8_8SVB));
        f.add(new BlackboxField("baroAlt", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                BlackboxField.PREDICT_PREVIOUS, BlackboxField.TAG8_8SVB));
        f.add(new BlackboxField("rssi", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB,
                BlackboxField.PREDICT_PREVIOUS, BlackboxField.TAG8_8SVB));
        for (int a = 0; a < 3; a++) {
            // AVERAGE_2 predicts (p1 + p2) / 2, summed in long and truncated toward zero; p1 = 10
            // and p2 = -3 predict 3.
            f.add(new BlackboxField("gyroADC[" + a + "]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB,
                    BlackboxField.PREDICT_AVERAGE_2, BlackboxField.SIGNED_VB));
        }
        for (int a = 0; a < 3; a++) {
            f.add(new BlackboxField("gyroUnfilt[" + a + "]", true, BlackboxField.PREDICT_ZERO,
                    BlackboxField.SIGNED_VB, BlackboxField.PREDICT_AVERAGE_2, BlackboxField.SIGNED_VB));
        }
        for (int a = 0; a < 4; a++) {
            f.add(new BlackboxField("debug[" + a + "]", true, BlackboxField.PREDICT_ZERO,
                    BlackboxField.SIGNED_VB, BlackboxField.PREDICT_AVERAGE_2, BlackboxField.SIGNED_VB));
        }
        f.add(new BlackboxField("motor[0]", false, BlackboxField.PREDICT_MINMOTOR, BlackboxField.UNSIGNED_VB,
                BlackboxField.PREDICT_AVERAGE_2, BlackboxField.SIGNED_VB));
        for (int m = 1; m < 4; m++) {
            f.add(new BlackboxField("motor[" + m + "]", false, BlackboxField.PREDICT_MOTOR_0, BlackboxField.SIGNED_VB,
                    BlackboxField.PREDICT_AVERAGE_2, BlackboxField.SIGNED_VB));
        }
        for (int m = 0; m < 4; m++) {
            f.add(new BlackboxField("eRPM[" + m + "]", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB,
                    BlackboxField.PREDICT_PREVIOUS, BlackboxField.SIGNED_VB));
        }
        return f;
    }

    /**
     * The encoder writes 0 for time in every G frame, and the two coordinates relative to the home
     * position from the last H frame.
     */
    public static List<BlackboxField> gps() {
        return List.of(
                BlackboxField.simple("time", false, BlackboxField.PREDICT_LAST_MAIN_FRAME_TIME,
                        BlackboxField.UNSIGNED_VB),
                BlackboxField.simple("GPS_numSat", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB),
                BlackboxField.simple("GPS_coord[0]", true, BlackboxField.PREDICT_HOME_COORD,
                        BlackboxField.SIGNED_VB),
                BlackboxField.simple("GPS_coord[1]", true, BlackboxField.PREDICT_HOME_COORD,
                        BlackboxField.SIGNED_VB),
                BlackboxField.simple("GPS_altitude", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB),
                BlackboxField.simple("GPS_speed", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB),
                BlackboxField.simple("GPS_ground_course", false, BlackboxField.PREDICT_ZERO,
                        BlackboxField.UNSIGNED_VB));
    }

    /**
     * These raw coordinates are the base that G-frame HOME_COORD values are relative to.
     */
    public static List<BlackboxField> home() {
        return List.of(
                BlackboxField.simple("GPS_home[0]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB),
                BlackboxField.simple("GPS_home[1]", true, BlackboxField.PREDICT_ZERO, BlackboxField.SIGNED_VB));
    }

    /**
     * The last three fields use TAG2_3S32 and share one selector byte, so they must stay together
     * as a group of three.
     */
    public static List<BlackboxField> slow() {
        return List.of(
                BlackboxField.simple("flightModeFlags", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB),
                BlackboxField.simple("stateFlags", false, BlackboxField.PREDICT_ZERO, BlackboxField.UNSIGNED_VB),
                BlackboxField.simple("failsafePhase", false, BlackboxField.PREDICT_ZERO, BlackboxField.TAG2_3S32),
                BlackboxField.simple("rxSignalReceived", false, BlackboxField.PREDICT_ZERO, BlackboxField.TAG2_3S32),
                BlackboxField.simple("rxFlightChannelsValid", false, BlackboxField.PREDICT_ZERO,
                        BlackboxField.TAG2_3S32));
    }
}
