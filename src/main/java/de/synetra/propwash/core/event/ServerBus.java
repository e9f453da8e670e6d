package de.synetra.propwash.core.event;

import de.synetra.propwash.api.event.PropwashEvent;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side lifecycle events.
 */
public final class ServerBus {
    /**
     * Static holder only; never instantiated.
     */
    private ServerBus() {}

    /** End of a server tick. */
    public static final PropwashEvent<ServerListener> TICK_END = new PropwashEvent<>("server_tick_end");

    /** A player joined. */
    public static final PropwashEvent<PlayerListener> PLAYER_JOIN = new PropwashEvent<>("player_join");

    /** A player left. */
    public static final PropwashEvent<PlayerListener> PLAYER_LEAVE = new PropwashEvent<>("player_leave");

    /** The server finished starting. */
    public static final PropwashEvent<ServerListener> STARTED = new PropwashEvent<>("server_started");

    /** The server stopped. */
    public static final PropwashEvent<ServerListener> STOPPED = new PropwashEvent<>("server_stopped");

    /** A level is being unloaded. */
    public static final PropwashEvent<LevelListener> LEVEL_UNLOAD = new PropwashEvent<>("level_unload");

    /** Brigadier command registration. */
    public static final PropwashEvent<CommandRegistration> REGISTER_COMMANDS = new PropwashEvent<>("register_commands");

    /**
     * Listener type of TICK_END, STARTED and STOPPED.
     */
    @FunctionalInterface
    public interface ServerListener {
        void accept(MinecraftServer server);
    }

    /**
     * Listener type of PLAYER_JOIN and PLAYER_LEAVE.
     */
    @FunctionalInterface
    public interface PlayerListener {
        void accept(ServerPlayer player);
    }

    /**
     * Listener type of LEVEL_UNLOAD.
     */
    @FunctionalInterface
    public interface LevelListener {
        void accept(ServerLevel level);
    }

    /**
     * Command registration.
     *
     * @param selection the environment the commands are registered for
     */
    @FunctionalInterface
    public interface CommandRegistration {
        /**
         * registryAccess is the build context that argument types are resolved against.
         */
        void register(CommandDispatcher<CommandSourceStack> dispatcher,
                      CommandBuildContext registryAccess, Commands.CommandSelection selection);
    }
}
