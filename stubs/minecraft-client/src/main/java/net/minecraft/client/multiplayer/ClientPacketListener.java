// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import org.jspecify.annotations.Nullable;

/**
 * The client's listener in the play phase: its command tree, commands to the server, the players'
 * profiles, the entities the server tracks to it (kept as copies in the client's level), and the
 * blocks and menus it sends.
 */
public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    private final GameProfile localGameProfile;
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private final ClientSuggestionProvider suggestionsProvider;
    private final Map<UUID, GameProfile> playerInfoMap = new HashMap<>();

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, @Nullable ServerData serverData,
                                @Nullable Screen postDisconnectScreen) {
        super(minecraft, serverData, postDisconnectScreen);
        this.localGameProfile = localGameProfile;
        this.suggestionsProvider = new ClientSuggestionProvider(this, minecraft);
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    public void setCommands(CommandDispatcher<ClientSuggestionProvider> commands) {
        this.commands = commands;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }

    public boolean isAcceptingMessages() {
        return !isDisconnected();
    }

    /** Sends a command (without the slash) to the server, which runs it for this player on its next tick. */
    public void sendCommand(String command) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        server.tell(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(localGameProfile.id());
            if (player != null) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        });
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        packet.profiles().forEach(profile -> playerInfoMap.put(profile.id(), profile));
    }

    /** A copy of the entity the server now tracks to this client, with the same id; another player's with its profile. */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        GameProfile profile = playerInfoMap.get(packet.uuid());
        Entity entity = packet.type() != EntityTypes.PLAYER ? packet.type().create(minecraft.level, EntitySpawnReason.LOAD)
                : profile != null ? new RemotePlayer(minecraft.level, profile) : null;
        if (entity == null) return;
        entity.setId(packet.id());
        entity.setUUID(packet.uuid());
        entity.snapTo(packet.position(), packet.yRot(), packet.xRot());
        entity.setDeltaMovement(packet.movement());
        minecraft.level.addFreshEntity(entity);
    }

    /** The values as read from the wire: each written with its serializer and read back. */
    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = minecraft.level.getEntity(packet.id());
        if (entity == null) return;
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
        for (SynchedEntityData.DataValue<?> value : packet.packedItems()) values.add(read(value));
        entity.getEntityData().assignValues(values);
    }

    private <T> SynchedEntityData.DataValue<T> read(SynchedEntityData.DataValue<T> value) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), minecraft.level.registryAccess());
        value.serializer().codec().encode(buffer, value.value());
        return new SynchedEntityData.DataValue<>(value.id(), value.serializer(), value.serializer().codec().decode(buffer));
    }

    /** The entity moves there, unless this client drives it (the pilot's own drone). */
    @Override
    public void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
        Entity entity = minecraft.level.getEntity(packet.id());
        if (entity == null || entity.isLocalInstanceAuthoritative()) return;
        entity.moveOrInterpolateTo(packet.position(), packet.yRot(), packet.xRot());
        entity.setDeltaMovement(packet.movement());
        entity.setOnGround(packet.onGround());
    }

    @Override
    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
        if (minecraft.level.getEntity(packet.entity()) instanceof LivingEntity living) {
            packet.slots().forEach(slot -> living.setItemSlot(slot.getFirst(), slot.getSecond()));
        }
    }

    /** The server changed the player's game mode: the client's game mode follows. */
    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        if (packet.event() == ClientboundGameEventPacket.Type.CHANGE_GAME_MODE && minecraft.gameMode != null) {
            minecraft.gameMode.setLocalMode(GameType.byId((int) packet.param()));
        }
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        Entity entity = minecraft.level.getEntity(packet.entityId());
        if (entity == null) return;
        entity.setRemoved(Entity.RemovalReason.DISCARDED);
        minecraft.level.removeEntity(entity);
    }

    /** A block the server changed: the client level takes its state. */
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        minecraft.level.setBlock(packet.getPos(), packet.getBlockState(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }

    /** A chunk the server now tracks to this client: it replaces the client's copy, blocks and then block entities. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        minecraft.level.getChunkSource().drop(packet.pos().x(), packet.pos().z());
        minecraft.level.getChunk(packet.pos().x(), packet.pos().z());
        packet.blocks().forEach((pos, state) -> minecraft.level.setBlock(pos, state, Block.UPDATE_NONE));
        packet.blockEntities().forEach(data -> data.handle(this));
    }

    /** The synced data of a block entity, loaded into the client's one of the same type. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = minecraft.level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType() && !packet.getTag().isEmpty()) {
            blockEntity.loadWithComponents(TagValueInput.create(minecraft.level.registryAccess(), packet.getTag()));
        }
    }

    /** The server opened a menu: its copy here, from the opening data, with the screen registered for its type. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        openScreen(packet.type(), packet);
    }

    private <T extends AbstractContainerMenu> void openScreen(MenuType<T> type, ClientboundOpenScreenPacket packet) {
        MenuScreens.create(type, minecraft, packet.containerId(), packet.title(),
                type.create(packet.containerId(), minecraft.player.getInventory(), packet.data()));
    }

    /** A slot of the player's own inventory menu (container 0), or of the open menu. */
    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        if (packet.containerId() == InventoryMenu.CONTAINER_ID) {
            minecraft.player.inventoryMenu.setItem(packet.slot(), 0, packet.itemStack());
        } else if (minecraft.player.containerMenu.containerId == packet.containerId()) {
            minecraft.player.containerMenu.setItem(packet.slot(), 0, packet.itemStack());
        }
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        if (minecraft.player.containerMenu.containerId == packet.containerId()) {
            minecraft.player.containerMenu.setData(packet.id(), packet.value());
        }
    }

    @Override
    public void handleSetCursorItem(ClientboundSetCursorItemPacket packet) {
        minecraft.player.containerMenu.setCarried(packet.contents());
    }

    @Override
    public void handleSetHeldSlot(ClientboundSetHeldSlotPacket packet) {
        minecraft.player.getInventory().setSelectedSlot(packet.slot());
    }
}
