package de.synetra.propwash.audio.client;

import de.synetra.propwash.drone.QuadcopterEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

/**
 * Einsprungpunkte des Audio-Moduls. Jeder Einsprung fängt Laufzeit- und
 * Linkfehler ab und meldet sie über {@link AudioErrors#report}.
 */
public final class AudioHooks {

    private AudioHooks() {}

    /** Client-Tick einer Drohne ({@link QuadcopterEntity#CLIENT_TICK}). */
    public static void onDroneClientTick(QuadcopterEntity drone) {
        // A null drone is ignored.
        if (drone == null) return;
        try {
            // LinkageError is caught too, so a missing class fails only this entry point and not
            // the caller's tick.
            MotorVoices.onDroneTick(drone);
        } catch (RuntimeException | LinkageError e) {
            AudioErrors.report("drone tick", e);
        }
    }

    /**
     * Spielt einen Piep auf dem Client-Thread; Aufrufe aus anderen Threads werden
     * dorthin weitergereicht.
     */
    public static void beep(Beep beep) {
        if (beep == null) return;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) return;
            // Off-thread calls are reposted and return at once. The reposted call goes through the
            // same checks again on the client thread.
            if (!minecraft.isSameThread()) {
                minecraft.execute(() -> beep(beep));
                return;
            }
            BeepPlayer.play(beep);
        } catch (RuntimeException | LinkageError e) {
            AudioErrors.report("beep", e);
        }
    }

    /**
     * Reicht einen Stopp-Befehl auf dem Client-Thread an {@link MotorVoices} weiter.
     */
    public static void onStopCommand(@Nullable Identifier sound, @Nullable SoundSource source) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) return;
            // This uses the same handoff as beep(). The sound manager is touched only on the
            // client thread.
            if (!minecraft.isSameThread()) {
                minecraft.execute(() -> onStopCommand(sound, source));
                return;
            }
            MotorVoices.onStopCommand(minecraft.getSoundManager(), sound, source);
        } catch (RuntimeException | LinkageError e) {
            AudioErrors.report("stop command", e);
        }
    }

    /** Vorspielen für den Config-Tab mit fester Lautstärke. */
    static void preview(Beep beep, double beepVolume) {
        // There is no thread handoff here, because the config tab calls this on the client thread.
        // The volume comes from the unsaved slider, not from the stored config.
        try {
            BeepPlayer.play(beep, beepVolume);
        } catch (RuntimeException | LinkageError e) {
            AudioErrors.report("beep", e);
        }
    }
}
