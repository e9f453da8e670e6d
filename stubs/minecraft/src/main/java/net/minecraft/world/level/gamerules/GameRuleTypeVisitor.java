// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.gamerules;

/** Visits game rules by their value kind. */
public interface GameRuleTypeVisitor {
    default <T> void visit(GameRule<T> rule) {
    }

    default void visitBoolean(GameRule<Boolean> rule) {
    }

    default void visitInteger(GameRule<Integer> rule) {
    }
}
