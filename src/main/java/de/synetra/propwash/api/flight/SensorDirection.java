/*
 * Six obstacle-sensor directions, each a fixed body-frame unit vector where forward is -z, right
 * +x and up +y, read through three getters.
 */
package de.synetra.propwash.api.flight;

/**
 * Richtungen der Hindernissensoren als lokale Einheitsvektoren.
 */
public enum SensorDirection {
  FORWARD(0, 0, -1),
  BACK(0, 0, 1),
  LEFT(-1, 0, 0),
  RIGHT(1, 0, 0),
  UP(0, 1, 0),
  DOWN(0, -1, 0);

  private final double x;
  private final double y;
  private final double z;

  SensorDirection(final double x, final double y, final double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double x() { return x; }

  public double y() { return y; }

  public double z() { return z; }
}
