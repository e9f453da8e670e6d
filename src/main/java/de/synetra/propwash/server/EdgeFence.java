package de.synetra.propwash.server;

import java.util.Arrays;

/**
 * Geometrischer Rand in Blöcken, gebaut aus einer {@link EdgeMask}: an jeder
 * Kante zwischen einer blockierten Zelle und einer freien Nachbarzelle liegt
 * ein Segment mit nach außen zeigender Normale.
 *
 * <p>Die Segmente sperren nur die Annäherung von der freien Seite her: die
 * erlaubte Anfluggeschwindigkeit sinkt mit dem Abstand ({@link #allowedApproach}),
 * unterhalb von {@link #STOP_DISTANCE} wird zurückgedrückt.
 */
public final class EdgeFence {

	/**
	 * Has zero segments, so distance() is infinite and limit() never clips.
	 */
	public static final EdgeFence NONE = new EdgeFence(new double[0], 0);

	private static final int CHUNK = 16;
	/** Werte je Segment im Array. */
	private static final int STRIDE = 6;
	/** Durchgänge über alle Segmente in {@link #limit}. */
	private static final int PASSES = 2;

	/** Abstand [Blöcke], unter dem nicht mehr gebremst, sondern zurückgedrückt wird. */
	public static final double STOP_DISTANCE = 4.0;

	/** Bremsverzögerung für den Anflug [Blöcke/s²]. */
	public static final double BRAKE = 20.0;

	/** Vorwarnstrecke [Blöcke]. */
	public static final double WARN_DISTANCE = 32.0;

	/** Anstieg des Rückschubs je Block Eindringtiefe unter {@link #STOP_DISTANCE} [1/s]. */
	public static final double RETURN_RATE = 4.0;

	/** Obergrenze des Rückschubs [Blöcke/s]. */
	public static final double RETURN_MAX = 3.0;

	private final double[] segments; // je Segment: Ax, Az, Bx, Bz, Normale x, Normale z
	private final int count;

	private static final double EPSILON = 1e-9;

	private EdgeFence(double[] segments, int count) {
		this.segments = segments;
		this.count = count;
	}

	/** Baut die Randsegmente aus den Kanten der blockierten Zellen einer Maske. */
	public static EdgeFence of(EdgeMask mask) {
		if (!mask.any()) {
			return NONE;
		}
		double[] out = new double[64 * STRIDE]; // Platz für 64 Segmente, wächst bei Bedarf
		int[] anzahl = {0};
		// Erst Kanten entlang X (je Z-Zeile), dann entlang Z (je X-Spalte).
		int r = EdgeMask.RADIUS;
		for (int lq = -r; lq <= r; lq++) {
			out = runs(mask, out, anzahl, lq, true);
		}
		for (int lq = -r; lq <= r; lq++) {
			out = runs(mask, out, anzahl, lq, false);
		}
		return new EdgeFence(Arrays.copyOf(out, anzahl[0] * STRIDE), anzahl[0]);
	}

	/**
	 * Zerlegt eine Zellenzeile (querX) oder -spalte der Maske in Läufe
	 * blockierter Zellen, deren Nachbar auf der jeweiligen Seite frei ist, und
	 * legt für jeden Lauf ein Segment an.
	 */
	private static double[] runs(EdgeMask mask, double[] out, int[] anzahl, int lq, boolean querX) {
		int r = EdgeMask.RADIUS;
		// nz = -1 and nz = +1 check the neighbour on either side of the row, so each side gets its
		// own segments.
		for (int nz = -1; nz <= 1; nz += 2) {
			int lauf = Integer.MIN_VALUE;
			// The extra step past the last cell reads as not blocked and closes a run that reaches
			// the end of the row.
			for (int le = -r; le <= r + 1; le++) { // +1: Übertrag am Zeilenende
				boolean blockiert = false;
				if (le <= r) {
					int cx = querX ? mask.centerX() + le : mask.centerX() + lq;
					int cz = querX ? mask.centerZ() + lq : mask.centerZ() + le;
					int nx = querX ? cx : cx + nz;
					int nzz = querX ? cz + nz : cz;
					// Kante: blockierte Zelle, deren Nachbar auf dieser Seite frei ist.
					blockiert = mask.blocked(cx, cz) && !mask.blocked(nx, nzz);
				}
				if (blockiert && lauf == Integer.MIN_VALUE) {
					lauf = le;
				} else if (!blockiert && lauf != Integer.MIN_VALUE) {
					out = add(out, anzahl, mask, lq, lauf, le, nz, querX);
					lauf = Integer.MIN_VALUE;
				}
			}
		}
		return out;
	}

	private static double[] add(double[] out, int[] anzahl, EdgeMask mask, int lq, int a, int b, int nz, boolean querX) {
		// Doubles the capacity. of() trims the array to count * STRIDE at the end.
		if ((anzahl[0] + 1) * STRIDE > out.length) {
			out = Arrays.copyOf(out, out.length * 2);
		}
		int o = anzahl[0] * STRIDE;
		if (querX) {
			// Segment entlang X auf der Kante zur freien Nachbarzelle.
			int cz = mask.centerZ() + lq;
			// The segment lies on the chunk border shared with the free neighbour. Example: cz = 3
			// gives z = 48 for nz = -1 and z = 64 for nz = +1. The run end b is exclusive, so the
			// segment reaches the far edge of the last cell.
			double z = nz < 0 ? cz * (double) CHUNK : (cz + 1) * (double) CHUNK;
			out[o] = (mask.centerX() + a) * (double) CHUNK;
			out[o + 1] = z;
			out[o + 2] = (mask.centerX() + b) * (double) CHUNK;
			out[o + 3] = z;
			out[o + 4] = 0;
			// The normal points from the free side into the blocked cell. Points on the free side
			// therefore give a non-negative inside value in segmentDistance and limit.
			out[o + 5] = -nz;
		} else {
			int cx = mask.centerX() + lq;
			double x = nz < 0 ? cx * (double) CHUNK : (cx + 1) * (double) CHUNK;
			out[o] = x;
			out[o + 1] = (mask.centerZ() + a) * (double) CHUNK;
			out[o + 2] = x;
			out[o + 3] = (mask.centerZ() + b) * (double) CHUNK;
			out[o + 4] = -nz;
			out[o + 5] = 0;
		}
		anzahl[0]++;
		return out;
	}

