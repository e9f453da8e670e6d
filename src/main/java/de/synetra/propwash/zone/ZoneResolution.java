package de.synetra.propwash.zone;

import de.synetra.propwash.race.AssistDetail;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.RuleValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Was gilt: die wirksamen Regeln, die Zonen am Punkt (führende zuerst), je
 * Regel die bestimmende Zone und die Welt, aus der alles berechnet wurde.
 * Unveränderlich.
 */
public record ZoneResolution(
		PhysicsRules world,
		PhysicsRules rules,
		List<Zone> inside,
		List<@Nullable Zone> sources) {

	public ZoneResolution {
		inside = List.copyOf(inside);
		// sources holds null for rules the world decides, and List.copyOf rejects nulls, so this
		// uses an unmodifiable wrapper around a fresh copy instead.
		sources = Collections.unmodifiableList(new ArrayList<>(sources));
	}

	/** Außerhalb aller Zonen: jede Regel kommt aus der Welt. */
	public static ZoneResolution world(final PhysicsRules world) {
		// One null per spec keeps sources aligned with PhysicsRules.SPECS by index.
		List<@Nullable Zone> sources = new ArrayList<>();
		for (int i = 0; i < PhysicsRules.SPECS.size(); i++) {
			sources.add(null);
		}
		return new ZoneResolution(world, world, List.of(), sources);
	}

	/**
	 * Die Zone, die diese Regel bestimmt; {@code null}: die Welt.
	 */
	public @Nullable Zone source(final RuleSpec spec) {
		int index = PhysicsRules.SPECS.indexOf(spec);
		// A spec that is not in SPECS reports the world as its source.
		return index < 0 ? null : sources.get(index);
	}

	/** Die führende Zone — auch, wenn sie keine Regel bestimmt. */
	public @Nullable Zone top() {
		return inside.isEmpty() ? null : inside.getFirst();
	}

	public boolean inZone() {
		return !inside.isEmpty();
	}

	/**
	 * Regeln, die keine Zone bestimmt und die vom Standard abweichen.
	 */
	public List<AssistDetail> worldDetails() {
		List<AssistDetail> out = new ArrayList<>();
		for (RuleSpec spec : PhysicsRules.SPECS) {
			int value = rules.value(spec);
			if (source(spec) == null && value != spec.defaultValue()) {
				out.add(AssistDetail.rule(spec, value));
			}
		}
		return out;
	}

	/**
	 * Regeln, die eine nicht rennzulässige Zone abweichend vom Standard bestimmt.
	 */
	public List<AssistDetail> zoneDetails() {
		List<AssistDetail> out = new ArrayList<>();
		for (RuleSpec spec : PhysicsRules.SPECS) {
			Zone zone = source(spec);
			int value = rules.value(spec);
			if (zone != null && !zone.raceLegal() && value != spec.defaultValue()) {
				out.add(AssistDetail.zone(zone.id(), spec, value));
			}
		}
		return out;
	}

	/**
	 * Die Regeln ohne den Zonenanteil: von Zonen bestimmte Regeln stehen auf
	 * ihrem Standardwert.
	 */
	public PhysicsRules worldPart() {
		Map<String, Integer> values = new HashMap<>();
		for (RuleSpec spec : PhysicsRules.SPECS) {
			// Zone-set rules are reset to the spec default, not to the world value the zone may
			// have replaced.
			values.put(spec.name(), source(spec) == null ? rules.value(spec) : spec.defaultValue());
		}
		return PhysicsRules.of(new RuleValues(values));
	}

	/**
	 * Ob eine Regel vom Standard abweicht, ohne von einer rennzulässigen Zone
	 * bestimmt zu sein.
	 */
	public boolean assisted() {
		for (RuleSpec spec : PhysicsRules.SPECS) {
			int value = rules.value(spec);
			if (value == spec.defaultValue()) {
				continue;
			}
			Zone zone = source(spec);
			// A deviation from a race-legal zone is not assistance; a deviation from the world or
			// from any other zone is.
			if (zone == null || !zone.raceLegal()) {
				return true;
			}
		}
		return false;
	}

	/** Gleiche Wirkung: gleiche Regeln und je Regel dieselbe bestimmende Zone
	 * (nach Id und Rennzulässigkeit). */
	public boolean sameEffect(final ZoneResolution other) {
		if (!rules.equals(other.rules)) {
			return false;
		}
		// Both sides need one source per spec. Zones are compared only by id and raceLegal, so
		// edits to other zone fields alone do not count as a different effect.
		for (int i = 0; i < sources.size(); i++) {
			Zone a = sources.get(i);
			Zone b = other.sources.get(i);
			if (a == null ? b != null : b == null || a.id() != b.id() || a.raceLegal() != b.raceLegal()) {
				return false;
			}
		}
		return true;
	}
}
