// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.gamerules;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A group of game rules, shown together. */
public record GameRuleCategory(Identifier id) {
    public static final GameRuleCategory PLAYER = new GameRuleCategory(Identifier.withDefaultNamespace("player"));
    public static final GameRuleCategory DROPS = new GameRuleCategory(Identifier.withDefaultNamespace("drops"));
    public static final GameRuleCategory MISC = new GameRuleCategory(Identifier.withDefaultNamespace("misc"));

    public String getDescriptionId() {
        return "gamerule.category." + id.getNamespace() + "." + id.getPath();
    }

    public Component label() {
        return Component.translatable(getDescriptionId());
    }
}
