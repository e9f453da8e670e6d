package de.synetra.propwash.race.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.race.GhostCodec;
import de.synetra.propwash.race.GhostTrack;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.Util;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * {@code <gameDir>/propwash/ghosts/<worldKey>/[assisted/]course_<id>_<frameKey>.pwghost},
 * one file per frame, so each drone frame keeps its own record per course.
 */
public final class GhostStore {
    private static final String EXTENSION = ".pwghost";
    private static final String ASSISTED = "assisted";
    private static final int MAX_KEY = 64;

    /** Replaces the root directory when set. */
    private static @Nullable Path override;

    private GhostStore() {
    }

    /** Points the store at another directory; {@code null} restores the real one. */
    public static void overrideRoot(@Nullable Path root) {
        override = root;
    }

    /**
     * The current world's folder key, or null where there is neither a local
     * world nor a server. Single-player keys on the save folder name,
     * multiplayer on the server address.
     */
    static @Nullable String worldKey(Minecraft minecraft) {
        IntegratedServer local = minecraft.getSingleplayerServer();
        if (local != null) {
            Path root = local.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            Path name = root.getFileName();
            // A world path without a file name yields no key, so nothing is loaded or saved.
            return name == null ? null : "sp_" + sanitize(name.toString());
        }
        ServerData server = minecraft.getCurrentServer();
        // A missing or blank server address gives no key, so there is no shared "mp_" folder for
        // unknown servers.
        if (server != null && server.ip != null && !server.ip.isBlank()) {
            return "mp_" + sanitize(server.ip);
        }
        return null;
    }

    /**
     * Folder-safe key: lower-cased, each char kept only if it is an ASCII
     * letter/digit or {@code [-_.]}, else {@code _}, capped at {@link #MAX_KEY}
     * chars. Empty input yields {@code "_"}.
     */
    static String sanitize(String value) {
        StringBuilder out = new StringBuilder(Math.min(value.length(), MAX_KEY));
        for (char raw : value.toLowerCase(Locale.ROOT).toCharArray()) {
            // The cap is checked before appending, so at most MAX_KEY chars are kept. Longer names
            // that share their first 64 chars map to one folder.
            if (out.length() >= MAX_KEY) {
                break;
            }
            boolean keep = (raw >= 'a' && raw <= 'z') || (raw >= '0' && raw <= '9')
                    || raw == '-' || raw == '_' || raw == '.';
            // Example: "My World!" becomes "my_world_".
            out.append(keep ? raw : '_');
        }
        // Never empty, so the key is always a usable path segment.
        return out.isEmpty() ? "_" : out.toString();
    }

    static Path root(Minecraft minecraft) {
        Path root = override;
        return root != null ? root : minecraft.gameDirectory.toPath().resolve("propwash").resolve("ghosts");
    }

    static @Nullable Path file(Minecraft minecraft, int courseId, String frame) {
        return file(minecraft, courseId, frame, false);
    }

    static @Nullable Path file(Minecraft minecraft, int courseId, String frame, boolean assisted) {
        String world = worldKey(minecraft);
        if (world == null) {
            return null;
        }
        Path folder = root(minecraft).resolve(world);
        if (assisted) {
            folder = folder.resolve(ASSISTED);
        }
        // Example: course 7 with frame "mod:frame" gives course_7_mod~frame.pwghost.
        return folder.resolve("course_" + courseId + "_" + frameFileKey(frame) + EXTENSION);
    }

    /**
     * The frame part of the file name: {@code any} for no frame, otherwise the
     * sanitised {@code domain} and {@code name} joined by {@code ~}.
     */
    static String frameFileKey(String frame) {
        if (frame.isEmpty()) {
            return "any";
        }
        // Only the first colon splits. Any later colon falls to sanitize and becomes '_'.
        int colon = frame.indexOf(':');
        if (colon < 0) {
            return sanitize(frame);
        }
        return sanitize(frame.substring(0, colon)) + "~" + sanitize(frame.substring(colon + 1));
    }

    /** The stored record, null when none exists or it cannot be read. Reads
     *  synchronously. */
    static @Nullable GhostTrack load(Minecraft minecraft, int courseId, String frame) {
        return load(minecraft, courseId, frame, false);
    }

    static @Nullable GhostTrack load(Minecraft minecraft, int courseId, String frame, boolean assisted) {
        Path file = file(minecraft, courseId, frame, assisted);
        if (file != null && Files.isRegularFile(file)) {
            try {
                // Over 512 KiB (524288 bytes), the file is treated like a missing record, without
                // a log line.
                if (Files.size(file) > 524288L) {
                    return null; // oversized file: never read it into memory
                }
                return GhostCodec.decode(Files.readAllBytes(file));
            } catch (IOException e) {
                Constants.LOG.warn("Geisterspur {} nicht lesbar: {}", file, e.getMessage());
            }
        }
        return null;
    }

    /** Fire-and-forget: encoded on the caller's thread, written on a background one. */
    static void save(Minecraft minecraft, int courseId, String frame, GhostTrack track) {
        save(minecraft, courseId, frame, track, false);
    }

    static void save(Minecraft minecraft, int courseId, String frame, GhostTrack track, boolean assisted) {
        Path file = file(minecraft, courseId, frame, assisted);
        if (file == null) {
            return;
        }
        // Encoding happens here, so the background write only touches this byte array, not the
        // track.
        byte[] data = GhostCodec.encode(track);
        // Nothing waits on the write, and failures are only logged from write().
        Util.ioPool().execute(() -> write(file, data));
    }

    /** Atomic replace, so a crash mid-write cannot leave a torn record behind. */
    static void write(Path file, byte[] data) {
        try {
            Files.createDirectories(file.getParent());
            // The temp file sits in the same folder, so the move stays on one file system and can
            // be atomic.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temp, data);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where an atomic move is unsupported, a plain replace is used; only there can a
                // crash leave a partial file.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Constants.LOG.warn("Geisterspur {} nicht gespeichert: {}", file, e.getMessage());
        }
    }
}
