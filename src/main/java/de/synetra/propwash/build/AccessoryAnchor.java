package de.synetra.propwash.build;

import java.util.Optional;

/**
 * Wo eine Halterung <i>steht</i> - in Frame-Koordinaten.
 * <p>
 * {@link #tiltDegrees} kippt nur das Zubeh&ouml;r, das an der Halterung sitzt, nicht die
 * Halterung selbst.
 *
 * @param x            Position der Halterung
 * @param y            Position der Halterung
 * @param z            Position der Halterung
 * @param tiltDegrees  Tilt des AN der Halterung haengenden Zubehoers
 * @param lengthMm     freie untere Zubehoerlaenge; nur daraus entsteht Balkenstreckung
 */
public record AccessoryAnchor(double x, double y, double z, double tiltDegrees, double lengthMm) {

  /** Minimaler Tilt in Grad. */
  public static final double MIN_TILT = -45;

  /** Maximaler Tilt in Grad. */
  public static final double MAX_TILT = 90;

  /** Anker fuer diese Halterung an diesem Frame. */
  public static AccessoryAnchor of(FrameType frame, AccessoryMount mount) {
    // The frame's own table value wins; the wheelbase estimate is used only when the frame returns
    // an empty Optional.
    return table(frame, mount).orElseGet(() -> fallback(frame, mount));
  }

  /** Tabellenwert des Frames, falls vorhanden. */
  public static Optional<AccessoryAnchor> table(FrameType frame, AccessoryMount mount) {
    return frame.accessoryAnchor(mount);
  }

  /** Aus dem Achsabstand geschaetzter Anker, wenn der Frame keinen Tabellenwert hat. */
  public static AccessoryAnchor fallback(FrameType frame, AccessoryMount mount) {
    // All values scale with wheelbase. For example, wb 200 puts TOP at y 32, z -46, and gives
    // BOTTOM a free length of 30 mm.
    double wb = frame.wheelbaseMm;
    return switch (mount) {
      case TOP -> new AccessoryAnchor(0, 0.16 * wb, -0.23 * wb, 15, 0);
      case BOTTOM -> new AccessoryAnchor(0, -3, -0.25 * wb, 30, 0.15 * wb);
      case FRONT -> new AccessoryAnchor(0, 0, -0.3 * wb, 0, 0);
    };
  }

  /** Rotiert einen lokalen Halterungskoordinaten-Vektor um die X-Achse. */
  public double[] rotate(double lx, double ly, double lz) {
    return rotate(tiltDegrees, lx, ly, lz);
  }

  private static double[] rotate(double tiltDegrees, double lx, double ly, double lz) {
    // This rotates about the X axis, so x stays unchanged. With tilt 90, (0, 1, 0) becomes (0, 0,
    // 1).
    double r = Math.toRadians(tiltDegrees);
    double c = Math.cos(r);
    double s = Math.sin(r);
    return new double[] { lx, ly * c - lz * s, ly * s + lz * c };
  }

  /** Lokaler Halterungsanschluss-Vektor in Frame-Koordinaten. */
  public double[] toFrame(double lx, double ly, double lz) {
    return toFrame(tiltDegrees, lx, ly, lz);
  }

  private double[] toFrame(double tiltDegrees, double lx, double ly, double lz) {
    // The offset is rotated first and then moved to the anchor position. Swapping these steps
    // would rotate the anchor position too.
    var p = rotate(tiltDegrees, lx, ly, lz);
    return new double[] { x + p[0], y + p[1], z + p[2] };
  }

  /** Punkt in Halterungskoordinaten - fuer LED- und Linsenpositionen aus der Zubehoer-Definition. */
  public double[] toFrame(double[] local) {
    return toFrame(local[0], local[1], local[2]);
  }

  /** Tilt, den DIESES Zubehoer an DIESER Halterung tatsaechlich hat. */
  public double tiltFor(AccessoryType type) {
    // Parts that hang straight ignore the anchor tilt completely.
    return type.hangsStraight() ? 0 : tiltDegrees;
  }

  /** Mittelpunkt von DIESEM Zubehoer an dieser Halterung. */
  public double[] centerOf(AccessoryType type) {
    var c = type.centerMm();
    return toFrame(tiltFor(type), c[0], c[1], c[2]);
  }

  /** Balkenstreckung nur bei echtem Balkenteil und freier Laenge; alles andere bleibt 1:1. */
  public double stretch(AccessoryType type) {
    // Stretching needs a positive length and a positive width, which also avoids dividing by zero.
    // Example: length 30 with width 20 gives 1.5.
    if (type.mount == AccessoryMount.BOTTOM
        && !type.hangsStraight()
        && lengthMm > 0
        && type.widthMm > 0) {
      return lengthMm / type.widthMm;
    }
    return 1;
  }

  /** Die 8 Ecken der Zubehoer-Box in Frame-Koordinaten. */
  public double[][] corners(AccessoryType type) {
    var min = type.boxMinMm();
    var max = type.boxMaxMm();
    double stretch = stretch(type);
    double tilt = tiltFor(type);
    var corners = new double[8][];
    // Bit 0 of i picks min or max in x, bit 1 in y, bit 2 in z. Corner 0 is all-min and corner 7
    // is all-max. Only x is stretched.
    for (int i = 0; i < 8; i++) {
      double lx = (((i & 1) == 0) ? min[0] : max[0]) * stretch;
      double ly = (((i & 2) == 0) ? min[1] : max[1]);
      double lz = (((i & 4) == 0) ? min[2] : max[2]);
      corners[i] = toFrame(tilt, lx, ly, lz);
    }
    return corners;
  }

  /** Position einer LED in Frame-Millimetern. */
  public double[] ledMm(AccessoryType type, int i) {
    // The strip spans the free length when it is positive; otherwise it spans the part width.
    var l = type.ledMm(i, lengthMm > 0 ? lengthMm : type.widthMm);
    return toFrame(tiltFor(type), l[0], l[1], l[2]);
  }

  /** LED-Abstrahlrichtung in Frame-Koordinaten. */
  public double[] ledDirection() {
    // Only the tilt is applied, with no translation: local -Y turned by the anchor tilt.
    return rotate(0, -1, 0);
  }

  /** Position der Linse in Frame-Millimetern. */
  public double[] lensMm(AccessoryType type) {
    var l = type.lensMm();
    return toFrame(tiltFor(type), l[0], l[1], l[2]);
  }

  /** Blickachse der Linse in Frame-Koordinaten. */
  public double[] viewDirection() {
    // Local -Z turned by the anchor tilt.
    return rotate(0, 0, -1);
  }
}
