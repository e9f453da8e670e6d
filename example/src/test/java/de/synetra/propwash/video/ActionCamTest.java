/*
 * Records flights with the action cam and checks the results. builtin checks the recorder's own
 * MP4, including its box layout, H.264 video, 48 kHz audio as long as the movie and a motor-sound
 * counter that must grow, and then its listing in the recordings screen. ffmpeg has an installed
 * ffmpeg decode a take without errors and records a second one when a hardware encoder reports
 * ready. flashback starts and stops a take with the Flashback camera and expects it handed to a
 * scene in a replay's editor state. record is the shared flight: it sets the accessory, fixes the
 * format, presses the key twice and waits for the file.
 */
package de.synetra.propwash.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.synetra.propwash.audio.client.MotorAudioTap;
import de.synetra.propwash.audio.client.MotorStream;
import de.synetra.propwash.audio.client.MotorVoices;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.compat.FlashbackRescueTest;
import de.synetra.propwash.compat.flashback.client.FlashbackBridge;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.example.WithMixins;
import de.synetra.propwash.video.client.record.ActionCamRecorder;
import de.synetra.propwash.video.client.record.FlashbackCam;
import de.synetra.propwash.video.client.record.RecordingsScreen;
import de.synetra.propwash.video.record.ClipInfo;
import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.external.HardwareEncoders;
import de.synetra.propwash.video.record.mp4.Mp4Info;
import de.synetra.propwash.video.record.mp4.Mp4Reader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.SimpleModContainer;

import org.junit.jupiter.api.Test;

/** The action cam records the rendered frames and the drone's motor sound of a flight. */
class ActionCamTest {
    static final int RECORD_KEY = 66; // the mod's default (GLFW_KEY_B; under SDL scancodes this is F9)

    @Test
    void recordsAnMp4WithVideoAndMotorSoundAndListsIt() throws Throwable {
        WithMixins.run(ActionCamTest.class, "builtin");
    }

    public static void builtin() throws Exception {
        ExampleHost host = Joined.start();
        // A counter of motor audio passed on to the recorder; it must grow during the take.
        long published = MotorAudioTap.published();
        Path file = record(host);
        assertTrue(MotorAudioTap.published() > published, "motor sound reached the recording");
        Mp4Info info = Mp4Reader.read(file);
        // The boxes in this order put the index (moov) after the media data (mdat); the video
        // track must be avc1, that is H.264, and 256 pixels wide.
        assertEquals(List.of("ftyp", "mdat", "moov"), info.topLevelBoxes());
        assertEquals("avc1", info.codec());
        assertEquals(256, info.width());
        // The first sample must be a sync frame, the take must hold more than 30 frames, and the
        // mp4a audio at 48 kHz must last within 0.1 s of the movie.
        assertTrue(info.startsWithSync() && info.sampleCount() > 30, info.sampleCount() + " frames");
        assertEquals("mp4a", info.audioCodec());
        assertEquals(48_000, info.audioSampleRate());
        assertEquals(info.movieSeconds(), info.audioSeconds(), 0.1);
        RecordingsScreen.open(null);
        RecordingsScreen screen = (RecordingsScreen) host.client.gui.screen();
        FlashbackRescueTest.await(host, () -> !screen.clips().isEmpty()); // the library scans the folder off the game thread
        // The first listed clip must be the file just saved; its duration text is ClipInfo's
        // format of the movie length rounded to whole seconds, and it must be drawn on the screen.
        assertEquals(file, screen.clips().getFirst().file());
        String duration = screen.clips().getFirst().duration();
        assertEquals(ClipInfo.duration(Math.round(info.movieSeconds())), duration);
        assertTrue(host.client.extractGui().texts().contains(duration), "clip length drawn");
    }

    @Test
    void ffmpegDecodesTheClipAndEncodesWhereItHasAHardwareEncoder() throws Throwable {
        WithMixins.run(ActionCamTest.class, "ffmpeg");
    }

    public static void ffmpeg() throws Exception {
        ExampleHost host = Joined.start();
        RecordingFormat format = RecordingFormat.of(144, 30);
        HardwareEncoders.Status status = ActionCamRecorder.hardwareStatus(host.client, format);
        // The hardware check runs in the background: its status is polled every 50 ms for at most
        // 300 tries, about 15 seconds, until it leaves CHECKING.
        for (int i = 0; i < 300 && status.state() == HardwareEncoders.State.CHECKING; i++) {
            Thread.sleep(50);
            status = ActionCamRecorder.hardwareStatus(host.client, format);
        }
        // assumeTrue skips the test rather than failing it on a machine without ffmpeg.
        assumeTrue(status.ffmpeg() != null, "no ffmpeg on this machine: " + status.state());
        Path file = record(host);
        // ffmpeg decodes the whole clip and discards the output (-f null -); -v error limits its
        // messages to errors, and since stderr is merged into stdout, a clean decode means exit
        // code 0 and no text.
        Process decode = new ProcessBuilder(status.ffmpeg().toString(), "-v", "error", "-i", file.toString(), "-f", "null", "-")
                .redirectErrorStream(true).start();
        String errors = new String(decode.getInputStream().readAllBytes());
        assertEquals(0, decode.waitFor(), errors);
        assertEquals("", errors.strip());
        // The second take is recorded only when the status is READY, and must still come out as
        // avc1 video with mp4a audio.
        assumeTrue(status.state() == HardwareEncoders.State.READY,
                "ffmpeg has no working hardware encoder here: " + status.state() + " " + status.detail());
        file = record(host);
        Mp4Info info = Mp4Reader.read(file);
        assertEquals("avc1", info.codec());
        assertEquals("mp4a", info.audioCodec());
    }

