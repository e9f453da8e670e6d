package de.synetra.propwash.audio.client;

import de.synetra.propwash.audio.AudioSounds;
import de.synetra.propwash.registry.RegHolder;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/**
 * Beep-Abspieler mit Merge-Fenstern: gleichartige Ereignisse innerhalb des für
 * jeden Beep-Typ festgelegten Fensters zählen als ein Piepton. Verschiedene
 * Typen mergen nicht miteinander. Gespielt wird als UI-Sound.
 */
public final class BeepPlayer {

    /**
     * Nanoseconds per millisecond.
     */
    private static final long MILLIS = 1_000_000L;

    /** Merge-Fenster je Typ in Nanosekunden. */
    static long mergeWindowNanos(Beep beep) {
        // Example: GATE has 120 ms, so two gate beeps 50 ms apart play only once.
        return switch (beep) {
            case ARM, DISARM -> 250 * MILLIS;
            case LOW_BATTERY -> 400 * MILLIS;
            case GATE -> 120 * MILLIS;
            case LAP -> 350 * MILLIS;
            case COUNTDOWN -> 400 * MILLIS;
            case FINISH -> 1_200 * MILLIS;
            case CRASH -> 300 * MILLIS;
            case GO -> 400 * MILLIS;
        };
    }

    /** Grundlautstärke je Typ; wird mit der eingestellten Piep-Lautstärke multipliziert. */
    static double baseVolume(Beep beep) {
        return switch (beep) {
            case ARM, DISARM -> 0.7;
            case LOW_BATTERY -> 0.80;
            case GATE -> 0.65;
            case LAP, COUNTDOWN, GO -> 0.85;
            case FINISH -> 0.90;
            case CRASH -> 1.00;
        };
    }

    /** Zeitpunkt (nano) des jeweils letzten gespielten Beeps — 0 = noch keiner. */
    private static final long[] LAST_PLAYED = new long[Beep.values().length];

    /** Gespielte Beeps je Typ. */
    private static final int[] PLAYED = new int[Beep.values().length];

    private BeepPlayer() {}

    /** Spielt den Beep mit der konfigurierten Lautstärke — es sei denn, ein
     *  gleichartiger liegt weniger als das Merge-Fenster zurück.
     *  @return {@code true}, wenn gespielt wurde */
    static boolean play(Beep beep) {
        return play(beep, AudioConfig.get().beepVolume);
    }

    /** Spielt den Beep mit einer festen Lautstärke statt des konfigurierten Reglers.
     *  Merge-Fenster und Zähler gelten wie sonst. */
    static boolean play(Beep beep, double beepVolume) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return false;
        int index = beep.ordinal();
        // Times are compared as a difference of nanoTime values, never as absolute values.
        long now = System.nanoTime();
        long last = LAST_PLAYED[index];
        // Merge: innerhalb des Fensters wird der gleichartige Piep verschluckt
        if (last != 0 && now - last < mergeWindowNanos(beep)) return false;
        RegHolder<SoundEvent> sound = event(beep);
        // An unbound sound leaves the timestamp and the counter untouched, so the next attempt is
        // not merged away.
        if (!sound.isBound()) return false;
        // Example: a slider at 0.7 times GATE's 0.65 gives 0.455.
        float volume = (float) (beepVolume * baseVolume(beep));
        // The timestamp is set before the mute check, so muted beeps still open the merge window.
        LAST_PLAYED[index] = now;
        PLAYED[index]++;
        // Bei (fast) null Lautstärke zählt der Piep als gespielt, abgespielt wird nichts
        if (volume <= 0.001f) return true;
        // The volume is capped at 1.0 because the slider value is not clamped here. Pitch stays at
        // 1.0.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound.get(), 1.0F,
                Math.min(1.0F, volume)));
        return true;
    }

    /** Gespielte Beeps des Typs. */
    public static int playedCount(Beep beep) {
        return PLAYED[beep.ordinal()];
    }

    /** Löscht nur die Merge-Zeitstempel; die Zähler bleiben stehen. */
    static void resetMerging() {
        // After this call, the next beep of every type plays immediately.
        Arrays.fill(LAST_PLAYED, 0L);
    }

    /** Registry-Eintrag des Sounds zum Beep; {@link #play} prüft {@code isBound}. */
    public static RegHolder<SoundEvent> event(Beep beep) {
        return switch (beep) {
            case ARM -> AudioSounds.BEEP_ARM;
            case DISARM -> AudioSounds.BEEP_DISARM;
            case LOW_BATTERY -> AudioSounds.BEEP_LOW_BATTERY;
            case GATE -> AudioSounds.BEEP_GATE;
            case LAP -> AudioSounds.BEEP_LAP;
            case COUNTDOWN -> AudioSounds.BEEP_COUNTDOWN;
            case GO -> AudioSounds.BEEP_GO;
            case FINISH -> AudioSounds.BEEP_FINISH;
            case CRASH -> AudioSounds.CRASH;
        };
    }
}
