// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.storage.ChunkScanAccess;

/** The server's chunk storage; the stand-in keeps no chunks on disk. */
public class ChunkMap {
    private final ChunkScanAccess scanner = (pos, visitor) -> java.util.concurrent.CompletableFuture.completedFuture(null);

    public ChunkScanAccess chunkScanner() {
        return scanner;
    }
}
