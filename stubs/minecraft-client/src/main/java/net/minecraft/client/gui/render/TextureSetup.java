// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.render;

import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** The textures a GUI element samples (the stand-in keeps only a name). */
public record TextureSetup(@Nullable Identifier texture) {
    private static final TextureSetup NONE = new TextureSetup(null);

    public static TextureSetup noTexture() {
        return NONE;
    }
}
