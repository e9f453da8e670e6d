// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

/** The settings a client reports for its player. */
public record ClientInformation(String language, int viewDistance, HumanoidArm mainHand) {
    public static final int MAX_VIEW_DISTANCE = 32;

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, HumanoidArm.RIGHT);
    }
}
