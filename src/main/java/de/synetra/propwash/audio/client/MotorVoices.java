package de.synetra.propwash.audio.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.sim.DroneSim;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Assigns each tracked drone a voice: a synthesised stream while the streaming budget
 * allows it, otherwise a looping sample within {@link #SAMPLE_VOICE_LIMIT}, ranked by
 * priority. After a stream was not requested, synthesis rests for
 * {@link #STREAMING_RETRY_TICKS}.
 */
public final class MotorVoices {
    /** Maximum simultaneous sample voices. */
    public static final int SAMPLE_VOICE_LIMIT = 8;

    /** Ticks synthesis stays blocked after a stream was not requested. */
    private static final int STREAMING_RETRY_TICKS = 2400;

    /** The pool reading parses a debug string, so it is refreshed at most this often. */
    private static final long POOL_REFRESH_NANOS = 2_000_000_000L;

    /**
     * The sort is ascending, so the lowest priority value is served first.
     */
    private static final Comparator<DroneVoice> BY_PRIORITY = Comparator.comparingDouble(DroneVoice::priority);

    /**
     * Voices are keyed by entity id.
     */
    private static final Int2ObjectOpenHashMap<DroneVoice> VOICES = new Int2ObjectOpenHashMap<>();
    private static final List<DroneVoice> RANKED = new ArrayList<>();

    /** Monotonic update counter driving the cool-downs. */
    private static long tick;
    /** Streaming is resting until this tick. */
    private static long synthBlockedUntil;

    private static boolean listenerKnown;
    private static double listenerX;
    private static double listenerY;
    private static double listenerZ;
    /** Smoothed per-tick listener velocity. */
    private static double listenerVx;
    private static double listenerVy;
    private static double listenerVz;

    private static int synthVoices;
    private static int sampleVoices;

    /** Parsed streaming-pool maximum, or -1 when unknown. */
    private static int streamingMax = StreamingPool.UNKNOWN;
    private static long poolReadNanos;
    private static boolean poolRead;

    private MotorVoices() {}

    /** Refresh an existing voice or admit a new one. An entity id reused by a different drone replaces the old voice. */
    static void onDroneTick(QuadcopterEntity drone) {
        // Ticks on the server side never create voices.
        if (!drone.level().isClientSide()) return;
        DroneVoice voice = VOICES.get(drone.getId());
        // Identity is checked, not just the id, so an id reused by a new entity gets a fresh
        // voice.
        if (voice != null && voice.drone == drone) {
            voice.observe();
            return;
        }
        // The old voice's instances are stopped before it is replaced, so nothing keeps playing
        // untracked.
        if (voice != null) voice.stopInstances(Minecraft.getInstance().getSoundManager());
        voice = new DroneVoice(drone);
        VOICES.put(drone.getId(), voice);
    }

    static void onTickEnd(Minecraft minecraft) {
        try {
            tickVoices(minecraft);
        } catch (RuntimeException | LinkageError e) {
            AudioErrors.report("voices", e);
        }
    }

    static void onFrame(Minecraft minecraft, DeltaTracker deltaTracker) {
        if (VOICES.isEmpty()) return;
        try {
            frameVoices(deltaTracker);
        } catch (RuntimeException | LinkageError e) {
            AudioErrors.report("frame", e);
        }
    }

    public static void clear() {
        try {
            SoundManager soundManager = Minecraft.getInstance().getSoundManager();
            for (DroneVoice voice : VOICES.values()) voice.stopInstances(soundManager);
        } catch (RuntimeException | LinkageError e) {
            // A halted engine must not keep the session from clearing its state.
            AudioErrors.report("clear", e);
        }
        // State is cleared even when stopping the instances failed.
        VOICES.clear();
        RANKED.clear();
        AudioPump.clear();
        LocatorBeeper.reset();
        // This drops the baseline, so the first tick after a clear measures no velocity from a
        // stale position.
        listenerKnown = false;
        synthVoices = 0;
        sampleVoices = 0;
    }

    public static int synthVoices() { return synthVoices; }

    public static int sampleVoices() { return sampleVoices; }

    public static int trackedDrones() { return VOICES.size(); }

    static @Nullable DroneVoice voiceOf(int entityId) {
        return VOICES.get(entityId);
    }

    public static DroneVoice.Kind kindOf(int entityId) {
        DroneVoice voice = VOICES.get(entityId);
        return voice == null ? DroneVoice.Kind.NONE : voice.kind;
    }

    public static @Nullable MotorStream streamOf(int entityId) {
        DroneVoice voice = VOICES.get(entityId);
        return voice == null || voice.synthInstance() == null ? null : voice.synthInstance().stream();
    }

    static @Nullable MotorSoundInstance synthOf(int entityId) {
        DroneVoice voice = VOICES.get(entityId);
        return voice == null ? null : voice.synthInstance();
    }

    static boolean silenced(int entityId) {
        DroneVoice voice = VOICES.get(entityId);
        return voice != null && voice.silenced();
    }

    public static boolean audible(int entityId) {
        DroneVoice voice = VOICES.get(entityId);
        if (voice == null) return false;
        SoundManager soundManager = Minecraft.getInstance().getSoundManager();
        MotorSoundInstance synth = voice.synthInstance();
        MotorSampleSoundInstance sample = voice.sampleInstance();
        return (synth != null && soundManager.isActive(synth))
                || (sample != null && soundManager.isActive(sample));
    }

    /** The configured voice limit, clamped to what the streaming pool can serve. */
    public static int synthLimit(AudioConfig config) {
        if (!config.synthesizer) return 0;
        return Math.min(config.voiceLimit, StreamingPool.synthCap(streamingMax()));
    }

    /** Current streaming-pool maximum, read at the refresh cadence and cached between. */
    public static int streamingMax() {
        long now = System.nanoTime();
        // The first call reads immediately, and later calls read at most every 2 s. Comparing by
        // subtraction stays correct if nanoTime wraps.
        if (!poolRead || now - poolReadNanos >= POOL_REFRESH_NANOS) {
            poolRead = true;
            poolReadNanos = now;
            try {
                streamingMax = StreamingPool.parseMax(
                        Minecraft.getInstance().getSoundManager().getChannelDebugString());
            } catch (RuntimeException | LinkageError e) {
                // A failed read caches UNKNOWN until the next refresh, which makes synthCap fall
                // back to 6.
                streamingMax = StreamingPool.UNKNOWN;
                AudioErrors.report("pool", e);
            }
        }
        return streamingMax;
    }

    /** Forwards a stop command to every voice. */
    static void onStopCommand(SoundManager soundManager, @Nullable Identifier sound, @Nullable SoundSource source) {
        for (DroneVoice voice : VOICES.values()) {
            voice.onStopCommand(soundManager, sound, source);
        }
    }

    /** Whether new streaming work may start: config enabled and cool-down cleared. */
    static boolean synthAllowed(long now) {
        return now >= synthBlockedUntil && AudioConfig.get().synthesizer;
    }

    /** A stream request came back empty: rest streaming and let samples carry the load. */
    static void streamingUnavailable(long now) {
        // 2400 ticks is 120 s at 20 ticks/s. Blocked at tick 1000, streaming resumes at tick 3400.
        synthBlockedUntil = now + STREAMING_RETRY_TICKS;
        AudioErrors.note("streaming",
                "Eigener Audio-Stream wurde nicht angefragt, nutze Sample-Ersatz für den Motorsound");
    }

    private static void tickVoices(Minecraft minecraft) {
        if (minecraft.level == null) {
            // Leaving the world drops every voice.
            if (!VOICES.isEmpty()) clear();
            return;
        }
        // While paused the tick counter stands still, so the cool-downs freeze too.
        if (minecraft.isPaused()) return;

        var soundManager = minecraft.getSoundManager();
        updateListener(soundManager);

        // Stale voices are removed before ranking, so they never take budget.
        var staleVoices = VOICES.values().iterator();
        while (staleVoices.hasNext()) {
            DroneVoice voice = staleVoices.next();
            if (voice.isStale(minecraft.level)) {
                voice.stopInstances(soundManager);
                staleVoices.remove();
            }
        }
        if (VOICES.isEmpty()) {
            synthVoices = 0;
            sampleVoices = 0;
            // The counter still advances with no drones, so cool-downs keep running.
            tick++;
            return;
        }

        LocatorBeeper.tick(minecraft, VOICES.values(), tick);

        AudioConfig config = AudioConfig.get();

        var session = PilotSession.INSTANCE;
        // Only an FPV session marks a drone as piloted. Otherwise piloted stays null and matches
        // no voice.
        QuadcopterEntity piloted = session.isFpv() ? session.drone() : null;
        DroneSim sim = piloted != null ? session.sim() : null;

        RANKED.clear();
        for (DroneVoice voice : VOICES.values()) {
            boolean pilot = piloted == voice.drone;
            voice.updateTargets(pilot, pilot ? sim : null, config, listenerX, listenerY, listenerZ,
                    listenerVx, listenerVy, listenerVz);
            // Voices that want no sound are parked at once and use neither budget.
            if (voice.wantsSound()) RANKED.add(voice);
            else voice.apply(DroneVoice.Kind.NONE, soundManager, tick);
        }
        RANKED.sort(BY_PRIORITY);

        int synthBudget = synthLimit(config);
        int sampleBudget = SAMPLE_VOICE_LIMIT;
        int synthCount = 0;
        int sampleCount = 0;

        for (DroneVoice voice : RANKED) {
            DroneVoice.Kind want;
            // Three gates apply: the synth budget, the global cool-down and the voice's own retry
            // tick.
            if (synthBudget > 0 && tick >= synthBlockedUntil && tick >= voice.synthRetryTick) {
                want = DroneVoice.Kind.SYNTH;
                --synthBudget;
            } else if (sampleBudget > 0) {
                want = DroneVoice.Kind.SAMPLE;
                --sampleBudget;
            } else {
                want = DroneVoice.Kind.NONE; // streaming and sample budget spent
            }
            voice.apply(want, soundManager, tick);
            voice.afterUpdate();
            // Totals are counted from voice.kind after apply rather than from want, so they
            // reflect what apply settled on.
            if (voice.kind == DroneVoice.Kind.SYNTH) synthCount++;
            else if (voice.kind == DroneVoice.Kind.SAMPLE) sampleCount++;
        }

        synthVoices = synthCount;
        sampleVoices = sampleCount;
        tick++;
    }

    /** Once per tick, so every drone shares one coherent listener state. */
    private static void updateListener(SoundManager soundManager) {
        Vec3 position = soundManager.getListenerTransform().position();
        if (listenerKnown) {
            // 0.05 s per tick
            double vx = (position.x - listenerX) / 0.05;
            double vy = (position.y - listenerY) / 0.05;
            double vz = (position.z - listenerZ) / 0.05;
            // A jump faster than 150 blocks/s (teleport, respawn) counts as no motion.
            if ((vx * vx + vy * vy + vz * vz) > 22500.0) {
                vx = 0.0;
                vy = 0.0;
                vz = 0.0;
            }
            // Smoothing factor 0.5: from 0, a steady 10 blocks/s reads 5, then 7.5, then 8.75.
            listenerVx += 0.5 * (vx - listenerVx);
            listenerVy += 0.5 * (vy - listenerVy);
            listenerVz += 0.5 * (vz - listenerVz);
        }
        // The position is stored on the first call too, so the next tick has a baseline.
        listenerX = position.x;
        listenerY = position.y;
        listenerZ = position.z;
        listenerKnown = true;
    }

    /**
     * Per-frame update of the active voices from the interpolated drone position; the
     * piloted drone's cabin voice gets fresh telemetry instead.
     */
    private static void frameVoices(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        var base = Minecraft.getInstance();
        Vec3 listener = base.getSoundManager().getListenerTransform().position();
        var session = PilotSession.INSTANCE;
        QuadcopterEntity piloted = session.isFpv() ? session.drone() : null;

        for (DroneVoice voice : VOICES.values()) {
            if (voice.kind == DroneVoice.Kind.NONE) continue; // parked: the frame has no work
            if (voice.pilotView()) {
                // The cabin voice rides the listener and is fed telemetry per frame.
                if (piloted == voice.drone) {
                    DroneSim sim = session.sim();
                    if (sim != null) {
                        voice.pushPilotTelemetry(sim.telemetry());
                    }
                }
            } else {
                // The position is interpolated between ticks with the frame's partial tick.
                voice.frame(voice.drone.getPosition(partialTick), listener);
            }
        }
    }
}
