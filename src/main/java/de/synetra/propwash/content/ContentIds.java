/*
 * Holds mod-namespaced identifiers for content, plus helpers that recognise stacks by the item's
 * registry key rather than by item class. is compares a stack's item key with an id. gogglesSystem
 * maps the three goggles ids to a VideoSystem, and isGoggles, wornGoggles and wornGogglesSystem
 * all build on it. A new goggles variant therefore has to be added there to be recognised
 * anywhere.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.CoreComponents;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** IDs der Inhalte und kleine Helfer zum Erkennen von Stapeln. */
public final class ContentIds {

    /**
     * These ids double as registry paths: ContentBlocks passes getPath() of DRONE_WORKBENCH and
     * BATTERY_CHARGER when creating blocks and menus.
     */
    public static final Identifier DRONE = Constants.id("drone");
    public static final Identifier DRONE_WORKBENCH = Constants.id("drone_workbench");
    public static final Identifier BATTERY_CHARGER = Constants.id("battery_charger");
    public static final Identifier REMOTE = Constants.id("remote");
    /**
     * The three goggles ids are matched one by one in gogglesSystem, each mapping to one
     * VideoSystem.
     */
    public static final Identifier GOGGLES_ANALOG = Constants.id("goggles_analog");
    public static final Identifier GOGGLES_DIGITAL = Constants.id("goggles_digital");
    public static final Identifier GOGGLES_CREATIVE = Constants.id("goggles_creative");

    /** Tor-Bausätze in drei Größen. */
    public static final Identifier GATE_SMALL = Constants.id("gate_small");

    public static final Identifier GATE_MEDIUM = Constants.id("gate_medium");
    public static final Identifier GATE_LARGE = Constants.id("gate_large");
    public static final Identifier COURSE_TOOL = Constants.id("course_tool");
    public static final Identifier RACE_FLAG = Constants.id("race_flag");

    /** Slalom-Pfosten. */
    public static final Identifier SLALOM_POLE = Constants.id("slalom_pole");

    /** Dive-Würfel. */
    public static final Identifier DIVE_CUBE = Constants.id("dive_cube");

    /** Freiform-Tor. */
    public static final Identifier FREEFORM_GATE = Constants.id("freeform_gate");

    /** Tor-Stange. */
    public static final Identifier GATE_POLE = Constants.id("gate_pole");

    /** Signal-Verstärker. */
    public static final Identifier SIGNAL_REPEATER = Constants.id("signal_repeater");

    private ContentIds() {
    }

    public static Optional<Item> item(Identifier id) {
        // Gives an empty Optional when no item is registered under the id.
        return BuiltInRegistries.ITEM.getOptional(id);
    }

    public static boolean is(ItemStack stack, Identifier id) {
        // Checking for an empty stack first means an empty stack never matches, whatever id is
        // passed.
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id);
    }

    public static boolean isRemote(ItemStack stack) {
        return is(stack, REMOTE);
    }

    /** Gebundene Drohne des Stapels, falls vorhanden. */
    public static Optional<de.synetra.propwash.core.BoundDrone> boundDrone(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }

        // An empty stack, or a stack without the BOUND_DRONE component, gives an empty Optional.
        return Optional.ofNullable(stack.get(CoreComponents.BOUND_DRONE.get()));
    }

    public static boolean isGoggles(ItemStack stack) {
        // True only for stacks whose item key equals one of the three goggles ids.
        return gogglesSystem(stack).isPresent();
    }

    public static Optional<de.synetra.propwash.build.VideoSystem> gogglesSystem(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }

        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());

        if (GOGGLES_ANALOG.equals(id)) {
            return Optional.of(de.synetra.propwash.build.VideoSystem.ANALOG);
        }
        if (GOGGLES_DIGITAL.equals(id)) {
            return Optional.of(de.synetra.propwash.build.VideoSystem.DIGITAL);
        }
        if (GOGGLES_CREATIVE.equals(id)) {
            return Optional.of(de.synetra.propwash.build.VideoSystem.CREATIVE);
        }

        // Any other item, including other content items, is not goggles.
        return Optional.empty();
    }

    /** Brille auf dem Kopf des Wesens, oder leerer Stapel. */
    public static ItemStack wornGoggles(net.minecraft.world.entity.LivingEntity entity) {
        ItemStack head = entity.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD);

        // The head-slot stack is returned only when it is goggles; anything else, including an
        // empty slot, yields ItemStack.EMPTY.
        return isGoggles(head) ? head : ItemStack.EMPTY;
    }

    /** Videosystem der getragenen Brille, sonst leer. */
    public static Optional<de.synetra.propwash.build.VideoSystem> wornGogglesSystem(
            net.minecraft.world.entity.LivingEntity entity) {
        // This applies the same goggles check as wornGoggles, but returns the system directly
        // instead of the stack.
        return gogglesSystem(entity.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD));
    }
}
