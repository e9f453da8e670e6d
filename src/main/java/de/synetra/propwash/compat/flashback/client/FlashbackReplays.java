/*
 * Finds Flashback editor states and saved replays under a data directory and turns each scene of
 * each state into a Scene, then plays one scene's camera track back tick by tick. scan lists the
 * JSON states and takes each state's UUID from its file name. It matches that UUID to the replay
 * names read from the metadata.json inside each replay zip. A Scene keeps the state path plus the
 * scene and track indices, so cameraKeyframes can re-read that same file and pull the track's
 * keyframes, which playback then samples once per tick. backup copies a state into the next free
 * .bak slot beside it.
 */
package de.synetra.propwash.compat.flashback.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.synetra.propwash.Constants;
import de.synetra.propwash.video.record.path.CameraAngles;
import de.synetra.propwash.video.record.path.FlashbackBudget;
import de.synetra.propwash.video.record.path.FlashbackSpline;
import de.synetra.propwash.video.record.path.PathKeyframe;
import de.synetra.propwash.video.record.path.TickPose;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;

/**
 * Liest die Szenen aus Flashbacks Editorzuständen ({@code editor_states/<uuid>.json}) und spielt die
 * Kamerakeyframes einer Szene als Folge von Posen ab.
 */
public final class FlashbackReplays {

    /**
     * Folder names resolved against the data directory by scan: the states folder holds the editor
     * JSON, and the replays folder holds the zips that supply display names.
     */
    public static final String STATES = "editor_states";
    public static final String REPLAYS = "replays";

    /** Höchstzahl der Sicherungen neben einem Editorzustand. */
    public static final int MAX_BACKUPS = 20;

    private FlashbackReplays() {}

    /** Eine Szene eines gespeicherten Replays. */
    public record Scene(
            UUID replay,
            Path state,
            String replayName,
            int sceneIndex,
            String sceneName,
            int trackIndex,
            int cameraKeyframes,
            int holdKeyframes,
            boolean propwash,
            long modified) {

        /** Auslastung des Flashback-Budgets bei {@code scale}. */
        public double fill(float scale) {
            return FlashbackBudget.fill(cameraKeyframes, holdKeyframes, scale);
        }

        /** Ob die Keyframes bei {@code scale} ins Flashback-Budget passen. */
        public boolean fits(float scale) {
            return FlashbackBudget.fits(cameraKeyframes, holdKeyframes, scale);
        }

    }

