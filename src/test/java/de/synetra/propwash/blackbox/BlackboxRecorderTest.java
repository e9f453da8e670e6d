/*
 * Tests the blackbox recorder end to end with a simulated racer. flight() sets the recorder as the
 * sim's FC listener, arms the drone, applies throttle, disarms it, flushes the recorder and
 * returns the writer's last saved log. One test checks that log's text header and frame count. The
 * other test writes a long full-rate log, lowers the storage cap and checks that opening a second
 * log prunes the first.
 */
package de.synetra.propwash.blackbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.FlightControllerConfig;
import de.synetra.propwash.sim.PilotInput;
import de.synetra.propwash.sim.SimEnvironment;
import de.synetra.propwash.sim.SimTuning;
import de.synetra.propwash.sim.StepResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlackboxRecorderTest {

    @TempDir
    Path dir;

    /** Flies one armed flight of {@code seconds} with the recorder on the sim's FC listener. */
    private static BlackboxWriter.Saved flight(BlackboxRecorder recorder, double seconds) {
        DroneSim sim = new DroneSim(DroneBuild.RACER,
                FlightControllerConfig.defaultsFor(AirframeSpec.of(DroneBuild.RACER)), new SimTuning(), 7L);
        sim.setFcListener(recorder);
        sim.reset(0, 80, 0, 0);
        PilotInput input = new PilotInput();
        SimEnvironment env = new SimEnvironment();
        StepResult out = new StepResult();
        // The loop runs 5 + seconds / 0.02 steps of 0.02 s, so one second gives 55 steps. The
        // drone is armed from step 5 and gets 0.6 throttle from step 21.
        for (int i = 0; i < 5 + seconds / 0.02; i++) {
            input.armSwitch = i >= 5;
            input.throttle = i > 20 ? 0.6 : 0;
            sim.step(0.02, input, env, out);
        }
        // One last disarmed step ends the armed period before the recorder is flushed and the last
        // saved log is read.
        input.armSwitch = false;
        sim.step(0.02, input, env, out);
        recorder.flush(0);
        return recorder.writer().lastSaved();
    }

    @Test
    void aFlightIsLoggedWithItsHeaderAndFrames() throws Exception {
        BlackboxRecorder recorder = new BlackboxRecorder(dir, false);
        // The last argument is 64L << 20 = 67,108,864 bytes, a 64 MiB cap, far above what this
        // flight writes.
        recorder.configure(true, BlackboxRate.QUARTER, false, true, 0, 0, false, "Racer", 64L << 20);
        BlackboxWriter.Saved saved = flight(recorder, 1.0);

        // ISO-8859-1 maps every byte to one char, so the binary frame data after the text header
        // cannot break the decoding.
        String text = new String(Files.readAllBytes(saved.path()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("H Product:" + BlackboxEncoder.PRODUCT + "\n"), text.substring(0, 60));
        assertTrue(text.contains("H Craft name:Racer"));
        assertTrue(saved.frames() > 100, "frames: " + saved.frames());
        assertEquals(1, recorder.library().list().size());
    }

    @Test
    void olderLogsArePrunedPastTheStorageCap() throws Exception {
        BlackboxRecorder recorder = new BlackboxRecorder(dir, false);
        recorder.configure(true, BlackboxRate.FULL, false, true, 0, 0, false, "Racer", 64L << 20);
        Path first = flight(recorder, 12.0).path();
        // 768 << 10 = 786,432 bytes. The first log must be larger than that, so staying under 768
        // KiB forces its removal.
        assertTrue(Files.size(first) > 768 << 10, "size: " + Files.size(first));
        // At the smallest cap, 1 MiB, opening the second log prunes the folder to 768 KiB.
        recorder.configure(true, BlackboxRate.FULL, false, true, 0, 0, false, "Racer", 1);
        BlackboxWriter.Saved second = flight(recorder, 0.5);
        // After pruning, the folder holds only the second flight's log.
        assertEquals(1, recorder.library().list().size());
        assertEquals(second.path(), recorder.library().list().get(0).path());
        assertTrue(recorder.writer().pruned() >= 1);
    }
}
