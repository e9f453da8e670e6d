/*
 * Simulates a camera gimbal that callers configure through chained setters and then advance once
 * per tick with update, passing the frame attitude as a quaternion. Each update derives the
 * frame's heading, pitch and roll. It steps the gimbal heading toward a mode-dependent target with
 * exponential smoothing and a rate cap, and moves pitch toward the commanded angle at a capped
 * rate. It then clamps the result to mechanical limits relative to the frame, which sets the
 * atLimit flag, and compose rebuilds the camera quaternion from the stored angles. The first
 * update after construction or reset snaps to the frame instead of smoothing.
 */
package de.synetra.propwash.api.flight;

import java.util.Objects;

/**
 * Kardanaufhängung, die Azimut, Nick und Roll einer Kamera relativ zum Rahmen nachführt,
 * geglättet und durch mechanische Grenzen relativ zum Rahmen beschränkt.
 */
public final class GimbalModel
{
    /** Kontrolllogik der Schwenkmechanik. */
    public enum Mode
    {
        /** Der Azimut folgt dem Rahmen geglättet; Roll bleibt waagerecht. */
        FOLLOW,
        /** Der gespeicherte Azimut bleibt unabhängig von der Fahrzeugdrehung. */
        LOCK,
        /** Azimut und Roll folgen direkt dem Rahmen. */
        FPV
    }

    private Mode mode = Mode.FOLLOW;

    // Bereich des befohlenen Nickwinkels (Grad).
    private double pitchMinDeg = -90;
    private double pitchMaxDeg = 30;

    // Mechanische Grenzen relativ zum Rahmen (Grad).
    private double relativePitchMinDeg = -135;
    private double relativePitchMaxDeg = 60;
    private double relativeRollLimitDeg = 45;
    private double relativeYawLimitDeg = 100;

    // Zeitkonstante der Azimutnachführung (s) und maximale Drehraten (°/s).
    private double followTimeSeconds = 0.6;
    private double maxYawRateDps = 120;
    private double maxPitchRateDps = 90;

    private double commandedPitchDeg;
    /**
     * Heading target for LOCK mode, kept in [0, 360); the first update after construction or reset
     * overwrites it with the frame heading, so a lockHeading call made before then is lost.
     */
    private double lockedHeadingDeg;
    /**
     * Stays false until an update with a usable quaternion and dt; reset clears it again.
     */
    private boolean initialized;

    private double headingDeg;
    private double pitchDeg;
    private double rollDeg;

    /**
     * qw starts at 1, so the getters report the identity rotation until the first update.
     */
    private double qx;
    private double qy;
    private double qz;
    private double qw = 1;

    private boolean limited;

    /** Setzt den Modus; beim Wechsel in LOCK wird der aktuelle Azimut gespeichert. */
    public GimbalModel mode(Mode value)
    {
        Mode next = Objects.requireNonNull(value, "mode");
        // Only a real switch into LOCK captures the current heading; selecting LOCK again keeps
        // the stored target.
        if (next == Mode.LOCK && mode != Mode.LOCK)
        {
            lockedHeadingDeg = headingDeg;
        }
        mode = next;
        return this;
    }

    public Mode mode()
    {
        return mode;
    }

    /** Bereich, auf den befohlene Nickwinkel begrenzt werden. */
    public GimbalModel pitchRange(double minDeg, double maxDeg)
    {
        // The negated comparison also rejects NaN bounds; the range must lie within -90..90.
        if (!(minDeg < maxDeg) || minDeg < -90 || maxDeg > 90)
        {
            throw new IllegalArgumentException("Nickbereich ungültig: " + minDeg + ".." + maxDeg);
        }
        pitchMinDeg = minDeg;
        pitchMaxDeg = maxDeg;
        return this;
    }

    /** Mechanische Grenzen relativ zum Rahmen: Nickbereich sowie Roll- und Gierausschlag. */
    public GimbalModel mechanicalLimits(
        double relativePitchMinDeg,
        double relativePitchMaxDeg,
        double relativeRollLimitDeg,
        double relativeYawLimitDeg
    )
    {
        // Written as negations so that NaN limits fail as well; roll and yaw limits are magnitudes
        // and must be non-negative.
        if (!(relativePitchMinDeg < relativePitchMaxDeg) || !(relativeRollLimitDeg >= 0) || !(relativeYawLimitDeg >= 0))
        {
            throw new IllegalArgumentException("Mechanische Grenzen ungültig");
        }
        this.relativePitchMinDeg = relativePitchMinDeg;
        this.relativePitchMaxDeg = relativePitchMaxDeg;
        this.relativeRollLimitDeg = relativeRollLimitDeg;
        this.relativeYawLimitDeg = relativeYawLimitDeg;
        return this;
    }

