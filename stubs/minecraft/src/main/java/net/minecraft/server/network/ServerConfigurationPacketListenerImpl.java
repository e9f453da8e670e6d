// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.network.protocol.common.ServerboundClientInformationPacket;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;

/** The server side of the configuration phase: runs its tasks one after the other and keeps the client's settings. */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerConfigurationPacketListener {
    private final Queue<ConfigurationTask> configurationTasks = new ArrayDeque<>();
    private ConfigurationTask currentTask;
    private ClientInformation clientInformation = ClientInformation.createDefault();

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

    /** The settings the client reported; its player is made with them. */
    @Override
    public void handleClientInformation(ServerboundClientInformationPacket packet) {
        clientInformation = packet.information();
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }
}
