package de.synetra.propwash.interact;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;

import java.util.Optional;

/**
 * Cargo as mass: a gripper's payload is folded into the build by swapping in a gripper laden for that payload.
 */
public final class CargoMass {
    private CargoMass() {}

    /**
     * The gripper mounted on {@code build}, or empty when it has none. The first one found is returned.
     */
    public static Optional<AccessoryType> gripper(DroneBuild build) {
        // When several grippers are mounted, which one is "first" follows the iteration order of
        // byMount.
        for (AccessoryType type : build.accessories().byMount().values()) {
            if (type.isGripper()) return Optional.of(type);
        }
        return Optional.empty();
    }

    public static boolean hasGripper(DroneBuild build) {
        return gripper(build).isPresent();
    }

    /**
     * {@code build} with its gripper laden for {@code payloadGrams}, stepped by {@link GripperSpec#massStep}. Without a gripper, or when the laden gripper does not change, the same build is returned.
     */
    public static DroneBuild withPayload(DroneBuild build, double payloadGrams) {
        Optional<AccessoryType> gripper = gripper(build);
        if (gripper.isEmpty()) return build;
        AccessoryType current = gripper.get();
        AccessoryType wanted = current.laden(GripperSpec.massStep(payloadGrams));
        // This is an identity comparison: the build is rebuilt only when laden hands back a
        // different instance.
        return wanted == current ? build : build.withAccessory(wanted);
    }

    /**
     * {@code build} with its gripper carrying nothing.
     */
    public static DroneBuild unladen(DroneBuild build) {
        // A payload of 0 grams is treated the same as carrying nothing.
        return withPayload(build, 0);
    }
}
