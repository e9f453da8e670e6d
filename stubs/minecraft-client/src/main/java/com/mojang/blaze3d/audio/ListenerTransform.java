// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

/** Where the sound listener is and which way it faces. */
public record ListenerTransform(Vec3 position, Vec3 forward, Vec3 up) {
    public static final ListenerTransform INITIAL = new ListenerTransform(Vec3.ZERO, new Vec3(0.0, 0.0, -1.0), new Vec3(0.0, 1.0, 0.0));
}
