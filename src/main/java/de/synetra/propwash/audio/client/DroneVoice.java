package de.synetra.propwash.audio.client;

import com.mojang.blaze3d.audio.Channel;

import de.synetra.propwash.audio.AudioSounds;
import de.synetra.propwash.audio.MotorControl;
import de.synetra.propwash.audio.MotorSynth;
import de.synetra.propwash.audio.MotorTimbre;
import de.synetra.propwash.audio.SoundReach;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Telemetry;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Der Motorton einer einzelnen Drohne: entweder ein gestreamter Synth-Ton
 * ({@link MotorSynth}) oder, wenn das Streaming nicht verfügbar ist, ein
 * geloopter Sample-Ersatz ({@link MotorSampleSoundInstance}). Im Cockpit wird
 * die Telemetrie der Simulation gelesen, sonst die Drehzahl aus den
 * Motorausgängen nachgebildet.
 */
public final class DroneVoice {

    /** Sekunden je Tick. */
    private static final double TICK_SECONDS = 0.05;

    /** Zeitkonstante des Hochlaufens in Sekunden. */
    private static final float SPIN_UP_TAU = 0.06f;

    /** Zeitkonstante des Auslaufens, solange die Drohne scharf ist. */
    private static final float ARMED_SPIN_DOWN_TAU = 0.09f;

    /** Zeitkonstante des freien Auslaufens ohne Antrieb. */
    private static final float FREEWHEEL_TAU = 0.3f;

    /** Unter dieser Drehzahl gilt der Motor als still. */
    private static final float STOPPED_RPM = 60f;

    /** Lautstärkefaktor des Cockpit-Tons. */
    private static final float PILOT_GAIN = 0.85f;

    /** Obergrenze der Klanghelligkeit; im Cockpit gilt sie unverändert. */
    private static final float CLOSE_BRIGHTNESS_HZ = 14_000f;

    /** Fenster, in dem Synth-Neustarts gezählt werden. */
    private static final int RESTART_WINDOW_TICKS = 200;
    /** Höchstzahl an Synth-Neustarts je Fenster; darüber wird auf das Sample ausgewichen. */
    private static final int MAX_RESTARTS = 4;

    /** Schallgeschwindigkeit für den Dopplerfaktor. */
    private static final double SPEED_OF_SOUND = 343.0;
    /** Ab dieser Geschwindigkeit (Blöcke je Sekunde) gilt der Fahrtwind als voll. */
    private static final double FULL_AIRFLOW_SPEED = 45.0;

    /** Unter Wasser fehlen die Höhen. */
    private static final float UNDERWATER_BRIGHTNESS_HZ = 900f;
    /** Und leiser ist der Ton dort ebenfalls. */
    private static final float UNDERWATER_GAIN = 0.45f;

    /** Ab dieser Horizontalgeschwindigkeit entsteht kein Prop-Wash mehr. */
    private static final double WASH_HORIZONTAL_SPEED = 8.0;

    /**
     * Eine bereits klingende Stimme bleibt etwas über die Reichweite hinaus
     * erhalten, damit sie an der Grenze nicht dauernd neu gestartet wird.
     */
    private static final double KEEP_RANGE_FACTOR = 1.15;
    /**
     * Added after the range is scaled for a voice that is already playing. For example, a range of
     * 100 keeps the sound up to 100 × 1.15 + 4 = 119 blocks. It is also the range used before the
     * first update.
     */
    private static final double KEEP_RANGE_BLOCKS = 4.0;

    final int entityId;
    final QuadcopterEntity drone;

    public enum Kind { NONE, SYNTH, SAMPLE }

    final MotorControl control = new MotorControl();
    private final long seed;

    private MotorTimbre timbre = MotorTimbre.DEFAULT;
    private SoundReach reach = SoundReach.REFERENCE;
    /** Zuletzt gesehener Aufbau; Klangfarbe und Reichweite werden nur bei Änderung neu berechnet. */
    private @Nullable DroneBuild build;

    Kind kind = Kind.NONE;
    private @Nullable MotorSoundInstance synth;
    private @Nullable MotorSampleSoundInstance sample;
    private ChannelAccess.@Nullable ChannelHandle handle;
    private boolean pilotView;
    private boolean releasing;
    private boolean silenced;

