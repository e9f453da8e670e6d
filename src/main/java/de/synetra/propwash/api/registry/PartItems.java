package de.synetra.propwash.api.registry;

import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Item-Registrierung für Addon-Teile.
 */
public interface PartItems {

	/**
	 * Registriert alle Items des Namensraums.
	 *
	 * @return Anzahl registrierter Items
	 */
	int registerItems(String namespace);

	/**
	 * Registriert das Item {@code id}. {@code customProperties} lenkt
	 * die Item-Properties ({@code .stacksTo(...)}, {@code .fireResistant()}, …).
	 */
	void registerItem(Identifier id, UnaryOperator<Item.Properties> customProperties);

	/** Das angemeldete Item, falls vorhanden. */
	Optional<Item> item(Identifier id);

	/** Die Teile-ID, die dieser Stack trägt, oder leer bei einem fremden Item. */
	Optional<Identifier> partOf(ItemStack stack);

	/** Ein Stack dieses Teils. */
	ItemStack stack(Identifier id);

	/** Ein Stack dieses Teils mit dem Akkustand {@code charge}; standardmäßig
	 *  wird der Akkustand ignoriert. */
	default ItemStack stack(Identifier partId, float charge) {
		// The charge is dropped here, so callers passing a charge get exactly the
		// stack(Identifier) result unless an implementation overrides this overload.
		return stack(partId);
	}
}
