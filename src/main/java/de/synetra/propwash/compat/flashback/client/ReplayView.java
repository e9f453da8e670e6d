package de.synetra.propwash.compat.flashback.client;

import net.minecraft.world.entity.Entity;

import org.joml.Vector3fc;

/**
 * Entscheidet je Bild, ob eine Drohne im Flashback-Replay so nah an der Kamera ist, dass sie
 * ausgeblendet wird.
 */
public final class ReplayView {

    /** Grundradius um die Kamera in Blöcken. */
    public static final double CORE_RADIUS = 0.5;
    /** Wie viele Ticks Bewegung der Drohne den Radius vergrößern. */
    public static final double LAG_TICKS = 2.0;
    /** Kosinusschwelle: liegt die Drohne weniger weit vor der Blickrichtung, wird sie ausgeblendet. */
    public static final double IN_FRONT = 0.5;

    private ReplayView() {}

    /** Ob die Drohne im laufenden Flashback-Replay vor der Kamera ausgeblendet wird. */
    public static boolean hides(Entity drone, double camX, double camY, double camZ, Vector3fc forward) {
        // Outside a running replay nothing is hidden.
        if (!FlashbackBridge.ready() || !FlashbackBridge.inReplay()) return false;
        return inside(drone.getX() - camX, drone.getY() - camY, drone.getZ() - camZ,
            drone.getX() - drone.xo, drone.getY() - drone.yo, drone.getZ() - drone.zo,
            forward.x(), forward.y(), forward.z());
    }

    /**
     * Ob der Versatz ({@code dx}, {@code dy}, {@code dz}) zur Kamera bei der Tickbewegung
     * ({@code tickX}, {@code tickY}, {@code tickZ}) und Blickrichtung ({@code fx}, {@code fy},
     * {@code fz}) als verdeckend gilt.
     */
    public static boolean inside(double dx, double dy, double dz,
            double tickX, double tickY, double tickZ,
            double fx, double fy, double fz) {
        double distanceSq = dx * dx + dy * dy + dz * dz;
        // 0.25 is CORE_RADIUS squared.
        if (distanceSq < 0.25) return true; // innerhalb des Grundradius immer
        // A drone moving 0.25 blocks per tick gets radius 0.5 + 0.25 × 2 = 1.0.
        double radius = CORE_RADIUS + Math.sqrt(tickX * tickX + tickY * tickY + tickZ * tickZ) * LAG_TICKS;
        if (distanceSq >= radius * radius) return false;
        // With a unit forward vector this is the cosine of the angle to the view direction. Below
        // 0.5 means more than 60 degrees off-axis.
        return (dx * fx + dy * fy + dz * fz) / Math.sqrt(distanceSq) < IN_FRONT;
    }
}
