// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;
import org.jspecify.annotations.Nullable;

/** A player on the server: connection, game mode, permissions, client settings and open menus. */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private ClientInformation clientInformation;
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.clientInformation = info;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    // --- game mode, permissions, settings ---------------------------------------------------------

    /** Switches the game mode; false if it already was that mode. */
    public boolean setGameMode(GameType type) {
        if (type == gameMode()) {
            return false;
        }
        applyGameMode(type);
        return true;
    }

    @Override
    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public int requestedViewDistance() {
        return clientInformation.viewDistance();
    }

    @Override
    public HumanoidArm getMainArm() {
        return clientInformation.mainHand();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        this.disconnected = true;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(), permissions(),
            getName().getString(), getDisplayName(), server, this);
    }

    // --- damage -----------------------------------------------------------------------------------

    /** Spectators and invulnerable (creative) players are spared unless the damage bypasses that. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source)
            || isSpectator()
            || getAbilities().invulnerable && !source.bypassesInvulnerability();
    }

    // --- menus ------------------------------------------------------------------------------------

    /** Builds the provider's menu with the next container id and makes it the open menu. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (hasContainerOpen()) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** NeoForge's extension: opens the menu after its writer has put the opening data in a buffer. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        extraDataWriter.accept(new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level().registryAccess()));
        return openMenu(provider);
    }

    // --- messages ---------------------------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[" + getGameProfile().name() + " system] " + message.getString());
    }
}