    @Test
    void aFlashbackTakeOfAFewSecondsIsHandedToItsScene() throws Throwable {
        WithMixins.run(ActionCamTest.class, "flashback");
    }

    public static void flashback() throws Exception {
        ExampleHost host = Joined.start();
        // Flashback listed beside the mod; the drone carries the Flashback camera, and the record key starts and ends a take.
        FabricLoaderImpl.INSTANCE.addMod(new SimpleModContainer(new SimpleModContainer.Metadata("flashback", "Flashback",
                Version.parse("0.20.0"), "", List.of(), Map.of(), List.of()), List.of()));
        QuadcopterEntity drone = Piloted.fly(host, host.player.getY() + 5);
        QuadcopterEntity server = (QuadcopterEntity) host.level.getEntity(drone.getId());
        // The accessory is set on the server's copy of the drone, and a tick passes before arming.
        server.setBuild(server.build().withAccessory(AccessoryType.ACTION_CAM_FLASHBACK));
        host.tick();
        WithMixins.arm(host, 0.5f);
        Piloted.press(host, RECORD_KEY);
        // Pressing the key must start a take; if not, the failure message shows the camera's last
        // result.
        assertTrue(FlashbackCam.INSTANCE.recording(), String.valueOf(FlashbackCam.INSTANCE.lastResult()));
        for (int i = 0; i < 60; i++) { // three seconds of ticks
            WithMixins.step(host);
        }
        Piloted.press(host, RECORD_KEY);
        // After the second press the handover comes later: the loop waits up to 500 rounds of 20
        // ms, about 10 seconds, ticking between them, until one appears.
        for (int i = 0; i < 500 && FlashbackCam.INSTANCE.lastHandover() == null; i++) {
            Thread.sleep(20);
            host.tick();
        }
        FlashbackCam.Handover handover = FlashbackCam.INSTANCE.lastHandover();
        assertTrue(handover != null, FlashbackCam.INSTANCE.lastError());
        // Of the 60 steps flown, at least 50 ticks must lie between the take's start and end, and
        // the replay's editor-state file in Flashback's data directory must contain the scene.
        assertTrue(handover.endTick() - handover.startTick() >= 50, handover.toString());
        assertTrue(Files.readString(FlashbackBridge.dataDirectory().resolve("editor_states").resolve(handover.replay() + ".json"))
                .contains(handover.scene()), "the scene is in the replay's editor state");
    }

    /** Flies an armed drone with an action cam for two seconds of rendered frames, the record key pressed before and after. */
    static Path record(ExampleHost host) throws Exception {
        // Flies five blocks above the player; the light action cam goes on the server's copy of
        // the drone, and the format is fixed through overrideFormat before recording starts.
        QuadcopterEntity drone = Piloted.fly(host, host.player.getY() + 5);
        QuadcopterEntity server = (QuadcopterEntity) host.level.getEntity(drone.getId());
        server.setBuild(server.build().withAccessory(AccessoryType.ACTION_CAM_LIGHT));
        ActionCamRecorder recorder = ActionCamRecorder.INSTANCE;
        recorder.overrideFormat(RecordingFormat.of(144, 30));
        WithMixins.arm(host, 0.5f);
        // The path saved before this take is kept so the wait below can tell when a new file is
        // saved; it compares references, so any new Path object counts as a change.
        Path before = recorder.lastSaved();
        Piloted.press(host, RECORD_KEY);
        assertEquals(ActionCamRecorder.Phase.RECORDING, recorder.phase());
        long start = System.nanoTime();
        // The take lasts two seconds of wall time, measured with System.nanoTime, not a set number
        // of steps.
        for (long now = start; now - start < 2_000_000_000L; now = System.nanoTime()) {
            WithMixins.step(host);
            // The sound engine's part: it pulls the motor voice's stream in real time.
            MotorStream stream = MotorVoices.streamOf(drone.getId());
            // (now - start) is in nanoseconds; times 48 and divided by 1,000,000, it gives the
            // frames a 48 kHz stream should have played by now. For example, after 0.5 s that is
            // 24,000 frames, and chunks are read until chunksRead times CHUNK_FRAMES reaches it;
            // multiplying first keeps the fraction of a millisecond.
            while (stream != null && stream.chunksRead() * MotorStream.CHUNK_FRAMES < (now - start) * 48 / 1_000_000) {
                stream.read(0);
            }
            // The sleep caps the loop at about 100 rounds a second, so the steps and stream reads
            // follow the wall clock.
            Thread.sleep(10);
        }
        Piloted.press(host, RECORD_KEY);
        // Saving finishes after the second press: up to 500 waits of 20 ms, ticking between them;
        // if no new file appears in that time, the earlier lastSaved is returned.
        for (int i = 0; i < 500 && recorder.lastSaved() == before; i++) {
            Thread.sleep(20);
            host.tick();
        }
        return recorder.lastSaved();
    }
}