    public GimbalModel smoothing(double followTimeSeconds, double maxYawRateDps, double maxPitchRateDps)
    {
        // A follow time of 0 is allowed and makes the heading jump straight to its target.
        if (!(followTimeSeconds >= 0) || !(maxYawRateDps > 0) || !(maxPitchRateDps > 0))
        {
            throw new IllegalArgumentException("Glättung ungültig");
        }
        this.followTimeSeconds = followTimeSeconds;
        this.maxYawRateDps = maxYawRateDps;
        this.maxPitchRateDps = maxPitchRateDps;
        return this;
    }

    /** Setzt den Nick-Befehl, begrenzt auf den Nickbereich. */
    public GimbalModel pitch(double degrees)
    {
        // Non-finite input is ignored and the previous command is kept.
        if (Double.isFinite(degrees))
        {
            commandedPitchDeg = clamp(degrees, pitchMinDeg, pitchMaxDeg);
        }
        return this;
    }

    public double commandedPitch()
    {
        return commandedPitchDeg;
    }

    public GimbalModel lockHeading(double compassDegrees)
    {
        if (Double.isFinite(compassDegrees))
        {
            // Normalized into [0, 360), e.g. -30 becomes 330.
            lockedHeadingDeg = wrap360(compassDegrees);
        }
        return this;
    }

    /** Beim nächsten Update wird die Rahmenlage neu übernommen. */
    public void reset()
    {
        initialized = false;
    }

    /**
     * Führt die Aufhängung um {@code dt} Sekunden nach. (frameQx, frameQy, frameQz, frameQw) ist
     * die Rahmenlage als Quaternion.
     */
    public void update(double dt, double frameQx, double frameQy, double frameQz, double frameQw)
    {
        // A zero-length or non-finite quaternion, or a non-finite dt, aborts the whole update and
        // leaves every angle unchanged.
        double n = Math.sqrt(
            frameQx * frameQx + frameQy * frameQy
                + frameQz * frameQz + frameQw * frameQw
        );
        if (n <= 1e-9 || !Double.isFinite(n) || !Double.isFinite(dt))
        {
            return;
        }
        frameQx /= n;
        frameQy /= n;
        frameQz /= n;
        frameQw /= n;

        // The body forward axis is -z and the right axis is +x; both are rotated into world space.
        double[] forward = rotate(frameQx, frameQy, frameQz, frameQw, 0, 0, -1);
        double[] right = rotate(frameQx, frameQy, frameQz, frameQw, 1, 0, 0);
        // Forward (0,0,-1) yields 0° and forward (1,0,0) yields 90°, so heading grows from -z
        // toward +x.
        double frameHeading = wrap360(Math.toDegrees(Math.atan2(forward[0], -forward[2])));
        // The clamp keeps asin defined when rounding pushes the component slightly past ±1.
        double framePitch = Math.toDegrees(Math.asin(clamp(forward[1], -1, 1)));
        double frameRoll = Math.toDegrees(Math.asin(clamp(-right[1], -1, 1)));
        // Negative dt counts as 0 and long ticks are capped at 0.25 s, so a stall cannot produce
        // one huge step.
        double dtClamped = clamp(dt, 0, 0.25);

        if (!initialized)
        {
            initialized = true;
            headingDeg = frameHeading;
            pitchDeg = clamp(
                commandedPitchDeg,
                framePitch + relativePitchMinDeg,
                framePitch + relativePitchMaxDeg
            );
            rollDeg = 0;
            lockedHeadingDeg = frameHeading;
        }

        double target = switch (mode)
        {
            case FOLLOW -> frameHeading;
            case LOCK -> lockedHeadingDeg;
            case FPV -> frameHeading;
        };
        // wrap180 picks the short way round: with a target of 10 and a heading of 350, the error
        // is 20, not -340.
        double error = wrap180(target - headingDeg);
        double yawStep;
        if (mode == Mode.FPV || followTimeSeconds <= 0)
        {
            yawStep = error;
        } else
        {
            // Exponential approach, e.g. dt 0.1 and follow time 0.6 give a fraction of about
            // 0.154, so an error of 20° yields a step of about 3.1°, below the 12° cap at 120 °/s.
            yawStep = error * (1 - Math.exp(-dtClamped / followTimeSeconds));
            double maxYawStep = maxYawRateDps * dtClamped;
            yawStep = clamp(yawStep, -maxYawStep, maxYawStep);
        }

        double heading = wrap360(headingDeg + yawStep);
        double pitchError = commandedPitchDeg - pitchDeg;
        double maxPitchStep = maxPitchRateDps * dtClamped;
        // Pitch always moves at a capped rate, even in FPV, e.g. at most 9° per 0.1 s at 90 °/s.
        double pitch = pitchDeg + clamp(pitchError, -maxPitchStep, maxPitchStep);

        // Roll bleibt waagerecht, außer im FPV-Modus.
        double roll = mode == Mode.FPV ? frameRoll : 0;

        boolean hitLimit = false;
        // Example: a heading 130° right of the frame with a 100° limit is pulled back to frame
        // heading + 100.
        double relativeYaw = wrap180(heading - frameHeading);
        if (Math.abs(relativeYaw) > relativeYawLimitDeg)
        {
            heading = wrap360(frameHeading + Math.signum(relativeYaw) * relativeYawLimitDeg);
            hitLimit = true;
        }
        double relativePitch = pitch - framePitch;
        if (relativePitch < relativePitchMinDeg || relativePitch > relativePitchMaxDeg)
        {
            pitch = framePitch + clamp(
                relativePitch,
                relativePitchMinDeg,
                relativePitchMaxDeg
            );
            hitLimit = true;
        }
        double relativeRoll = roll - frameRoll;
        if (Math.abs(relativeRoll) > relativeRollLimitDeg)
        {
            roll = frameRoll + Math.signum(relativeRoll) * relativeRollLimitDeg;
            hitLimit = true;
        }

        headingDeg = heading;
        // The final absolute clamp runs after the relative limits, so a steep frame pitch can
        // still leave pitchDeg outside the relative range.
        pitchDeg = clamp(pitch, -90, 90);
        rollDeg = clamp(roll, -180, 180);
        limited = hitLimit;
        compose();
    }

