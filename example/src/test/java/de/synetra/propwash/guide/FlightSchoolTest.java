/*
 * Drives the mod's guide in a Fabric class loader, on a started game with a joined player. One job
 * opens the scene index with M and steps through a scene with the arrow key. The other flies the
 * arm lesson with a drone resting on stone, then checks the stars on the banner and as read back
 * from the training store.
 */
package de.synetra.propwash.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.guide.client.screen.SceneIndexScreen;
import de.synetra.propwash.guide.client.screen.SceneScreen;

import de.synetra.propwash.guide.client.training.TrainingSession;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.guide.client.training.TrainingStore;
import de.synetra.propwash.input.StickPositions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FlightSchoolTest {

    @Test
    void indexOpensOnItsKeyAndAScenePlaysStepByStep() throws Throwable {
        ModClassLoader.run("fabric", FlightSchoolTest.class, "scenes");
    }

    public static void scenes() throws Exception {
        ExampleHost host = Joined.start();
        Piloted.press(host, 16); // M
        SceneIndexScreen index = (SceneIndexScreen) host.client.gui.screen();
        assertFalse(index.shownScenes().isEmpty());
        // Clicks the last drawn text with this title, which opens its scene.
        Piloted.click(host, "Building a Drone");
        SceneScreen scene = (SceneScreen) host.client.gui.screen();
        // The shown step counts from 1 and playback().step() counts from 0, so after one press
        // these read 1 and "Step 2/8".
        assertTrue(host.client.extractGui().texts().containsAll(List.of("Step 1/8", "Workbench")));
        Piloted.press(host, 79); // right arrow: next step
        assertEquals(1, scene.playback().step());
        assertTrue(host.client.extractGui().texts().containsAll(List.of("Step 2/8", "Frame")));
    }

    @Test
    void trainingLessonFlownToTheEndStoresItsStars() throws Throwable {
        ModClassLoader.run("fabric", FlightSchoolTest.class, "training");
    }

    public static void training() throws Exception {
        ExampleHost host = Joined.start();
        // fly takes away the stone it placed at y 63. The 25×25 stone floor at y 63 below gives
        // the drone ground to rest on again.
        Piloted.fly(host, 64);
        for (int x = -12; x <= 12; x++) { // ground for the drone to rest on and the course
            for (int z = -12; z <= 12; z++) {
                host.level.setBlockAndUpdate(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            }
        }
        for (int i = 0; i < 10; i++) Piloted.frame(host);
        Piloted.press(host, 16); // while flying the key opens the training
        Piloted.click(host, "Fly"); // lesson 1.1: arm, idle, disarm
        TrainingSession training = TrainingSession.INSTANCE;
        // At most 100 frames are waited out for the course to be placed.
        for (int i = 0; i < 100 && training.phase() != TrainingSession.Phase.ACTIVE; i++) Piloted.frame(host);
        assertEquals(TrainingSession.Phase.ACTIVE, training.phase(), "course placed once the drone rests");
        // One frame with the arm switch off, then on with zero throttle: the switch goes from off
        // to on, as a pilot arms.
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0, 0, 0), false, null);
        Piloted.frame(host);
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0, 0, 0), true, null);
        // 150 frames each followed by a 20 ms sleep take at least 3 s, since each frame's own work
        // adds to that.
        for (int i = 0; i < 150; i++) { // the physics follow the wall clock: 3 s armed
            Piloted.frame(host);
            Thread.sleep(20);
        }
        // Disarming ends the lesson. The ten frames that follow let it finish before the stars are
        // read.
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0, 0, 0), false, null);
        for (int i = 0; i < 10; i++) Piloted.frame(host);
        assertEquals(3, training.banner().stars());
        // Reloading from the file shows the stars were stored, not only held in memory.
        TrainingStore.CONFIG.load(); // read back from flight_training.json
        assertEquals(3, TrainingStore.progress().lessons.get("arm").stars);
    }
}
