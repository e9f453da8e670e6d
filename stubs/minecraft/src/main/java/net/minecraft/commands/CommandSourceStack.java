// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.PermissionSetSupplier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permissions; success and failure messages go to the source. */
public class CommandSourceStack implements SharedSuggestionProvider, PermissionSetSupplier {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final boolean silent;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            PermissionSet permissions, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissions, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            PermissionSet permissions, String textName, Component displayName, MinecraftServer server, Entity entity,
            boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSource(CommandSource newSource) {
        return new CommandSourceStack(newSource, worldPosition, rotation, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, rotation, level, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(source, worldPosition, rotation, newLevel, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(source, worldPosition, rotation, level, newPermissions, textName, displayName, server, entity, silent);
    }

    @Override
    public PermissionSet permissions() {
        return permissions;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public String getTextName() {
        return textName;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean isSilent() {
        return silent;
    }

    public void sendSystemMessage(Component message) {
        if (!silent && source.acceptsSuccess()) {
            source.sendSystemMessage(message);
        }
    }

    /** Sends the message to the source; with broadcast, the server console gets it too. */
    public void sendSuccess(Supplier<Component> messageSupplier, boolean broadcastToAdmins) {
        boolean toSource = source.acceptsSuccess() && !silent;
        boolean toAdmins = broadcastToAdmins && source.shouldInformAdmins() && !silent;
        if (!toSource && !toAdmins) {
            return;
        }
        Component message = messageSupplier.get();
        if (toSource) {
            source.sendSystemMessage(message);
        }
        // The game sends this admin line, in gray italics, to every operator player when
        // sendCommandFeedback is on, and to the console only when logAdminCommands is on; here it
        // goes to the console alone, unstyled, with no rule checked.
        if (toAdmins && server != null && source != server) {
            server.sendSystemMessage(Component.translatable("chat.type.admin", getDisplayName(), message));
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure() && !silent) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED));
        }
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getName().getString()).toList();
    }
}
