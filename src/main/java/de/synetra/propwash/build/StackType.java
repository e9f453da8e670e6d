/*
 * Describes one stack (flight controller and ESC) as a PartInfo whose values are copied once from
 * a StackDefinition when it is built. The four constants load their built-in definitions and
 * register with PartIndex while the class initializes, and the static lookups read from PartIndex.
 * Whether a stack fits a frame is decided by checking this stack's mount size against the frame's
 * stack mounts, with the creative stack as the exception.
 */
package de.synetra.propwash.build;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.part.StackDefinition;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Stacks (Flugsteuerung und ESC); die Werte stammen aus den Teiledefinitionen.
 */
public final class StackType implements PartInfo {
    public static final StackType AIO_WHOOP = builtin("aio_whoop");
    public static final StackType AIO_20 = builtin("aio_20");
    public static final StackType STACK_30 = builtin("stack_30");
    /** Kreativ-Stack, passt in jeden Rahmen. */
    public static final StackType CREATIVE_FC = builtin("creative_fc");

    private final StackDefinition definition;
    private final String name;
    private final boolean missing;
    private final String key;

    private final double massGrams;
    /**
     * Mount size derived from the definition through MountSize.Stack.of; fits checks it against
     * the frame's stackMounts.
     */
    public final MountSize.Stack mount;
    /** Dauerstrom je Motor in Ampere. */
    public final double escCurrentPerMotor;
    public final int minCells;
    public final int maxCells;

    StackType(StackDefinition definition, @Nullable String name) {
        this(definition, name, false);
    }

    /**
     * A missing stack is named MISSING regardless of the passed name. Otherwise a null name
     * becomes the upper-cased path, so stack_30 gives STACK_30.
     */
    StackType(StackDefinition definition, @Nullable String name, boolean missing) {
        this.definition = definition;
        this.missing = missing;
        this.name = missing ? "MISSING"
                : name != null ? name : definition.id().getPath().toUpperCase(Locale.ROOT);
        this.key = PartIndex.keyOf(definition.id());
        this.massGrams = definition.basics().massGrams();
        this.mount = MountSize.Stack.of(definition.mount());
        this.escCurrentPerMotor = definition.escContinuousAmps();
        this.minCells = definition.minCells();
        this.maxCells = definition.maxCells();
    }

    private static StackType builtin(String path) {
        var type = new StackType(BuiltinParts.load(PartKind.STACK, path, StackDefinition.class), null);
        PartIndex.addBuiltin(type);
        return type;
    }

    /** Alle Stacks aus dem {@link PartIndex}. */
    public static StackType[] values() {
        return PartIndex.typed(PartKind.STACK).toArray(new StackType[0]);
    }

    public static List<StackType> all() {
        return PartIndex.typed(PartKind.STACK);
    }

    public static Optional<StackType> byId(Identifier id) {
        return PartIndex.byId(StackType.class, id);
    }

    public static Optional<StackType> byKey(String key) {
        return PartIndex.byKey(StackType.class, key);
    }

    /** Ob das der Kreativ-Stack ist. */
    public boolean creative() {
        // Identity comparison with the constant: only the very instance built for CREATIVE_FC
        // counts, not another StackType with the same id.
        return this == CREATIVE_FC;
    }

    /** Ob dieser Stack in diesen Rahmen passt. Der Kreativ-Stack passt immer. */
    public boolean fits(FrameType frame) {
        // The creative check runs first and short-circuits, so the creative stack fits even a
        // frame whose stackMounts lack its mount. Every other stack needs its mount to be
        // contained in that collection.
        return creative() || frame.stackMounts.contains(mount);
    }

    @Override
    public StackDefinition definition() {
        return definition;
    }

    @Override
    public Identifier id() {
        return definition.id();
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean missing() {
        return missing;
    }

    @Override
    public double massGrams() {
        return massGrams;
    }

    @Override
    public String toString() {
        return name;
    }
}
