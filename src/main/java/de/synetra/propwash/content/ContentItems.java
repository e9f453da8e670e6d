/*
 * In its static block, creates one item holder for each builtin part of every PartCategory, keyed
 * by PartInfo, and then three goggles items. Battery parts become BatteryItems with full charge
 * (1F); other parts become PartItems, taking a rarity from the part definition when it has one.
 * Each part item carries a PART component pointing to its PartInfo, a description from the part's
 * translation key, and its category's stack limit. part() accepts only builtin parts, while
 * stack() falls back to AddonItems for the rest. bootstrap has an empty body and exists to force
 * initialisation.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.core.PartRef;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Bauteil-Items, Akkus und FPV-Brillen.
 *
 * <p>Die Bauteil-Items werden aus den eingebauten Teilen jeder
 * {@link PartCategory} erzeugt.
 */
public final class ContentItems {

    /** Stapellimit je Kategorie. */
    public static int stackSize(PartCategory category) {
        // The switch expression covers every enum constant with no default. A new PartCategory
        // therefore fails to compile until it is given a limit: props stack to 64, all other
        // categories to 16.
        return switch (category) {
            case FRAME, STACK, MOTOR, VIDEO, BATTERY, ACCESSORY -> 16;
            case PROP -> 64;
        };
    }

    /**
     * Registration order is kept: categories in declaration order, then each category's parts.
     * PARTS must be declared before the static block that fills it, since static members
     * initialise top to bottom.
     */
    private static final Map<PartInfo, RegHolder<PartItem>> PARTS = new LinkedHashMap<>();

    static {
        for (PartCategory category : PartCategory.values()) {
            for (PartInfo part : category.parts()) {
                // Non-builtin parts get no item here; stack() serves them through AddonItems and
                // part() rejects them.
                if (!part.builtin()) {
                    continue;
                }

                // Batteries get their own item class and a charge component starting at 1F,
                // meaning full. Unlike other parts, no rarity from the definition is applied to
                // them.
                if (category == PartCategory.BATTERY) {
                    PARTS.put(part, PropwashRegistries.item(part.key(), BatteryItem::new,
                        p -> p.stacksTo(stackSize(category))
                            .overrideDescription(part.translationKey())
                            .component(CoreComponents.PART.get(), PartRef.of(part))
                            .component(CoreComponents.BATTERY_CHARGE.get(), 1F)));
                    continue;
                }

                PARTS.put(part, PropwashRegistries.item(part.key(), PartItem::new,
                    p -> {
                        // Rarity is set only when the part definition supplies one; otherwise the
                        // item keeps the default.
                        part.definition().basics().rarity().ifPresent(rarity -> p.rarity(rarity));

                        return p.stacksTo(stackSize(category))
                            .overrideDescription(part.translationKey())
                            .component(CoreComponents.PART.get(), PartRef.of(part));
                    }));
            }
        }
    }

    // === FPV-Brillen ===

    public static final RegHolder<FpvGogglesItem> GOGGLES_ANALOG =
        goggles(ContentIds.GOGGLES_ANALOG, de.synetra.propwash.build.VideoSystem.ANALOG,
            net.minecraft.world.item.Rarity.COMMON);

    public static final RegHolder<FpvGogglesItem> GOGGLES_DIGITAL =
        goggles(ContentIds.GOGGLES_DIGITAL, de.synetra.propwash.build.VideoSystem.DIGITAL,
            net.minecraft.world.item.Rarity.UNCOMMON);

    public static final RegHolder<FpvGogglesItem> GOGGLES_CREATIVE =
        goggles(ContentIds.GOGGLES_CREATIVE, de.synetra.propwash.build.VideoSystem.CREATIVE,
            net.minecraft.world.item.Rarity.EPIC);

    private ContentItems() {
    }

    static void bootstrap() {
    }

    public static Map<PartInfo, RegHolder<PartItem>> parts() {
        return Collections.unmodifiableMap(PARTS);
    }

    /** Item eines eingebauten Bauteils. */
    public static RegHolder<PartItem> part(PartInfo part) {
        RegHolder<PartItem> holder = PARTS.get(part);

        // Only builtin parts are in PARTS, so any other PartInfo ends here with an exception
        // rather than a null.
        if (holder == null) {
            throw new IllegalArgumentException("Kein Item für Bauteil " + part.key());
        }

        return holder;
    }

    /**
     * Fertiger Stapel für ein Bauteil. Fehlt das Bauteil, ist der Stapel leer;
     * nicht eingebaute Teile kommen aus den Addon-Items.
     */
    public static ItemStack stack(PartInfo part) {
        // A missing part yields an empty stack before any lookup, so it never reaches AddonItems.
        if (part.missing()) {
            return ItemStack.EMPTY;
        }

        RegHolder<PartItem> holder = PARTS.get(part);

        if (holder != null) {
            return new ItemStack(holder.get());
        }

        // A part that is neither missing nor builtin is built by AddonItems from the part id.
        return de.synetra.propwash.parts.AddonItems.INSTANCE.stack(part.id());
    }

    private static RegHolder<FpvGogglesItem> goggles(
            net.minecraft.resources.Identifier id,
            de.synetra.propwash.build.VideoSystem system,
            net.minecraft.world.item.Rarity rarity) {
        // The goggles item holds one per stack and can be worn in the head slot with the leather
        // equip sound. setDamageOnHurt(false) stops it from losing durability when the wearer
        // takes damage.
        return PropwashRegistries.item(id.getPath(),
            properties -> new FpvGogglesItem(system, properties),
            properties -> properties
                .stacksTo(1)
                .rarity(rarity)
                .component(net.minecraft.core.component.DataComponents.EQUIPPABLE,
                    net.minecraft.world.item.equipment.Equippable.builder(
                        net.minecraft.world.entity.EquipmentSlot.HEAD)
                        .setEquipSound(net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER)
                        .setDamageOnHurt(false)
                        .build()));
    }
}
