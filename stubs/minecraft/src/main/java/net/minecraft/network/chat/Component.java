// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** A piece of chat or GUI text: own contents, a style, and sibling components after it. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    default String getString(int maxLength) {
        StringBuilder sb = new StringBuilder();
        visit(text -> {
            int room = maxLength - sb.length();
            if (room <= 0) {
                return STOP_ITERATION;
            }
            sb.append(text.length() <= room ? text : text.substring(0, room));
            return Optional.empty();
        });
        return sb.toString();
    }

    default String tryCollapseToString() {
        return getContents() instanceof PlainTextContents plain && getSiblings().isEmpty() && getStyle().isEmpty() ? plain.text() : null;
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    FormattedCharSequence getVisualOrderText();

    /** A styled copy of this component. */
    default MutableComponent withStyle(ChatFormatting format) {
        return copy().withStyle(format);
    }

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        Style style = getStyle().applyTo(parentStyle);
        Optional<T> own = getContents().visit(consumer, style);
        if (own.isPresent()) {
            return own;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> own = getContents().visit(consumer);
        if (own.isPresent()) {
            return own;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    default List<Component> toFlatList() {
        return toFlatList(Style.EMPTY);
    }

    default List<Component> toFlatList(Style style) {
        List<Component> result = new ArrayList<>();
        visit((s, text) -> {
            if (!text.isEmpty()) {
                result.add(literal(text).withStyle(s));
            }
            return Optional.empty();
        }, style);
        return result;
    }

    default boolean contains(Component other) {
        if (equals(other)) {
            return true;
        }
        List<Component> own = toFlatList();
        List<Component> theirs = other.toFlatList(getStyle());
        return java.util.Collections.indexOfSubList(own, theirs) != -1;
    }

    static Component nullToEmpty(String text) {
        return text != null ? literal(text) : CommonComponents.EMPTY;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableEscape(String key, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (!(arg instanceof Component) && !(arg instanceof Number) && !(arg instanceof Boolean) && !(arg instanceof String)) {
                args[i] = String.valueOf(arg);
            }
        }
        return translatable(key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent keybind(String name) {
        return MutableComponent.create(new KeybindContents(name));
    }

    static Component translationArg(Date date) {
        return literal(date.toString());
    }

    static Component translationArg(Message message) {
        return message instanceof Component component ? component : literal(message.getString());
    }

    static Component translationArg(UUID uuid) {
        return literal(uuid.toString());
    }

    static Component translationArg(Identifier id) {
        return literal(id.toString());
    }

    /** The component's text in the current language, for drawing. */
    static FormattedCharSequence visualOrder(FormattedText text) {
        return Language.getInstance().getVisualOrder(text);
    }
}
