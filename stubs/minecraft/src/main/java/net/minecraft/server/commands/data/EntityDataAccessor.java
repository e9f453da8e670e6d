// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.commands.data;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/** An entity's saved data as /data reads and writes it. */
public class EntityDataAccessor {
    private static final SimpleCommandExceptionType ERROR_NO_PLAYERS =
            new SimpleCommandExceptionType(Component.translatable("commands.data.entity.invalid"));

    private final Entity entity;

    public EntityDataAccessor(Entity entity) {
        this.entity = entity;
    }

    /** Loads the tag into the entity; players can't be edited and the entity keeps its UUID. */
    public void setData(CompoundTag tag) throws CommandSyntaxException {
        if (entity instanceof Player) throw ERROR_NO_PLAYERS.create();
        UUID uuid = entity.getUUID();
        entity.load(TagValueInput.create(entity.level().registryAccess(), tag));
        entity.setUUID(uuid);
    }

    public CompoundTag getData() {
        TagValueOutput output = TagValueOutput.createWithContext(entity.level().registryAccess());
        entity.saveWithoutId(output);
        return output.buildResult();
    }
}
