// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.state;

import com.google.gson.JsonParser;
import com.moulberry.flashback.Flashback;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The editor states in use, loaded from editor_states/<uuid>.json; reset saves the changed ones and forgets all. */
public final class EditorStateManager {
    private static final Map<UUID, EditorState> STATES = new HashMap<>();

    private EditorStateManager() {
    }

    public static synchronized EditorState get(UUID replay) {
        return STATES.computeIfAbsent(replay, id -> {
            Path file = file(id);
            try {
                return Files.exists(file)
                        ? EditorState.fromJson(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject())
                        : new EditorState();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public static synchronized void reset() {
        try {
            for (Map.Entry<UUID, EditorState> entry : STATES.entrySet()) {
                if (entry.getValue().dirty) {
                    Path file = file(entry.getKey());
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, entry.getValue().toJson().toString(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        STATES.clear();
    }

    private static Path file(UUID replay) {
        return Flashback.getDataDirectory().resolve("editor_states").resolve(replay + ".json");
    }
}
