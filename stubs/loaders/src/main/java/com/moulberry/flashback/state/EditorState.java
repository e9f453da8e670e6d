// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.keyframe.KeyframeType;
import com.moulberry.flashback.keyframe.impl.CameraKeyframe;
import com.moulberry.flashback.keyframe.impl.FOVKeyframe;
import com.moulberry.flashback.keyframe.interpolation.InterpolationType;
import com.moulberry.flashback.keyframe.types.CameraKeyframeType;
import com.moulberry.flashback.keyframe.types.FOVKeyframeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.StampedLock;

import org.joml.Vector3d;

/** A replay's editor state: its scenes behind a write lock, read from and written to its JSON file. */
public class EditorState {
    private final StampedLock lock = new StampedLock();
    private final List<EditorScene> scenes = new ArrayList<>();
    private int sceneIndex;
    boolean dirty;

    public long acquireWrite() {
        return lock.writeLock();
    }

    public void release(long stamp) {
        lock.unlock(stamp);
    }

    public List<EditorScene> getScenes(long stamp) {
        if (!lock.validate(stamp)) throw new IllegalStateException("invalid stamp");
        return scenes;
    }

    public void setSceneIndex(int index, long stamp) {
        if (!lock.validate(stamp)) throw new IllegalStateException("invalid stamp");
        sceneIndex = index;
    }

    public void markDirty() {
        dirty = true;
    }

    static EditorState fromJson(JsonObject root) {
        EditorState state = new EditorState();
        state.sceneIndex = root.has("sceneIndex") ? root.get("sceneIndex").getAsInt() : 0;
        for (JsonElement element : root.getAsJsonArray("scenes")) {
            JsonObject json = element.getAsJsonObject();
            EditorScene scene = new EditorScene(json.get("name").getAsString());
            scene.exportStartTicks = json.get("exportStartTicks").getAsInt();
            scene.exportEndTicks = json.get("exportEndTicks").getAsInt();
            for (JsonElement trackElement : json.getAsJsonArray("keyframeTracks")) {
                JsonObject trackJson = trackElement.getAsJsonObject();
                boolean camera = trackJson.get("keyframeType").getAsString().equals("CAMERA");
                KeyframeTrack track = new KeyframeTrack(camera ? CameraKeyframeType.INSTANCE : FOVKeyframeType.INSTANCE);
                track.customName = trackJson.has("customName") ? trackJson.get("customName").getAsString() : null;
                track.customColour = trackJson.has("customColour") ? trackJson.get("customColour").getAsInt() : 0;
                for (Map.Entry<String, JsonElement> entry : trackJson.getAsJsonObject("keyframesByTick").entrySet()) {
                    JsonObject key = entry.getValue().getAsJsonObject();
                    InterpolationType interpolation = InterpolationType.valueOf(key.get("interpolation_type").getAsString());
                    Keyframe keyframe;
                    if (camera) {
                        JsonArray p = key.getAsJsonArray("position");
                        keyframe = new CameraKeyframe(new Vector3d(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()),
                                key.get("yaw").getAsFloat(), key.get("pitch").getAsFloat(), key.get("roll").getAsFloat(), interpolation);
                    } else {
                        keyframe = new FOVKeyframe(key.get("fov").getAsFloat(), interpolation);
                    }
                    track.keyframesByTick.put(Integer.parseInt(entry.getKey()), keyframe);
                }
                scene.keyframeTracks.add(track);
            }
            state.scenes.add(scene);
        }
        return state;
    }

    JsonObject toJson() {
        JsonArray scenesJson = new JsonArray();
        for (EditorScene scene : scenes) {
            JsonArray tracks = new JsonArray();
            for (KeyframeTrack track : scene.keyframeTracks) {
                JsonObject keys = new JsonObject();
                for (Map.Entry<Integer, Keyframe> entry : track.keyframesByTick.entrySet()) {
                    JsonObject key = new JsonObject();
                    if (entry.getValue() instanceof CameraKeyframe camera) {
                        JsonArray position = new JsonArray();
                        position.add(camera.position.x);
                        position.add(camera.position.y);
                        position.add(camera.position.z);
                        key.add("position", position);
                        key.addProperty("yaw", camera.yaw);
                        key.addProperty("pitch", camera.pitch);
                        key.addProperty("roll", camera.roll);
                    } else if (entry.getValue() instanceof FOVKeyframe fov) {
                        key.addProperty("fov", fov.fov);
                    }
                    key.addProperty("interpolation_type", entry.getValue().interpolationType.name());
                    keys.add(String.valueOf(entry.getKey()), key);
                }
                JsonObject trackJson = new JsonObject();
                KeyframeType type = track.keyframeType;
                trackJson.addProperty("keyframeType", type.name());
                if (track.customName != null) trackJson.addProperty("customName", track.customName);
                trackJson.addProperty("customColour", track.customColour);
                trackJson.add("keyframesByTick", keys);
                tracks.add(trackJson);
            }
            JsonObject json = new JsonObject();
            json.addProperty("name", scene.name);
            json.add("keyframeTracks", tracks);
            json.addProperty("exportStartTicks", scene.exportStartTicks);
            json.addProperty("exportEndTicks", scene.exportEndTicks);
            scenesJson.add(json);
        }
        JsonObject root = new JsonObject();
        root.add("scenes", scenesJson);
        root.addProperty("sceneIndex", sceneIndex);
        return root;
    }
}
