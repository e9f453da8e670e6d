package de.synetra.propwash.build;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.part.AccessoryDefinition;
import de.synetra.propwash.api.part.PartBasics;
import de.synetra.propwash.api.part.PartKind;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Zubehoerteil mit Pack-Identitaet, typisierten Tabellenwerten und Build-Ableitungen. */
public final class AccessoryType implements PartInfo {
    /** Abstand der oben montierten Box von der Grundplatte. */
    public static final double HINGE_CLEARANCE_MM = 5;

    public static final Identifier FLASHBACK_CAM_ID = Constants.id("action_cam_flashback");
    public static final String FLASHBACK_MOD_ID = "flashback";
    public static final Identifier GRIPPER_ID = Constants.id("gripper");

    /**
     * Each builtin is loaded and registered in PartIndex while this class initializes.
     */
    public static final AccessoryType LED_STRIP = builtin("led_strip");
    public static final AccessoryType ACTION_CAM_LIGHT = builtin("action_cam_light");
    public static final AccessoryType ACTION_CAM_HEAVY = builtin("action_cam_heavy");
    public static final AccessoryType ACTION_CAM_FLASHBACK = builtin("action_cam_flashback");
    public static final AccessoryType GRIPPER = builtin("gripper");

    private final AccessoryDefinition definition;
    private final String name;
    private final boolean missing;
    private final String key;

    public final AccessoryMount mount;
    private final double massGrams;
    public final double widthMm, heightMm, depthMm;
    public final double flightBatteryWatts; // Nennleistung bei aktivem Zubehoer
    public final double frontalAreaM2; // Vorderseite des Zubehoers, unskaliert
    public final int ledCount; // > 0 macht das Teil zum Licht

    @Nullable private final ActionCamSpec camera;
    private final double lensX;
    public final double lensLengthMm;

    @Nullable
    private final AccessoryType unladen; // non-null ⇒ DIES ist eine beladene Variante dieses Teils

    // Beladene Varianten je Nutzlast in Gramm, damit dieselbe Nutzlast dieselbe Instanz liefert.
    private final Map<Long, AccessoryType> ladenVariants = new ConcurrentHashMap<>();

    AccessoryType(AccessoryDefinition definition, @Nullable String displayName) {
        this(definition, displayName, false);
    }

    AccessoryType(AccessoryDefinition definition, @Nullable String displayName, boolean missing) {
        this(definition, displayName, missing, null);
    }

    private AccessoryType(AccessoryDefinition definition, @Nullable String displayName, boolean missing, @Nullable AccessoryType unladen) {
        this.unladen = unladen;
        this.definition = definition;
        this.missing = missing;
        // A missing part always shows "MISSING". Otherwise the name is displayName, or failing
        // that the upper-cased id path, e.g. "led_strip" becomes "LED_STRIP".
        this.name = missing ? "MISSING" : (displayName != null)
                ? displayName
                : definition.id().getPath().toUpperCase(Locale.ROOT);
        this.key = PartIndex.keyOf(definition.id());

        // The mount comes from the slot, so fits() is true for exactly one mount.
        this.mount = AccessoryMount.of(definition.slot());
        this.massGrams = definition.basics().massGrams();
        this.widthMm = definition.widthMm();
        this.heightMm = definition.heightMm();
        this.depthMm = definition.depthMm();
        this.flightBatteryWatts = definition.flightBatteryWatts();
        this.frontalAreaM2 = definition.frontalAreaM2();
        this.ledCount = definition.ledCount();
        this.camera = definition.actionCam().map(ActionCamSpec::of).orElse(null);
        this.lensX = definition.lensXMm();
        this.lensLengthMm = definition.lensLengthMm();
    }

    private static AccessoryType builtin(String path) {
        AccessoryType type = new AccessoryType(BuiltinParts.load(PartKind.ACCESSORY, path, AccessoryDefinition.class), null);
        PartIndex.addBuiltin(type);
        return type;
    }

    /** Alle bekannten Zubehoerteile. */
    public static AccessoryType[] values() { return PartIndex.typed(PartKind.ACCESSORY).toArray(new AccessoryType[0]); }

    public static List<AccessoryType> all() { return PartIndex.typed(PartKind.ACCESSORY); }

    public static Optional<AccessoryType> byId(Identifier id) { return PartIndex.byId(AccessoryType.class, id); }

    public static Optional<AccessoryType> byKey(String key) { return PartIndex.byKey(AccessoryType.class, key); }

    public boolean fits(AccessoryMount mount) { return this.mount == mount; }

    /** Erkannt ueber die stabile Registry-ID, nicht ueber Benutzertexte. */
    public boolean isGripper() { return GRIPPER_ID.equals(id()); }

    /** Ob dieses Zubehoer ohne Tilt gerade haengt. */
    public boolean hangsStraight() { return isGripper(); }

