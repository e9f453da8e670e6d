package de.synetra.propwash.audio.client;

import de.synetra.propwash.audio.MotorSynth;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

/**
 * One drone's synthesised motor voice. It gates itself and hands the sound engine a
 * {@link MotorStream}, which is only created when the engine asks for the audio stream.
 */
public final class MotorSoundInstance extends AbstractTickableSoundInstance {
    private final Supplier<MotorSynth> synthFactory;
    private final boolean pilotView;
    /** Id the stream publishes under in MotorAudioTap, or -1 for none. */
    private final int sourceId;

    private volatile @Nullable MotorStream stream;
    private volatile boolean opened;
    private boolean stopRequested;

    public MotorSoundInstance(SoundEvent event, Supplier<MotorSynth> synthFactory,
                              boolean pilotView, double x, double y, double z) {
        // -1 means the stream publishes nothing to MotorAudioTap.
        this(event, synthFactory, pilotView, x, y, z, -1);
    }

    public MotorSoundInstance(SoundEvent event, Supplier<MotorSynth> synthFactory,
                              boolean pilotView, double x, double y, double z, int sourceId) {
        super(event, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.sourceId = sourceId;
        this.synthFactory = synthFactory;
        this.pilotView = pilotView;
        this.looping = true;
        this.delay = 0;
        this.pitch = 1f; // the synthesiser already produces the engine pitch
        this.volume = 1f;
        // Pilot view rides the listener; otherwise the instance carries the drone's world position.
        this.relative = pilotView;
        this.attenuation = Attenuation.NONE;
        // Because pilot view is relative, the origin puts the voice at the listener.
        if (pilotView) {
            this.x = 0;
            this.y = 0;
            this.z = 0;
        } else {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public boolean pilotView() {
        return this.pilotView;
    }

    /** True once the stream has been opened. */
    public boolean opened() {
        return this.opened;
    }

    public @Nullable MotorStream stream() {
        return this.stream;
    }

    /** No-op for pilot view: the cabin voice rides the listener. */
    public void moveTo(double x, double y, double z) {
        if (!this.pilotView) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** Mutes or unmutes the voice without stopping the stream. */
    public void setAudible(boolean audible) {
        // Muting keeps the stream alive and rendering. canStartSilent lets a muted voice start at
        // all.
        this.volume = audible ? 1f : 0f;
    }

    public void requestStop() {
        // The flag is set before the stream is read. Together with the check in open(), this
        // covers a stop that arrives either before or after the stream exists.
        this.stopRequested = true;
        // An already opened stream is released as well.
        MotorStream s = this.stream;
        if (s != null) s.release();
    }

    public boolean stopRequested() {
        return this.stopRequested;
    }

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
        // The engine stops the instance on its next tick, not at the moment requestStop is called.
        if (this.stopRequested) this.stop();
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return this.open();
    }

    @Override
    public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary soundBuffers, Identifier sound, boolean looping) {
        return this.open();
    }

    private CompletableFuture<AudioStream> open() {
        // Each call builds a fresh synth from the factory and replaces the stored stream.
        MotorStream created = new MotorStream(this.synthFactory.get(), this.sourceId);
        // A stop requested before the stream opened releases it right away.
        if (this.stopRequested) created.release();
        // The stream is written before the opened flag. A reader that sees opened as true then
        // also sees the stream.
        this.stream = created;
        this.opened = true;
        return CompletableFuture.completedFuture(created);
    }

}