	public boolean empty() {
		return count == 0;
	}

	public int segments() {
		return count;
	}

	/**
	 * Höchste zulässige Anfluggeschwindigkeit auf den Rand [Blöcke/s] bei
	 * gegebenem Abstand: ab {@link #STOP_DISTANCE} ein Bremsweg mit
	 * {@link #BRAKE}, darunter negativ, also Rückschub nach außen weg vom Rand,
	 * höchstens {@link #RETURN_MAX}. Ohne gültigen Abstand 0.
	 */
	public static double allowedApproach(double distance) {
		// Positive infinity is not caught here and allows an unbounded approach.
		if (Double.isNaN(distance)) {
			return 0;
		}
		if (distance < STOP_DISTANCE) {
			// Example: at 3.5 blocks the result is -min(3, 2) = -2. From 3.25 blocks inward the
			// push is capped at -3.
			return -Math.min(RETURN_MAX, RETURN_RATE * (STOP_DISTANCE - distance));
		}
		// Braking distance v² / (2 * BRAKE). At 14 blocks this gives sqrt(2 * 20 * 10) = 20
		// blocks/s; at exactly 4 blocks it gives 0.
		return Math.sqrt(2.0 * BRAKE * (distance - STOP_DISTANCE));
	}

	private double segmentDistance(int i, double px, double pz) {
		int o = i * STRIDE;
		double[] s = segments;
		// Punkte hinter der Segmentnormale sehen dieses Segment nicht.
		double innen = (s[o] - px) * s[o + 4] + (s[o + 1] - pz) * s[o + 5];
		// A point exactly on the line (value 0) still counts.
		if (innen < 0) {
			return Double.POSITIVE_INFINITY;
		}
		// Every segment is axis-parallel, so clamping each coordinate onto the segment's extent
		// gives the nearest point.
		double cx = Math.max(Math.min(s[o], s[o + 2]), Math.min(Math.max(s[o], s[o + 2]), px));
		double cz = Math.max(Math.min(s[o + 1], s[o + 3]), Math.min(Math.max(s[o + 1], s[o + 3]), pz));
		return Math.hypot(cx - px, cz - pz);
	}

	/** Kürzester Abstand in Blöcken (∞ ohne Geometrie). */
	public double distance(double x, double z) {
		double best = Double.POSITIVE_INFINITY;
		for (int i = 0; i < count; i++) {
			double d = segmentDistance(i, x, z);
			if (d < best) {
				best = d;
			}
		}
		return best;
	}

	/**
	 * Kappt die Geschwindigkeitskomponente in Richtung jedes sichtbaren
	 * Segments auf {@link #allowedApproach}. Läuft {@link #PASSES}-mal über
	 * alle Segmente.
	 *
	 * @return {@code true}, wenn die Geschwindigkeit gekappt wurde.
	 */
	public boolean limit(double px, double pz, double[] u) {
		// A non-finite position or velocity leaves u unchanged. u needs at least two entries: x
		// and z.
		if (count == 0 || !Double.isFinite(px) || !Double.isFinite(pz)
			|| !Double.isFinite(u[0]) || !Double.isFinite(u[1])) {
			return false;
		}
		boolean clipped = false;
		double[] s = segments;
		// Clipping against one segment can raise the approach toward another. The second pass
		// checks all segments again against the changed velocity.
		for (int pass = 0; pass < PASSES; pass++) { for (int i = 0; i < count; i++) {
			int o = i * STRIDE;
			// Punkte hinter der Segmentnormale sehen dieses Segment nicht.
			double innen = (s[o] - px) * s[o + 4] + (s[o + 1] - pz) * s[o + 5];
			if (innen < 0) {
				continue;
			}
			double cx = Math.max(Math.min(s[o], s[o + 2]), Math.min(Math.max(s[o], s[o + 2]), px));
			double cz = Math.max(Math.min(s[o + 1], s[o + 3]), Math.min(Math.max(s[o + 1], s[o + 3]), pz));
			double dx = cx - px;
			double dz = cz - pz;
			double d = Math.hypot(dx, dz);
			double nx;
			double nz;
			// On the line, the direction to the nearest point is undefined.
			if (d < EPSILON) {
				// Genau auf der Linie: Segmentnormale verwenden.
				nx = s[o + 4];
				nz = s[o + 5];
			} else {
				nx = dx / d;
				nz = dz / d;
			}
			double u_n = u[0] * nx + u[1] * nz;
			double zul = allowedApproach(d);
			// Only the excess along n is removed and the tangential part stays. A negative allowed
			// value turns the approach into a push away from the edge.
			if (u_n > zul) {
				double z = u_n - zul;
				u[0] -= z * nx;
				u[1] -= z * nz;
				clipped = true;
			}
		}}
		return clipped;
	}
}