    /** Das unbeladene Teil hinter DIESEM Zubehoer - oder dieses selbst, wenn es nichts traegt. */
    public AccessoryType unladen() { return unladen == null ? this : unladen; }

    /** Die Nutzlast, die DIESES Zubehoer traegt - {@code 0} bei jedem Teil, das nichts haelt. */
    public double payloadGrams() {
        // Payload is the laden mass minus the base mass. Example: a 120 g part laden with 50
        // weighs 170 g and reports 50.
        return unladen == null ? 0 : massGrams - unladen.massGrams;
    }

    /**
     * DIESES Zubehoer MIT angehaengter Nutzlast in Gramm; die Nutzlast steckt in der Masse.
     * Gecacht - dieselbe Nutzlast liefert dieselbe Instanz.
     */
    public AccessoryType laden(long grams) {
        // Variants are always built from the unladen base, so loads do not stack.
        // laden(50).laden(30) weighs base + 30 g, not base + 80 g.
        AccessoryType base = unladen();
        // Zero or a negative load returns the base part itself.
        if (grams <= 0) {
            return base;
        }
        // The cache lives on the base, and computeIfAbsent creates at most one variant per gram
        // value, even when calls run concurrently.
        return base.ladenVariants.computeIfAbsent(grams, g -> {
            AccessoryDefinition def = base.definition;
            // Only the mass changes. Every other definition value is copied unchanged.
            AccessoryDefinition heavier = new AccessoryDefinition(
                    def.id(),
                    PartBasics.withMass(def.basics(), base.massGrams + g),
                    def.slot(),
                    def.widthMm(), def.heightMm(), def.depthMm(),
                    def.flightBatteryWatts(), def.frontalAreaM2(), def.ledCount(),
                    def.actionCam(), def.lensXMm(), def.lensLengthMm());
            // Passing the base as unladen makes payloadGrams() and unladen() work. The name and
            // missing flag are inherited, so the variant shows the same name as the base.
            return new AccessoryType(heavier, base.name, base.missing, base);
        });
    }

    /** Die Kamera - falls dies eine ist. */
    public Optional<ActionCamSpec> camera() { return Optional.ofNullable(camera); }

    public boolean isCamera() { return camera != null; }

    /** Die Action-Cam fuer Flashback-Aufnahmen - erkannt an ihrer stabilen ID. */
    public boolean isFlashbackCam() { return FLASHBACK_CAM_ID.equals(id()); }

    /** Leuchtet es? */
    public boolean isLight() { return ledCount > 0; }

    public double[] boxMinMm() {
        return switch (mount) {
            // TOP starts HINGE_CLEARANCE_MM above the plate, BOTTOM hangs below y 0, and FRONT
            // extends toward negative z. Example: height 20 on TOP spans y 5 to 25.
            case TOP -> new double[] { -widthMm / 2, HINGE_CLEARANCE_MM, -depthMm / 2 };
            case BOTTOM -> new double[] { -widthMm / 2, -heightMm, -depthMm / 2 };
            case FRONT -> new double[] { -widthMm / 2, -heightMm, -depthMm };
        };
    }

    public double[] boxMaxMm() {
        return switch (mount) {
            case TOP -> new double[] { widthMm / 2, HINGE_CLEARANCE_MM + heightMm, depthMm / 2 };
            case BOTTOM -> new double[] { widthMm / 2, 0, depthMm / 2 };
            case FRONT -> new double[] { widthMm / 2, 0, 0 };
        };
    }

    public double[] centerMm() {
        var min = boxMinMm();
        var max = boxMaxMm();
        return new double[] {
                (min[0] + max[0]) / 2,
                (min[1] + max[1]) / 2,
                (min[2] + max[2]) / 2
        };
    }

    /** Position der Linse vor der Kamerabox; ohne Kamera die Boxmitte. */
    public double[] lensMm() {
        if (!isCamera()) {
            return centerMm();
        }
        // The lens sits at the box's mid height, lensLengthMm in front of the box's front face.
        return new double[] { lensX, centerMm()[1], boxMinMm()[2] - lensLengthMm };
    }

    /** Mittelpunkt der {@code index}-ten LED bei gegebener Streifenlaenge. */
    public double[] ledMm(int index, double stripLengthMm) {
        // A ledCount of 0 is treated as 1 so the division stays valid. The index is not checked
        // against the count. Example: length 100 with 4 LEDs gives pitch 25 and centers at -37.5,
        // -12.5, 12.5 and 37.5.
        int leds = Math.max(1, ledCount);
        double pitch = stripLengthMm / leds;
        return new double[] {
                -stripLengthMm / 2 + pitch * (index + 0.5),
                -heightMm,
                0
        };
    }

    @Override public AccessoryDefinition definition() { return definition; }
    @Override public Identifier id() { return definition.id(); }
    @Override public String key() { return key; }
    @Override public String name() { return name; }
    @Override public boolean missing() { return missing; }
    @Override public double massGrams() { return massGrams; }
    @Override public String toString() { return name; }
}
