// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Parses a block state like "minecraft:oak_stairs[facing=north,half=top]". */
public final class BlockStateParser {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> Component.translatable("argument.block.id.invalid", id));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_PROPERTY =
            new DynamicCommandExceptionType(name -> Component.translatable("argument.block.property.unknown", name));
    public static final DynamicCommandExceptionType ERROR_INVALID_VALUE =
            new DynamicCommandExceptionType(value -> Component.translatable("argument.block.property.invalid", value));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_PROPERTIES =
            new SimpleCommandExceptionType(Component.translatable("argument.block.property.unclosed"));
    public static final SimpleCommandExceptionType ERROR_NBT_NOT_SUPPORTED =
            new SimpleCommandExceptionType(Component.literal("Block entity data is not supported here"));

    private BlockStateParser() {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(input), allowNbt);
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && Identifier.isAllowedInIdentifier(reader.peek())) {
            reader.skip();
        }
        String idText = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(idText);
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, idText);
        }
        Optional<Holder.Reference<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, id.toString());
        }
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int nameStart = reader.getCursor();
                String name = reader.readString();
                Property<?> property = block.getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(nameStart);
                    throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, name);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueStart = reader.getCursor();
                String value = reader.readString();
                // A property given twice is not an error here, and the later value wins in both
                // the state and the map, while the game throws a duplicate-property error.
                state = setValue(state, property, value, properties, reader, valueStart);
                reader.skipWhitespace();
                // The comma is optional here, so "[facing=north half=top]" parses; the game
                // requires ',' or ']' after each value and throws otherwise.
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            if (!reader.canRead()) {
                throw ERROR_EXPECTED_END_OF_PROPERTIES.createWithContext(reader);
            }
            reader.skip();
        }
        // allowNbt is ignored: a '{' here always throws, whereas the game reads block entity data
        // when allowNbt is true and otherwise leaves the '{' unread.
        if (reader.canRead() && reader.peek() == '{') {
            throw ERROR_NBT_NOT_SUPPORTED.createWithContext(reader);
        }
        return new BlockResult(state, properties, null);
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String text,
            Map<Property<?>, Comparable<?>> properties, StringReader reader, int valueStart) throws CommandSyntaxException {
        Optional<T> value = property.getValue(text);
        if (value.isEmpty()) {
            reader.setCursor(valueStart);
            throw ERROR_INVALID_VALUE.createWithContext(reader, text);
        }
        properties.put(property, value.get());
        return state.setValue(property, value.get());
    }

    /** The parsed state, the properties given explicitly, and block entity data (always null here). */
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }
}
