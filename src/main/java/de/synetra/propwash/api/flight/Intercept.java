package de.synetra.propwash.api.flight;

import java.util.Optional;

/**
 * Zielrichtung für ein Geschoss, das ein bewegtes Ziel unter Schwerkraft treffen soll.
 */
public final class Intercept
{
    /**
     * Always runs this many refinement steps; there is no early exit.
     */
    public static final int ITERATIONS = 8;

    private Intercept()
    {
    }

    /**
     * Normierte Schussrichtung und Flugzeit.
     *
     * @param time Flugzeit bis zum Treffpunkt.
     */
    public record Aim(double dx, double dy, double dz, double time)
    {
    }

    /**
     * Bestimmt die Flugzeit per Fixpunktiteration. Leer bei ungültigen Eingaben, wenn die Flugzeit
     * {@code maxTime} überschreitet oder die Iteration nicht konvergiert.
     *
     * @param projectileSpeed Geschossgeschwindigkeit (&gt; 0).
     * @param gravity         Fallbeschleunigung (&gt;= 0); der Geschossabfall wird durch Höherzielen
     *                        ausgeglichen.
     */
    public static Optional<Aim> aim(
        double shooterX,
        double shooterY,
        double shooterZ,
        double targetX,
        double targetY,
        double targetZ,
        double targetVx,
        double targetVy,
        double targetVz,
        double projectileSpeed,
        double gravity,
        double maxTime
    )
    {
        // Any NaN or infinite input yields empty.
        double[] values = {
            shooterX, shooterY, shooterZ,
            targetX, targetY, targetZ,
            targetVx, targetVy, targetVz,
            projectileSpeed,
            gravity,
            maxTime
        };
        for (double value : values)
        {
            if (!Double.isFinite(value))
            {
                return Optional.empty();
            }
        }
        // Zero gravity is allowed; speed and maxTime must be strictly positive.
        if (!(projectileSpeed > 0) || gravity < 0 || !(maxTime > 0))
        {
            return Optional.empty();
        }

        double relationshipX = targetX - shooterX;
        double relationshipY = targetY - shooterY;
        double relationshipZ = targetZ - shooterZ;
        double distance = Math.sqrt(
            relationshipX * relationshipX
                + relationshipY * relationshipY + relationshipZ * relationshipZ
        );
        // The first guess is the time needed to reach the target's current position.
        double time = distance / projectileSpeed;
        double converged = -1;
        for (int i = 0; i < ITERATIONS; i++)
        {
            // Adds 0.5·g·t² to Y to aim above the predicted point, which cancels the drop. For
            // example, g 9.81 and t 1 s raise the aim by 4.905.
            double fixedX = relationshipX + targetVx * time;
            double fixedY = relationshipY + targetVy * time + 0.5 * gravity * time * time;
            double fixedZ = relationshipZ + targetVz * time;
            double next = Math.sqrt(fixedX * fixedX + fixedY * fixedY + fixedZ * fixedZ) / projectileSpeed;
            // Keeps the previous estimate for the convergence check after the loop.
            converged = time;
            time = next;
            // Checked on every step, so a diverging estimate gives empty early.
            if (!Double.isFinite(time) || time > maxTime)
            {
                return Optional.empty();
            }
        }
        // Nicht konvergiert: der letzte Schritt änderte die Flugzeit um mehr als 5 %.
        if (Math.abs(time - converged) > 0.05 * Math.max(time, 1e-3))
        {
            return Optional.empty();
        }

        double aimX = relationshipX + targetVx * time;
        double aimY = relationshipY + targetVy * time + 0.5 * gravity * time * time;
        double aimZ = relationshipZ + targetVz * time;
        double length = Math.sqrt(aimX * aimX + aimY * aimY + aimZ * aimZ);
        // A zero-length aim vector (shooter at the predicted point) cannot be normalized.
        if (!(length > 1e-9))
        {
            return Optional.empty();
        }
        return Optional.of(new Aim(aimX / length, aimY / length, aimZ / length, time));
    }
}
