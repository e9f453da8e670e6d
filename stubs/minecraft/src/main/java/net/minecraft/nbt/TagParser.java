// Stand-in for the game (Minecraft), written from the mod's calls: plain SNBT reading, no typed arrays.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

/** Reads SNBT: compounds, lists, quoted or plain strings and numbers with an optional b/s/l/f/d suffix. */
public final class TagParser {
    private static final SimpleCommandExceptionType ERROR_TRAILING_DATA =
            new SimpleCommandExceptionType(Component.translatable("argument.nbt.trailing"));

    private TagParser() {
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        CompoundTag tag = readCompound(reader);
        reader.skipWhitespace();
        if (reader.canRead()) throw ERROR_TRAILING_DATA.createWithContext(reader);
        return tag;
    }

    private static CompoundTag readCompound(StringReader reader) throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        reader.expect('{');
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            reader.skipWhitespace();
            reader.expect(':');
            tag.put(key, readValue(reader));
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != ',') break;
            reader.skip();
            reader.skipWhitespace();
        }
        reader.expect('}');
        return tag;
    }

    private static Tag readValue(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == '{') return readCompound(reader);
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            ListTag list = new ListTag();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                list.add(readValue(reader));
                reader.skipWhitespace();
                if (!reader.canRead() || reader.peek() != ',') break;
                reader.skip();
            }
            reader.expect(']');
            return list;
        }
        if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) return StringTag.valueOf(reader.readQuotedString());
        // An empty word, as in {a:}, becomes an empty StringTag through the fallback below, where
        // the game's parser reports a missing value.
        String word = reader.readUnquotedString();
        try {
            char suffix = Character.toLowerCase(word.isEmpty() ? ' ' : word.charAt(word.length() - 1));
            String number = word.substring(0, Math.max(0, word.length() - 1));
            return switch (suffix) {
                case 'b' -> ByteTag.valueOf(Byte.parseByte(number));
                case 's' -> ShortTag.valueOf(Short.parseShort(number));
                case 'l' -> LongTag.valueOf(Long.parseLong(number));
                case 'f' -> FloatTag.valueOf(Float.parseFloat(number));
                case 'd' -> DoubleTag.valueOf(Double.parseDouble(number));
                default -> word.contains(".") ? DoubleTag.valueOf(Double.parseDouble(word)) : IntTag.valueOf(Integer.parseInt(word));
            };
        } catch (NumberFormatException e) {
            return word.equals("true") || word.equals("false") ? ByteTag.valueOf(word.equals("true")) : StringTag.valueOf(word);
        }
    }
}
