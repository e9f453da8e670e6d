package de.synetra.propwash.audio.client;

import de.synetra.propwash.audio.AudioSounds;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.net.BeeperOffC2S;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.network.client.ClientNet;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Piepton zum Wiederfinden einer gelandeten oder abgestürzten Drohne.
 */
public final class LocatorBeeper {

    /** Abstand zwischen zwei Pieptönen in Ticks. */
    public static final int INTERVAL_TICKS = 24;

    /** Lautstärkefaktor des Pieptons. */
    private static final float VOLUME = 1.6f;

    /**
     * Shared by all drones, so all drones beep in the same round.
     */
    private static long nextBeepTick;
    private static int beeps;

    /** Stellung des Radioschalters im letzten Durchlauf. */
    private static boolean switchWasOn;

    private LocatorBeeper() {
    }

    /** Lässt jede piepende Drohne einmal piepen, höchstens alle {@link #INTERVAL_TICKS} Ticks. */
    static void tick(Minecraft minecraft, Iterable<DroneVoice> voices, long tick) {
        if (tick < nextBeepTick || minecraft.player == null || !AudioSounds.LOCATOR.isBound()) {
            return;
        }

        // Bei der gerade geflogenen Drohne entscheidet der eigene Radioschalter.
        var piloted = PilotSession.INSTANCE.isActive() ? PilotSession.INSTANCE.drone() : null;
        boolean radioBeeper = RadioState.INSTANCE.isActive(SwitchFunction.BEEPER);

        float volume = (float) (AudioConfig.get().beepVolume * VOLUME);
        boolean anyBeep = false;

        for (var voice : voices) {
            QuadcopterEntity drone = voice.drone;

            // For the piloted drone, the radio switch replaces the drone's own beeper flag.
            boolean beeping = drone == piloted ? radioBeeper : drone.beeping();
            if (!sounds(drone, beeping)) {
                continue;
            }

            // A beep too quiet to play still counts and still advances the timer.
            if (volume > 0.001f) {
                minecraft.getSoundManager().play(new SimpleSoundInstance(
                        AudioSounds.LOCATOR.get(), SoundSource.PLAYERS, volume, 1.0f,
                        RandomSource.create(), drone.getX(), drone.getY(), drone.getZ()));
            }
            anyBeep = true;
        }

        // If no drone beeped, the timer does not advance, so the next beep comes as soon as one
        // qualifies.
        if (anyBeep) {
            beeps++;
            nextBeepTick = tick + INTERVAL_TICKS;
        }
    }

    /** Piept nur eingeschaltet, unscharf und mit geladenem Akku. */
    public static boolean sounds(QuadcopterEntity drone, boolean switchedOn) {
        return switchedOn && !drone.isArmed() && drone.hasBattery() && drone.batteryCharge() > 0f;
    }

    /** Wird der Radioschalter außerhalb des Cockpits ausgeschaltet, verstummen die eigenen Drohnen. */
    static void onTickEnd(Minecraft minecraft) {
        boolean wasOn = switchWasOn;
        boolean on = RadioState.INSTANCE.isActive(SwitchFunction.BEEPER);
        switchWasOn = on;

        // Only the on-to-off change counts, and only outside the cockpit.
        if (wasOn && !on && !PilotSession.INSTANCE.isActive()) {
            switchOffOwn(minecraft);
        }
    }

    /**
     * Schaltet den Piepser aller vom eigenen Spieler eingeschalteten Drohnen aus.
     *
     * @return Anzahl der ausgeschalteten Drohnen
     */
    public static int switchOffOwn(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            return 0;
        }
        var self = minecraft.player.getUUID();
        int switchedOff = 0;

        for (var entity : minecraft.level.entitiesForRendering()) {
            // One server request per drone. The count is of requests sent, not confirmed.
            if (entity instanceof QuadcopterEntity drone
                    && drone.beeperBy().filter(self::equals).isPresent()) {
                ClientNet.sendToServer(new BeeperOffC2S(drone.getId()));
                switchedOff++;
            }
        }

        return switchedOff;
    }

    /** Die erste Drohne, deren Piepser der eigene Spieler eingeschaltet hat, oder {@code null}. */
    public static @Nullable QuadcopterEntity ownBeeping(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            return null;
        }
        var self = minecraft.player.getUUID();
        for (var entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof QuadcopterEntity drone
                    && drone.beeperBy().filter(self::equals).isPresent()) {
                return drone;
            }
        }
        return null;
    }

    public static int beeps() {
        return beeps;
    }

    static void reset() {
        // Only the timer is reset; the beep count and the switch state are kept.
        nextBeepTick = 0;
    }
}
