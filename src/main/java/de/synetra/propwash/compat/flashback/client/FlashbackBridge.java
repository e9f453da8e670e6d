package de.synetra.propwash.compat.flashback.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.Services;
import de.synetra.propwash.video.record.path.CameraTrack;
import de.synetra.propwash.video.record.path.FovKeyframe;
import de.synetra.propwash.video.record.path.PathKeyframe;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * Reflective bridge to Flashback's recorder and replay editor. Members are
 * resolved once; any failure afterwards marks the bridge incompatible.
 */
public final class FlashbackBridge {

    /** The loader id Flashback registers under. */
    public static final String MOD_ID = "flashback";

    /**
     * Prefix joined to the relative class names passed to type().
     */
    private static final String ROOT = "com.moulberry.flashback.";

    public enum Status {
        /** Flashback is not installed; everything here is a no-op. */
        ABSENT,
        /** Flashback is installed and every member the mod needs resolved. */
        READY,
        /**
         * Flashback is installed but one of the members the mod needs is
         * missing or no longer compatible.
         */
        INCOMPATIBLE
    }

    /**
     * Null until the first status() call.
     */
    private static @Nullable Status status;
    private static @Nullable String problem;
    private static @Nullable Handles handles;

    /** Latched the first time Flashback's replay editor is seen open. */
    private static volatile boolean replaySeen;

    private FlashbackBridge() {}

    /**
     * Resolves on the first call only. After that the cached value is returned, including an
     * INCOMPATIBLE set later by broken().
     */
    public static Status status() {
        Status s = status;
        if (s == null) {
            s = resolve();
            status = s;
        }
        return s;
    }

    public static boolean installed() {
        return status() != Status.ABSENT;
    }

    public static boolean ready() {
        return status() == Status.READY;
    }

    /** Why the recorder path is off, or {@code null} when it is not. */
    public static @Nullable String problem() {
        // Forces resolution so problem reflects the current status.
        status();
        return problem;
    }

    /** Flashback's mod version, or {@link Optional#empty()} when absent. */
    public static Optional<String> version() {
        return installed() ? Services.PLATFORM.modVersion(MOD_ID) : Optional.empty();
    }

    // ===== resolution =======================================================

    private static Status resolve() {
        if (!Services.PLATFORM.isModLoaded(MOD_ID)) {
            problem = null;
            return Status.ABSENT;
        }
        try {
            handles = Handles.load();
            problem = null;
            Constants.LOG.info(
                    "Flashback {} erkannt: Action-Cam (Flashback) aktiv",
                    Services.PLATFORM.modVersion(MOD_ID).orElse("?"));
            return Status.READY;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // LinkageError is caught as well, since a Flashback build with changed classes can
            // fail at link time rather than at lookup.
            problem = e.getClass().getSimpleName() + ": " + e.getMessage();
            Constants.LOG.warn(
                    "Action-Cam (Flashback): diese Flashback-Version wird nicht unterstützt ({})", problem);
            return Status.INCOMPATIBLE;
        }
    }

    /** The resolved members; throws when the bridge is not ready. */
    private static Handles handles() {
        Handles h = handles;
        // handles stays set after broken(), so the status check is what makes a broken bridge
        // throw here.
        if (h == null || status() != Status.READY) {
            throw new IllegalStateException("Flashback not ready");
        }
        return h;
    }

    /** Something broke after resolution succeeded: stop trusting the bridge. */
    private static void broken(Throwable e) {
        problem = e.getClass().getSimpleName() + ": " + e.getMessage();
        // From here on ready() is false and handles() throws. Nothing in this class sets status
        // back to READY.
        status = Status.INCOMPATIBLE;
        Constants.LOG.warn(
                "Action-Cam (Flashback): Zugriff auf Flashback fehlgeschlagen ({})", problem);
    }

    // ===== recorder =========================================================

