package de.synetra.propwash.relay;

import java.util.Arrays;

/**
 * Kandidatenauswahl für Relay-Pfade: aus allen Relays nur jene, deren Umweg über
 * beide Endpunkte innerhalb von {@link RelayRules#span(int)} liegt, und davon die
 * mit dem kleinsten Umweg. Diese speist der Kern in {@link RelayPaths}.
 */
public final class RelayCandidates {
    /**
     * Scratch buffers kept between calls and overwritten by each select, so one instance must not
     * serve two calls at once.
     */
    private double[] detours = new double[32];
    private Integer[] order = new Integer[32];

    /**
     * Legt die besten Kandidaten indexweise in {@code out} ab, bester Umweg
     * zuerst, bei gleichem Umweg nach Index sortiert.
     *
     * @param positions flach x,y,z je Relay
     * @return Anzahl abgelegter Kandidaten
     */
    public int select(double sx, double sy, double sz, double rx, double ry,
                      double rz, double[] positions, int count, int taken,
                      int wanted, int[] out) {
        final int n = Math.min(wanted, out.length);
        // Nothing is selected when no relay is allowed, no relay is given or there is no room in
        // out.
        if (count <= 0 || n <= 0 || RelayRules.clampRelays(taken) <= 0) {
            return 0;
        }
        // Grows to at least double the size, so repeated calls with slowly rising counts
        // reallocate rarely.
        if (detours.length < count) {
            final int grown = Math.max(count, detours.length * 2);
            detours = new double[grown];
            order = new Integer[grown];
        }

        // Example: taken = 2 gives (2 + 1) · 128 = 384 blocks. Taken above MAX_RELAYS counts as
        // MAX_RELAYS.
        final double limit = RelayRules.span(taken);
        int found = 0;
        for (int idx = 0; idx < count; idx++) {
            final double px = positions[3 * idx];
            final double py = positions[3 * idx + 1];
            final double pz = positions[3 * idx + 2];
            // Sum of both legs, so a relay on the straight line between the endpoints has a detour
            // equal to their direct distance.
            final double detour = distance(sx, sy, sz, px, py, pz)
                    + distance(rx, ry, rz, px, py, pz);
            if (detour > limit) {
                continue;
            }
            // Umweg merken, damit der Comparator ihn nicht neu berechnen muss
            detours[idx] = detour;
            // Only indices listed in order are read by the comparator, so stale detours from
            // earlier calls never count.
            order[found++] = idx;
        }

        final double[] keyed = detours;
        // Ties are broken by relay index, so equal detours always come out in the same order.
        Arrays.sort(order, 0, found, (a, b) -> {
            final int byDetour = Double.compare(keyed[a], keyed[b]);
            return byDetour != 0 ? byDetour : Integer.compare(a, b);
        });

        final int kept = Math.min(found, n);
        for (int i = 0; i < kept; i++) {
            out[i] = order[i];
        }
        return kept;
    }

    public static double distance(double ax, double ay, double az, double bx,
                                  double by, double bz) {
        final double dx = bx - ax;
        final double dy = by - ay;
        final double dz = bz - az;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