    /**
     * Jede Szene jedes gespeicherten Replays, neueste zuerst.
     *
     * <p>{@code propwashColour} ist die Einfärbung, an der die Propwash-Kameraspur erkannt wird.
     *
     * <p>Unlesbare Editorzustände werden übersprungen und protokolliert.
     */
    public static List<Scene> scan(Path dataDirectory, int propwashColour) {
        // Names are collected first so each scene can be labelled by its replay; a missing replays
        // folder just yields an empty map.
        Map<UUID, String> names = names(dataDirectory.resolve(REPLAYS));
        Path states = dataDirectory.resolve(STATES);
        List<Scene> scenes = new ArrayList<>();
        // Without a states folder there is nothing to scan; the same empty list comes back when
        // listing the folder fails below.
        if (!Files.isDirectory(states)) return scenes;

        List<Path> files;
        try (var list = Files.list(states)) {
            files = list.filter(p -> p.getFileName().toString().endsWith(".json")).toList();
        } catch (IOException exception) {
            return scenes;
        }

        for (Path file : files) {
            // Files whose name before .json is not a UUID are skipped without logging.
            UUID replay = uuidOf(file);
            if (replay == null) continue;
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Every scene of one file shares this timestamp, so the final sort orders one
                // file's scenes by their index.
                long modified = Files.getLastModifiedTime(file).toMillis();
                JsonArray list = root.has("scenes") ? root.getAsJsonArray("scenes") : new JsonArray();
                for (int s = 0; s < list.size(); s++) {
                    JsonObject scene = list.get(s).getAsJsonObject();
                    // A scene without a name is labelled by its 1-based position, so index 0
                    // becomes #1; a state without scenes contributes nothing.
                    String sceneName = scene.has("name") ? scene.get("name").getAsString() : "#" + (s + 1);
                    JsonArray tracks = scene.has("keyframeTracks")
                        ? scene.getAsJsonArray("keyframeTracks") : new JsonArray();
                    // Die Propwash-Spur erkennt man an der Einfärbung, nicht an ihrem Platz.
                    int track = -1;
                    int camera = 0;
                    int hold = 0;
                    // track stays -1 when no track matches; only the first CAMERA track with the
                    // matching colour is taken, and later matches are ignored.
                    for (int t = 0; t < tracks.size(); t++) {
                        JsonObject candidate = tracks.get(t).getAsJsonObject();
                        // The camera and hold counts sum over every track of the scene, not only
                        // the matched one.
                        int keys = candidate.has("keyframesByTick")
                            ? candidate.getAsJsonObject("keyframesByTick").size() : 0;
                        // Spuren, deren Keyframes alle HOLD sind, werden getrennt gezählt.
                        String type = candidate.has("keyframeType")
                            ? candidate.get("keyframeType").getAsString() : "";
                        if ("CAMERA".equals(type) && track < 0 && candidate.has("customColour")
                                && candidate.get("customColour").getAsInt() == propwashColour) {
                            track = t;
                        }
                        // A track whose keyframesByTick is empty counts as hold-only but adds zero
                        // keys.
                        if (holdOnly(candidate)) hold += keys;
                        else camera += keys;
                    }
                    // Without a known replay name, the first eight characters of the UUID string
                    // are shown; the propwash flag is true exactly when a track matched.
                    scenes.add(new Scene(replay, file, names.getOrDefault(replay, replay.toString().substring(0, 8)),
                        s, sceneName, track, camera, hold, track >= 0, modified));
                }
            } catch (IOException | RuntimeException exception) {
                // A read or parse failure skips the rest of that file, and scenes already added
                // from it stay in the list.
                Constants.LOG.debug("Flashback-Editorzustand {} nicht lesbar: {}", file, exception.toString());
            }
        }
        // Newest file first, and within one file by ascending scene index.
        scenes.sort(Comparator.comparingLong(Scene::modified).reversed()
            .thenComparingInt(Scene::sceneIndex));
        return scenes;
    }

    /** Ob alle Keyframes einer Spur mit HOLD interpoliert sind. */
    private static boolean holdOnly(JsonObject track) {
        // A missing keyframesByTick counts as not hold-only, while an empty one passes the loop
        // and returns true.
        if (!track.has("keyframesByTick")) return false;
        for (Map.Entry<String, JsonElement> entry : track.getAsJsonObject("keyframesByTick").entrySet()) {
            JsonObject key = entry.getValue().getAsJsonObject();
            // A single keyframe lacking interpolation_type or holding any other value makes the
            // whole track count as camera keys.
            if (!key.has("interpolation_type")
                    || !"HOLD".equals(key.get("interpolation_type").getAsString())) return false;
        }
        return true;
    }

    /** Die Keyframes der Kameraspur einer Szene, nach Tick sortiert und um {@code eyeHeight} angehoben. */
    public static List<PathKeyframe> cameraKeyframes(Scene scene, double eyeHeight) throws IOException {
        // Re-reads the state file, so the scene and track indices stored in the Scene must still
        // match the file's contents.
        JsonObject root = JsonParser.parseString(Files.readString(scene.state(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonObject track = root.getAsJsonArray("scenes").get(scene.sceneIndex()).getAsJsonObject()
                .getAsJsonArray("keyframeTracks").get(scene.trackIndex()).getAsJsonObject();
        List<PathKeyframe> keys = new ArrayList<>();
        // Each key of keyframesByTick is a tick number as text, and parseInt turns it into the
        // keyframe's tick.
        for (Map.Entry<String, JsonElement> entry : track.getAsJsonObject("keyframesByTick").entrySet()) {
            JsonObject key = entry.getValue().getAsJsonObject();
            JsonArray position = key.getAsJsonArray("position");
            // Only y is raised by eyeHeight; x and z are taken as stored.
            keys.add(new PathKeyframe(Integer.parseInt(entry.getKey()), position.get(0).getAsDouble(),
                position.get(1).getAsDouble() + eyeHeight, position.get(2).getAsDouble(),
                key.get("yaw").getAsFloat(), key.get("pitch").getAsFloat(), key.get("roll").getAsFloat()));
        }
        // Sorting gives the order that playback depends on, since playback reads the first and
        // last entries as its tick range.
        keys.sort(Comparator.comparingInt(PathKeyframe::tick));
        return keys;
    }

    /** Eine Pose je Tick vom ersten bis zum letzten Keyframe; leer bei weniger als zwei Keyframes. */
    public static List<TickPose> playback(List<PathKeyframe> keys, double fov) {
        List<TickPose> poses = new ArrayList<>();
        // With fewer than two keys FlashbackSpline is never called.
        if (keys.size() < 2) return poses;
        // The range is inclusive: keys at ticks 10 and 30 give 21 poses, for ticks 10 through 30.
        for (int tick = keys.getFirst().tick(); tick <= keys.getLast().tick(); tick++) {
            FlashbackSpline.Pose pose = FlashbackSpline.at(keys, tick);
            // Angles become a rotation through CameraAngles, and the same fov goes into every
            // pose.
            poses.add(new TickPose(tick, pose.x(), pose.y(), pose.z(),
                new CameraAngles(pose.yaw(), pose.pitch(), pose.roll()).rotation(), fov));
        }
        return poses;
    }

    /**
     * Kopiert den Editorzustand nach {@code .bak}, {@code .bak2} … daneben, ohne eine vorhandene
     * Sicherung zu überschreiben.
     */
    public static Path backup(Path state) throws IOException {
        // Slots are tried in order and the first free one is used: for x.json that is x.json.bak,
        // then x.json.bak2, up to x.json.bak20.
        for (int i = 1; i <= MAX_BACKUPS; i++) {
            Path target = state.resolveSibling(state.getFileName() + (i == 1 ? ".bak" : ".bak" + i));
            if (!Files.exists(target)) {
                // COPY_ATTRIBUTES carries the source's file attributes, such as its modification
                // time, over to the copy.
                Files.copy(state, target, StandardCopyOption.COPY_ATTRIBUTES);
                return target;
            }
        }
        // When all MAX_BACKUPS slots are taken the method throws rather than overwriting one.
        throw new IOException("too many backups next to " + state.getFileName());
    }

    /** UUID → Name der Replays, der Name aus dem Dateinamen der Zip. */
    static Map<UUID, String> names(Path folder) {
        Map<UUID, String> names = new HashMap<>();
        if (!Files.isDirectory(folder)) return names;
        try (var files = Files.list(folder)) {
            // Only .zip files count, and the replay name is the file name minus those four
            // characters, so flight.zip gives flight.
            for (Path zip : files.filter(p -> p.toString().endsWith(".zip")).toList()) {
                String file = zip.getFileName().toString();
                UUID id = zipUuid(zip);
                // Zips without a readable UUID are left out, so their scenes fall back to the
                // short UUID.
                if (id != null) names.put(id, file.substring(0, file.length() - 4));
            }
        } catch (IOException ignored) {
            // Ohne Namen bleibt die UUID sichtbar; das reicht.
        }
        return names;
    }

    /** Die UUID aus Flashbacks {@code metadata.json} — gelesen, ohne die Zip zu entpacken. */
    static @Nullable UUID zipUuid(Path zip) {
        // Opening the zip reads only its directory and the single metadata entry.
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry entry = file.getEntry("metadata.json");
            if (entry == null) return null;
            try (InputStream in = file.getInputStream(entry)) {
                JsonObject meta = JsonParser.parseString(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                return meta.has("uuid") ? UUID.fromString(meta.get("uuid").getAsString()) : null;
            }
        } catch (IOException | RuntimeException exception) {
            // A missing entry, missing uuid field, bad JSON or malformed UUID all end in null.
            return null;
        }
    }

    /**
     * Drops the five characters of .json and parses the rest; any name that is not a UUID yields
     * null.
     */
    static @Nullable UUID uuidOf(Path file) {
        String name = file.getFileName().toString();
        try {
            return UUID.fromString(name.substring(0, name.length() - ".json".length()));
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
