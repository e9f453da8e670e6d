package de.synetra.propwash.core;

import com.mojang.serialization.Codec;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/**
 * Slot category of a drone build, with one part type, registry kind and slot
 * counts per category.
 */
public enum PartCategory {

    /** Frame. */
    FRAME("frame", FrameType.class, PartKind.FRAME, 1, 1),
    /** Stack. */
    STACK("stack", StackType.class, PartKind.STACK, 1, 1),
    /** Motor. */
    MOTOR("motor", MotorType.class, PartKind.MOTOR, 4, 4),
    /** Propeller. */
    PROP("prop", PropType.class, PartKind.PROP, 4, 4),
    /** Video. */
    VIDEO("video", VideoType.class, PartKind.VIDEO, 1, 1),
    /** Battery. */
    BATTERY("battery", BatteryType.class, PartKind.BATTERY, 1, 1),
    /** Accessory. */
    ACCESSORY("accessory", AccessoryType.class, PartKind.ACCESSORY, 0, AccessoryMount.values().length);

    /** Codec by category key. */
    public static final Codec<PartCategory> CODEC =
            Codec.stringResolver(PartCategory::key, key -> byKey(key).orElse(null));

    /** Stream codec for wire payloads. */
    public static final StreamCodec<ByteBuf, PartCategory> STREAM_CODEC =
            ByteBufCodecs.idMapper(i -> values()[i], Enum::ordinal);

    /**
     * toUnmodifiableMap throws on a duplicate key, so two categories sharing a key fail class
     * initialisation. The keys are lower case, matching the lower-casing in byKey.
     */
    private static final Map<String, PartCategory> BY_KEY =
            Arrays.stream(values()).collect(Collectors.toUnmodifiableMap(PartCategory::key, Function.identity()));

    private final String key;
    private final Class<? extends PartInfo> partClass;
    private final PartKind kind;
    /**
     * Zero only for ACCESSORY, which makes it the one optional() category.
     */
    private final int requiredCount;
    private final int slotCount;

    PartCategory(String key, Class<? extends PartInfo> partClass, PartKind kind,
                 int requiredCount, int slotCount) {
        this.key = key;
        this.partClass = partClass;
        this.kind = kind;
        this.requiredCount = requiredCount;
        this.slotCount = slotCount;
    }

    /**
     * Stable, lower-case key of the category.
     *
     * @return stable key
     */
    public String key() {
        return key;
    }

    /**
     * Part type of the category.
     *
     * @return part type of the category
     */
    public Class<? extends PartInfo> partClass() {
        return partClass;
    }

    /**
     * Registry kind parts of the category are filed under.
     *
     * @return registry kind
     */
    public PartKind kind() {
        return kind;
    }

    /**
     * All parts of the category.
     *
     * @return all parts of the category
     */
    public List<PartInfo> parts() {
        // Read from the part index on every call.
        return PartIndex.all(kind);
    }

    /**
     * Number of parts a complete build needs in this category.
     *
     * @return required copies
     */
    public int requiredCount() {
        return requiredCount;
    }

    /**
     * Number of parts a build may carry in this category.
     *
     * @return maximum copies
     */
    public int slotCount() {
        return slotCount;
    }

    /**
     * Whether the category may be left empty.
     *
     * @return true when no part of this category is required
     */
    public boolean optional() {
        return requiredCount == 0;
    }

    /**
     * Resolves a part of the category by key.
     *
     * @param partKey stable part key
     * @return the part, or empty when the key is unknown or of another kind
     */
    public Optional<PartInfo> resolve(String partKey) {
        // The class filter makes a key from another category resolve to empty.
        return PartIndex.byKey(partKey).filter(partClass::isInstance);
    }

    /**
     * Part of this category that is mounted in the build; for accessories the
     * first one.
     *
     * @param build build to read
     * @return the mounted part, or null when the category is empty
     */
    public @Nullable PartInfo get(DroneBuild build) {
        // MOTOR and PROP have four slots, but the build stores one part for each, so that part
        // stands for all of them.
        return switch (this) {
            case FRAME -> build.frame();
            case STACK -> build.stack();
            case MOTOR -> build.motor();
            case PROP -> build.prop();
            case VIDEO -> build.video();
            case BATTERY -> build.battery();
            case ACCESSORY -> build.accessories().list().isEmpty()
                    ? null : build.accessories().list().getFirst();
        };
    }

