// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback;

import com.moulberry.flashback.record.Recorder;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/** Flashback's entry: the running recorder (none until a recording starts), ticked at the end of each client tick, and its data folder. */
public final class Flashback {
    public static @Nullable Recorder RECORDER;

    static {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (RECORDER != null) {
                RECORDER.endTick();
            }
        });
    }

    private Flashback() {
    }

    public static void startRecordingReplay() {
        RECORDER = new Recorder();
    }

    public static void finishRecordingReplay() {
        RECORDER = null;
    }

    public static boolean isInReplay() {
        return false;
    }

    public static Path getDataDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("flashback");
    }
}
