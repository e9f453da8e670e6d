package de.synetra.propwash.trick.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.race.client.RaceState;
import de.synetra.propwash.rescue.client.RescueState;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.trick.TrickSample;
import de.synetra.propwash.trick.TrickSession;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * Ticks the {@link TrickSession} from the live {@link PilotSession} sim once per rendered frame.
 *
 * <p>The session stays keyed to one {@link DroneSim}; a swapped-in sim starts a fresh session.
 *
 * <p>Each sample is marked as assisted while the rescue assist ({@link RescueState}) is active
 * or a race ({@link RaceState}) is running.
 */
public final class TrickTracker {
	public static final TrickTracker INSTANCE = new TrickTracker();

	private final TrickSession session = new TrickSession();
	private final TrickSample sample = new TrickSample();
	private final ClearanceProbe probe = new ClearanceProbe();

	/** Preallocated readout buffers — the per-frame tick assembles the sample with zero allocation. */
	private final Vector3d position = new Vector3d();
	private final Vector3d velocity = new Vector3d();
	private final Quaterniond attitude = new Quaterniond();

	private @Nullable DroneSim tracked;
	private boolean active;
	private long frames;

	private TrickTracker() {
	}

	/**
	 * Once per rendered frame: ride the live sim, freeze while paused, and advance the session.
	 * A missing sim or a disabled mode stops tracking; a swapped sim begins a fresh session.
	 */
	public void onFrame(Minecraft minecraft, DeltaTracker deltaTracker) {
		PilotSession pilot = PilotSession.INSTANCE;
		DroneSim sim = pilot.sim();
		QuadcopterEntity drone = pilot.drone();
		// Stops whenever the sim, the drone or the level is missing, or the mode is disabled for
		// this drone's build.
		if (sim == null || drone == null || minecraft.level == null
				|| !TrickClient.CONFIG.get().mode.enabledFor(drone.build())) {
			stop();
			return;
		}
		// Compared by identity: the same sim keeps its running score, and any other sim starts
		// over from a reset session.
		if (sim != tracked) {  // a fresh session (or a swapped-in replacement sim)
			session.reset();
			tracked = sim;
		}
		active = true;
		// active is set before this return, so the status still shows the live score while paused.
		// The sample, the probe and the frame count are left untouched.
		if (minecraft.isPaused()) return;  // frozen while paused

		fill(sim);
		// Set after fill(), which doesn't touch this field.
		sample.assisted = RescueState.INSTANCE.active() || RaceState.INSTANCE.racing();
		// Must follow fill(), because the probe reads the sample's position and armed flag.
		probe.probe(minecraft.level, sample);
		session.update(sample);
		// Never reset, not even by stop(), so this counts scored frames across all sessions.
		frames++;
	}

	/** Assemble the frame's readout from the live sim — the preallocated buffers keep this allocation-free. */
	private void fill(DroneSim sim) {
		Telemetry t = sim.telemetry();
		sim.getPosition(position);
		sim.getVelocity(velocity);
		sim.getAttitude(attitude);
		TrickSample s = sample;
		s.time = t.time;
		s.x = position.x;
		s.y = position.y;
		s.z = position.z;
		s.vx = velocity.x;
		s.vy = velocity.y;
		s.vz = velocity.z;
		s.qx = attitude.x;
		s.qy = attitude.y;
		s.qz = attitude.z;
		s.qw = attitude.w;
		s.armed = t.armed;
		s.crashCount = t.crashCount;
		s.impactCount = t.impactCount;
		s.grounded = t.grounded;
		s.throttle = t.throttleOut;
		s.mode3d = t.mode3d;
	}

	/** Drop the tracked sim, resetting the session so no score leaks into the next flight. */
	private void stop() {
		// Only resets when something was tracked, so frames without a sim don't reset the session
		// again each time.
		if (active || tracked != null) session.reset();
		active = false;
		tracked = null;
	}

	/** Leaving the session clears the score so the next flight starts clean. */
	public void onDisconnect(Minecraft minecraft) {
		stop();
	}

	/** True while a session is tracked — a piloted drone with tricks enabled for its build. */
	public boolean active() {
		return active;
	}

	/** The scoring session (meaningful only while {@link #active()}). */
	public TrickSession session() {
		return session;
	}

	/** Total number of frames scored so far. */
	public long frames() {
		return frames;
	}
}
