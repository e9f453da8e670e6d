package de.synetra.propwash.api.registry;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Eigener Kreativtab eines Addons, mit eigenem Symbol und eigenem Titel
 * (Übersetzungsschlüssel {@code itemGroup.<namespace>}).
 */
public interface ExtensionTab extends CreativeEntries {

	/** Neutraler Standard-Titel. */
	String TITLE_KEY = "itemGroup.propwash.extension";

	/** Namensraum des Addons. */
	String namespace();

	/** ID des Tabs als Identifier. */
	Identifier tabId();

	/** Übersetzungsschlüssel des Tab-Titels: {@code itemGroup.<namespace>}. */
	default String nameKey() {
		// Derived from the namespace, so "foo" gives "itemGroup.foo"; this differs from TITLE_KEY,
		// which is a shared neutral default.
		return "itemGroup." + namespace();
	}

	/** Tab-Symbol als beliebiger ItemStack. */
	ExtensionTab icon(Supplier<ItemStack> stack);

	/** Tab-Symbol über die ID eines Items. */
	ExtensionTab icon(Identifier item);

	/** Legt die Reihenfolge der Reiter im Tab fest. */
	ExtensionTab order(TabSection... sections);

	/** Die Reiter in der eingestellten Reihenfolge. */
	List<TabSection> sections();

	/** Ob der Tab registriert wurde. */
	boolean registered();

	/** Das endgültige Symbol. */
	ItemStack iconStack();

	/** Die endgültigen Tab-Inhalte in Sortierreihenfolge. */
	List<ItemStack> contents();
}
