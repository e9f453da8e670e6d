/*
 * Maps workbench slot indices to part categories. Frame is at 0 and stack at 1, motors start at 2,
 * props at 6, video is at 10 and battery at 11, followed by one accessory slot per AccessoryMount.
 * check turns a slot list into a Check. Parts a slot won't accept count as missing for required
 * categories, and differing parts within one category count as mixed. Only a list with neither
 * produces a DroneBuild. layout does the reverse, reading a build into slot order, and affectedBy
 * names the categories involved in a build issue.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.build.Accessories;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.core.PartCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Slot-Raster der Werkbank: feste Indizes je Teilekategorie, dahinter ein
 * Zubehör-Slot je Aufhängepunkt.
 */
public final class BuildSlots {

    public static final int FRAME = 0;
    public static final int STACK = 1;
    // Motor-Slots ab diesem Index
    public static final int MOTOR = 2;
    // Propeller-Slots ab diesem Index
    public static final int PROP = 6;
    public static final int VIDEO = 10;
    public static final int BATTERY = 11;
    public static final int ACCESSORY = 12;

    /**
     * This equals ACCESSORY: every slot before the accessory block.
     */
    public static final int REQUIRED_COUNT = 12;

    /** Gesamtzahl der Slots einschließlich der Zubehör-Slots. */
    public static final int COUNT = ACCESSORY + AccessoryMount.values().length;

    /**
     * The slot-to-category table is filled from each category's first slot and slotCount, so the
     * ranges must cover every index exactly once, or categoryOf returns null for the gap.
     */
    private static final PartCategory[] CATEGORY_BY_SLOT = new PartCategory[COUNT];

    static {
        for (PartCategory category : PartCategory.values()) {
            int first = firstSlot(category);
            for (int slot = 0; slot < category.slotCount(); slot++) {
                CATEGORY_BY_SLOT[first + slot] = category;
            }
        }
    }

    private BuildSlots() {
    }

    /** Erster Werkbank-Slot einer Kategorie. */
    public static int firstSlot(PartCategory category) {
        // The switch has a case for every enum constant, so adding a category without a case here
        // will not compile.
        return switch (category) {
            case FRAME -> FRAME;
            case STACK -> STACK;
            case MOTOR -> MOTOR;
            case PROP -> PROP;
            case VIDEO -> VIDEO;
            case BATTERY -> BATTERY;
            case ACCESSORY -> ACCESSORY;
        };
    }

    public static PartCategory categoryOf(int slot) {
        // Invalid indices fail fast instead of reading past the table.
        if (slot < 0 || slot >= COUNT) throw new IndexOutOfBoundsException("Werkbank-Slot " + slot);
        return CATEGORY_BY_SLOT[slot];
    }

    /** Position innerhalb der Kategorie. */
    public static int positionInCategory(int slot) {
        // For example, slot 8 is in PROP, which starts at 6, so its position is 2.
        return slot - firstSlot(categoryOf(slot));
    }

    /** Slot eines Zubehör-Aufhängepunkts, festgelegt durch den Enum-Index des Mounts. */
    public static int accessorySlot(AccessoryMount mount) {
        // The slot follows the enum order, so reordering AccessoryMount shifts accessory slots.
        return ACCESSORY + mount.ordinal();
    }

    /** {@code empty} für nicht-Zubehör-Slots. */
    public static Optional<AccessoryMount> mountOf(int slot) {
        if (categoryOf(slot) != PartCategory.ACCESSORY) return Optional.empty();
        // For an accessory slot, its position in the category is also the mount's ordinal.
        return Optional.of(AccessoryMount.values()[positionInCategory(slot)]);
    }

    /** Einbauplätze für ein Teil: Systemteile nehmen alle ihrer Kategorie, Zubehör genau einen. */
    public static int[] slotsFor(PartInfo part) {
        PartCategory category = PartCategory.of(part);
        // An accessory gets exactly one slot, chosen by its own mount.
        if (part instanceof AccessoryType accessory) return new int[] {accessorySlot(accessory.mount)};

        int first = firstSlot(category);
        int[] slots = new int[category.slotCount()];
        for (int i = 0; i < slots.length; i++) slots[i] = first + i;
        return slots;
    }

    /** Passt {@code part} in {@code slot}: korrekte Kategorie und kompatibler Zubehör-Mount. */
    public static boolean accepts(int slot, @Nullable PartInfo part) {
        // null and parts of the wrong class are rejected, and accessories must also fit the slot's
        // mount.
        if (part == null || !categoryOf(slot).partClass().isInstance(part)) return false;
        if (part instanceof AccessoryType accessory) {
            return mountOf(slot).map(accessory::fits).orElse(false);
        }
        return true;
    }

    /**
     * Slot-Belegung eines Builds, in der Reihenfolge der Werkbank-Slots.
     */
    public static List<@Nullable PartInfo> layout(DroneBuild build) {
        // Each slot reads the build's part for its category at its position within that category.
        List<@Nullable PartInfo> slots = new ArrayList<>(COUNT);
        for (int slot = 0; slot < COUNT; slot++) {
            slots.add(categoryOf(slot).get(build, positionInCategory(slot)));
        }
        return Collections.unmodifiableList(slots);
    }

