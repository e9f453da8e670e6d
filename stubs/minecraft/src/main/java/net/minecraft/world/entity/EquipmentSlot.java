// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

/** A slot an entity wears or holds an item in. */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, "mainhand"),
    OFFHAND(Type.HAND, "offhand"),
    FEET(Type.HUMANOID_ARMOR, "feet"),
    LEGS(Type.HUMANOID_ARMOR, "legs"),
    CHEST(Type.HUMANOID_ARMOR, "chest"),
    HEAD(Type.HUMANOID_ARMOR, "head");

    private final Type type;
    private final String name;

    EquipmentSlot(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** Hands or armour. */
    public enum Type {
        HAND,
        HUMANOID_ARMOR
    }
}
