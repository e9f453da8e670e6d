// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.permissions;

/** A test on a permission set. */
@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    /** Passes when the set has the permission. */
    record Require(Permission permission) implements PermissionCheck {
        @Override
        public boolean check(PermissionSet permissions) {
            return permissions.hasPermission(permission);
        }
    }

    /** Always passes. */
    record AlwaysPass() implements PermissionCheck {
        @Override
        public boolean check(PermissionSet permissions) {
            return true;
        }
    }
}
