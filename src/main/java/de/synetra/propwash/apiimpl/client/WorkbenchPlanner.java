package de.synetra.propwash.apiimpl.client;

import de.synetra.propwash.api.build.DroneData;
import de.synetra.propwash.api.client.WorkbenchContext;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.apiimpl.Conversions;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.content.BuildSlots;
import de.synetra.propwash.content.ImportService;
import de.synetra.propwash.core.PartCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Berechnet für Addons, welche Teile der Werkbank für einen Aufbau fehlen.
 *
 * <p>Dieselbe Berechnung wie in der Werkbank selbst, über {@code ImportService}.
 */
public final class WorkbenchPlanner {
	private WorkbenchPlanner() {
	}

	/**
	 * Die fehlenden Teile für den Aufbau. Unbekannte Teile werden direkt gemeldet;
	 * sonst vergleicht {@link ImportService} den Aufbau mit den eingesetzten Teilen
	 * und dem Inventar des Spielers.
	 */
	public static List<Identifier> missingParts(
			WorkbenchContext context,
			DroneData data) {
		Objects.requireNonNull(context, "context");
		Objects.requireNonNull(data, "data");
		// Unknown parts are reported as missing before any conversion is tried.
		List<Identifier> unknown = Conversions.unknownParts(data.build());
		if (!unknown.isEmpty()) {
			return List.copyOf(unknown);
		}

		Optional<DroneBuild> build = Conversions.build(data.build());
		if (build.isEmpty()) {
			// A build that cannot be converted, even though it has no unknown parts, reports
			// nothing missing.
			return List.of();
		}
		LocalPlayer player = Minecraft.getInstance().player;
		// Without a player the comparison runs against an empty inventory.
		List<ItemStack> inventory = player == null ? List.of() : player.getInventory().getNonEquipmentItems();
		return ImportService.missingParts(
				build.get(),
				current(context),
				inventory,
				context.creative());
	}

	/** Die aktuell in der Werkbank eingesetzten Teile, nach Slot; leere Slots sind {@code null}. */
	static List<@Nullable PartInfo> current(WorkbenchContext context) {
		// The list is filled with nulls first, because set() needs existing indices and capacity
		// alone does not create them.
		List<@Nullable PartInfo> slots = new ArrayList<>(BuildSlots.COUNT);
		for (int i = 0; i < BuildSlots.COUNT; i++) {
			slots.add(null);
		}
		for (PartKind kind : PartKind.values()) {
			PartCategory category = PartCategory.of(kind);
			for (int i = 0; i < category.slotCount(); i++) {
				// Example: a category whose first slot is 4 and that has 2 slots fills slots 4 and
				// 5. Slots outside the list are skipped.
				int slot = BuildSlots.firstSlot(category) + i;
				if (slot < 0 || slot >= slots.size()) {
					continue;
				}
				// An empty context slot or an id that PartIndex does not know leaves the slot
				// null.
				slots.set(slot, context.slot(kind, i)
						.flatMap(PartIndex::byId)
						.orElse(null));
			}
		}
		return slots;
	}
}
