/*
 * Checks that HardwareEncoders.status reports NO_HARDWARE for an ffmpeg that answers -version but
 * cannot encode. The check runs in the background: status returns CHECKING until probing ends, so
 * the test polls. It also expects the version to be parsed from the fake banner, an empty factory,
 * and OFF with no probing when the first Settings argument is false.
 */
package de.synetra.propwash.video.record.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.video.record.RecordingFormat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HardwareEncodersTest {

    @TempDir
    Path dir;

    @Test
    void anFfmpegWithoutEncodersEndsWithoutHardware() throws Exception {
        // Answers -version, but every trial encode finds it gone.
        Path script = FfmpegLocatorTest.fakeFfmpeg(dir);
        HardwareEncoders.Settings settings = new HardwareEncoders.Settings(true, script.toString(), List.of());
        RecordingFormat format = RecordingFormat.of(720, 30);

        HardwareEncoders.Status status = HardwareEncoders.status(settings, format);
        // The test polls up to 200 times at 50 ms, about 10 seconds, and leaves the loop as soon
        // as the state is no longer CHECKING.
        for (int i = 0; i < 200 && status.state() == HardwareEncoders.State.CHECKING; i++) {
            Thread.sleep(50);
            status = HardwareEncoders.status(settings, format);
        }
        assertEquals(HardwareEncoders.State.NO_HARDWARE, status.state());
        assertEquals(script, status.ffmpeg());
        assertEquals("9.9", status.version());
        assertTrue(HardwareEncoders.factory(status).isEmpty());
        // Switched off, nothing is probed.
        assertEquals(HardwareEncoders.State.OFF, HardwareEncoders.status(
                new HardwareEncoders.Settings(false, script.toString(), List.of()), format).state());
    }
}
