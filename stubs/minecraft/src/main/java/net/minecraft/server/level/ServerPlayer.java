// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.item.ItemStack;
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

    /** Switches the game mode, and the client's with it; false if it already was that mode. */
    public boolean setGameMode(GameType type) {
        if (type == gameMode()) {
            return false;
        }
        applyGameMode(type);
        if (connection != null) {
            connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.Type.CHANGE_GAME_MODE, type.getId()));
        }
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

    /** Sends what changes in the player's own inventory menu and the open menu's slots and data to the client. */
    private final ContainerListener containerListener = new ContainerListener() {
        @Override
        public void slotChanged(AbstractContainerMenu menu, int slotIndex, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, slotIndex, stack.copy()));
        }

        @Override
        public void dataChanged(AbstractContainerMenu menu, int dataIndex, int value) {
            connection.send(new ClientboundContainerSetDataPacket(menu.containerId, dataIndex, value));
        }
    };

    /** From the join on, the client is told what changes in the player's hands, armour and inventory. */
    public void initInventoryMenu() {
        inventoryMenu.addSlotListener(containerListener);
    }

    /** Each tick the player's own menu and the open menu tell the client what changed. */
    @Override
    public void tick() {
        super.tick();
        inventoryMenu.broadcastChanges();
        if (containerMenu != inventoryMenu) {
            containerMenu.broadcastChanges();
        }
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, null);
    }

    /**
     * Builds the provider's menu with the next container id and makes it the open menu; the client
     * is told to open it, with the opening data the writer (NeoForge's extension) or the provider
     * writes, and is then sent its slots and data.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (hasContainerOpen()) {
            doCloseContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        if (extraDataWriter != null) {
            extraDataWriter.accept(data);
        } else {
            provider.writeClientSideData(this, menu, data);
        }
        connection.send(new ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName(), data));
        menu.addSlotListener(containerListener);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** The open menu is told it is closed; the player is back at its inventory menu. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // --- messages ---------------------------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[" + getGameProfile().name() + " system] " + message.getString());
    }
}
