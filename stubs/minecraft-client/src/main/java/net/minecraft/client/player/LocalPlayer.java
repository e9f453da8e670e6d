// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** The player this client controls: its connection and its movement input, read from the keyboard. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public ClientInput input;
    private Vec3 lastReported = Vec3.ZERO;
    private float lastYRot;
    private float lastXRot;
    private boolean lastShift;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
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
        setShiftKeyDown(input.keyPresses.shift());
        super.tick();
        sendPosition();
    }

    /** Reports facing and the sneak key to the server, with the position when it moved, when one changed since the last report. */
    private void sendPosition() {
        boolean moved = !position().equals(lastReported);
        if (moved || getYRot() != lastYRot || getXRot() != lastXRot || isShiftKeyDown() != lastShift) {
            connection.send(new ServerboundMovePlayerPacket(moved, getX(), getY(), getZ(), getYRot(), getXRot(),
                    onGround(), isShiftKeyDown()));
            lastReported = position();
            lastYRot = getYRot();
            lastXRot = getXRot();
            lastShift = isShiftKeyDown();
        }
    }

    /** The server is told the menu's screen closed; here the player is back at its inventory menu. */
    @Override
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }
}