    private void compose()
    {
        // Heading and roll are negated because a positive rotation about Y turns forward to a
        // heading of -a; this makes compose invert the extraction in update.
        double yaw = -Math.toRadians(headingDeg);
        double pitch = Math.toRadians(pitchDeg);
        double roll = -Math.toRadians(rollDeg);
        double sy = Math.sin(yaw / 2);
        double cy = Math.cos(yaw / 2);
        double sp = Math.sin(pitch / 2);
        double cp = Math.cos(pitch / 2);
        double sr = Math.sin(roll / 2);
        double cr = Math.cos(roll / 2);

        // Achsenreihenfolge Y (Azimut), daraufhin X (Nick), zuletzt Z (Roll).
        double x = cy * sp;
        double y = sy * cp;
        double z = -sy * sp;
        double w = cy * cp;
        // This multiplies the yaw-pitch quaternion on the right by the roll rotation about Z (0,
        // 0, sr, cr).
        qx = x * cr + y * sr;
        qy = y * cr - x * sr;
        qz = z * cr + w * sr;
        qw = w * cr - z * sr;
    }

    private static double[] rotate(
        double qx,
        double qy,
        double qz,
        double qw,
        double vx,
        double vy,
        double vz
    )
    {
        // This computes v + w·t + q×t with t = 2·(q×v), which rotates v correctly only when the
        // quaternion is unit length; update normalizes it before the call.
        double tx = 2 * (qy * vz - qz * vy);
        double ty = 2 * (qz * vx - qx * vz);
        double tz = 2 * (qx * vy - qy * vx);
        return new double[]{
            vx + qw * tx + (qy * tz - qz * ty),
            vy + qw * ty + (qz * tx - qx * tz),
            vz + qw * tz + (qx * ty - qy * tx)
        };
    }

    /**
     * Compass heading of the gimbal in degrees, in [0, 360).
     */
    public double headingDeg()
    {
        return headingDeg;
    }

    public double pitchDeg()
    {
        return pitchDeg;
    }

    public double rollDeg()
    {
        return rollDeg;
    }

    /** True, wenn beim letzten Update eine mechanische Grenze gegriffen hat. */
    public boolean atLimit()
    {
        return limited;
    }

    /**
     * The camera orientation quaternion is recomputed only by a successful update.
     */
    public double qx()
    {
        return qx;
    }

    public double qy()
    {
        return qy;
    }

    public double qz()
    {
        return qz;
    }

    public double qw()
    {
        return qw;
    }

    private static double clamp(double value, double min, double max)
    {
        return Math.max(min, Math.min(max, value));
    }

    private static double wrap180(double degrees)
    {
        // The remainder keeps the sign of its input, so the result lies in [-180, 180], e.g. 190
        // becomes -170.
        double v = degrees % 360;
        if (v > 180)
        {
            v -= 360;
        } else if (v < -180)
        {
            v += 360;
        }
        return v;
    }

    private static double wrap360(double degrees)
    {
        double v = degrees % 360;
        return v < 0 ? v + 360 : v;
    }
}
