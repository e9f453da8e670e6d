/*
 * Singleton that answers the part registry interface by forwarding each call to PartIndex,
 * BundledParts or PartJson and turning index entries into their definitions. Registration hands
 * the definition to the index before PART_REGISTERED fires, so listeners run only once the index
 * call has returned without throwing. The list queries copy the definitions into unmodifiable
 * lists. Both JSON decoders work on a deep copy of the input, collect errors in a PartDataProblems
 * named after the id, and turn a null decode result into an IllegalArgumentException.
 */
package de.synetra.propwash.parts;

import com.google.gson.JsonObject;

import de.synetra.propwash.api.event.PropwashEvents;
import de.synetra.propwash.api.part.CellChemistry;
import de.synetra.propwash.api.part.PartDefinition;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.PartRegistry;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The implementation behind {@link PartRegistry}: delegates to {@link PartIndex} and adds
 * the registration event.
 */
public final class PartRegistryImpl implements PartRegistry {
    /**
     * The constructor is private, so this is the only instance; PartsModule passes it to
     * REGISTRY_FROZEN listeners.
     */
    public static final PartRegistryImpl INSTANCE = new PartRegistryImpl();

    private PartRegistryImpl() {}

    @Override
    public <D extends PartDefinition> D register(D definition) {
        PartIndex.register(definition);
        // If PartIndex.register throws, this line is never reached and no listener hears about the
        // definition.
        PropwashEvents.PART_REGISTERED.fire(listener -> listener.onPartRegistered(definition));
        return definition;
    }

    @Override
    public CellChemistry registerChemistry(CellChemistry chemistry) {
        PartIndex.registerChemistry(chemistry);
        return chemistry;
    }

    @Override
    public int loadBundled(String modId) {
        return BundledParts.load(modId);
    }

    @Override
    public Optional<PartDefinition> get(Identifier id) {
        return PartIndex.byId(id).map(PartInfo::definition);
    }

    @Override
    public <D extends PartDefinition> Optional<D> get(Class<D> type, Identifier id) {
        // A part under this id whose definition is of another class yields an empty Optional
        // rather than a ClassCastException.
        return get(id).filter(type::isInstance).map(type::cast);
    }

    @Override
    public List<PartDefinition> all() {
        var out = new ArrayList<PartDefinition>();
        for (var part : PartIndex.all()) out.add(part.definition());
        // The result is a fresh unmodifiable list, so callers cannot change it, and parts
        // registered later do not appear in it.
        return List.copyOf(out);
    }

    @Override
    public List<PartDefinition> all(PartKind kind) {
        var out = new ArrayList<PartDefinition>();
        for (var part : PartIndex.all(kind)) out.add(part.definition());
        return List.copyOf(out);
    }

    @Override
    public Optional<CellChemistry> chemistry(Identifier id) {
        return PartIndex.chemistry(id).map(BatteryType.Chemistry::definition);
    }

    @Override
    public List<CellChemistry> chemistries() {
        var out = new ArrayList<CellChemistry>();
        for (var chemistry : PartIndex.chemistries()) out.add(chemistry.definition());
        return List.copyOf(out);
    }

    @Override
    public boolean isBuiltin(Identifier id) {
        return PartIndex.isBuiltin(id);
    }

    @Override
    public boolean isFrozen() {
        return PartIndex.isFrozen();
    }

    @Override
    public String fingerprint() {
        return PartIndex.fingerprint();
    }

    @Override
    public JsonObject toJson(PartDefinition definition) {
        return PartJson.encode(Objects.requireNonNull(definition, "definition"));
    }

    @Override
    public JsonObject toJson(CellChemistry chemistry) {
        return PartJson.encode(Objects.requireNonNull(chemistry, "chemistry"));
    }

    @Override
    public PartDefinition fromJson(PartKind kind, Identifier id, JsonObject json) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(json, "json");
        var problems = new PartDataProblems(id.toString());
        // Decoding a deep copy leaves the caller's object unchanged, whatever the decoder does
        // with the tree.
        var definition = PartJson.decode(kind, id, json.deepCopy(), problems);
        if (definition == null) {
            // All collected errors are joined into one message; errors "a" and "b" for id ns:x
            // give "ns:x: a; b".
            throw new IllegalArgumentException(id + ": " + String.join("; ", problems.errors()));
        }
        return definition;
    }

    @Override
    public CellChemistry chemistryFromJson(Identifier id, JsonObject json) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(json, "json");
        var problems = new PartDataProblems(id.toString());
        var chemistry = PartJson.decodeChemistry(id, json.deepCopy(), problems);
        if (chemistry == null) {
            throw new IllegalArgumentException(id + ": " + String.join("; ", problems.errors()));
        }
        return chemistry;
    }
}
