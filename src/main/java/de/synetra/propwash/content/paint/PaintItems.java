package de.synetra.propwash.content.paint;

import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PaintSlot;
import de.synetra.propwash.content.ContentIds;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

/** Item-Stack-Zugriff auf DRONE_PAINT.
 *
 *  <p>
 *  Drohnen-Stacks bekommen zusätzlich pro {@link PaintSlot Slot} einen Icon-Tint
 *  über {@link CustomModelData}.
 */
public final class PaintItems {

    private PaintItems() {}

    /** Icon-Tints (RGB) je Slot-Ordinal für unlackierte Slots. */
    public static final int[] ICON_DEFAULT_TINTS = {
        0x222529,
        0xE1363D,
        0xFF4136,
        0xBBFF31,
        0xBBFF31,
        0xBBFF31,
        0xBBFF31,
        0x1A1C20,
        0x24252A,
        0x40444B,
        0xD53F30,
        0xFFFFFF,
    };

    // ========================================================================
    // Lesen / Ablegen / Entfernen
    // ========================================================================

    /** Liest das {@link PaintComponents#DRONE_PAINT Paint-Komponent}.
     *  Ohne Komponente oder bei leerem Stack = {@link DronePaint#DEFAULT}.
     */
    public static DronePaint paint(ItemStack stack) {
        // Callers always get a value and never null.
        if (stack == null || stack.isEmpty()) {
            return DronePaint.DEFAULT;
        }
        DronePaint paint = stack.get(PaintComponents.DRONE_PAINT.get());
        // A missing component counts as the default paint.
        return paint == null ? DronePaint.DEFAULT : paint;
    }

    /** Setzt die Lackierung oder entfernt sie, wenn sie fehlt oder dem Standard entspricht.
     *  Bei Drohnen werden die Icon-Tints entsprechend gesetzt oder entfernt. */
    public static void store(ItemStack stack, DronePaint paint) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Checked once up front, because both branches touch the model data.
        boolean drone = ContentIds.is(stack, ContentIds.DRONE);
        // The default paint is stored as an absent component, so a stack painted back to default
        // has the same components as one that was never painted.
        if (paint == null || paint.isDefault()) {
            stack.remove(PaintComponents.DRONE_PAINT.get());
            if (drone) {
                // This removes the entire CustomModelData, not just the tints.
                stack.remove(DataComponents.CUSTOM_MODEL_DATA);
            }
            return;
        }
        stack.set(PaintComponents.DRONE_PAINT.get(), paint);
        if (drone) {
            // Only the colors list is filled; floats, flags and strings stay empty. Any earlier
            // CustomModelData is replaced.
            stack.set(
                    DataComponents.CUSTOM_MODEL_DATA,
                    new CustomModelData(List.of(), List.of(), List.of(), iconTints(paint)));
        }
    }

    // ========================================================================
    // ICON-TINT
    // ========================================================================

    /** Ein Tint je {@link PaintSlot} in Slot-Reihenfolge: die Farbe über den Kanal des Slots
     *  oder der Standard-Tint, wenn der Slot unlackiert ist. */
    public static List<Integer> iconTints(DronePaint paint) {
        // One entry per slot in ordinal order, so the tint index equals the slot ordinal.
        // ICON_DEFAULT_TINTS must therefore have an entry for every slot.
        List<Integer> tints = new ArrayList<>(PaintSlot.COUNT);
        for (PaintSlot slot : PaintSlot.values()) {
            OptionalInt color = paint.color(slot);
            tints.add(color.isPresent()
                    ? slot.channel().tint(color.getAsInt())
                    : ICON_DEFAULT_TINTS[slot.ordinal()]);
        }
        // The returned list is immutable.
        return List.copyOf(tints);
    }
}
