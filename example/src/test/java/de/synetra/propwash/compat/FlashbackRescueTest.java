/*
 * Writes a Flashback editor state whose camera tracks have 2000 keyframes each, opens the rescue
 * screen and drives its preview until a thinned track is applied. rescue checks that the backup
 * holds the old text and that the written track is thinned; otherSceneSelected checks that a
 * change of selection during the preview does not move the write to the other scene. replay
 * registers Flashback as a mod and writes the file, and await ticks the host until a condition
 * holds or the time runs out.
 */
package de.synetra.propwash.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.synetra.propwash.compat.flashback.client.FlashbackBridge;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.video.client.record.FlashbackRescueScreen;
import de.synetra.propwash.video.client.record.PathPreviewScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.SimpleModContainer;

import org.junit.jupiter.api.Test;

public class FlashbackRescueTest {

    @Test
    void thinningAReplaysCameraTrackWritesItsEditorStateAfterABackup() throws Throwable {
        ModClassLoader.run("fabric", FlashbackRescueTest.class, "rescue");
    }

    public static void rescue() throws Exception {
        ExampleHost host = Joined.start();
        Path state = replay("Take");
        String sample = Files.readString(state);

        FlashbackRescueScreen screen = new FlashbackRescueScreen(null);
        host.client.gui.setScreen(screen);
        await(host, () -> !screen.scanning());
        // The scan counts all 2000 keyframes that replay wrote for the scene.
        assertEquals(2000, screen.scenes().getFirst().cameraKeyframes());
        // A left click on the row selects it, and the row is drawn highlighted.
        Piloted.click(host, e -> e.text() != null && e.text().contains("Take"));
        // 0x24FFFFFF is white with alpha 0x24, the fill drawn behind the selected row.
        assertTrue(host.client.extractGui().entries().stream().anyMatch(e -> e.kind().equals("fill") && e.color() == 0x24FFFFFF));
        // Selection is also set directly, so openSelected works on row 0 whatever the click did.
        screen.select(0);
        screen.openSelected();
        await(host, () -> host.client.gui.screen() instanceof PathPreviewScreen preview && preview.model().ready());
        ((PathPreviewScreen) host.client.gui.screen()).applyNow();

        // The backup sits beside the state with ".bak" appended, as in X.json.bak, and must equal
        // the text read before the screen opened.
        assertEquals(sample, Files.readString(state.resolveSibling(state.getFileName() + ".bak")));
        // Walks scenes[0].keyframeTracks[0].keyframesByTick, an object keyed by tick, whose size
        // is the keyframe count.
        int written = JsonParser.parseString(Files.readString(state)).getAsJsonObject().getAsJsonArray("scenes").get(0)
                .getAsJsonObject().getAsJsonArray("keyframeTracks").get(0).getAsJsonObject()
                .getAsJsonObject("keyframesByTick").size();
        // Strictly between 1 and 2000: the track is thinned but not collapsed to a single
        // keyframe.
        assertTrue(written > 1 && written < 2000, written + " keyframes");
    }

    @Test
    void thePreviewIsAppliedToTheSceneItWasOpenedFor() throws Throwable {
        ModClassLoader.run("fabric", FlashbackRescueTest.class, "otherSceneSelected");
    }

    public static void otherSceneSelected() throws Exception {
        ExampleHost host = Joined.start();
        Path state = replay("First", "Second");

        FlashbackRescueScreen screen = new FlashbackRescueScreen(null);
        host.client.gui.setScreen(screen);
        await(host, () -> !screen.scanning());
        screen.select(0);
        screen.openSelected();
        // The pilot picks the other scene while the preview of the first is still being computed.
        screen.select(1);
        await(host, () -> host.client.gui.screen() instanceof PathPreviewScreen preview && preview.model().ready());
        ((PathPreviewScreen) host.client.gui.screen()).applyNow();

        var scenes = JsonParser.parseString(Files.readString(state)).getAsJsonObject().getAsJsonArray("scenes");
        int first = scenes.get(0).getAsJsonObject().getAsJsonArray("keyframeTracks").get(0).getAsJsonObject()
                .getAsJsonObject("keyframesByTick").size();
        int second = scenes.get(1).getAsJsonObject().getAsJsonArray("keyframeTracks").get(0).getAsJsonObject()
                .getAsJsonObject("keyframesByTick").size();
        assertTrue(first > 1 && first < 2000, first + " keyframes in the previewed scene");
        // The second scene still has all 2000 keyframes, so the write went to the scene the
        // preview was opened for.
        assertEquals(2000, second, "the other scene is left as it was");
    }

    /**
     * Adds Flashback to the loaded mods and saves a replay with a scene for each name, each with a
     * Propwash camera track (its colour) that has a keyframe on every tick of 100 s.
     */
    private static Path replay(String... names) throws IOException {
        // A container with id flashback, version 0.20.0 and no further metadata is added to the
        // loader's mods.
        FabricLoaderImpl.INSTANCE.addMod(new SimpleModContainer(new SimpleModContainer.Metadata("flashback", "Flashback",
                Version.parse("0.20.0"), "", List.of(), Map.of(), List.of()), List.of()));
        // A random UUID name keeps each call's file apart from any other in editor_states.
        Path state = FlashbackBridge.dataDirectory().resolve("editor_states").resolve(UUID.randomUUID() + ".json");
        JsonObject keys = new JsonObject();
        // Tick t puts the camera at x = 0.4 t, y 70, z = 8 sin(t/30) with yaw t mod 360, e.g. tick
        // 45 gives x 18.0 and yaw 45: a smooth path that thinning can shorten.
        for (int tick = 0; tick < 2000; tick++) {
            keys.add(String.valueOf(tick), JsonParser.parseString("{\"position\":[" + tick * 0.4 + ",70," + 8 * Math.sin(tick / 30.0)
                    + "],\"yaw\":" + tick % 360 + ",\"pitch\":0,\"roll\":0,\"interpolation_type\":\"SMOOTH\"}"));
        }
        // The colour joins the text as a signed int, -16729089; %s takes the scene name, and the
        // export range 0 to 1999 covers every keyframe.
        String scene = "{\"name\":\"%s\",\"keyframeTracks\":[{\"keyframeType\":\"CAMERA\",\"customColour\":"
                + 0xFF00BBFF + ",\"keyframesByTick\":" + keys + "}],\"exportStartTicks\":0,\"exportEndTicks\":1999}";
        Files.createDirectories(state.getParent());
        // One scene per name, in order and joined by commas, so index 0 is the first name.
        Files.writeString(state, "{\"scenes\":[" + String.join(",", Arrays.stream(names).map(scene::formatted).toList()) + "]}");
        return state;
    }

    public static void await(ExampleHost host, BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep and a tick, about 10 s plus tick time; the assertion
        // then fails with "in time" if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.tick();
        }
        assertTrue(done.getAsBoolean(), "in time");
    }
}
