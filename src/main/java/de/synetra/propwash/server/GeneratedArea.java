package de.synetra.propwash.server;

/**
 * Auswertung eines Erzeugungs-Scans in Ringen um eine Position: wie weit das
 * Gebiet lückenlos erzeugt ist und wo der nächste fehlende Chunk liegt.
 */
public final class GeneratedArea {

	/**
	 * unrestricted() uses this for both fields. generatedWithin is then true and missingWithin
	 * false for every radius below Integer.MAX_VALUE.
	 */
	public static final int NONE = Integer.MAX_VALUE;

	private GeneratedArea() {}

	/** Zustand eines Chunks. */
	public enum Status {
		GENERATED,
		MISSING,
		UNKNOWN
	}

	@FunctionalInterface
	public interface Lookup {
		Status status(int chunkX, int chunkZ);
	}

	/**
	 * @param generatedRadius Größter Ring, bis zu dem alle Chunks erzeugt sind.
	 * @param missingDistance Ring des nächsten fehlenden Chunks.
	 * @param complete Ob jeder Ring innerhalb des Scanradius bestimmt ist.
	 */
	public record Scan(int generatedRadius, int missingDistance, boolean complete) {
		public boolean missingWithin(int radius) {
			return missingDistance <= radius;
		}

		public boolean generatedWithin(int radius) {
			return generatedRadius >= radius;
		}

		/** Gesamtaussage eines Radius; {@link Status#UNKNOWN}, wenn weder erzeugt noch fehlend feststeht. */
		public Status within(int radius) {
			if (generatedWithin(radius)) {
				return Status.GENERATED;
			}
			return missingWithin(radius) ? Status.MISSING : Status.UNKNOWN;
		}
	}

	/**
	 * Prüft alle Ringe bis {@code maxRadius}; der erzeugte Radius endet vor dem
	 * ersten Ring mit fehlendem oder noch nicht klassifiziertem Chunk.
	 */
	public static Scan scan(Lookup lookup, int centerX, int centerZ, int maxRadius) {
		int generatedRadius = maxRadius;
		boolean boundary = false;
		// Stays Integer.MAX_VALUE when no ring has a MISSING chunk; UNKNOWN never sets it.
		int missingDistance = Integer.MAX_VALUE;
		boolean complete = true;

		// Every ring is scanned even after the boundary, so missingDistance and complete cover the
		// whole radius.
		for (int radius = 0; radius <= maxRadius; radius++) {
			RingResult ring = scanRing(lookup, centerX, centerZ, radius);
			if (ring.missing && missingDistance == Integer.MAX_VALUE) {
				missingDistance = radius;
			}
			if (ring.unknown) {
				complete = false;
			}
			if (!boundary && (ring.missing || ring.unknown)) {
				boundary = true;
				// Jede nicht eindeutig bestätigte Grenze gilt konservativ.
				// Unbekannt darf daher bis einschließlich Distanz 0 sperren.
				generatedRadius = radius - 1;
			}
		}
		return new Scan(generatedRadius, missingDistance, complete);
	}

	private static RingResult scanRing(Lookup lookup, int centerX, int centerZ, int radius) {
		RingResult result = new RingResult();
		if (radius == 0) {
			result.accept(lookup.status(centerX, centerZ));
			return result;
		}
		// The north and south rows include the corners and the west and east columns exclude them.
		// That gives 8 * radius chunks per ring, e.g. 16 for radius 2.
		for (int d = -radius; d <= radius; d++) {
			result.accept(lookup.status(centerX + d, centerZ - radius)); // Norden
			result.accept(lookup.status(centerX + d, centerZ + radius)); // Süden
		}
		for (int d = -radius + 1; d <= radius - 1; d++) {
			result.accept(lookup.status(centerX - radius, centerZ + d)); // Westen
			result.accept(lookup.status(centerX + radius, centerZ + d)); // Osten
		}
		return result;
	}

	/** Befund ohne jede Einschränkung. */
	public static Scan unrestricted() {
		return new Scan(NONE, NONE, true);
	}

	private static final class RingResult {
		private boolean missing;
		private boolean unknown;

		private void accept(Status status) {
			if (status == Status.MISSING) {
				missing = true;
			} else if (status != Status.GENERATED) {
				unknown = true;
			}
		}
	}
}
