// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A dedicated server, with spawn protection around a spawn point. */
public class DedicatedServer extends MinecraftServer {
    /**
     * Fixed at 16 here rather than read from the server settings, and the spawn point stays at the
     * origin instead of the world's spawn.
     */
    private int spawnProtectionRadius = 16;
    private BlockPos spawnPos = BlockPos.ZERO;

    public DedicatedServer(Path worldDirectory) {
        super(worldDirectory);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    @Override
    public int getSpawnProtectionRadius() {
        return spawnProtectionRadius;
    }

    @Override
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        if (level.dimension() != Level.OVERWORLD || spawnProtectionRadius <= 0
                || getPlayerList().getPlayers().size() <= 1 && getPlayerList().getPlayers().contains(player)) {
            return false;
        }
        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            return false;
        }
        int dx = Math.abs(pos.getX() - spawnPos.getX());
        int dz = Math.abs(pos.getZ() - spawnPos.getZ());
        return Math.max(dx, dz) <= spawnProtectionRadius;
    }
}
