package de.synetra.propwash.video.link;

/**
 * Complex relative permittivity, real part and loss factor, {@code ε = εʹ − iεʺ}, and the
 * propagation losses derived from it.
 * <p>
 * The attenuation and reflection figures use the complex refractive index {@code n = √ε}.
 */
public record Dielectric(double real, double imaginary) {

    /**
     * Density of ice in {@code g/cm³}, used for the ice volume fraction of snow.
     */
    public static final double ICE_DENSITY = 0.916;

    /**
     * Permittivity by the ITU-R P.2040 frequency law with coefficients {@code a, b, c, d}:
     * {@code εʹ = a·f^b, σ = c·f^d, εʺ = 17.98·σ/f}.
     */
    public static Dielectric p2040(
            double a, double b, double c, double d, double frequencyGhz) {
        var real = a * Math.pow(frequencyGhz, b);
        var sigma = c * Math.pow(frequencyGhz, d);
        // The factor 17.98 converts conductivity in S/m to a loss factor at a frequency in GHz.
        // For example, σ = 0.01 S/m at 5.8 GHz gives εʺ ≈ 0.031.
        return new Dielectric(real, 17.98 * sigma / frequencyGhz);
    }

    /**
     * Fresh water by a double Debye relaxation model.
     */
    public static Dielectric pureWater(double frequencyGhz, double celsius) {
        // Theta is zero at 300 K and grows as the water cools. At 20 °C it is about 0.0234.
        var theta = 300.0 / (celsius + 273.15) - 1.0;
        var ninety = 77.66 + 103.3 * theta;
        var inf = 0.0671 * ninety;
        var high = 3.52 - 7.52 * theta;
        var w1 = 20.2 - 146.4 * theta + 316 * theta * theta;
        var w2 = 39.8 * w1;
        // The two Debye terms use frequency over their relaxation frequencies. The second
        // relaxation lies 39.8 times higher, so it matters only far above the first.
        var r1 = frequencyGhz / w1;
        var r2 = frequencyGhz / w2;
        var real = (ninety - inf) / (1.0 + r1 * r1)
                   + (inf - high) / (1.0 + r2 * r2) + high;
        var imaginary = r1 * (ninety - inf) / (1.0 + r1 * r1)
                        + r2 * (inf - high) / (1.0 + r2 * r2);
        return new Dielectric(real, imaginary);
    }

    /**
     * Pure ice: a temperature dependent real part and a loss factor of {@code α/f + β·f}.
     */
    public static Dielectric pureIce(double frequencyGhz, double celsius) {
        var tk = celsius + 273.15;
        var theta = 300.0 / tk - 1.0;
        // The real part rises slowly with temperature from 3.1884 at 0 °C.
        var real = 3.1884 + 0.00091 * celsius;
        var debye = (0.00504 + 0.0062 * theta) * Math.exp(-22.1 * theta);
        var v = 335.0 / tk;
        var e = Math.exp(-v);
        var beta = 0.0207 / tk * e / ((e - 1.0) * (e - 1.0)) + 1.16e-11 * frequencyGhz * frequencyGhz
                   + Math.exp(-9.963 + 0.0372 * celsius);
        return new Dielectric(real, debye / frequencyGhz + beta * frequencyGhz);
    }

    /**
     * Dry snow of the given density in {@code g/cm³}: the real part from the density, the loss
     * factor from the ice dielectric scaled by the ice volume fraction.
     */
    public static Dielectric drySnow(
            double densityGramsPerCubicCentimetre, double frequencyGhz, double celsius) {
        var ice = pureIce(frequencyGhz, celsius);
        // Two linear fits of the real part against density meet at 0.5 g/cm³, where both give
        // 1.95, so eta has no step there.
        var eta = densityGramsPerCubicCentimetre <= 0.5
                  ? 1.0 + 1.9 * densityGramsPerCubicCentimetre
                  : 0.51 + 2.88 * densityGramsPerCubicCentimetre;
        // This is the ice volume fraction. For example, 0.3 g/cm³ of snow gives about 0.33.
        var ratio = densityGramsPerCubicCentimetre / ICE_DENSITY;
        var imaginary = 3 * ice.imaginary * ratio * eta * eta * (2 * eta + 1)
                        / ((ice.real + 2 * eta) * (ice.real + 2 * eta * eta));
        return new Dielectric(eta, imaginary);
    }

