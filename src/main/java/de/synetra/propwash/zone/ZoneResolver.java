package de.synetra.propwash.zone;

import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.RuleValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Der Rechenkern der Zonen. Enthält ein Punkt mehrere Zonen, bestimmt je
 * Regel die führende Zone, die diese Regel überschreibt; tut das keine, gilt
 * die Welt. Frei von Minecraft-Typen.
 */
public final class ZoneResolver {

	/** Aufsteigend nach Priorität, bei Gleichstand nach {@code id}. */
	public static final Comparator<Zone> ASCENDING = Comparator.<Zone>comparingInt(Zone::priority)
			.thenComparingInt(Zone::id);

	/** Umkehrung von {@link #ASCENDING}: die führende Zone zuerst. */
	public static final Comparator<Zone> DESCENDING = ASCENDING.reversed();

	private ZoneResolver() {
	}

	/** Die Zonen der angegebenen Dimension. */
	public static List<Zone> inDimension(final Collection<Zone> all, final String dimension) {
		List<Zone> out = new ArrayList<>();
		for (Zone zone : all) {
			if (zone.dimension().equals(dimension)) {
				out.add(zone);
			}
		}
		return out;
	}

	/** Alle Zonen in {@code sameDimension}, die den Punkt enthalten, führende zuerst. */
	public static List<Zone> containing(final Collection<Zone> sameDimension, final double px, final double py,
			final double pz) {
		List<Zone> out = new ArrayList<>();
		for (Zone zone : sameDimension) {
			if (zone.contains(px, py, pz)) {
				out.add(zone);
			}
		}
		// The leading zone comes first. Because the whole comparator is reversed, a priority tie
		// goes to the higher id: with priority 5 and ids 3 and 7, zone 7 leads.
		out.sort(DESCENDING);
		return out;
	}

	/** Der Komfortweg: Dimension filtern, dann rechnen. */
	public static ZoneResolution resolve(final Collection<Zone> all, final String dimension,
			final PhysicsRules world, final double px, final double py, final double pz) {
		return resolve(inDimension(all, dimension), world, px, py, pz);
	}

	/** Ohne Zonen am Punkt: die Welt. */
	public static ZoneResolution resolve(final Collection<Zone> sameDimension, final PhysicsRules world,
			final double px, final double py, final double pz) {
		List<Zone> inside = containing(sameDimension, px, py, pz);
		// Returning early keeps every source null, which is the same result world() gives.
		if (inside.isEmpty()) {
			return ZoneResolution.world(world);
		}
		Map<String, Integer> values = new HashMap<>();
		// Filled in SPECS order, so index i matches spec i in ZoneResolution.
		List<Zone> sources = new ArrayList<>(PhysicsRules.SPECS.size());
		for (RuleSpec spec : PhysicsRules.SPECS) {
			Zone source = null;
			// inside is leading-first, so the first overriding zone wins. A higher zone that
			// leaves this rule alone does not block lower zones from setting it.
			for (Zone zone : inside) {
				if (zone.overrides(spec)) {
					source = zone;
					break;
				}
			}
			sources.add(source);
			values.put(spec.name(), source == null
					? world.value(spec)
					: source.value(spec, world.value(spec)));
		}
		return new ZoneResolution(world, PhysicsRules.of(new RuleValues(values)), inside, sources);
	}
}