    /** Vor diesem Tick wird kein Synth-Ton gestartet. */
    long synthRetryTick;
    /** Vor diesem Tick wird kein Sample gestartet. */
    private long sampleRetryTick;
    private long restartWindowStart;
    private int restartCount;

    private final float[] spinRpm = new float[4];
    private final float[] outputs = new float[4];
    private boolean armed;
    private boolean underwater;

    private double x, y, z;
    // Geschwindigkeit in Blöcken je Sekunde, aus dem Ortswechsel geschätzt.
    private double velX, velY, velZ;
    private boolean hasPrevious;
    /** Geglätteter Dopplerfaktor der Tonhöhe; 1.0 ist neutral. */
    private float doppler = 1f;

    private double distance;
    private double range = KEEP_RANGE_BLOCKS;
    private float baseGain;
    private float distanceGain = 1f;
    /** Kleiner ist wichtiger. */
    private double priority;

    /** -1, solange noch kein Zählerstand bekannt ist. */
    private int seenCrashes = -1;
    private int seenStrikes = -1;

    DroneVoice(QuadcopterEntity drone) {
        this.drone = drone;
        this.entityId = drone.getId();
        var uuid = drone.getUUID();
        // Derived only from the UUID, not from the entity id, so a given drone always gets the
        // same synth seed.
        this.seed = uuid.getLeastSignificantBits() ^ uuid.getMostSignificantBits();
        observe();
    }

    /** Übernimmt Aufbau, Position, Geschwindigkeit und Motorausgänge der Drohne. */
    void observe() {
        var currentBuild = drone.build();
        // Compared by reference: a build object changed in place does not trigger a new timbre or
        // reach.
        if (currentBuild != build) {
            build = currentBuild;
            timbre = MotorTimbre.of(currentBuild);
            reach = SoundReach.of(currentBuild);
        }

        double nx = drone.getX(), ny = drone.getY(), nz = drone.getZ();
        // The first call only records the position, so the velocity starts at zero instead of
        // jumping from the origin.
        if (hasPrevious) {
            // Moving 0.5 blocks in one tick gives 0.5 / 0.05 = 10 blocks per second.
            double vx = (nx - x) / TICK_SECONDS;
            double vy = (ny - y) / TICK_SECONDS;
            double vz = (nz - z) / TICK_SECONDS;
            // Über 200 Blöcke je Sekunde ist ein Sprung (Teleport), keine Bewegung.
            if (vx * vx + vy * vy + vz * vz > 200.0 * 200.0) {
                vx = vy = vz = 0;
            }
            // Each tick halves the gap to the new estimate: a steady 10 gives 5, then 7.5, then
            // 8.75.
            velX += 0.5 * (vx - velX);
            velY += 0.5 * (vy - velY);
            velZ += 0.5 * (vz - velZ);
        }
        x = nx;
        y = ny;
        z = nz;
        hasPrevious = true;

        armed = drone.isArmed();
        underwater = drone.isInWater();
        for (int m = 0; m < 4; m++) {
            float out = drone.motorOutput(m);
            // Non-finite outputs become 0 so NaN never reaches the spin model.
            outputs[m] = Float.isFinite(out) ? out : 0f;
        }
    }

    MotorTimbre timbre() { return timbre; }
    boolean pilotView() { return pilotView; }
    double priority() { return priority; }
    double distance() { return distance; }
    double range() { return range; }
    float distanceGain() { return distanceGain; }
    SoundReach reach() { return reach; }

    /** Die Drohne ist entfernt oder gehört nicht mehr zu dieser Welt. */
    boolean isStale(ClientLevel level) {
        // The id check also catches an id that now belongs to a different entity.
        return drone.isRemoved() || drone.level() != level || level.getEntity(entityId) != drone;
    }

