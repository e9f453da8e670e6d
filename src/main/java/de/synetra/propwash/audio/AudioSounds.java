/*
 * Declares the mod's sound events as static RegHolder fields, each obtained from
 * PropwashRegistries.sound with an id under the "drone." or "beep." prefix. The fields are created
 * when the class is initialized. The empty bootstrap method exists so that calling it forces that
 * initialization, and AudioModule.init calls it at most once.
 */
package de.synetra.propwash.audio;

import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.sounds.SoundEvent;

/**
 * The mod's sound events, declared once through {@link PropwashRegistries}.
 */
public final class AudioSounds {

    /** The motor loop. */
    public static final RegHolder<SoundEvent> MOTOR = PropwashRegistries.sound("drone.motor");

    /** First-person motor loop. */
    public static final RegHolder<SoundEvent> MOTOR_PILOT = PropwashRegistries.sound("drone.motor_pilot");

    /** Recorded-motor sample. */
    public static final RegHolder<SoundEvent> MOTOR_SAMPLE = PropwashRegistries.sound("drone.motor_sample");

    /** The locator's chirp. */
    public static final RegHolder<SoundEvent> LOCATOR = PropwashRegistries.sound("drone.locator");

    /** Crash/impact cue. */
    public static final RegHolder<SoundEvent> CRASH = PropwashRegistries.sound("drone.crash");

    // game beeps

    public static final RegHolder<SoundEvent> BEEP_ARM = PropwashRegistries.sound("beep.arm");
    /**
     * The beep cues use their own "beep." id prefix, kept apart from the "drone." motor and impact
     * sounds above.
     */
    public static final RegHolder<SoundEvent> BEEP_DISARM = PropwashRegistries.sound("beep.disarm");
    public static final RegHolder<SoundEvent> BEEP_LOW_BATTERY = PropwashRegistries.sound("beep.low_battery");
    public static final RegHolder<SoundEvent> BEEP_GATE = PropwashRegistries.sound("beep.gate");
    public static final RegHolder<SoundEvent> BEEP_LAP = PropwashRegistries.sound("beep.lap");
    public static final RegHolder<SoundEvent> BEEP_COUNTDOWN = PropwashRegistries.sound("beep.countdown");
    public static final RegHolder<SoundEvent> BEEP_GO = PropwashRegistries.sound("beep.go");
    public static final RegHolder<SoundEvent> BEEP_FINISH = PropwashRegistries.sound("beep.finish");

    /**
     * No instances: the class only carries static holders.
     */
    private AudioSounds() {
    }

    /** No-op; calling it forces the fields above to be initialized. */
    static void bootstrap() {
    }
}
