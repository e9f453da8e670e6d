// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.chat;

/** What hovering over a piece of text shows. */
public interface HoverEvent {
    Action action();

    enum Action {
        SHOW_TEXT
    }

    record ShowText(Component value) implements HoverEvent {
        @Override
        public Action action() {
            return Action.SHOW_TEXT;
        }
    }
}
