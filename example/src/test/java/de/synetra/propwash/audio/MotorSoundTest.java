/*
 * Flies a drone, arms it and checks the audio side: the arm beep count rises by exactly one, after
 * ten steps the drone's voice is synthesised and its stream peaks above 1000, and stopping the
 * players' sound source silences it for the steps that follow.
 */
package de.synetra.propwash.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.audio.client.Beep;
import de.synetra.propwash.audio.client.BeepPlayer;
import de.synetra.propwash.audio.client.DroneVoice;
import de.synetra.propwash.audio.client.MotorStream;
import de.synetra.propwash.audio.client.MotorVoices;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.example.WithMixins;

import java.nio.ShortBuffer;

import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

class MotorSoundTest {

    @Test
    void armingBeepsAndTheSpinningDroneGetsASynthesisedVoice() throws Throwable {
        WithMixins.run(MotorSoundTest.class, "voice");
    }

    public static void voice() throws Exception {
        ExampleHost host = Joined.start();
        QuadcopterEntity drone = Piloted.fly(host, host.player.getY() + 5);
        // Counted before arming, so beeps from earlier steps don't matter; only the difference is
        // checked.
        int beeps = BeepPlayer.playedCount(Beep.ARM);
        WithMixins.arm(host, 0.6f);
        assertEquals(beeps + 1, BeepPlayer.playedCount(Beep.ARM));
        for (int i = 0; i < 10; i++) WithMixins.step(host);
        assertEquals(DroneVoice.Kind.SYNTH, MotorVoices.kindOf(drone.getId()));
        MotorStream stream = MotorVoices.streamOf(drone.getId());
        int loud = 0;
        // Twenty chunks are read with argument 0, keeping the largest absolute 16-bit sample; a
        // threshold of 1000 out of 32767 rules out a silent or near-silent stream.
        for (int chunk = 0; chunk < 20; chunk++) {
            ShortBuffer pcm = stream.read(0).asShortBuffer();
            while (pcm.hasRemaining()) loud = Math.max(loud, Math.abs(pcm.get()));
        }
        assertTrue(loud > 1000, "peak " + loud);
        // A stop-sound command for the players' sounds silences the spinning motors.
        host.client.getSoundManager().stop(null, SoundSource.PLAYERS);
        assertFalse(MotorVoices.audible(drone.getId()));
        // One more step checks that the stop is not undone while the motors still spin.
        WithMixins.step(host);
        assertFalse(MotorVoices.audible(drone.getId()), "it stays silent while the motors spin");
    }
}
