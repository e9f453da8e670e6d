// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity: UUID and name. */
public record GameProfile(UUID id, String name) {
}
