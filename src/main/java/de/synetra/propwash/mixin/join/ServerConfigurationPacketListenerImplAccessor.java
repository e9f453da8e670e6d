/*
 * Mixin accessor exposing the configuration listener's private queue of pending configuration
 * tasks, handing back the queue itself so that changes to it reach the listener.
 */
package de.synetra.propwash.mixin.join;

import java.util.Queue;

import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerConfigurationPacketListenerImpl.class)
public interface ServerConfigurationPacketListenerImplAccessor {
    @Accessor("configurationTasks")
    Queue<ConfigurationTask> propwash$configurationTasks();
}
