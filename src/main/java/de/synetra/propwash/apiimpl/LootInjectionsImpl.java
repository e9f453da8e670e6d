package de.synetra.propwash.apiimpl;

import de.synetra.propwash.api.registry.LootInjections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Chest loot registry: an addon loot table injected into a target table.
 *
 * Addon tables must come from the addon's own namespace, neither
 * {@code minecraft} nor {@code propwash}. Registration is only allowed until
 * {@link #close()}.
 */
public final class LootInjectionsImpl implements LootInjections {

	/**
	 * Shared registry. Its constructor is package-private.
	 */
	public static final LootInjectionsImpl INSTANCE = new LootInjectionsImpl();

	/**
	 * Targets keep their first-registration order, and each list keeps injection order.
	 */
	private final Map<ResourceKey<LootTable>, List<ResourceKey<LootTable>>> byTarget =
			new LinkedHashMap<>();
	private boolean closed;

	LootInjectionsImpl() {
	}

	@Override
	public synchronized void inject(ResourceKey<LootTable> target, ResourceKey<LootTable> addonTable) {
		Objects.requireNonNull(target, "target");
		Objects.requireNonNull(addonTable, "addonTable");
		// The closed check comes first, so a late call fails before any other validation.
		if (this.closed) {
			throw new IllegalStateException("Truhen-Beute " + addonTable.identifier() + " für "
					+ target.identifier() + " kommt zu spät: nur während der Mod-Initialisierung anmelden"
					+ " (Fabric onInitialize, NeoForge Mod-Konstruktor)");
		}
		var namespace = addonTable.identifier().getNamespace();
		if ("minecraft".equals(namespace) || "propwash".equals(namespace)) {
			throw new IllegalArgumentException("Die Beutetabelle eines Addons braucht den eigenen"
					+ " Namensraum: " + addonTable.identifier());
		}
		if (target.equals(addonTable)) {
			// A table must not be injected into itself.
			throw new IllegalArgumentException(
					"Eine Beutetabelle kann nicht in sich selbst eingehängt werden: " + target.identifier());
		}
		// The list may be created here. A rejected duplicate returns before the list is changed.
		var tables = this.byTarget.computeIfAbsent(target, k -> new ArrayList<>());
		if (tables.contains(addonTable)) {
			throw new IllegalArgumentException("Truhen-Beute doppelt angemeldet: "
					+ addonTable.identifier() + " für " + target.identifier());
		}
		tables.add(addonTable);
	}

	@Override
	public synchronized List<ResourceKey<LootTable>> tablesFor(ResourceKey<LootTable> target) {
		var tables = this.byTarget.get(Objects.requireNonNull(target, "target"));
		// Callers get a snapshot. Later injections do not show up in it, and it cannot be
		// modified.
		return tables == null ? List.of() : List.copyOf(tables);
	}

	/** Pairs registered so far. */
	public synchronized int size() {
		// Duplicates are rejected, so this equals the number of successful inject calls.
		int count = 0;
		for (var tables : this.byTarget.values()) {
			count += tables.size();
		}
		return count;
	}

	/** Closes registration; later calls to inject fail. */
	public synchronized void close() {
		this.closed = true;
	}
}
