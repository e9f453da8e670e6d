// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.world.entity.player.PlayerSkin;

/** The skin a player shows when no other is known. */
public final class DefaultPlayerSkin {
    private static final PlayerSkin DEFAULT = new PlayerSkin();

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin getDefaultSkin() {
        return DEFAULT;
    }

    public static PlayerSkin get(UUID uuid) {
        return DEFAULT;
    }
}