    /** Berechnet Drehzahlen, Doppler, Helligkeit, Lautstärke, Reichweite und Priorität neu. */
    void updateTargets(boolean pilotView, @Nullable DroneSim controls, AudioConfig config,
            double listenerX, double listenerY, double listenerZ,
            double listenerVx, double listenerVy, double listenerVz) {

        this.pilotView = pilotView;

        double dx = listenerX - x, dy = listenerY - y, dz = listenerZ - z;
        this.distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Pilot view without simulation controls falls back to the spin model but keeps the
        // airflow.
        boolean own = pilotView && controls != null;
        if (own) {
            readTelemetry(controls.telemetry());
            control.setSmoothingSeconds(0.012);
        } else {
            spinModel();
            control.setAirflow(pilotView ? clamp(
                    Math.sqrt(velX * velX + velY * velY + velZ * velZ) / FULL_AIRFLOW_SPEED, 0, 1) : 0.0);
            control.setSmoothingSeconds(0.05);
        }

        // Below 0.5 blocks no direction is computed, because the normalisation divides by the
        // distance.
        if (pilotView || !config.doppler || distance < 0.5) {
            // Each tick halves the gap to 1.0.
            doppler += 0.5f * (1f - doppler);  // sanft zurück auf neutral
        } else {
            double inv = 1.0 / distance;
            double nxl = dx * inv, nyl = dy * inv, nzl = dz * inv;
            // Geschwindigkeiten begrenzen, damit der Nenner nicht gegen null geht.
            double vSource = clamp(velX * nxl + velY * nyl + velZ * nzl, -250, 250);
            double vListener = clamp(listenerVx * nxl + listenerVy * nyl + listenerVz * nzl, -250, 250);
            // The direction points from the drone to the listener. A source approaching at 34.3
            // gives 343 / 308.7 ≈ 1.11. Limiting speeds to ±250 keeps the denominator at 93 or
            // more.
            double factor = (SPEED_OF_SOUND - vListener) / (SPEED_OF_SOUND - vSource);
            // After the 0.7–1.4 limit, each tick moves 35 % of the way toward the new factor.
            doppler += 0.35f * ((float) clamp(factor, 0.7, 1.4) - doppler);
        }

        this.range = pilotView ? 160.0 : reach.rangeBlocks(amplitude());

        float gain = (float) (config.motorVolume * timbre.loudness() * (pilotView ? PILOT_GAIN : 1f));
        float brightness = pilotView ? CLOSE_BRIGHTNESS_HZ
                : (float) Math.min(CLOSE_BRIGHTNESS_HZ, SoundReach.airCutoffHz(distance));
        if (underwater) {
            brightness = Math.min(brightness, UNDERWATER_BRIGHTNESS_HZ);
            gain *= UNDERWATER_GAIN;
        }
        this.baseGain = gain;
        this.distanceGain = pilotView ? 1f : (float) SoundReach.attenuation(distance, range);

        control.setDoppler(doppler);
        control.setBrightnessHz(brightness);
        // In pilot view the distance damping is left out entirely.
        control.setGain(pilotView ? gain : gain * distanceGain);
        control.setOnboard(pilotView);
        // A synth beyond its range is muted rather than stopped.
        if (synth != null) synth.setAudible(pilotView || distanceGain > 0f);
        // While releasing, the control stays inactive until the voice is stopped or resumed.
        control.setActive(!releasing);
        control.publish();

        // Pilot view sorts first at -1. Otherwise 0.5 means halfway to the range, and a running
        // synth at 0.6 scores 0.51.
        this.priority = pilotView ? -1.0 : distance / range;
        // Ein laufender Synth-Ton wird bevorzugt behalten.
        if (kind == Kind.SYNTH) priority *= 0.85;
    }

    /** Mittlere Amplitude der vier Motoren. */
    private double amplitude() {
        double sum = 0;
        for (int m = 0; m < 4; m++) {
            sum += SoundReach.amplitude(control.rpm(m), timbre.maxRpm(), control.load(m));
        }
        return sum / 4;
    }

    /** Bildet die Drehzahlen ohne Simulation aus den Motorausgängen nach. */
    private void spinModel() {
        float loadSum = 0;
        for (int m = 0; m < 4; m++) {
            // Output is clamped to 0–1 before the rpm lookup and the load.
            float output = Math.max(0f, Math.min(1f, outputs[m]));
            float target = armed ? (float) timbre.rpmForOutput(output) : 0f;
            float tau = target > spinRpm[m] ? SPIN_UP_TAU : (armed ? ARMED_SPIN_DOWN_TAU : FREEWHEEL_TAU);
            // Per-tick smoothing step k = 1 − exp(−0.05/τ): about 0.57 spinning up, 0.43 spinning
            // down while armed, 0.15 freewheeling.
            float k = 1f - (float) Math.exp(-TICK_SECONDS / tau);
            spinRpm[m] += k * (target - spinRpm[m]);
            // Snapping to 0 ends the exponential tail so that wantsSound can turn false.
            if (!armed && spinRpm[m] < STOPPED_RPM) {
                spinRpm[m] = 0f;
            }
            float load = armed ? output : 0f;
            control.setMotor(m, spinRpm[m], load);
            loadSum += load;
        }
        // Prop-Wash beim Sinken mit wenig Horizontalfahrt.
        double horizontal = Math.sqrt(velX * velX + velZ * velZ);
        // Wash begins above a sink rate of 2 blocks per second and is full at 8. It fades out as
        // horizontal speed nears 8. Sinking at 5 while hovering gives 0.5.
        double sink = clamp((-velY - 2.0) / 6.0, 0, 1) * clamp(1.0 - horizontal / WASH_HORIZONTAL_SPEED, 0, 1);
        // Full strength is reached at a mean load of 0.4.
        control.setWash(sink * clamp(loadSum / 4f * 2.5, 0, 1));
    }

