package de.synetra.propwash.api.accessory;

import net.minecraft.world.phys.Vec3;

public record MountPose(
        Vec3 anchor,
        Vec3 center,
        Vec3 front,
        Vec3 forward,
        Vec3 up,
        Vec3 right
) {
    /**
     * Weltpunkt relativ zum Anker, in Metern entlang right, up und forward.
     */
    public Vec3 at(double rightMetres, double upMetres, double forwardMetres) {
        // For example, at(0, 0.1, 0.2) gives anchor + 0.1 * up + 0.2 * forward. The arguments are
        // metres only if the axis vectors are unit length.
        return this.anchor.add(this.right.scale(rightMetres))
                .add(this.up.scale(upMetres))
                .add(this.forward.scale(forwardMetres));
    }
}
