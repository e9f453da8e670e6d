// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback;

import com.moulberry.flashback.record.Recorder;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/** Flashback's entry: the running recorder (none until a recording starts) and its data folder. */
public final class Flashback {
    public static @Nullable Recorder RECORDER;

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
