// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.MinecraftServer;

/** The server side of the configuration phase: runs its tasks one after the other. */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerConfigurationPacketListener {
    private final Queue<ConfigurationTask> configurationTasks = new ArrayDeque<>();
    private ConfigurationTask currentTask;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, GameProfile owner) {
        super(server, owner);
    }

    public void addTask(ConfigurationTask task) {
        configurationTasks.add(task);
    }

    /** Starts the queued tasks. */
    public void startConfiguration() {
        startNextTask();
    }

    public void completeTask(ConfigurationTask.Type type) {
        ConfigurationTask current = currentTask;
        if (current == null || !current.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: "
                    + (current == null ? null : current.type()) + ", requested: " + type);
        }
        currentTask = null;
        startNextTask();
    }

    private void startNextTask() {
        if (isDisconnected()) {
            return;
        }
        if (currentTask != null) {
            throw new IllegalStateException("Task " + currentTask.type() + " has not finished yet");
        }
        ConfigurationTask next = configurationTasks.poll();
        if (next == null) {
            return;
        }
        currentTask = next;
        next.start(this::send);
    }

    public ConfigurationTask currentTask() {
        return currentTask;
    }
}
