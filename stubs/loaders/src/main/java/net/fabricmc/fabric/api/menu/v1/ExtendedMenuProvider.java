// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A menu provider that also gives the data sent when its menu opens. */
public interface ExtendedMenuProvider<D> extends MenuProvider {
    D getScreenOpeningData(ServerPlayer player);

    /** The opening data goes with the opened menu, written with its extended type's stream codec. */
    @Override
    @SuppressWarnings("unchecked")
    default void writeClientSideData(ServerPlayer player, AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
        ((ExtendedMenuType<?, D>) menu.getType()).getStreamCodec().encode(buffer, getScreenOpeningData(player));
    }
}
