package de.synetra.propwash.zone;

import de.synetra.propwash.server.WorldRuleText;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleSpec;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Übersetzbare Textbausteine zur Beschreibung von Zonen.
 */
public final class ZoneText {

	/** Präfix der Schlüssel, etwa {@code propwash.zone.size.box}. */
	public static final String KEY = "propwash.zone.";

	/** Trennung in Auflistungen. */
	public static final String LIST_SEPARATOR = ", ";

	private ZoneText() {
	}

	/** Auf eine Nachkommastelle gerundet, ganze Zahlen ohne: {@code 7.0} als
	 * {@code 7}, {@code 7.5} als {@code 7.5}. */
	public static String number(final double value) {
		// Rounds to one decimal, with halves going up: 7.25 gives 7.3.
		double rounded = Math.round(value * 10.0) / 10.0;
		// Whole values print without a decimal point. Locale.ROOT keeps the decimal point a dot in
		// every locale.
		if (rounded == Math.rint(rounded)) {
			return Long.toString((long) rounded);
		}
		return String.format(Locale.ROOT, "%.1f", rounded);
	}

	/** Ausdehnung: beim Zylinder Durchmesser und Höhe, sonst drei Seiten. */
	public static MutableComponent size(final Zone zone) {
		ZoneBox box = zone.box();
		if (zone.shape() == ZoneShape.CYLINDER) {
			// The radius is doubled, so a radius of 2.5 is shown as a diameter of 5.
			return Component.translatable(KEY + "size.cylinder", number(box.radius() * 2), number(box.sizeY()));
		}
		return Component.translatable(KEY + "size.box", number(box.sizeX()), number(box.sizeY()),
				number(box.sizeZ()));
	}

	/** Grundform, übersetzt. */
	public static MutableComponent shape(final Zone zone) {
		return Component.translatable(zone.shape().translationKey());
	}

	/** Mittelpunkt der Grundfläche. */
	public static MutableComponent position(final Zone zone) {
		ZoneBox box = zone.box();
		// minY rather than a vertical center, because the position shown is the center of the
		// base.
		return Component.translatable(KEY + "position", number(box.centerX()), number(box.minY()),
				number(box.centerZ()));
	}

	/** Art der Zone: rennzulässig, verändernd oder neutral. */
	public static MutableComponent kind(final Zone zone) {
		// Race legality is checked first, so a race-legal zone that changes physics is still
		// listed as race-legal.
		if (zone.raceLegal()) {
			return Component.translatable(KEY + "kind.race_legal");
		}
		return Component.translatable(zone.changesPhysics()
				? KEY + "kind.assisted" : KEY + "kind.neutral");
	}

	/** Regel mit Wert. */
	public static MutableComponent value(final RuleSpec spec, final int value) {
		return Component.translatable(KEY + "rule_value",
				Component.translatable(spec.translationKey()), WorldRuleText.value(spec, value));
	}

	/** Die von der Zone überschriebenen Regeln mit ihren Werten. */
	public static MutableComponent overrides(final Zone zone) {
		MutableComponent out = Component.empty();
		int count = 0;
		for (RuleSpec spec : PhysicsRules.SPECS) {
			if (zone.overrides(spec)) {
				// A separator goes before every item except the first.
				if (count++ > 0) {
					out.append(LIST_SEPARATOR);
				}
				// The rule default is passed where the resolver passes the world value, so this
				// listing does not depend on the current world.
				out.append(value(spec, zone.value(spec, spec.defaultValue())));
			}
		}
		return count == 0 ? Component.translatable(KEY + "overrides.none") : out;
	}

	/** Übergangsdauer in Zehntelsekunden; {@code 0} und weniger heißt sofort. */
	public static MutableComponent transition(final int tenths) {
		// Example: 15 tenths is shown as 1.5 seconds.
		return tenths <= 0
				? Component.translatable(KEY + "transition.instant")
				: Component.translatable(KEY + "transition.seconds", number(tenths / 10.0));
	}

	/** Zusammenfassung einer Zone in einer Zeile. */
	public static MutableComponent summary(final Zone zone) {
		return Component.translatable(KEY + "summary", zone.name(), shape(zone), size(zone),
				position(zone), zone.priority(), kind(zone), overrides(zone));
	}
}
