// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Components as data: a plain string, a list (first part plus siblings), or a map with "text",
 * "translate" (+ "with", "fallback") or "keybind", style keys and "extra".
 */
public final class ComponentSerialization {
    /**
     * Unlike the game's codec, this one reads and writes only text, translate and keybind
     * contents; other content types such as score, selector and nbt go out as a "text" field and
     * cannot be read back. Click and hover events are never written or read, so they are lost on a
     * round trip.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return ComponentSerialization.decode(ops, input).map(c -> Pair.of(c, ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, ComponentSerialization.encode(ops, input));
        }

        @Override
        public String toString() {
            return "Component";
        }
    };
    /**
     * Sends the component as a UTF-8 JSON string, while the game writes it as an NBT tag through
     * its registry-aware codec. The trusted codec below is the same object here, while the game's
     * trusted variant lifts the NBT size limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.<Component>map(
            json -> CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow(),
            component -> CODEC.encodeStart(JsonOps.INSTANCE, component).getOrThrow().toString()).cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.optional(STREAM_CODEC);

    private ComponentSerialization() {
    }

    private static <T> T encode(DynamicOps<T> ops, Component component) {
        Style style = component.getStyle();
        if (component.getContents() instanceof PlainTextContents plain && component.getSiblings().isEmpty() && style.isEmpty()) {
            return ops.createString(plain.text());
        }
        Map<String, T> fields = new LinkedHashMap<>();
        ComponentContents contents = component.getContents();
        if (contents instanceof PlainTextContents plain) {
            fields.put("text", ops.createString(plain.text()));
        } else if (contents instanceof TranslatableContents translatable) {
            fields.put("translate", ops.createString(translatable.getKey()));
            if (translatable.getFallback() != null) {
                fields.put("fallback", ops.createString(translatable.getFallback()));
            }
            if (translatable.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : translatable.getArgs()) {
                    if (arg instanceof Component c) {
                        args.add(encode(ops, c));
                    } else if (arg instanceof Integer i) {
                        args.add(ops.createInt(i));
                    } else if (arg instanceof Long l) {
                        args.add(ops.createLong(l));
                    } else if (arg instanceof Float f) {
                        args.add(ops.createFloat(f));
                    } else if (arg instanceof Double d) {
                        args.add(ops.createDouble(d));
                    } else if (arg instanceof Boolean b) {
                        args.add(ops.createBoolean(b));
                    } else {
                        args.add(ops.createString(String.valueOf(arg)));
                    }
                }
                fields.put("with", ops.createList(args.stream()));
            }
        } else if (contents instanceof KeybindContents keybind) {
            fields.put("keybind", ops.createString(keybind.getName()));
        } else {
            fields.put("text", ops.createString(component.getString()));
        }
        if (style.getColor() != null) {
            fields.put("color", ops.createString(style.getColor().serialize()));
        }
        if (style.getShadowColor() != null) {
            fields.put("shadow_color", ops.createInt(style.getShadowColor()));
        }
        putFlag(ops, fields, "bold", style.isBold());
        putFlag(ops, fields, "italic", style.isItalic());
        putFlag(ops, fields, "underlined", style.isUnderlined());
        putFlag(ops, fields, "strikethrough", style.isStrikethrough());
        putFlag(ops, fields, "obfuscated", style.isObfuscated());
        if (style.getInsertion() != null) {
            fields.put("insertion", ops.createString(style.getInsertion()));
        }
        if (style.getFont() instanceof FontDescription.Resource(Identifier id) && !FontDescription.DEFAULT.id().equals(id)) {
            fields.put("font", ops.createString(id.toString()));
        }
        if (!component.getSiblings().isEmpty()) {
            fields.put("extra", ops.createList(component.getSiblings().stream().map(c -> encode(ops, c))));
        }
        return ops.createMap(fields.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue())));
    }

    private static <T> void putFlag(DynamicOps<T> ops, Map<String, T> fields, String name, boolean value) {
        if (value) {
            fields.put(name, ops.createBoolean(true));
        }
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
        Optional<String> text = ops.getStringValue(input).result();
        if (text.isPresent()) {
            return DataResult.success(Component.literal(text.get()));
        }
        Optional<Map<String, T>> map = ops.getMapValues(input).result().map(stream -> {
            Map<String, T> fields = new LinkedHashMap<>();
            stream.forEach(p -> ops.getStringValue(p.getFirst()).result().ifPresent(k -> fields.put(k, p.getSecond())));
            return fields;
        });
        if (map.isPresent()) {
            return decodeMap(ops, map.get());
        }
        Optional<List<T>> list = ops.getStream(input).result().map(java.util.stream.Stream::toList);
        if (list.isPresent() && !list.get().isEmpty()) {
            DataResult<Component> first = decode(ops, list.get().getFirst());
            if (first.result().isEmpty()) {
                return first;
            }
            MutableComponent result = first.result().get().copy();
            for (T part : list.get().subList(1, list.get().size())) {
                DataResult<Component> sibling = decode(ops, part);
                if (sibling.result().isEmpty()) {
                    return sibling;
                }
                result.append(sibling.result().get());
            }
            return DataResult.success(result);
        }
        return DataResult.error(() -> "Not a text component: " + input);
    }

    private static <T> DataResult<Component> decodeMap(DynamicOps<T> ops, Map<String, T> fields) {
        MutableComponent result;
        if (fields.containsKey("text")) {
            result = Component.literal(string(ops, fields.get("text")));
        } else if (fields.containsKey("translate")) {
            String key = string(ops, fields.get("translate"));
            String fallback = fields.containsKey("fallback") ? string(ops, fields.get("fallback")) : null;
            List<Object> args = new ArrayList<>();
            if (fields.containsKey("with")) {
                for (T arg : ops.getStream(fields.get("with")).result().map(java.util.stream.Stream::toList).orElse(List.of())) {
                    Optional<Number> number = ops.getNumberValue(arg).result();
                    Optional<String> s = ops.getStringValue(arg).result();
                    if (number.isPresent()) {
                        args.add(number.get());
                    } else if (s.isPresent()) {
                        args.add(s.get());
                    } else {
                        DataResult<Component> c = decode(ops, arg);
                        if (c.result().isEmpty()) {
                            return c;
                        }
                        args.add(c.result().get());
                    }
                }
            }
            result = fallback != null ? Component.translatableWithFallback(key, fallback, args.toArray())
                    : Component.translatable(key, args.toArray());
        } else if (fields.containsKey("keybind")) {
            result = Component.keybind(string(ops, fields.get("keybind")));
        } else {
            return DataResult.error(() -> "A text component needs text, translate or keybind: " + fields.keySet());
        }
        Style style = Style.EMPTY;
        if (fields.containsKey("color")) {
            Optional<TextColor> color = TextColor.parseColor(string(ops, fields.get("color"))).result();
            if (color.isPresent()) {
                style = style.withColor(color.get());
            }
        }
        if (fields.containsKey("shadow_color")) {
            style = style.withShadowColor(ops.getNumberValue(fields.get("shadow_color"), 0).intValue());
        }
        style = style.withBold(flag(ops, fields, "bold")).withItalic(flag(ops, fields, "italic"))
                .withUnderlined(flag(ops, fields, "underlined")).withStrikethrough(flag(ops, fields, "strikethrough"))
                .withObfuscated(flag(ops, fields, "obfuscated"));
        if (fields.containsKey("insertion")) {
            style = style.withInsertion(string(ops, fields.get("insertion")));
        }
        if (fields.containsKey("font")) {
            Identifier font = Identifier.tryParse(string(ops, fields.get("font")));
            if (font != null) {
                style = style.withFont(new FontDescription.Resource(font));
            }
        }
        result.setStyle(style);
        if (fields.containsKey("extra")) {
            for (T part : ops.getStream(fields.get("extra")).result().map(java.util.stream.Stream::toList).orElse(List.of())) {
                DataResult<Component> sibling = decode(ops, part);
                if (sibling.result().isEmpty()) {
                    return sibling;
                }
                result.append(sibling.result().get());
            }
        }
        return DataResult.success(result);
    }

    /**
     * A non-string value under text, translate, fallback, keybind, color, insertion or font is
     * read as String.valueOf of the raw value instead of failing, while the game's codec requires
     * a string there.
     */
    private static <T> String string(DynamicOps<T> ops, T value) {
        return ops.getStringValue(value).result().orElseGet(() -> String.valueOf(value));
    }

    private static <T> Boolean flag(DynamicOps<T> ops, Map<String, T> fields, String name) {
        T value = fields.get(name);
        return value == null ? null : ops.getBooleanValue(value).result().orElse(null);
    }
}
