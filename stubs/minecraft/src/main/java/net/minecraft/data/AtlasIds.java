// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** The ids of the texture atlases. */
public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier ITEMS = Identifier.withDefaultNamespace("items");
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");
    public static final Identifier PARTICLES = Identifier.withDefaultNamespace("particles");
    public static final Identifier MAP_DECORATIONS = Identifier.withDefaultNamespace("map_decorations");
    public static final Identifier PAINTINGS = Identifier.withDefaultNamespace("paintings");
    public static final Identifier ARMOR_TRIMS = Identifier.withDefaultNamespace("armor_trims");
    public static final Identifier SIGNS = Identifier.withDefaultNamespace("signs");

    private AtlasIds() {
    }
}
