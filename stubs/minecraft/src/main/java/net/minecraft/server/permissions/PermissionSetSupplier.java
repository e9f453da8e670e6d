// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.permissions;

/** Something that has a permission set. */
public interface PermissionSetSupplier {
    PermissionSet permissions();
}
