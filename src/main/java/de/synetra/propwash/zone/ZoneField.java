package de.synetra.propwash.zone;

import de.synetra.propwash.race.AssistDetail;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.sim.SimTuning;

import java.util.Collection;
import java.util.List;

/**
 * Die an Ort und Stelle wirksamen Regeln eines Piloten: die aufgelöste Zone,
 * der Übergang zwischen Zonen ({@link #blend}) sowie die daraus geblendete
 * Schwerkraft und der Wind ({@link #gravityPercent}, {@link #wind}).
 */
public final class ZoneField {

	private final ZoneBlend blend = new ZoneBlend();
	private ZoneResolution resolution = ZoneResolution.world(PhysicsRules.DEFAULT);
	private double gravityPercent = WorldRuleSpecs.GRAVITY_SCALE.defaultValue();
	private double wind = WorldRuleSpecs.WIND.defaultValue();
	private List<AssistDetail> blendDetails = List.of();
	private boolean started;

	/** Setzt alles auf die Standardwerte zurück; der nächste Schritt beginnt ohne Übergang. */
	public void reset() {
		blend.clear();
		started = false;
		resolution = ZoneResolution.world(PhysicsRules.DEFAULT);
		gravityPercent = WorldRuleSpecs.GRAVITY_SCALE.defaultValue();
		wind = WorldRuleSpecs.WIND.defaultValue();
		blendDetails = List.of();
	}

	/**
	 * Einen Schritt fortschreiben. Liefert, ob sich die wirksamen Regeln,
	 * die Schwerkraft oder der Wind änderten.
	 */
	public boolean update(Collection<Zone> all, String dimension, PhysicsRules server,
			double posX, double posY, double posZ, double tickSeconds) {
		List<Zone> here = ZoneResolver.inDimension(all, dimension);
		ZoneResolution target = ZoneResolver.resolve(here, server, posX, posY, posZ);
		// Passing !started marks the first step after construction or reset, which per reset()
		// begins without a transition.
		blend.advance(here, target, tickSeconds, !started);
		double gravity = blend.value(WorldRuleSpecs.GRAVITY_SCALE, server);
		double wind = blend.value(WorldRuleSpecs.WIND, server);
		// Copied so that later changes inside blend cannot alter the list already handed out by
		// blendDetails().
		List<AssistDetail> details = List.copyOf(blend.details(server));
		// The first step always reports a change, so callers apply the initial state even when it
		// equals the defaults. Doubles are compared exactly, so any difference at all counts as a
		// change.
		boolean changed = !started || !target.sameEffect(this.resolution)
				|| gravity != this.gravityPercent || wind != this.wind;
		// Fields are overwritten only after the comparison above has used the old values.
		started = true;
		blendDetails = details;
		resolution = target;
		gravityPercent = gravity;
		this.wind = wind;
		return changed;
	}

	/** Was Position und Welt beim letzten Schritt ergaben. */
	public ZoneResolution resolution() {
		return resolution;
	}

	public PhysicsRules rules() {
		return resolution.rules();
	}

	/** Ob an Ort und Stelle etwas von den Standardregeln abweicht — durch Welt,
	 * Zone oder noch im Übergang. */
	public boolean assisted() {
		return resolution.assisted() || !blendDetails.isEmpty();
	}

	/** Die Abweichungen, die der Übergang gerade noch trägt. */
	public List<AssistDetail> blendDetails() {
		return blendDetails;
	}

	/** Wirksame Schwerkraft in Prozent. */
	public double gravityPercent() {
		return gravityPercent;
	}

	/** Wirksame Windstärke. */
	public double wind() {
		return wind;
	}

	/** Der Übergang ist noch nicht abgeschlossen. */
	public boolean blending() {
		return !blend.settled();
	}

	/** Anteil der Zone {@code id} am Übergang. */
	public double weight(int id) {
		return blend.weight(id);
	}

	/**
	 * Überträgt Schwerkraft und Wind auf {@code tuning} und bereinigt es.
	 */
	public SimTuning apply(SimTuning tuning) {
		// Percent becomes a factor: 150 gives 1.5. sanitize runs after both values are set so it
		// sees the final pair.
		tuning.gravityScale = gravityPercent / 100.0;
		tuning.windScale = wind;
		tuning.sanitize();
		return tuning;
	}
}
