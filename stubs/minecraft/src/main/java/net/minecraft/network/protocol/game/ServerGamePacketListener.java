// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

/** The server's listener while playing. */
public interface ServerGamePacketListener extends ServerCommonPacketListener {
    /**
     * Each handler here is an empty default that ignores its packet; in the game these methods are
     * abstract and every server listener implements them.
     */
    default void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
    }

    default void handleMovePlayer(ServerboundMovePlayerPacket packet) {
    }

    default void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
    }

    default void handleUseItemOn(ServerboundUseItemOnPacket packet) {
    }

    default void handleInteract(ServerboundInteractPacket packet) {
    }

    default void handleUseItem(ServerboundUseItemPacket packet) {
    }

    default void handleAttack(ServerboundAttackPacket packet) {
    }

    default void handlePlayerAction(ServerboundPlayerActionPacket packet) {
    }

    default void handleContainerClick(ServerboundContainerClickPacket packet) {
    }

    default void handleContainerClose(ServerboundContainerClosePacket packet) {
    }

    default void handlePickItemFromEntity(ServerboundPickItemFromEntityPacket packet) {
    }

    default void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
    }
}
