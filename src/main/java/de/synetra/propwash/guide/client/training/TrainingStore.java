package de.synetra.propwash.guide.client.training;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.guide.training.TrainingProgress;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * The training progress file, kept per player.
 */
public final class TrainingStore {

    public static final String NAME = "flight_training";

    public static final JsonConfig<TrainingFile> CONFIG =
            JsonConfig.create(NAME, TrainingFile.class, TrainingFile::new, TrainingStore::sanitize);

    /**
     * The file root. Progress sits behind a {@code players} map keyed
     * by player key so several accounts keep separate records.
     */
    public static final class TrainingFile {
        public int version = 1;
        /** Player key → their progress, in insertion order. */
        public Map<String, TrainingProgress> players = new LinkedHashMap<>();
    }

    private TrainingStore() {}

    private static void sanitize(TrainingFile file) {
        if (file.players == null) {
            file.players = new LinkedHashMap<>();
        }
        // Entries with null keys or values are dropped before their progress is sanitized.
        file.players.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
        for (TrainingProgress progress : file.players.values()) {
            progress.sanitize();
        }
        // The version is written back as 1 whatever the file held.
        file.version = 1;
    }

    /** The current player's key: the player's UUID, else the profile id, else {@code "local"}. */
    public static String playerKey() {
        Minecraft minecraft = Minecraft.getInstance();
        // The in-world player's UUID wins. Before joining, the profile id is used, and "local" if
        // there is none.
        if (minecraft.player != null) {
            return minecraft.player.getUUID().toString();
        }
        UUID profile = minecraft.getUser().getProfileId();
        return profile == null ? "local" : profile.toString();
    }

    /** The current player's progress record, created on first use. */
    public static TrainingProgress progress() {
        if (!CONFIG.isLoaded()) {
            CONFIG.load();
        }
        TrainingFile file = CONFIG.get();
        // A missing record is inserted into the loaded map here, but it reaches disk only on the
        // next save().
        return file.players.computeIfAbsent(playerKey(), key -> new TrainingProgress());
    }

    /** Writes the file, but only if it is loaded. */
    public static void save() {
        // If nothing has loaded the file, saving does nothing, so an unloaded file is never
        // overwritten with defaults.
        if (CONFIG.isLoaded()) {
            CONFIG.save();
        }
    }

    /** Wipes the current player's records and writes the file out immediately. */
    public static void forget() {
        if (!CONFIG.isLoaded()) {
            CONFIG.load();
        }
        CONFIG.get().players.remove(playerKey());
        // The write is unconditional, because the file was loaded just above.
        CONFIG.save();
    }
}