    /**
     * The live {@code Recorder} while Flashback records a replay,
     * {@code null} otherwise.
     */
    public static @Nullable Object recorder() {
        // When Flashback is absent or incompatible, no reflection is attempted.
        if (!ready()) return null;
        try {
            return handles().recorder.get(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            return null;
        }
    }

    public static boolean recording() {
        return recorder() != null;
    }

    public static boolean paused() {
        Object recorder = recorder();
        if (recorder == null) return false;
        try {
            return (boolean) handles().isPaused.invoke(recorder);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            return false;
        }
    }

    /** Whether the running recorder reports it is ready to write. */
    public static boolean writing() {
        Object recorder = recorder();
        if (recorder == null) return false;
        try {
            return (boolean) handles().readyToWrite.invoke(recorder);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            return false;
        }
    }

    /** Ticks Flashback has written so far, or {@code -1} when it will not say. */
    public static int writtenTicks(Object recorder) {
        // Expects a recorder obtained from recorder(); any reflective failure yields -1.
        try {
            return handles().writtenTicks.getInt(recorder);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            return -1;
        }
    }

    /**
     * The replay identifier from the recorder's {@code FlashbackMeta}, or
     * {@code null} while there is no metadata.
     */
    public static @Nullable UUID replayId(Object recorder) {
        try {
            Object meta = handles().metadata.get(recorder);
            return meta == null ? null : (UUID) handles().replayIdentifier.get(meta);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            return null;
        }
    }

    // ===== replay editor ====================================================

    /** Whether Flashback's replay editor is open; latches {@link #replaySeen}. */
    public static boolean inReplay() {
        if (!ready()) return false;
        try {
            boolean replay = (boolean) handles().isInReplay.invoke(null);
            // Latched only on true and never reset here.
            if (replay) replaySeen = true;
            return replay;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            return false;
        }
    }

    /**
     * The global scale of Flashback's replay UI, or {@code 1} as long as the
     * replay editor has not been seen open or the value is unusable.
     * {@code ReplayUI} is not touched before then.
     */
    public static float editorZoom() {
        // Reading the static field initializes ReplayUI. The replaySeen gate keeps that from
        // happening before the editor has been open. Failures return 1 without broken() because
        // zoom only affects scaling.
        if (!replaySeen || !ready()) return 1f;
        try {
            float v = type("editor.ui.ReplayUI")
                    .getField("newGlobalScale").getFloat(null);
            return Float.isFinite(v) && v > 0f ? v : 1f;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 1f;
        }
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        // initialize=false loads the class without running its static initializers.
        return Class.forName(ROOT + name, false, FlashbackBridge.class.getClassLoader());
    }

    // ===== recording controls ===============================================

    public static boolean startRecording() {
        if (!ready()) return false;
        try {
            handles().startRecording.invoke(null);
            // Reports whether a recorder actually exists after the call, rather than assuming the
            // start succeeded.
            return recording();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            return false;
        }
    }

    public static boolean finishRecording() {
        // Finishing is attempted only while a recorder exists.
        if (!recording()) return false;
        try {
            handles().finishRecording.invoke(null);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            return false;
        }
    }

    /**
     * Adds a {@code ReplayMarker} to the running recording, or returns
     * {@code false} when there is no recording or markers are unavailable.
     */
    public static boolean addMarker(int rgb, String description) {
        Object recorder = recorder();
        // The field is read directly so a bridge without markers never throws here. Failures are
        // logged at debug level and not passed to broken(), because markers are optional.
        Handles h = handles;
        if (recorder == null || h == null || h.markerCtor == null || h.addMarker == null) {
            return false;
        }
        try {
            // Alpha bits are dropped, e.g. 0x80FF0000 becomes 0xFF0000. The null argument is the
            // MarkerPosition.
            h.addMarker.invoke(recorder, h.markerCtor.newInstance(rgb & 0xFFFFFF, null, description));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Constants.LOG.debug(
                    "Action-Cam (Flashback): Marker nicht gesetzt ({})", e.toString());
            return false;
        }
    }

    // ===== scene authoring ==================================================

    /** Why a write to Flashback's editor state failed. */
    public static final class FlashbackException extends Exception {
        public FlashbackException(String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Adds a take as a new scene of a replay through Flashback's
     * {@code EditorState}. A single scene without tracks is replaced by the
     * take instead.
     *
     * @return the new scene's index
     */
    public static int writeScene(UUID replay, FlashbackScene scene) throws FlashbackException {
        final Handles h;
        try {
            // Not being ready becomes a checked failure without marking the bridge broken.
            h = handles();
        } catch (IllegalStateException e) {
            throw new FlashbackException(e.getMessage(), e);
        }
        try {
            Object state = h.editorGet.invoke(null, replay);
            // The scene is built before the write stamp is taken, so a reflective failure while
            // building never happens while the state is held.
            Object built = h.buildScene(scene);

            // The stamp from acquireWrite must be passed to getScenes and setSceneIndex and always
            // handed back through release in the finally block, even when the body throws.
            long stamp = (long) h.acquireWrite.invoke(state);
            int index;
            try {
                List<Object> scenes = (List<Object>) h.getScenes.invoke(state, stamp);
                // A lone empty scene is replaced and selected rather than kept.
                boolean replaceDefault = scenes.size() == 1
                        && ((List<?>) h.sceneTracks.get(scenes.getFirst())).isEmpty();
                if (replaceDefault) {
                    // Only the replaced default scene is selected; an appended scene leaves the
                    // current selection alone.
                    scenes.set(0, built);
                    index = 0;
                    h.setSceneIndex.invoke(state, 0, stamp);
                } else {
                    scenes.add(built);
                    index = scenes.size() - 1;
                }
            } finally {
                h.release.invoke(state, stamp);
            }
            // markDirty and editorReset run only after the stamp is released.
            h.markDirty.invoke(state);
            h.editorReset.invoke(null);
            return index;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            throw new FlashbackException(e.toString(), e);
        }
    }

    /**
     * Rewrites the keyframes of one camera track of an existing replay
     * through Flashback's {@code EditorState}. The track must still hold
     * {@code expected} keyframes.
     *
     * @return how many keyframes were written, for the caller to verify
     */
    public static int replaceCameraKeyframes(UUID replay, int sceneIndex, int trackIndex,
                                             int expected, List<PathKeyframe> keys, double eyeHeight)
            throws FlashbackException {
        final Handles h;
        try {
            h = handles();
        } catch (IllegalStateException e) {
            throw new FlashbackException(e.getMessage(), e);
        }
        try {
            Object state = h.editorGet.invoke(null, replay);

            int written;
            long stamp = (long) h.acquireWrite.invoke(state);
            try {
                List<Object> scenes = (List<Object>) h.getScenes.invoke(state, stamp);
                // FlashbackException is not in the catch list below, so these checks skip broken()
                // and leave the bridge READY; the finally block still releases the stamp.
                if (sceneIndex < 0 || sceneIndex >= scenes.size()) {
                    throw new FlashbackException("scene " + sceneIndex + " missing", null);
                }
                List<Object> tracks = (List<Object>) h.sceneTracks.get(scenes.get(sceneIndex));
                if (trackIndex < 0 || trackIndex >= tracks.size()) {
                    throw new FlashbackException("track " + trackIndex + " missing", null);
                }
                Object track = tracks.get(trackIndex);
                // Identity comparison against the INSTANCE singleton resolved in load().
                if (h.trackType.get(track) != h.cameraType) {
                    throw new FlashbackException("track " + trackIndex + " is not a camera track", null);
                }

                Map<Integer, Object> map = (Map<Integer, Object>) h.trackKeyframes.get(track);
                // A track with a different keyframe count is not overwritten.
                if (map.size() != expected) {
                    throw new FlashbackException("track changed: " + map.size()
                            + " keyframes instead of " + expected, null);
                }
                // The map is keyed by tick, so keys sharing a tick collapse to the last one. The
                // returned count can then be smaller than keys.size(), which is why the caller
                // verifies it.
                map.clear();
                for (PathKeyframe key : keys) {
                    // Y is lowered by the eye height, e.g. y 65.62 with eyeHeight 1.62 gives 64.0.
                    map.put(key.tick(), h.cameraKeyframe.newInstance(new Vector3d(
                            key.x(), key.y() - eyeHeight, key.z()),
                            key.yaw(), key.pitch(), key.roll(), h.smooth));
                }
                written = map.size();
            } finally {
                h.release.invoke(state, stamp);
            }
            h.markDirty.invoke(state);
            h.editorReset.invoke(null);
            return written;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            broken(e);
            throw new FlashbackException(e.toString(), e);
        }
    }

    /**
     * Flashback's data folder, or the game directory's {@code flashback}
     * folder when Flashback does not report one.
     */
    public static Path dataDirectory() {
        Handles h = handles;
        if (h != null && h.dataDirectory != null) {
            try {
                // Any failure here falls back silently to the game directory. status is not
                // consulted, only whether the handles were loaded.
                return (Path) h.dataDirectory.invoke(null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        return Services.PLATFORM.getGameDir().resolve("flashback");
    }

    /** Reflected Flashback members. */
    private static final class Handles {
        // Flashback class
        Field recorder;
        Method startRecording, finishRecording, isInReplay;
        /** Optional; {@link #dataDirectory()} falls back when it is missing. */
        @Nullable Method dataDirectory;
        // Recorder
        Method isPaused, readyToWrite;
        Field writtenTicks, metadata;
        // FlashbackMeta
        Field replayIdentifier;
        // ReplayMarker
        @Nullable Method addMarker;
        @Nullable Constructor<?> markerCtor;
        // EditorStateManager
        Method editorGet, editorReset;
        // EditorState
        Method acquireWrite, getScenes, release, markDirty, setSceneIndex;
        // EditorScene
        Constructor<?> sceneCtor;
        Field sceneTracks, sceneExportStart, sceneExportEnd;
        // KeyframeTrack
        Constructor<?> trackCtor;
        Field trackKeyframes, trackType, trackName, trackColour;
        // keyframe types
        Object cameraType, fovType;
        Constructor<?> cameraKeyframe, fovKeyframe;
        Object smooth, hold;

        /**
         * Every lookup outside the two optional blocks throws on failure, which makes resolve()
         * report INCOMPATIBLE.
         */
        static Handles load() throws ReflectiveOperationException {
            Handles h = new Handles();

            Class<?> flashback = type("Flashback");
            Class<?> recorderType = type("record.Recorder");
            Class<?> metaType = type("record.FlashbackMeta");
            Class<?> manager = type("state.EditorStateManager");
            Class<?> state = type("state.EditorState");
            Class<?> scene = type("state.EditorScene");
            Class<?> track = type("state.KeyframeTrack");
            Class<?> keyframeType = type("keyframe.KeyframeType");
            Class<?> interpolation = type("keyframe.interpolation.InterpolationType");

            h.recorder = flashback.getField("RECORDER");
            h.startRecording = flashback.getMethod("startRecordingReplay");
            h.finishRecording = flashback.getMethod("finishRecordingReplay");
            h.isInReplay = flashback.getMethod("isInReplay");
            try {
                h.dataDirectory = flashback.getMethod("getDataDirectory");
            } catch (NoSuchMethodException ignored) {
                // Optional: dataDirectory() falls back to the game directory.
            }

            h.isPaused = recorderType.getMethod("isPaused");
            h.readyToWrite = recorderType.getMethod("readyToWrite");
            // These fields are looked up with getDeclaredField and opened because getField finds
            // only public members.
            h.writtenTicks = open(recorderType.getDeclaredField("writtenTicks"));
            h.metadata = open(recorderType.getDeclaredField("metadata"));

            h.replayIdentifier = metaType.getField("replayIdentifier");

            // Optional: markers are a diagnostic, never part of the lifecycle.
            try {
                Class<?> marker = type("record.ReplayMarker");
                // A nested class is named by its binary name, with '$'.
                Class<?> markerPosition = type("record.ReplayMarker$MarkerPosition");
                h.markerCtor = marker.getConstructor(int.class, markerPosition, String.class);
                h.addMarker = recorderType.getMethod("addMarker", marker);
            } catch (ReflectiveOperationException ignored) {
                // Both are cleared together, so a half-resolved marker API is never used.
                h.markerCtor = null;
                h.addMarker = null;
            }

            h.editorGet = manager.getMethod("get", UUID.class);
            h.editorReset = manager.getMethod("reset");

            h.acquireWrite = state.getMethod("acquireWrite");
            h.getScenes = state.getMethod("getScenes", long.class);
            h.release = state.getMethod("release", long.class);
            h.markDirty = state.getMethod("markDirty");
            h.setSceneIndex = state.getMethod("setSceneIndex", int.class, long.class);

            h.sceneCtor = scene.getConstructor(String.class);
            h.sceneTracks = scene.getField("keyframeTracks");
            h.sceneExportStart = scene.getField("exportStartTicks");
            h.sceneExportEnd = scene.getField("exportEndTicks");

            h.trackCtor = track.getConstructor(keyframeType);
            h.trackKeyframes = track.getField("keyframesByTick");
            h.trackType = track.getField("keyframeType");
            h.trackName = track.getField("customName");
            h.trackColour = track.getField("customColour");

            // Singletons read from the static INSTANCE fields. writeScene and
            // replaceCameraKeyframes match track types by identity against them.
            h.cameraType = type("keyframe.types.CameraKeyframeType").getField("INSTANCE").get(null);
            h.fovType = type("keyframe.types.FOVKeyframeType").getField("INSTANCE").get(null);

            h.cameraKeyframe = type("keyframe.impl.CameraKeyframe").getConstructor(
                    Vector3d.class, float.class, float.class, float.class, interpolation);
            h.fovKeyframe = type("keyframe.impl.FOVKeyframe").getConstructor(float.class, interpolation);
            // A missing enum constant makes valueOf throw, which reaches the caller as
            // InvocationTargetException and fails resolution.
            h.smooth = interpolation.getMethod("valueOf", String.class).invoke(null, "SMOOTH");
            h.hold = interpolation.getMethod("valueOf", String.class).invoke(null, "HOLD");
            // A static INSTANCE field that is still null would make every track-type comparison
            // fail, so it counts as incompatible.
            if (h.cameraType == null || h.fovType == null) {
                throw new NoSuchFieldException("keyframe types");
            }
            return h;
        }

        private static Class<?> type(String name) throws ClassNotFoundException {
            return Class.forName(ROOT + name, false, FlashbackBridge.class.getClassLoader());
        }

        private static Field open(Field field) {
            field.setAccessible(true);
            return field;
        }

        // -----------------------------------------------------------------

        /**
         * Builds one EditorScene for the take, with a camera track followed
         * by a FOV track. Eye height is subtracted from the camera keys' Y.
         */
        Object buildScene(FlashbackScene scene) throws ReflectiveOperationException {
            CameraTrack track = scene.track();
            Object built = sceneCtor.newInstance(scene.name());
            // Tracks are appended to the new scene's own list: the camera track first, then the
            // FOV track. Because of this a written take is never seen as an empty default scene.
            List<Object> tracks = (List<Object>) sceneTracks.get(built);
            // Converted once and shared by both tracks.
            int colour = imguiColour(scene.colour());

            Object camera = trackCtor.newInstance(cameraType);
            trackName.set(camera, scene.cameraTrackName());
            trackColour.setInt(camera, colour);
            Map<Integer, Object> cameraKeys = (Map<Integer, Object>) trackKeyframes.get(camera);
            for (PathKeyframe key : track.camera()) {
                cameraKeys.put(key.tick(), cameraKeyframe.newInstance(
                        new Vector3d(key.x(), key.y() - scene.eyeHeight(), key.z()),
                        key.yaw(), key.pitch(), key.roll(), smooth));
            }
            tracks.add(camera);

            Object fov = trackCtor.newInstance(fovType);
            trackName.set(fov, scene.fovTrackName());
            trackColour.setInt(fov, colour);
            Map<Integer, Object> fovKeys = (Map<Integer, Object>) trackKeyframes.get(fov);
            for (FovKeyframe key : track.fov()) {
                // FOV keys use HOLD interpolation, while camera keys use SMOOTH.
                fovKeys.put(key.tick(), fovKeyframe.newInstance(key.fov(), hold));
            }
            tracks.add(fov);

            // The scene's export range, in ticks.
            sceneExportStart.setInt(built, track.startTick());
            sceneExportEnd.setInt(built, track.endTick());
            return built;
        }

        /** Converts {@code 0xRRGGBB} to ImGui's opaque {@code 0xAABBGGRR}. */
        static int imguiColour(int rgb) {
            // Example: 0x336699 gives r=0x33, g=0x66, b=0x99, and the result is 0xFF996633.
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            return 0xFF000000 | (b << 16) | (g << 8) | r;
        }
    }
}