    /**
     * Part of this category that is mounted at the given slot position.
     *
     * @param build    build to read
     * @param position slot position, {@code < slotCount()}
     * @return the mounted part, or null when the slot is empty
     * @throws IndexOutOfBoundsException when the position is out of range
     */
    public @Nullable PartInfo get(DroneBuild build, int position) {
        // For MOTOR and PROP, positions 1 to 3 are valid and return the same part as position 0.
        if (position < 0 || position >= slotCount) {
            throw new IndexOutOfBoundsException(key + " hat keinen Platz " + position);
        }
        if (this == ACCESSORY) {
            // Accessory positions are AccessoryMount ordinals, so reordering that enum changes
            // which mount a position means.
            return build.accessories().at(AccessoryMount.values()[position]).orElse(null);
        }
        return get(build);
    }

    /**
     * {@code build} with the part placed in its category.
     *
     * @param build build to extend
     * @param part part of this category
     * @return the extended build
     */
    public DroneBuild with(DroneBuild build, PartInfo part) {
        // Checked before the switch so that the casts below cannot fail.
        if (!partClass.isInstance(part)) {
            throw new IllegalArgumentException(part + " gehört nicht zur Kategorie " + this);
        }
        return switch (this) {
            case FRAME -> new DroneBuild((FrameType) part, build.stack(), build.motor(), build.prop(),
                    build.video(), build.battery(), build.accessories(), build.creative());
            case STACK -> new DroneBuild(build.frame(), (StackType) part, build.motor(), build.prop(),
                    build.video(), build.battery(), build.accessories(), build.creative());
            case MOTOR -> new DroneBuild(build.frame(), build.stack(), (MotorType) part, build.prop(),
                    build.video(), build.battery(), build.accessories(), build.creative());
            case PROP -> new DroneBuild(build.frame(), build.stack(), build.motor(), (PropType) part,
                    build.video(), build.battery(), build.accessories(), build.creative());
            case VIDEO -> new DroneBuild(build.frame(), build.stack(), build.motor(), build.prop(),
                    (VideoType) part, build.battery(), build.accessories(), build.creative());
            // Battery and accessory go through the build's own methods; the other categories
            // rebuild with every other component copied.
            case BATTERY -> build.withBattery((BatteryType) part);
            case ACCESSORY -> build.withAccessory((AccessoryType) part);
        };
    }

    /** Translation key of the category's name. */
    public String translationKey() {
        return "propwash.part_category." + key;
    }

    /**
     * Category by its stable key.
     *
     * @param key stable key, any case
     * @return the category, or empty for unknown keys
     */
    public static Optional<PartCategory> byKey(String key) {
        // Locale.ROOT keeps lower-casing independent of the default locale. A null key throws
        // NullPointerException.
        return Optional.ofNullable(BY_KEY.get(key.toLowerCase(Locale.ROOT)));
    }

    /**
     * Category of a part.
     *
     * @param part part of a known category
     * @return its category
     */
    public static PartCategory of(PartInfo part) {
        // The switch has no default, so it compiles only while these cases cover every PartInfo
        // subtype. A new part type must be added here, and a null part throws
        // NullPointerException.
        return switch (part) {
            case FrameType f -> FRAME;
            case StackType s -> STACK;
            case MotorType m -> MOTOR;
            case PropType p -> PROP;
            case VideoType v -> VIDEO;
            case BatteryType b -> BATTERY;
            case AccessoryType a -> ACCESSORY;
        };
    }

    /**
     * Part category under which a {@link PartKind registry kind} is filed.
     *
     * @param kind registry kind
     * @return the corresponding part category
     */
    public static PartCategory of(PartKind kind) {
        // Exhaustive over PartKind without a default, so a new kind fails compilation until it is
        // mapped.
        return switch (kind) {
            case FRAME -> FRAME;
            case STACK -> STACK;
            case MOTOR -> MOTOR;
            case PROP -> PROP;
            case VIDEO -> VIDEO;
            case BATTERY -> BATTERY;
            case ACCESSORY -> ACCESSORY;
        };
    }
}
