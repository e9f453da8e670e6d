package de.synetra.propwash.apiimpl;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.build.DronePreset;
import de.synetra.propwash.api.registry.CreativeEntries;
import de.synetra.propwash.build.PartAvailability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Gemeinsame Dienste der öffentlichen API (plattformneutral). */
public final class ApiExtensions {

	/** Presets aus Addons in Anmeldereihenfolge. */
	private static final Map<Identifier, DronePreset> PRESETS = new LinkedHashMap<>();

	/** Anmelde-Implementierung für {@link CreativeEntries}. */
	public static final CreativeEntries CREATIVE = new Creative();

	private ApiExtensions() {
	}

	/**
	 * Meldet ein Preset aus Addon-Code an. Der Namensraum {@code propwash}
	 * ist den eingebauten Presets vorbehalten.
	 */
	public static synchronized DronePreset registerPreset(final DronePreset preset) {
		Objects.requireNonNull(preset, "preset");
		// Checked before storing, so a reserved id never enters PRESETS.
		if ("propwash".equals(preset.id().getNamespace())) {
			throw new IllegalArgumentException(
					"Der Namensraum propwash gehört den eingebauten Presets: " + preset.id());
		}
		// The first preset for an id stays registered; a second one with the same id throws
		// without replacing it.
		if (PRESETS.putIfAbsent(preset.id(), preset) != null) {
			throw new IllegalArgumentException("Preset doppelt angemeldet: " + preset.id());
		}
		// Ein im Kreativmenü gelistetes Preset sorgt für den Tab seines Namensraums
		if (preset.creativeListed()) {
			// Only creative-listed presets create their namespace's tab.
			ExtensionTabs.INSTANCE.touch(preset.id().getNamespace());
		}
		return preset;
	}

	/**
	 * Die angemeldeten Presets in Anmeldereihenfolge; bei aktiver Filterung nur
	 * die, die selbst und mit allen ihren Teilen verfügbar sind.
	 */
	public static synchronized List<DronePreset> registeredPresets() {
		// Without filtering, every registered preset is returned in registration order.
		if (!PartAvailability.filtering()) return List.copyOf(PRESETS.values());
		final List<DronePreset> active = new ArrayList<>();
		for (final DronePreset preset : PRESETS.values()) {
			// A preset is dropped if its own id is inactive or any of its parts is; a preset with
			// no parts passes allMatch.
			if (!PartAvailability.active(preset.id())) continue;
			if (preset.data().build().allParts().stream().allMatch(PartAvailability::active)) {
				active.add(preset);
			}
		}
		return List.copyOf(active);
	}

	/** {@link CreativeEntries} in {@link CopyOnWriteArrayList}-Speicher. */
	static final class Creative implements CreativeEntries {

		/**
		 * Copy-on-write lets add run while collect iterates; each loop sees a snapshot of the
		 * sources.
		 */
		private final List<Supplier<? extends Collection<ItemStack>>> sources =
				new CopyOnWriteArrayList<>();

		@Override
		public void add(Supplier<? extends Collection<ItemStack>> entries) {
			this.sources.add(Objects.requireNonNull(entries, "entries"));
		}

		@Override
		public List<ItemStack> collect() {
			List<ItemStack> out = new ArrayList<>();
			for (Supplier<? extends Collection<ItemStack>> source : this.sources) {
				try {
					Collection<ItemStack> stacks = source.get();
					// A null collection from a source is skipped, and the next source is still
					// read.
					if (stacks == null) continue;
					for (ItemStack stack : stacks) {
						if (stack != null && !stack.isEmpty()) out.add(stack);
					}
				} catch (RuntimeException e) {
					Constants.LOG.error("Kreativ-Einträge eines Addons konnten nicht erzeugt werden", e);
				}
			}
			return out;
		}
	}
}
