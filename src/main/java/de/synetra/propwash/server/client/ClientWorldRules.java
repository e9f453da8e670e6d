package de.synetra.propwash.server.client;

import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.server.WorldRuleText;
import de.synetra.propwash.server.WorldRulesS2C;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.RuleEffects;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.RuleValues;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * World-rule mirror, replaced wholesale by the server's payloads. Holds the raw
 * entries, the typed {@link RuleValues} (known entries parse through their
 * spec) and the folded {@link PhysicsRules}; everything is defaults before the
 * first payload and after {@link #clear}. {@link #updates} ticks on every
 * payload; {@link #version} ticks only when a value actually changed (and on
 * clear).
 */
public final class ClientWorldRules {
    public static final ClientWorldRules INSTANCE = new ClientWorldRules();

    private Map<Identifier, String> raw = Map.of();
    private RuleValues values = RuleValues.DEFAULTS;
    private PhysicsRules physics = PhysicsRules.DEFAULT;
    private boolean editable;
    private boolean known;
    private int version;
    private int updates;

    private ClientWorldRules() {}

    public boolean known() {
        return known;
    }

    public boolean editable() {
        return known && editable;
    }

    public int version() {
        return version;
    }

    public int updates() {
        return updates;
    }

    public RuleValues values() {
        return values;
    }

    public PhysicsRules physics() {
        return physics;
    }

    public Map<Identifier, String> raw() {
        return raw;
    }

    public Optional<String> raw(Identifier id) {
        return Optional.ofNullable(raw.get(id));
    }

    public int get(RuleSpec spec) {
        return values.get(spec);
    }

    public boolean on(RuleSpec spec) {
        return values.on(spec);
    }

    public boolean crashDamage() {
        return RuleEffects.crashDamage(values);
    }

    public float crashDamageStrength() {
        return RuleEffects.crashDamageStrength(values);
    }

    public PartCompatibility partCompatibility() {
        return RuleEffects.partCompatibility(values);
    }

    /** Whether the rules lift the range limit for this transmitter. */
    public boolean infiniteRange(VideoSystem transmitter) {
        return RuleEffects.infiniteRange(values, transmitter);
    }

    /**
     * The payload's handler: mirror the entry map wholesale, fold the typed
     * planes. Entries that do not parse as their spec keep their raw value but
     * are left out of the typed values.
     */
    public void accept(WorldRulesS2C payload) {
        Map<Identifier, String> entries = new LinkedHashMap<>();
        // Keyed by spec name. A later entry for the same spec overwrites an earlier one.
        Map<String, Integer> parsed = new HashMap<>();
        for (WorldRulesS2C.Entry entry : payload.entries()) {
            entries.put(entry.id(), entry.value());
            Optional<RuleSpec> spec = WorldRuleText.spec(entry.id());
            if (spec.isPresent()) {
                try {
                    parsed.put(spec.get().name(), spec.get().parse(entry.value()));
                } catch (IllegalArgumentException e) {
                    // A later entry that fails to parse also drops an earlier good parse of the
                    // same spec. The raw map still keeps that later text.
                    parsed.remove(spec.get().name());
                }
            }
        }
        RuleValues parsedRules = new RuleValues(parsed);
        // Compared against the previous state before anything is overwritten. Raw entries are part
        // of the comparison, so a change to an unknown or unparseable entry still bumps version.
        boolean changed = !parsedRules.equals(values) || !entries.equals(raw);
        // Immutable copy, because raw() hands this map out. It does not keep the entries' arrival
        // order.
        raw = Map.copyOf(entries);
        values = parsedRules;
        // The physics values are rebuilt from the typed values on every payload, changed or not.
        physics = PhysicsRules.of(values);
        editable = payload.editable();
        // editable() reports false until this point.
        known = true;
        if (changed) {
            version++;
        }
        updates++;
    }

    public void clear() {
        raw = Map.of();
        values = RuleValues.DEFAULTS;
        physics = PhysicsRules.DEFAULT;
        editable = false;
        known = false;
        // Bumped on every clear, even when the values were already defaults, so version watchers
        // see the reset.
        version++;
    }
}