    /** Übernimmt Drehzahl, Strom, Prop-Wash und Fahrtwind aus der Telemetrie der Simulation. */
    void readTelemetry(Telemetry t) {
        double maxCurrent = timbre.maxCurrentA();
        for (int m = 0; m < 4; m++) {
            double rpm = t.motorRpm[m];
            // Negative rpm counts by magnitude, and non-finite rpm counts as 0.
            spinRpm[m] = (float) (Double.isFinite(rpm) ? Math.abs(rpm) : 0);
            control.setMotor(m, spinRpm[m], Math.abs(t.motorCurrentA[m]) / maxCurrent);
        }
        control.setWash(t.propWash);
        control.setAirflow(Double.isFinite(t.airspeed) ? clamp(t.airspeed / FULL_AIRFLOW_SPEED, 0, 1) : 0);
        // Telemetry can only set armed; observe resets it from the entity.
        armed = armed || t.armed;

        // Neue Propellertreffer und Crashes lösen einen Anschlag aus.
        if (seenStrikes >= 0 && t.propStrikeCount != seenStrikes) {
            control.impulse(0.55);
        }
        if (seenCrashes >= 0 && t.crashCount != seenCrashes) {
            control.impulse(1.0);
        }
        seenStrikes = t.propStrikeCount;
        seenCrashes = t.crashCount;
    }

    void pushPilotTelemetry(Telemetry telemetry) {
        readTelemetry(telemetry);
        control.publish();
    }

    /** Ob die Drohne gerade hörbar sein soll. */
    boolean wantsSound() {
        if (silenced) {
            // The silence holds while the drone is armed or spinning, and clears at standstill.
            if (armed || maxSpin() > STOPPED_RPM) return false;
            silenced = false;  // die Sperre gilt nur bis zum Stillstand
        }
        if (pilotView) return armed || maxSpin() > STOPPED_RPM;
        if (!armed && maxSpin() <= STOPPED_RPM) return false;

        // A playing voice gets extra range so it is not restarted again and again at the edge.
        double range = this.kind == Kind.NONE
                ? this.range
                : this.range * KEEP_RANGE_FACTOR + KEEP_RANGE_BLOCKS;
        return distance <= range;
    }

    float maxSpin() {
        float m = 0;
        for (float rpm : spinRpm) if (rpm > m) m = rpm;
        return m;
    }

    /** Startet, behält oder beendet den Ton der gewünschten Art. */
    void apply(Kind want, SoundManager soundManager, long gameTick) {
        if (want == Kind.NONE) {
            // Release needs two calls: the first fades the sound, the second stops it.
            release();
            return;
        }

        if (releasing) {
            releasing = false;
            control.setActive(true);
            control.publish();
        }

        // Beim Wechsel zwischen Cockpit und Außenansicht wird der Ton neu gestartet.
        boolean viewChanged = (synth != null && synth.pilotView() != pilotView)
                || (sample != null && sample.pilotView() != pilotView);
        // Stopping sets kind to NONE, so the branches below start fresh instances.
        if (viewChanged) stopInstances(soundManager);

        if (want == Kind.SYNTH) {
            if (kind == Kind.SYNTH && synthHealthy(soundManager)) return;

            // Zu viele Neustarts: eine Weile auf das Sample ausweichen.
            if (kind == Kind.SYNTH && !noteRestart(gameTick)) {
                synthRetryTick = gameTick + 600L;
                stopInstances(soundManager);
                startSample(soundManager, gameTick);
                return;
            }

            // Ein laufendes Sample spielt weiter, bis der Synth-Ton steht.
            var fallback = kind == Kind.SAMPLE && sample != null
                    && soundManager.isActive(sample) ? sample : null;
            if (fallback == null) stopInstances(soundManager);

            if (startSynth(soundManager, gameTick)) {
                if (fallback != null) {
                    fallback.requestStop();
                    soundManager.stop(fallback);
                    sample = null;
                }
                return;
            }

            // A sample that is already playing keeps playing. A new sample starts only if no
            // fallback was running.
            if (fallback == null) startSample(soundManager, gameTick);
            return;
        }

        if (kind == Kind.SAMPLE && sample != null && soundManager.isActive(sample)) return;

        stopInstances(soundManager);
        startSample(soundManager, gameTick);
    }