    /** Prüft eine Slot-Belegung auf fehlende und gemischte Kategorien und baut daraus ggf. den Build. */
    public static Check check(List<? extends @Nullable PartInfo> slots) {
        // A list of the wrong length is a programming error, not an empty workbench.
        if (slots.size() != COUNT) {
            throw new IllegalArgumentException("Erwartet " + COUNT + " Slots, bekommen " + slots.size());
        }

        EnumSet<PartCategory> missing = EnumSet.noneOf(PartCategory.class);
        EnumSet<PartCategory> mixed = EnumSet.noneOf(PartCategory.class);
        PartInfo[] chosen = new PartInfo[PartCategory.values().length];
        Accessories accessories = Accessories.NONE;
        int filled = 0;

        for (int slot = 0; slot < COUNT; slot++) {
            PartCategory category = categoryOf(slot);
            PartInfo part = slots.get(slot);

            // A rejected part is treated like an empty slot, and categories marked optional never
            // count as missing.
            if (!accepts(slot, part)) {
                if (!category.optional()) missing.add(category);
                continue;
            }

            // filledSlots counts accepted parts only.
            filled++;
            if (part instanceof AccessoryType accessory) {
                accessories = accessories.with(accessory);
            } else {
                // The first part seen fixes the category, and any different instance marks it
                // mixed. For example, motors A, A, B, A mark MOTOR mixed while A stays chosen.
                PartInfo previous = chosen[category.ordinal()];
                if (previous == null) {
                    chosen[category.ordinal()] = part;
                } else if (previous != part) {
                    mixed.add(category);
                }
            }
        }

        // nur eine vollständige, einheitliche Belegung ergibt einen Build
        DroneBuild buildable = null;
        // The casts hold because accepts checked each part against its category's partClass.
        if (missing.isEmpty() && mixed.isEmpty()) {
            buildable = new DroneBuild(
                    (FrameType) chosen[PartCategory.FRAME.ordinal()],
                    (StackType) chosen[PartCategory.STACK.ordinal()],
                    (MotorType) chosen[PartCategory.MOTOR.ordinal()],
                    (PropType) chosen[PartCategory.PROP.ordinal()],
                    (VideoType) chosen[PartCategory.VIDEO.ordinal()],
                    (BatteryType) chosen[PartCategory.BATTERY.ordinal()],
                    accessories);
        }

        // The sets are copied into unmodifiable sets so the result cannot be changed through them.
        return new Check(Optional.ofNullable(buildable), Set.copyOf(missing), Set.copyOf(mixed), filled);
    }

    public static Check check(@Nullable PartInfo... slots) {
        // This is the varargs form of check; the length rule is the same, so exactly COUNT entries
        // are needed.
        return check(Arrays.asList(slots));
    }

    /**
     * Kategorien, deren Slots zu {@code issue} beitragen. {@code MISSING_PART}
     * lässt sich keinem einzelnen Slot zuordnen und ergibt ein leeres Set.
     */
    public static Set<PartCategory> affectedBy(DroneBuild.Issue issue) {
        // The switch covers every issue, so a new issue must be mapped here before this compiles.
        return switch (issue) {
            case MOTOR_MOUNT -> EnumSet.of(PartCategory.FRAME, PartCategory.MOTOR);
            case STACK_MOUNT -> EnumSet.of(PartCategory.FRAME, PartCategory.STACK);
            case PROP_TOO_LARGE, PROP_TOO_SMALL -> EnumSet.of(PartCategory.FRAME, PartCategory.PROP);
            case BATTERY_FRAME, BATTERY_UNDERSIZED
                    -> EnumSet.of(PartCategory.FRAME, PartCategory.BATTERY);
            case ACCESSORY_MOUNT -> EnumSet.of(PartCategory.FRAME, PartCategory.ACCESSORY);
            case MOTOR_UNDERVOLTAGE, MOTOR_OVERVOLTAGE
                    -> EnumSet.of(PartCategory.MOTOR, PartCategory.BATTERY);
            case ESC_UNDERSIZED -> EnumSet.of(PartCategory.STACK, PartCategory.MOTOR);
            case STACK_VOLTAGE -> EnumSet.of(PartCategory.STACK, PartCategory.BATTERY);
            case BATTERY_WEAK -> EnumSet.of(PartCategory.BATTERY, PartCategory.MOTOR);
            case PROP_MOUNT -> EnumSet.of(PartCategory.MOTOR, PartCategory.PROP);
            case MISSING_PART -> EnumSet.noneOf(PartCategory.class);
        };
    }

    /** Ergebnis von {@link #check(List)}. */
    public record Check(
            Optional<DroneBuild> build,
            Set<PartCategory> missing,
            Set<PartCategory> mixed,
            int filledSlots) {

        /**
         * complete means the slots formed a build, even if that build has compatibility issues.
         */
        public boolean complete() {
            return build.isPresent();
        }

        public boolean empty() {
            return filledSlots == 0;
        }

        /** Vollständig und baubar. */
        public boolean buildable() {
            // This delegates to the build's own compatibility check and is false whenever the
            // slots formed no build.
            return build.map(DroneBuild::buildable).orElse(false);
        }

        /** Vollständig und baubar nach der gegebenen Kompatibilitätsregel. */
        public boolean buildable(PartCompatibility rule) {
            return build.map(build -> build.buildable(rule)).orElse(false);
        }
    }
}
