package de.synetra.propwash.guide.training;

/**
 * Ein Quader einer Übung in Lektions-Koordinaten: eine Schwebezone oder ein Trick-Bereich.
 */
public record Zone(
        double minX, double minY, double minZ,
        double maxX, double maxY, double maxZ,
        Kind kind
) {
    /** Art der Zone. */
    public enum Kind {
        /** Hier wird geschwebt oder ausgerichtet. */
        HOVER,
        /** Hier zählen Tricks. */
        TRICK
    }

    /** Schwebezone um einen Mittelpunkt mit halben Kantenlängen. */
    public static Zone hover(double x, double y, double z, double halfX, double halfY, double halfZ) {
        return new Zone(x - halfX, y - halfY, z - halfZ, x + halfX, y + halfY, z + halfZ, Kind.HOVER);
    }

    /** Trick-Säule mit quadratischem Grundriss um (x, z) zwischen zwei Höhen. */
    public static Zone trick(double x, double z, double half, double minY, double maxY) {
        return new Zone(x - half, minY, z - half, x + half, maxY, z + half, Kind.TRICK);
    }

    /** Ob der Punkt im Quader liegt (Ränder eingeschlossen). */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public double centerX() {
        return (minX + maxX) * 0.5;
    }

    public double centerY() {
        return (minY + maxY) * 0.5;
    }

    public double centerZ() {
        return (minZ + maxZ) * 0.5;
    }
}
