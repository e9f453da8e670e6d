package de.synetra.propwash.video.link;

/**
 * Fresnel-zone geometry at the 5.8 GHz FPV band, plus the diffraction parameter {@code nu}.
 */
public final class RadioBand {
  /** Centre frequency of the band, GHz. */
  public static final double FREQUENCY_GHZ = 5.8;

  /** Speed of light, m/s. */
  public static final double SPEED_OF_LIGHT = 2.99_792_458E8;

  /** Free-space wavelength at 5.8 GHz, about 5.17 cm. */
  public static final double WAVELENGTH_M = 0.05168835482758621;

  /** Wavenumber k = 2*pi/lambda, about 121.6 rad/m. */
  public static final double WAVENUMBER = 121.55901127319754;

  private RadioBand() {}

  /**
   * Radius of the first Fresnel zone at a point {@code toTransmitter} and {@code toReceiver} meters
   * from the ends of the sightline (negative distances clamp to zero).
   */
  public static double firstFresnelRadius(double toTransmitter, double toReceiver) {
    double d1 = Math.max(toTransmitter, 0.0);
    double d2 = Math.max(toReceiver, 0.0);
    double sum = d1 + d2;
    // Written as !(sum > 0) so that a NaN sum also returns 0.
    if (!(sum > 0.0)) {
      return 0.0;
    }
    // Example: 50 m to each end gives sqrt(0.0517 * 2500 / 100), about 1.14 m.
    return Math.sqrt(WAVELENGTH_M * d1 * d2 / sum);
  }

  /** Signed Fresnel-Kirchhoff diffraction parameter for a clearance off the sightline. */
  public static double nu(double clearance, double toTransmitter, double toReceiver) {
    double r1 = firstFresnelRadius(toTransmitter, toReceiver);
    if (!(r1 > 0.0)) {
      // At a terminal: anything off-axis is fully out of the zone.
      return clearance > 0.0
          ? Double.POSITIVE_INFINITY
          : (clearance < 0.0 ? Double.NEGATIVE_INFINITY : 0.0);
    }
    // A clearance equal to r1 gives nu = sqrt(2), about 1.41.
    return Math.sqrt(2.0) * clearance / r1;
  }
}
