package de.synetra.propwash.blackbox;

import de.synetra.propwash.sim.FcSample;
import de.synetra.propwash.sim.StabMode;

/**
 * The {@code modeFlags} field's vocabulary (a subset of Betaflight's
 * {@code flightModeFlags_e}). No ACRO bit — acro is the absence of mode flags,
 * as in Betaflight.
 */
public final class BlackboxModes {

    /**
     * Bit positions follow flightModeFlags_e. Bits that are not listed are never set here.
     */
    public static final int ARM = 1 << 0;
    public static final int ANGLE = 1 << 1;
    public static final int HORIZON = 1 << 2;
    public static final int FAILSAFE = 1 << 6;
    public static final int GPS_RESCUE = 1 << 7;
    /**
     * flags() never sets BEEPER or BLACKBOX itself. They arrive only through the caller's extra
     * bits.
     */
    public static final int BEEPER = 1 << 11;
    public static final int BLACKBOX = 1 << 19;
    public static final int AIRMODE = 1 << 20;
    public static final int MODE_3D = 1 << 21;
    public static final int FLIP_OVER_AFTER_CRASH = 1 << 27;

    /** {@code failsafePhase} values. */
    public static final int FAILSAFE_IDLE = 0;
    /**
     * Phases 4 and 5 are never produced by failsafePhase.
     */
    public static final int FAILSAFE_RX_LOSS_DETECTED = 1;
    public static final int FAILSAFE_LANDING = 2;
    public static final int FAILSAFE_LANDED = 3;
    public static final int FAILSAFE_GPS_RESCUE = 6;

    private BlackboxModes() {}

    /** Flag bits for this tick: armed, the two levelling modes, active failsafe,
     *  airmode, 3D, turtle (FLIP_OVER_AFTER_CRASH), plus the caller's extra bits. */
    public static int flags(FcSample s, int extra) {
        int flags = extra;
        if (s.armed) flags |= ARM;
        // ANGLE and HORIZON are exclusive. Any other mode sets neither bit, which is how acro is
        // logged.
        if (s.mode == StabMode.ANGLE) flags |= ANGLE;
        else if (s.mode == StabMode.HORIZON) flags |= HORIZON;
        if (s.failsafeStage > 0) flags |= FAILSAFE;
        if (s.airmode) flags |= AIRMODE;
        if (s.mode3d) flags |= MODE_3D;
        if (s.turtle) flags |= FLIP_OVER_AFTER_CRASH;
        return flags;
    }

    /**
     * RX-loss phase: failsafe stage 1 logs as LANDING, stage 2 and above as
     * LANDED. A lost link without an active failsafe stage logs as GPS_RESCUE
     * when rescue is configured, otherwise RX_LOSS_DETECTED; otherwise IDLE.
     */
    public static int failsafePhase(FcSample s, boolean rescue) {
        // The failsafe stage is checked before the link, so a lost link during an active stage
        // logs the stage's phase.
        if (s.failsafeStage == 1) return FAILSAFE_LANDING;
        if (s.failsafeStage >= 2) return FAILSAFE_LANDED;
        if (!s.linkOk) return rescue ? FAILSAFE_GPS_RESCUE : FAILSAFE_RX_LOSS_DETECTED;
        return FAILSAFE_IDLE;
    }
}