    private boolean noteRestart(long gameTick) {
        // The window restarts on the first restart more than 200 ticks after the previous window
        // began.
        if (gameTick - restartWindowStart > RESTART_WINDOW_TICKS) {
            restartWindowStart = gameTick;
            restartCount = 0;
        }
        restartCount++;
        return restartCount <= MAX_RESTARTS;
    }

    /** Der Synth-Ton läuft und sein Stream ist offen und fehlerfrei. */
    private boolean synthHealthy(SoundManager soundManager) {
        MotorSoundInstance synth = this.synth;
        if (synth == null || !soundManager.isActive(synth)) return false;
        MotorStream stream = synth.stream();
        return stream != null && !stream.isClosed() && !stream.failed();
    }

    private boolean startSynth(SoundManager soundManager, long gameTick) {
        if (gameTick < synthRetryTick || !MotorVoices.synthAllowed(gameTick)) return false;

        // Copied into locals so the synth keeps the timbre it started with, even if observe
        // replaces it later.
        MotorTimbre timbre = this.timbre;
        MotorControl control = this.control;
        long seed = this.seed;

        // Activated before the stream opens so the synth starts in the active state.
        control.setActive(true);
        control.publish();

        var sound = new MotorSoundInstance(
                pilotView ? AudioSounds.MOTOR_PILOT.get() : AudioSounds.MOTOR.get(),
                () -> new MotorSynth(timbre, control, seed),
                pilotView, x, y, z, entityId);

        var result = soundManager.play(sound);
        if (result == SoundEngine.PlayResult.NOT_STARTED) {
            sound.requestStop();
            // Synth start is retried after 100 ticks; the caller falls back to the sample
            // meanwhile.
            synthRetryTick = gameTick + 100L;
            return false;
        }

        // Der Stream ließ sich nicht öffnen: Streaming gilt vorerst als nicht verfügbar.
        if (!sound.opened()) {
            sound.requestStop();
            soundManager.stop(sound);
            // This blocks streaming for all voices, not only this one.
            MotorVoices.streamingUnavailable(gameTick);
            return false;
        }

        var streamHandle = SoundEngineAccess.handle(soundManager, sound);
        MotorStream stream = sound.stream();
        if (streamHandle == null || stream == null) {
            sound.requestStop();
            soundManager.stop(sound);
            // Retried after 400 ticks.
            synthRetryTick = gameTick + 400L;
            AudioErrors.note("no-handle", "Motor-Stream ohne Kanal (Sound ersetzt?), nutze Sample-Ersatz");
            return false;
        }

        // Only a fully started stream is registered with the pump; stopInstances removes it again.
        AudioPump.add(streamHandle, stream);
        this.synth = sound;
        this.handle = streamHandle;
        this.kind = Kind.SYNTH;
        return true;
    }

    private void startSample(SoundManager soundManager, long gameTick) {
        if (gameTick < sampleRetryTick) {
            // During the sample back-off the voice stays silent.
            kind = Kind.NONE;
            return;
        }

        var sound = new MotorSampleSoundInstance(
                AudioSounds.MOTOR_SAMPLE.get(), pilotView, x, y, z);
        // Lautstärke und Tonhöhe vor dem Abspielen setzen.
        updateSample(sound);

        var result = soundManager.play(sound);
        if (result == SoundEngine.PlayResult.NOT_STARTED) {
            sound.requestStop();
            sampleRetryTick = gameTick + 40L;
            kind = Kind.NONE;
            return;
        }

        this.sample = sound;
        // The handle may be null for a sample; frame checks it before use.
        this.handle = SoundEngineAccess.handle(soundManager, sound);
        this.kind = Kind.SAMPLE;
    }

