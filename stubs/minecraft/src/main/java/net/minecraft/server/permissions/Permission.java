// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.permissions;

/** Something a permission set may grant. */
public interface Permission {
    /** Granted to sets at the given operator level or above. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }

    /** A named permission. */
    record Atom(String id) implements Permission {
    }
}
