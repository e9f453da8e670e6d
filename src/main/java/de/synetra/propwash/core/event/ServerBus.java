package de.synetra.propwash.core.event;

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
    public static final Event<ServerListener> TICK_END = new Event<>("server_tick_end");

    /** A player joined. */
    public static final Event<PlayerListener> PLAYER_JOIN = new Event<>("player_join");

    /** A player left. */
    public static final Event<PlayerListener> PLAYER_LEAVE = new Event<>("player_leave");

    /** The server finished starting. */
    public static final Event<ServerListener> STARTED = new Event<>("server_started");

    /** The server stopped. */
    public static final Event<ServerListener> STOPPED = new Event<>("server_stopped");

    /** A level is being unloaded. */
    public static final Event<LevelListener> LEVEL_UNLOAD = new Event<>("level_unload");

    /** Brigadier command registration. */
    public static final Event<CommandRegistration> REGISTER_COMMANDS = new Event<>("register_commands");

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
