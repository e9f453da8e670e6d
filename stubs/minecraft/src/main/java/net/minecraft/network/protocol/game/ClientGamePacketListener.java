// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/** The client's listener while playing. */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
    /**
     * Each handler here is an empty default, so a listener that does not override one drops that
     * packet; in the game these methods are abstract.
     */
    default void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
    }

    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }

    default void handleAddEntity(ClientboundAddEntityPacket packet) {
    }

    default void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
    }

    default void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
    }

    default void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
    }

    default void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
    }

    default void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
    }

    default void handleGameEvent(ClientboundGameEventPacket packet) {
    }

    default void handleOpenScreen(ClientboundOpenScreenPacket packet) {
    }

    default void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
    }

    default void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
    }

    default void handleSetCursorItem(ClientboundSetCursorItemPacket packet) {
    }

    default void handleSetHeldSlot(ClientboundSetHeldSlotPacket packet) {
    }

    default void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
    }
}
