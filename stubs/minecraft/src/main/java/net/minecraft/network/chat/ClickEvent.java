// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.chat;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

/** What clicking a piece of text does. */
public interface ClickEvent {
    Action action();

    /**
     * Has fewer actions than the game's enum, which also has SHOW_DIALOG and CUSTOM, each with its
     * own record type.
     */
    enum Action {
        OPEN_URL,
        OPEN_FILE,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        CHANGE_PAGE,
        COPY_TO_CLIPBOARD
    }

    record OpenUrl(URI uri) implements ClickEvent {
        @Override
        public Action action() {
            return Action.OPEN_URL;
        }
    }

    record OpenFile(String path) implements ClickEvent {
        public OpenFile(File file) {
            this(file.toString());
        }

        public OpenFile(Path path) {
            this(path.toFile());
        }

        public File file() {
            return new File(path);
        }

        @Override
        public Action action() {
            return Action.OPEN_FILE;
        }
    }

    record RunCommand(String command) implements ClickEvent {
        @Override
        public Action action() {
            return Action.RUN_COMMAND;
        }
    }

    record SuggestCommand(String command) implements ClickEvent {
        @Override
        public Action action() {
            return Action.SUGGEST_COMMAND;
        }
    }

    record ChangePage(int page) implements ClickEvent {
        @Override
        public Action action() {
            return Action.CHANGE_PAGE;
        }
    }

    record CopyToClipboard(String value) implements ClickEvent {
        @Override
        public Action action() {
            return Action.COPY_TO_CLIPBOARD;
        }
    }
}
