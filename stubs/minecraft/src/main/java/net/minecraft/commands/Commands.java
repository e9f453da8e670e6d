// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionSetSupplier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.flag.FeatureFlagSet;

/** The server's command dispatcher; runs command lines and reports errors to the source. */
public class Commands {
    public static final PermissionCheck LEVEL_ALL = new PermissionCheck.AlwaysPass();
    public static final PermissionCheck LEVEL_MODERATORS = new PermissionCheck.Require(Permissions.COMMANDS_MODERATOR);
    public static final PermissionCheck LEVEL_GAMEMASTERS = new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER);
    public static final PermissionCheck LEVEL_ADMINS = new PermissionCheck.Require(Permissions.COMMANDS_ADMIN);
    public static final PermissionCheck LEVEL_OWNERS = new PermissionCheck.Require(Permissions.COMMANDS_OWNER);

    /** Registrations that run for every new dispatcher (loaders add their command callbacks here). */
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, CommandBuildContext context) {
        List<Registration> registrations;
        synchronized (REGISTRATIONS) {
            registrations = List.copyOf(REGISTRATIONS);
        }
        for (Registration registration : registrations) {
            registration.register(dispatcher, context, selection);
        }
        // Only these three game commands are added here, where the game's dispatcher gets its full
        // set of built-in commands.
        net.minecraft.server.commands.data.DataCommands.register(dispatcher);
        net.minecraft.server.commands.GameRuleCommand.register(dispatcher);
        net.minecraft.server.commands.GameModeCommand.register(dispatcher);
    }

    /** Adds a registration that runs for every dispatcher created afterwards. */
    public static void addRegistration(Registration registration) {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.add(registration);
        }
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T extends PermissionSetSupplier> Predicate<T> hasPermission(PermissionCheck check) {
        return source -> check.check(source.permissions());
    }

    public static CommandBuildContext createValidationContext(HolderLookup.Provider registries) {
        return CommandBuildContext.simple(registries, FeatureFlagSet.of());
    }

    /**
     * The part of the tree {@code source} may use, as the game sends it to the player's client at
     * join: the same literals and arguments, each command replaced by one the client does not run.
     */
    public <S> RootCommandNode<S> usableCommands(CommandSourceStack source) {
        RootCommandNode<S> root = new RootCommandNode<>();
        fillUsableCommands(dispatcher.getRoot(), root, source);
        return root;
    }

    private static <S> void fillUsableCommands(CommandNode<CommandSourceStack> from, CommandNode<S> to, CommandSourceStack source) {
        for (CommandNode<CommandSourceStack> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            // Redirects and custom suggestion providers are not copied, unlike the tree the game
            // sends to clients, which keeps both; a redirecting node here arrives with only its
            // own children.
            ArgumentBuilder<S, ?> builder = child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument
                    ? RequiredArgumentBuilder.argument(argument.getName(), argument.getType())
                    : LiteralArgumentBuilder.literal(child.getName());
            if (child.getCommand() != null) builder.executes(context -> 0);
            CommandNode<S> node = builder.build();
            fillUsableCommands(child, node, source);
            to.addChild(node);
        }
    }

    /** Runs a command line, with or without a leading slash. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // Brigadier's getMessage already appends the position and the input up to the error,
            // so this is one line; the game sends the raw message plus a separate line that marks
            // where parsing stopped.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatable("command.failed").withStyle(ChatFormatting.RED));
            System.err.println("Command exception: /" + command);
            e.printStackTrace();
        }
    }

    /** Which server kinds a command is meant for. */
    public enum CommandSelection {
        ALL(true, true),
        DEDICATED(false, true),
        INTEGRATED(true, false);

        public final boolean includeIntegrated;
        public final boolean includeDedicated;

        CommandSelection(boolean includeIntegrated, boolean includeDedicated) {
            this.includeIntegrated = includeIntegrated;
            this.includeDedicated = includeDedicated;
        }
    }

    /** A callback that adds commands to a new dispatcher. */
    @FunctionalInterface
    public interface Registration {
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, CommandSelection selection);
    }
}
