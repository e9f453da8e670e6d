// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.chat;

import java.util.Collection;

/** Components used all over the GUI. */
public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_OK = Component.translatable("gui.ok");
    public static final Component GUI_PROCEED = Component.translatable("gui.proceed");
    public static final Component GUI_CONTINUE = Component.translatable("gui.continue");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_COPY_TO_CLIPBOARD = Component.translatable("chat.copy");
    public static final Component GUI_OPEN_IN_BROWSER = Component.translatable("chat.link.open");
    public static final Component CONNECT_FAILED = Component.translatable("connect.failed");
    public static final Component NEW_LINE = Component.literal("\n");
    public static final Component ELLIPSIS = Component.literal("...");
    public static final Component SPACE = space();

    private CommonComponents() {
    }

    public static MutableComponent space() {
        return Component.literal(" ");
    }

    public static Component optionStatus(boolean on) {
        return on ? OPTION_ON : OPTION_OFF;
    }

    public static MutableComponent optionStatus(Component name, boolean on) {
        return Component.translatable(on ? "options.on.composed" : "options.off.composed", name);
    }

    public static MutableComponent optionNameValue(Component name, Component value) {
        return Component.translatable("options.generic_value", name, value);
    }

    public static Component joinLines(Component... lines) {
        return joinLines(java.util.List.of(lines));
    }

    public static Component joinLines(Collection<? extends Component> lines) {
        MutableComponent result = Component.empty();
        boolean first = true;
        for (Component line : lines) {
            if (!first) {
                result.append(NEW_LINE);
            }
            result.append(line);
            first = false;
        }
        return result;
    }
}
