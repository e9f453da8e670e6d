package de.synetra.propwash.audio.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Plays the drone's looped motor sample through the normal sound engine, the fallback
 * when no synthesised stream is used. Volume and pitch are set from outside via
 * {@link #update}; in pilot view the sound rides the listener.
 */
public final class MotorSampleSoundInstance extends AbstractTickableSoundInstance {
    /** Blade-pass rate in Hz the sample is calibrated to at unity pitch. */
    public static final float REFERENCE_BLADE_PASS_HZ = 600f;

    private final boolean pilotView;
    private boolean stopRequested;

    public MotorSampleSoundInstance(SoundEvent event, boolean pilotView, double x, double y, double z) {
        super(event, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.pilotView = pilotView;
        this.looping = true;
        this.delay = 0;
        this.volume = 0f;
        this.pitch = 1f;
        // Pilot view plays relative to the listener, so the world coordinates are left unset here
        // and moveTo ignores them.
        this.relative = pilotView;
        this.attenuation = Attenuation.NONE;
        if (!pilotView) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public boolean pilotView() {
        return this.pilotView;
    }

    /** Clamps volume to 0..1 and pitch to 0.5..2; non-finite values fall back to silence and unity pitch. */
    public void update(float volume, float pitch) {
        // For example, update(1.5f, 3f) gives volume 1 and pitch 2, and update(NaN, NaN) gives
        // volume 0 and pitch 1.
        this.volume = Float.isFinite(volume) ? Math.max(0f, Math.min(1f, volume)) : 0f;
        this.pitch = Float.isFinite(pitch) ? Math.max(0.5f, Math.min(2f, pitch)) : 1f;
    }

    public void moveTo(double x, double y, double z) {
        if (!this.pilotView) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    public boolean stopRequested() {
        return this.stopRequested;
    }

    /**
     * The instance starts at volume 0, and this lets the engine start it anyway so that later
     * updates can raise it.
     */
    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public boolean canPlaySound() {
        return !this.stopRequested;
    }

    @Override
    public void tick() {
        // Stopping is deferred to the engine's tick. canPlaySound already keeps a stop-requested
        // instance from being started.
        if (this.stopRequested) this.stop();
    }
}
