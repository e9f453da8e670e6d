// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The game's particle types the mod emits. */
public final class ParticleTypes {
    public static final SimpleParticleType WAX_ON = register("wax_on", new SimpleParticleType(true));

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