    /** Zieht Lautstärke und Tonhöhe des Samples nach den Drehzahlen nach. */
    void updateSample(MotorSampleSoundInstance sound) {
        // The ceiling is at least 1000 rpm.
        double ceiling = Math.max(1000.0, timbre.maxRpm());
        float avgRpm = 0, volumeSum = 0;
        for (int m = 0; m < 4; m++) {
            float rpm = control.rpm(m);
            avgRpm += rpm;
            // Per motor: half rpm at full load gives 0.5^0.6 × 1.0 ≈ 0.66.
            volumeSum += (float) Math.pow(Math.min(1.0, rpm / ceiling), 0.6)
                    * (0.6f + 0.4f * control.load(m));
        }
        avgRpm /= 4;

        float bladePassHz = (float) timbre.bladePassHz(avgRpm) * doppler;
        float volume = releasing ? 0f : (control.gain() * volumeSum) / 4f;
        // The sample plays at its recorded pitch when the blade-pass frequency is 600 Hz.
        sound.update(volume, bladePassHz / 600f);
    }

    void afterUpdate() {
        if (sample != null) updateSample(sample);
    }

    /** Je Bild: Position und Entfernungsdämpfung des Tons nachführen. */
    void frame(Vec3 viewPos, Vec3 listener) {
        if (pilotView || kind == Kind.NONE) return;

        if (synth != null && !releasing) {
            // Distance is taken from the per-frame position and is published only when it changes.
            float corrected = (float) SoundReach.attenuation(viewPos.distanceTo(listener), range);
            if (corrected != distanceGain) {
                distanceGain = corrected;
                control.setGain(baseGain * corrected);
                control.publish();
            }
        }

        if (synth != null) synth.moveTo(viewPos.x, viewPos.y, viewPos.z);
        if (sample != null) sample.moveTo(viewPos.x, viewPos.y, viewPos.z);

        var streamHandle = handle;
        if (streamHandle != null && !streamHandle.isStopped()) {
            // The channel position is set directly as well as through moveTo.
            streamHandle.execute(channel -> channel.setSelfPosition(viewPos));
        }
    }

    /**
     * Beendet den Ton in zwei Schritten: erst ausklingen lassen, beim nächsten
     * Aufruf stoppen.
     */
    void release() {
        if (kind == Kind.NONE) {
            releasing = false;
            return;
        }

        // The first call sets the control inactive and the sample volume to zero; the next call
        // stops the instances.
        if (!releasing) {
            releasing = true;
            control.setActive(false);
            control.publish();
            if (sample != null) updateSample(sample);
            return;
        }

        // Without a sound manager the instances are only asked to stop.
        stopInstances(null);
        releasing = false;
    }

    void stopInstances(@Nullable SoundManager soundManager) {
        if (synth != null) {
            synth.requestStop();
            if (soundManager != null) soundManager.stop(synth);
        }
        if (sample != null) {
            sample.requestStop();
            if (soundManager != null) soundManager.stop(sample);
        }
        if (handle != null) AudioPump.remove(handle);
        synth = null;
        sample = null;
        handle = null;
        kind = Kind.NONE;
    }

    /** Reagiert auf einen Stopp-Befehl; die Drohne bleibt stumm, bis ihre Motoren stillstehen. */
    void onStopCommand(SoundManager soundManager, @Nullable Identifier sound,
            @Nullable SoundSource category) {
        // Only stop commands without a category, or for PLAYERS, apply.
        if (category != null && category != SoundSource.PLAYERS) return;
        if (sound != null && !matches(synth, sound) && !matches(sample, sound)) return;

        if (kind == Kind.NONE && synth == null && sample == null) return;
        stopInstances(soundManager);
        releasing = false;
        // The drone stays silent until its motors stand still.
        silenced = true;
    }

    boolean silenced() {
        return silenced;
    }

    private static boolean matches(@Nullable SoundInstance instance, Identifier sound) {
        return instance != null && sound.equals(instance.getIdentifier());
    }

    @Nullable MotorSoundInstance synthInstance() { return synth; }
    @Nullable MotorSampleSoundInstance sampleInstance() { return sample; }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
