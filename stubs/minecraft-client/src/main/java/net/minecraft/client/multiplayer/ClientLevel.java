// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The level as the client holds it. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource;

    private final RegistryAccess registryAccess;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true);
        this.connection = connection;
        this.registryAccess = registryAccess;
        this.chunkSource = new ClientChunkCache(this);
    }

    public ClientPacketListener connection() {
        return connection;
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** One client tick of the level: its game and day time advance. */
    public void tick(BooleanSupplier haveTime) {
        advanceTime();
    }

    /** Ticks every live entity that rides nothing, one by one. */
    @Override
    public void tickEntities() {
        for (net.minecraft.world.entity.Entity entity : getAllEntities()) {
            if (!entity.isPassenger()) tickNonPassenger(entity);
        }
    }

    public void tickNonPassenger(net.minecraft.world.entity.Entity entity) {
        entity.tick();
    }

    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return getAllEntities();
    }
}
