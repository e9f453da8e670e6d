package de.synetra.propwash.sim;

/**
 * Quadratic per-axis body drag with implicit (unconditionally stable) integration over a step h.
 * Results are read from the fields.
 */
final class BodyAero {
    double fx;
    double fy;
    double fz;

    void drag(AirframeSpec p, double rho, double scale, double ux, double uy, double uz, double h) {
        drag(p, rho, scale, ux, uy, uz, h, 1.0);
    }

    /**
     * @param viewFactor multiplies the top (y-axis) area; 1.0 = no change
     */
    void drag(AirframeSpec p, double rho, double scale, double ux, double uy, double uz, double h, double viewFactor) {
        double v = SimMath.hypot3(ux, uy, uz);
        // k grows with speed, so the force k·u is quadratic in speed.
        double k = 0.5 * rho * p.dragCoefficient * scale * v;
        double hm = h / p.massKg;
        double kx = k * p.areaX;
        double ky = k * p.areaY * viewFactor;
        double kz = k * p.areaZ;
        // Dividing by 1 + (h/m)·k keeps the step's velocity change h·f/m smaller than the velocity
        // itself, so drag never reverses the motion at any step size.
        fx = -kx * ux / (1.0 + hm * kx);
        fy = -ky * uy / (1.0 + hm * ky);
        fz = -kz * uz / (1.0 + hm * kz);
    }
}
