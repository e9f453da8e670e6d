package de.synetra.propwash.build;

import de.synetra.propwash.api.part.AccessorySlot;
import de.synetra.propwash.api.part.AnchorSpec;
import de.synetra.propwash.api.part.BatteryFitRule;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.PartKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Ein Rahmen über die gemeinsame Teile-Schnittstelle ({@link PartInfo}).
 *
 * <p>Der Rahmen legt Radstand, Propellergrößen, die Schraubenraster für Motor und Stack,
 * die Aero-Werte, die Akkuregeln und die Plätze für Zubehör ({@link #accessoryMounts}) fest.
 */
public final class FrameType implements PartInfo {

    // Die mitgelieferten Rahmen; jeder wird beim Laden im Index eingetragen.
    public static final FrameType WHOOP_65 = builtin("whoop_65");
    /**
     * The built-in frames are loaded and registered in declaration order while the class
     * initializes. If loading one of them throws, the whole class fails to initialize.
     */
    public static final FrameType CINEWHOOP_3 = builtin("cinewhoop_3");
    public static final FrameType FREESTYLE_5 = builtin("freestyle_5");
    public static final FrameType RACE_5 = builtin("race_5");
    /** Mitgelieferter 7-Zoll-Langstreckenrahmen. */
    public static final FrameType LONG_RANGE_7 = builtin("long_range_7");

    private final FrameDefinition definition;
    /**
     * Anzeigename: {@code "MISSING"} für einen Platzhalter, sonst der übergebene Name oder,
     * falls keiner da ist, der Id-Pfad in Großbuchstaben.
     */
    private final String name;
    /** Wahr nur für einen Platzhalter-Rahmen. */
    private final boolean missing;
    private final String key;

    /** Radstand in Millimetern. */
    public final int wheelbaseMm;
    private final double massGrams;
    /** Kanalrahmen mit Ducts um die Propeller. */
    public final boolean ducted;
    /** Kleinster / größter passender Propellerdurchmesser in Millimetern. */
    public final int minPropMm;
    public final int maxPropMm;
    /** Schraubenraster für Motoren und Stacks. */
    public final Set<MountSize.Motor> motorMounts;
    public final Set<MountSize.Stack> stackMounts;
    /** Stirnfläche in Quadratmetern und Luftwiderstandsbeiwert. */
    public final double frontalAreaM2;
    public final double dragCoefficient;
    /** Crash-Beständigkeit des Rahmens. */
    public final double impactTolerance;
    /** Wo Zubehör am Rahmen sitzen darf. */
    public final Set<AccessoryMount> accessoryMounts;
    private final BatteryFit.Rule batteryFitRule;
    private final Map<AccessoryMount, AccessoryAnchor> accessoryAnchors;

    /** Konstruktor fürs gelesene Datenobjekt eines regulären Rahmens. */
    FrameType(FrameDefinition definition, @Nullable String name) {
        this(definition, name, false);
    }

    FrameType(FrameDefinition definition, @Nullable String name, boolean missing) {
        this.definition = definition;
        this.missing = missing;
        // The placeholder flag wins over a given name. Upper-casing uses Locale.ROOT so the
        // fallback name does not depend on the default locale, e.g. "freestyle_5" becomes
        // "FREESTYLE_5".
        this.name = missing ? "MISSING"
                : name != null ? name : definition.id().getPath().toUpperCase(Locale.ROOT);
        this.key = PartIndex.keyOf(definition.id());
        this.wheelbaseMm = definition.wheelbaseMm();
        this.massGrams = definition.basics().massGrams();
        this.ducted = definition.ducted();
        this.minPropMm = definition.minPropMm();
        this.maxPropMm = definition.maxPropMm();
        // The LinkedHashSet keeps the order from the definition and drops repeated ids, since
        // MountSize returns one shared instance per id. Callers only get a read-only view.
        this.motorMounts = Collections.unmodifiableSet(
                new LinkedHashSet<>(MountSize.motors(definition.motorMounts())));
        this.stackMounts = Collections.unmodifiableSet(
                new LinkedHashSet<>(MountSize.stacks(definition.stackMounts())));
        this.frontalAreaM2 = definition.aero().frontalAreaM2();
        this.dragCoefficient = definition.aero().dragCoefficient();
        this.impactTolerance = definition.impactTolerance();
        // The EnumSet collapses duplicates and iterates in enum declaration order, not in the
        // order the definition lists the slots.
        EnumSet<AccessoryMount> mounts = EnumSet.noneOf(AccessoryMount.class);
        for (AccessorySlot slot : definition.accessoryMounts()) {
            mounts.add(AccessoryMount.of(slot));
        }
        this.accessoryMounts = Collections.unmodifiableSet(mounts);
        BatteryFitRule fit = definition.batteryFit();
        // The read rule is copied into the build's own BatteryFit.Rule once, so later calls need
        // no conversion.
        this.batteryFitRule = new BatteryFit.Rule(fit.minCells(), fit.maxCells(),
                fit.maxMassGrams(), fit.preferredMinCells(), fit.preferredMinCapacityMah());
        // Anchors are read separately from accessoryMounts. Nothing here checks that each listed
        // mount has an anchor, so accessoryAnchor can be empty even for a mount the frame allows.
        EnumMap<AccessoryMount, AccessoryAnchor> anchors =
                new EnumMap<>(AccessoryMount.class);
        for (Map.Entry<AccessorySlot, AnchorSpec> entry :
                definition.geometry().accessoryAnchors().entrySet()) {
            AnchorSpec spec = entry.getValue();
            anchors.put(AccessoryMount.of(entry.getKey()),
                    new AccessoryAnchor(spec.x(), spec.y(), spec.z(),
                            spec.tiltDeg(), spec.lengthMm()));
        }
        this.accessoryAnchors = Collections.unmodifiableMap(anchors);
    }

    /** Lädt den mitgelieferten Rahmen und trägt ihn ein. */
    private static FrameType builtin(String path) {
        FrameType frame = new FrameType(
                BuiltinParts.load(PartKind.FRAME, path, FrameDefinition.class), null);
        PartIndex.addBuiltin(frame);
        return frame;
    }

    /** Alle bekannten Rahmen als Array. */
    public static FrameType[] values() { return PartIndex.typed(PartKind.FRAME).toArray(new FrameType[0]); }

    /** Alle bekannten Rahmen als Liste aus dem Index. */
    public static List<FrameType> all() { return PartIndex.typed(PartKind.FRAME); }

    /** Den Rahmen zu einer Id, sonst leer. */
    public static Optional<FrameType> byId(Identifier id) { return PartIndex.byId(FrameType.class, id); }

    /** Den Rahmen zu einem Schlüssel, sonst leer. */
    public static Optional<FrameType> byKey(String key) { return PartIndex.byKey(FrameType.class, key); }

    /** Armlänge in Metern (halber Radstand). */
    public double armLengthMeters() { return wheelbaseMm / 2000.0; }

    /** Die gelesenen Akkuregeln dieses Rahmens. */
    public BatteryFit.Rule batteryFitRule() { return batteryFitRule; }

    /** Anker eines Zubehör-Platzes, leer wenn der Rahmen ihn nicht hat. */
    public Optional<AccessoryAnchor> accessoryAnchor(AccessoryMount mount) {
        // A slot without an anchor entry maps to null, which becomes an empty Optional.
        return Optional.ofNullable(accessoryAnchors.get(mount));
    }

    /** Das gelesene Datenobjekt hinter diesem Rahmen. */
    @Override public FrameDefinition definition() { return definition; }

    @Override public Identifier id() { return definition.id(); }

    @Override public String key() { return key; }

    @Override public String name() { return name; }

    @Override public boolean missing() { return missing; }

    @Override public double massGrams() { return massGrams; }

    @Override public String toString() { return name; }
}
