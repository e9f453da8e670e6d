/*
 * Computes one rotor's thrust and air torque as a base coefficient times the density ratio times
 * omega squared, scaled by dimensionless factors for inflow, ducting, cross-flow lift and blade
 * flex. Most factors depend on the inflow ratio lambda, which is axial airspeed divided by the
 * zero-thrust speed. The lift and coupling terms use cross speed over the hover induced velocity
 * instead. All methods are static and keep no state, reading airframe constants from AirframeSpec.
 */
package de.synetra.propwash.sim;

/**
 * Pure multirotor rotor and air-load equations.
 */
final class RotorAero {
    static final double FLEX_LOSS = 0.04;
    static final double FLEX_LOAD_CAP = 4.0;

    private RotorAero() {}

    static double zeroThrustSpeed(double zeroThrustPerOmega, double omega) {
        // The floor of 1 keeps inflowRatio finite at zero spin, where lambda simply equals the
        // axial speed.
        return Math.max(1.0, zeroThrustPerOmega * omega);
    }

    static double inflowRatio(double axialSpeed, double zeroThrustPerOmega, double omega) {
        return axialSpeed / zeroThrustSpeed(zeroThrustPerOmega, omega);
    }

    static double inducedPerOmega(double kThrust, double discArea) {
        return discArea > 0.0 && kThrust > 0.0
                ? Math.sqrt(kThrust / (2.45 * discArea))
                : 0.0;
    }

    static double axialThrustFactor(double lambda) {
        if (lambda >= 0.0) {
            // Lambda at or above 1 gives zero thrust, and negative lambda raises the factor up to
            // 1.3 from lambda -0.6 down; lambda -0.2 gives 1.1.
            return Math.max(0.0, 1.0 - lambda);
        }
        return 1.0 + 0.5 * Math.min(-lambda, 0.6);
    }

    static double axialThrustFactor(AirframeSpec p, double lambda, double omega,
            double crossSpeed) {
        double w = Math.abs(omega);
        return axialThrustFactor(lambda, zeroThrustSpeed(p.zeroThrustPerOmega, w),
                p.inducedPerOmega * w,
                inducedCoupling(crossSpeed, p.hoverInducedVelocity));
    }

    /**
     * Momentum-theory axial factor with finite pitch speed, blended with the
     * linear factor by the induced-flow coupling.
     */
    static double axialThrustFactor(double lambda, double pitchSpeed,
            double inducedSpeed, double coupling) {
        if (lambda <= 0.0 || lambda >= 1.0 || !(inducedSpeed > 0.0) || !(coupling > 0.0)) {
            return axialThrustFactor(lambda);
        }
        double r = pitchSpeed / inducedSpeed;
        if (!(r > 1.05) || r > 1.0e6) {
            return axialThrustFactor(lambda);
        }
        double linear = 1.0 - lambda;
        double k = 1.0 / (r - 1.0);
        double s = lambda * r;
        double b = s + k;
        double c = (r - s) * k;
        // u is the positive root of u² + b·u - c = 0, written to avoid cancellation; the result is
        // 1 at lambda 0 (u = 1) and 0 at lambda 1 (c = 0), matching the linear factor at both
        // ends. With lambda 0.5 and r 2: k 1, s 1, b 2, c 1, u ≈ 0.414, momentum ≈ 0.586 against
        // linear 0.5.
        double u = 2.0 * c / (b + Math.sqrt(b * b + 4.0 * c));
        double momentum = Math.max(0.0, (r - s - u) * k);
        return linear + coupling * (momentum - linear);
    }

    /**
     * Coupling of the induced flow to axial inflow in oblique flow; 1 without
     * cross flow, falling towards 0 as cross flow grows.
     */
    static double inducedCoupling(double crossSpeed, double hoverInducedVelocity) {
        if (!(crossSpeed > 0.0)) {
            return 1.0;
        }
        if (!(hoverInducedVelocity > 0.0)) {
            return 0.0;
        }
        double mu = crossSpeed / hoverInducedVelocity;
        double mu2 = mu * mu;
        double q = Math.sqrt(mu2 * mu2 + 4.0);
        // Equals 1 at mu 0 (q = 2), about 0.553 at mu 1, and close to 2/mu⁴ once mu is large.
        return 4.0 / (q * (q + mu2));
    }

    static double torqueFactor(double lambda) {
        if (lambda >= 0.0) {
            // The 0.05 floor is reached from lambda about 1.58, and negative lambda lifts the
            // factor to at most 1.18.
            return Math.max(0.05, 1.0 - 0.6 * lambda);
        }
        return 1.0 + 0.3 * Math.min(-lambda, 0.6);
    }

    static double ductFactor(boolean ducted, double gain, double lambda) {
        if (!ducted) {
            return 1.0;
        }
        if (lambda <= 0.0) {
            return gain;
        }
        // Full gain at lambda 0 or below, fading linearly to 1 at lambda 0.4; gain 1.2 at lambda
        // 0.2 gives 1.1.
        return 1.0 + (gain - 1.0) * SimMath.clamp01(1.0 - lambda / 0.4);
    }

    static double flexFactor(AirframeSpec p, double omega) {
        if (p.propFlex == 0.0) {
            return 1.0;
        }
        double load = omega / p.hoverOmega;
        // With omega at twice hoverOmega and propFlex 1, excess is 3 and the factor is 1 -
        // 0.04·0.75 = 0.97; squaring makes the sign of omega irrelevant.
        double excess = Math.min(Math.max(0.0, load * load - 1.0), FLEX_LOAD_CAP);
        return 1.0 - FLEX_LOSS * p.propFlex * excess / FLEX_LOAD_CAP;
    }

    static double translationalLiftFactor(double crossSpeed,
            double hoverInducedVelocity, double gain, double scale) {
        double mu = crossSpeed / hoverInducedVelocity;
        double mu2 = mu * mu;
        // Rises from 1 towards 1 + scale·gain, reaching half of that gain when cross speed equals
        // the hover induced velocity.
        return 1.0 + scale * gain * mu2 / (1.0 + mu2);
    }

    static double thrust(AirframeSpec p, double omega, double axialSpeed,
            double crossSpeed, double rhoRatio, double translationalLiftScale) {
        // The factors see |omega|, while the final omega² makes thrust independent of spin
        // direction; the flex call is skipped at propFlex 0, where it would return 1.
        double lambda = inflowRatio(axialSpeed, p.zeroThrustPerOmega, Math.abs(omega));
        double t = p.kThrust * rhoRatio * ductFactor(p.ducted, p.ductGain, lambda)
                * axialThrustFactor(p, lambda, omega, crossSpeed)
                * translationalLiftFactor(crossSpeed, p.hoverInducedVelocity,
                        p.translationalLiftGain, translationalLiftScale)
                * omega * omega;
        return p.propFlex == 0.0 ? t : t * flexFactor(p, omega);
    }

    static double airTorque(AirframeSpec p, double omega, double axialSpeed, double rhoRatio) {
        double lambda = inflowRatio(axialSpeed, p.zeroThrustPerOmega, omega);
        return p.kTorque * rhoRatio * torqueFactor(lambda) * omega * omega;
    }

    static double hForceMagnitude(double thrust, double crossSpeed, double omega, double radius) {
        // The added 5 keeps the denominator nonzero when omega or radius is zero; thrust 10, cross
        // speed 5 and omega·radius 45 give 1.
        return 1.0 * thrust * crossSpeed / (omega * radius + 5.0);
    }
}
