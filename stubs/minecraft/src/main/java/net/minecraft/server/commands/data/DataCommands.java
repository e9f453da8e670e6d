// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.commands.data;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** /data merge entity &lt;uuid&gt; &lt;nbt&gt;: merges the tag's keys into the entity's saved data and loads it. */
public final class DataCommands {
    private static final SimpleCommandExceptionType ERROR_NOT_FOUND =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));

    private DataCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("data").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("merge").then(Commands.literal("entity")
                        .then(Commands.argument("target", StringArgumentType.word())
                                .then(Commands.argument("nbt", StringArgumentType.greedyString()).executes(context -> {
                                    Entity entity = context.getSource().getLevel()
                                            .getEntity(UUID.fromString(StringArgumentType.getString(context, "target")));
                                    if (entity == null) throw ERROR_NOT_FOUND.create();
                                    EntityDataAccessor accessor = new EntityDataAccessor(entity);
                                    CompoundTag data = accessor.getData();
                                    // Only copies top-level keys, so a nested compound replaces
                                    // the old one wholly, whereas the game merges nested compounds
                                    // key by key and fails when nothing changed.
                                    TagParser.parseCompoundFully(StringArgumentType.getString(context, "nbt")).entrySet()
                                            .forEach(entry -> data.put(entry.getKey(), entry.getValue()));
                                    accessor.setData(data);
                                    context.getSource().sendSuccess(() -> Component.translatable("commands.data.entity.modified"), true);
                                    return 1;
                                }))))));
    }
}
