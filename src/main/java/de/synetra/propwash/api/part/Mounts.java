/*
 * Holds the mount identifiers that parts compare to decide whether they fit, all built by one
 * helper in a fixed namespace, plus the rule for whether a propeller fits a motor.
 */
package de.synetra.propwash.api.part;

import net.minecraft.resources.Identifier;

/**
 * Konventionelle Passungs-Kennungen für Motor-, Stack- und Propeller-Halterungen.
 */
public final class Mounts {

    public static final Identifier MOTOR_M08 = id("m08");
    public static final Identifier MOTOR_M14 = id("m14");
    public static final Identifier MOTOR_M22 = id("m22");
    public static final Identifier MOTOR_M28 = id("m28");

    public static final Identifier STACK_WHOOP_AIO = id("whoop_aio");
    public static final Identifier STACK_S20 = id("s20");
    public static final Identifier STACK_S30 = id("s30");

    public static final Identifier PROP_UNIVERSAL = id("universal");

    private Mounts() {
    }

    /** Propeller passt bei gleicher Halterungs-Kennung oder, wenn eine Seite universell ist. */
    public static boolean propFits(Identifier motorPropMount, Identifier propMount) {
        // A universal identifier on either side fits anything; otherwise both identifiers must be
        // equal, so two different non-universal mounts never fit.
        return PROP_UNIVERSAL.equals(motorPropMount)
                || PROP_UNIVERSAL.equals(propMount)
                || motorPropMount.equals(propMount);
    }

    private static Identifier id(String path) {
        // Every constant shares the "propwash" namespace, so only the path tells mounts apart.
        return Identifier.fromNamespaceAndPath("propwash", path);
    }
}
