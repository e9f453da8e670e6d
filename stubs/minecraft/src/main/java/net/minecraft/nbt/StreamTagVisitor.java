// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

/** Visits a stored tag; here it is handed the whole root tag. */
public interface StreamTagVisitor {
    void visitRoot(Tag root);
}
