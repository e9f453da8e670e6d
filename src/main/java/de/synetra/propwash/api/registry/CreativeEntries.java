package de.synetra.propwash.api.registry;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

/**
 * Kreativ-Tab-Einträge für das Addon: Quellen werden mit {@link #add}
 * gemeldet und mit {@link #collect} eingesammelt.
 */
public interface CreativeEntries {

	/** Meldet {@code entries}; das Addon liefert seine Einträge als Stacks. */
	void add(Supplier<? extends Collection<ItemStack>> entries);

	/** Alle nicht leeren Stacks der gemeldeten Quellen. */
	List<ItemStack> collect();
}
