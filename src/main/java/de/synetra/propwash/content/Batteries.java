package de.synetra.propwash.content;

import de.synetra.propwash.api.part.CellChemistry;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.core.CoreComponents;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * Ladezustand wiederaufladbarer Akkus (Itemstack-Komponente {@link CoreComponents#BATTERY_CHARGE}
 * als Anteil 0…1): Auslesen, Schreiben, Anzeige — und die Leerlaufspannung der Zellen aus der
 * Chemie.
 */
public final class Batteries {
    /** Volle Ladung als Anteil. */
    public static final float FULL = 1.0F;

    /** Von diesem Anteil an gilt ein Akku als voll geladen. */
    public static final float FULL_THRESHOLD = 0.999F;
    /** Feinheit der gespeicherten Ladung: 0,1 % pro Schritt. */
    public static final int CHARGE_STEPS = 1000;

    private Batteries() {}

    /** Akzentfarbe (RGB) des Typs — Beschriftungsstreifen am Pack. */
    public static int packColor(final BatteryType type) {
        // Used when the definition gives no accent colour.
        return type.definition().basics().visual().accentRgb().orElse(0x2F6FD6);
    }

    /** Der Akkutyp der Zelle, {@code empty}, wenn der Stack kein Akku ist. */
    public static Optional<BatteryType> typeOf(final ItemStack stack) {
        return DroneAssembly.part(stack)
                .filter(BatteryType.class::isInstance)
                .map(BatteryType.class::cast);
    }

    public static boolean isBattery(final ItemStack stack) {
        return typeOf(stack).isPresent();
    }

    /** Ladung des Akkus (0 leer … 1 voll); unbeschriebene Akkus gelten als voll. */
    public static float charge(final ItemStack stack) {
        final Float stored = stack.get(CoreComponents.BATTERY_CHARGE.get());
        // A missing component counts as full, so a pack without stored charge reads 1.0.
        return clamp(stored == null ? FULL : stored);
    }

    /** Frischer, {@code charge} geladener Akku. */
    public static ItemStack stackOf(final BatteryType type, final float charge) {
        final ItemStack stack = ContentItems.stack(type);
        // An empty stack means no item exists for the type, and no charge is written.
        if (!stack.isEmpty()) {
            storeCharge(stack, charge);
        }
        return stack;
    }

    /** Schreibt die (beschnittene, gerundete) Ladung in den Stack. */
    public static void storeCharge(final ItemStack stack, final float charge) {
        stack.set(CoreComponents.BATTERY_CHARGE.get(), quantize(charge));
    }

    public static float clamp(final float charge) {
        // Math.max/min would pass NaN through, so NaN is mapped to empty explicitly.
        if (Float.isNaN(charge)) {
            return 0F;
        }
        return Math.max(0F, Math.min(FULL, charge));
    }

    /**
     * Beschneiden UND auf die {@link #CHARGE_STEPS}-Gitterpunkte runden; ab
     * {@link #FULL_THRESHOLD} gilt die Ladung als voll.
     */
    public static float quantize(final float charge) {
        final float clamped = clamp(charge);
        // Any value at 0.999 or above becomes exactly 1.0.
        if (clamped >= FULL_THRESHOLD) {
            return FULL;
        }
        // Example: 0.4567 → round(456.7) = 457 → 0.457.
        return Math.round(clamped * CHARGE_STEPS) / (float) CHARGE_STEPS;
    }

    /** {@code true}, sobald der Anteil die Vollmarge erreicht. */
    public static boolean isFull(final float charge) {
        return quantize(charge) >= FULL;
    }

    /**
     * Leerlaufspannung (V) des Akkus an diesem Ladeanteil — nach der Ladekurve der Chemie.
     */
    public static double openCircuitVoltage(final BatteryType type, final float charge) {
        final BatteryType.Chemistry chemistry = type.chemistry;
        // Example: 4 cells, 3.0 V empty, 4.2 V full, shape 0.5 → 4 × (3.0 + 1.2 × 0.5) = 14.4 V.
        return type.cells * (chemistry.emptyCellVoltage
                + (chemistry.fullCellVoltage - chemistry.emptyCellVoltage) * shape(chemistry, clamp(charge)));
    }

    /** Form 0…1 der Ladekurve ({@code ocv_shape}) am Anteil {@code f}, linear interpoliert. */
    static double shape(final BatteryType.Chemistry chemistry, final float f) {
        final List<Double> curve = chemistry.definition().ocvShape();
        final List<Double> soc = CellChemistry.SOC_GRID;
        int i = 1;
        // Finds the first grid index i ≥ 1 with f ≤ soc[i], capped at the last index. This relies
        // on SOC_GRID being ascending, having at least two points, and matching the curve in
        // length.
        while (i < soc.size() - 1 && f > soc.get(i)) {
            i++;
        }
        // Example: grid 0, 0.5, 1 and curve 0, 0.6, 1 with f = 0.75 → i = 2, t = 0.5, shape 0.8.
        final double t = (f - soc.get(i - 1)) / (soc.get(i) - soc.get(i - 1));
        return curve.get(i - 1) + (curve.get(i) - curve.get(i - 1)) * t;
    }

    /** Prozent zum Anzeigen. */
    public static int percent(final float charge) {
        // Rounds to the nearest percent, so 0.996 shows 100.
        return Math.round(clamp(charge) * 100F);
    }

    /** Balkenfarbe der Ladeanzeige: grün über 50 %, gelb über 20 %, sonst rot. */
    public static int barColor(final float charge) {
        final float c = clamp(charge);
        // Both thresholds are strict: exactly 0.5 is yellow and exactly 0.2 is red.
        if (c > 0.5F) {
            return 0x55FF55;
        }
        if (c > 0.2F) {
            return 0xFFFF55;
        }
        return 0xFF5555;
    }
}
