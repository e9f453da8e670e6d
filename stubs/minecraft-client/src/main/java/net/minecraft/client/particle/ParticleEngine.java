// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** Holds the live particles and ticks them. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        List<Particle> live = new ArrayList<>(particles);
        for (Particle particle : live) {
            particle.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    public List<Particle> particles() {
        return particles;
    }
}