    /**
     * A material whose loss comes from its conductivity, {@code εʹ = 1, εʺ = 17.98·σ/f}.
     */
    public static Dielectric conductor(double conductivitySiemensPerMetre, double frequencyGhz) {
        return new Dielectric(1.0, 17.98 * conductivitySiemensPerMetre / frequencyGhz);
    }

    /**
     * Attenuation in {@code dB/m} of a plane wave inside this material, from the imaginary part
     * of the refractive index.
     */
    public double attenuationDbPerMeter(double frequencyGhz) {
        // This is the free space wavenumber in rad/m, about 121.5 at 5.8 GHz.
        var k0 = 2 * Math.PI * frequencyGhz * 1e9 / 2.99792458e8;
        // 20·log10(e) ≈ 8.686 turns nepers into dB.
        return 20.0 * Math.log10(Math.E) * k0 * this.rootImaginary();
    }

    /**
     * Loss of entering and leaving the material through two interfaces against air.
     */
    public double interfaceLossDb() {
        var rho = this.reflectionPower();
        // The power transmitted through one face is 1 − ρ. Two faces give (1 − ρ)², hence 20
        // rather than 10. For example, ρ = 0.1 gives about 0.92 dB.
        return -20.0 * Math.log10(1 - rho);
    }

    /**
     * The power reflection against air at normal incidence, {@code |(1−n)/(1+n)|²} for
     * {@code n = √ε}.
     */
    public double reflectionPower() {
        var rr = this.rootReal();
        // With ε = εʹ − iεʺ the root is taken as n = rr + i·ri with ri ≤ 0. The numerator is 1 − n
        // and the denominator 1 + n.
        var ri = -this.rootImaginary();
        var nr = 1.0 - rr;
        var ni = -ri;
        var dr = 1.0 + rr;
        var di = ri;
        return (nr * nr + ni * ni) / (dr * dr + di * di);
    }

    /**
     * Loss through a slab of {@code meters} thickness including the multiple reflections between
     * its two faces, {@code |(1 − Γ²)·e^(−jk₀nd) / (1 − Γ²·e^(−2jk₀nd))|} with
     * {@code Γ = (1−n)/(1+n)}.
     */
    public double thinSlabLossDb(double meters, double frequencyGhz) {
        var k0 = 2 * Math.PI * frequencyGhz * 1e9 / 2.99792458e8;
        var rr = this.rootReal();
        // The same sign convention makes ai ≤ 0, so exp(ai) shrinks with thickness and the wave
        // decays inside the slab.
        var ri = -this.rootImaginary();
        var denom = (1 + rr) * (1 + rr) + ri * ri;
        var gammaR = ((1 - rr) * (1 + rr) - ri * ri) / denom;
        var gammaI = (-ri * (1 + rr) - (1 - rr) * ri) / denom;
        var g2r = gammaR * gammaR - gammaI * gammaI;
        var g2i = 2 * gammaR * gammaI;
        var ar = k0 * rr * meters;
        var ai = k0 * ri * meters;
        var e1r = Math.exp(ai) * Math.cos(ar);
        var e1i = -Math.exp(ai) * Math.sin(ar);
        var e2r = Math.exp(2 * ai) * Math.cos(2 * ar);
        var e2i = -Math.exp(2 * ai) * Math.sin(2 * ar);
        var nr = (1 - g2r) * e1r + g2i * e1i;
        var ni = (1 - g2r) * e1i - g2i * e1r;
        var dr = 1 - (g2r * e2r - g2i * e2i);
        var di = -(g2r * e2i + g2i * e2r);
        // This is the field transmission magnitude of the slab. Its negative 20·log10 is the loss.
        var mag = Math.sqrt((nr * nr + ni * ni) / (dr * dr + di * di));
        return -20.0 * Math.log10(mag);
    }

    private double rootReal() {
        var mag = Math.hypot(this.real, this.imaginary);
        // mag ≥ |real|, so the root argument is never negative.
        return Math.sqrt(0.5 * (mag + this.real));
    }

    private double rootImaginary() {
        var mag = Math.hypot(this.real, this.imaginary);
        // The clamp absorbs rounding below zero when the loss factor is zero or tiny.
        return Math.sqrt(Math.max(0, 0.5 * (mag - this.real)));
    }
}
