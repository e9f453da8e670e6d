// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** The player this client controls: its connection and its movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public ClientInput input = new ClientInput();
    private Vec3 lastReported = Vec3.ZERO;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Plays in the mode the client's game mode holds, once the client has one. */
    @Override
    public boolean isCreative() {
        return minecraft.gameMode != null ? minecraft.gameMode.getPlayerMode() == GameType.CREATIVE : super.isCreative();
    }

    @Override
    public void tick() {
        input.tick();
        this.xxa = input.getMoveVector().x;
        this.zza = input.getMoveVector().y;
        super.tick();
        sendPosition();
    }

    /** Reports the position to the server when it changed since the last report. */
    private void sendPosition() {
        if (!position().equals(lastReported)) {
            connection.send(new ServerboundMovePlayerPacket(getX(), getY(), getZ(), onGround()));
            lastReported = position();
        }
    }
}
