package de.synetra.propwash.input.client;

import de.synetra.propwash.input.KeyboardSettings;
import de.synetra.propwash.input.PitchDirection;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.ThrottleCentering;

import net.minecraft.client.KeyMapping;

/**
 * The keyboard input source.
 *
 * <p>Opposite keys cancel; roll, pitch and yaw slew toward their key targets at the response rate
 * and blend back to center when released. Throttle does not blend: it integrates the raw key state
 * at {@link KeyboardSettings#throttleRate}, twice as fast downward, and runs 0..1.
 */
final class KeyboardFlight {
    private float roll;
    private float pitch;
    private float yaw;
    private float throttle;
    private boolean active;
    /** True while the yaw keys steer the roll channel. */
    private boolean yawKeysRoll;
    /** Throttle nudges since the last update, consumed by the next one. */
    private float pendingThrottle;

    private final ThrottleCentering centering = new ThrottleCentering();

    void reset() {
        roll = pitch = yaw = throttle = 0f;
        active = false;
        pendingThrottle = 0f;
        centering.reset();
    }

    /** While on, the yaw keys steer the roll channel instead of yaw. */
    void yawKeysSteerRoll(boolean yawAsRoll) {
        this.yawKeysRoll = yawAsRoll;
    }

    /** Queues a throttle nudge, applied and clamped at the next {@link #update}. */
    void nudgeThrottle(float delta) {
        if (Float.isFinite(delta)) { // ignore NaN and infinite nudges
            this.pendingThrottle += delta;
        }
    }

    /**
     * One tick's worth of keyboard flight. Outside a session the sticks are idle and the state
     * resets; the throttle runs through the {@link ThrottleCentering} latch.
     */
    Output update(
            float dtSeconds,
            boolean allowed,
            boolean keysAllowed,
            KeyboardSettings settings,
            boolean invertPitch,
            boolean mouseParked,
            boolean armLatched) {
        if (!allowed) {
            // Outside a session the keyboard is inert.
            pendingThrottle = 0f;
            // Pending nudges are cleared on every idle tick. A full reset happens only when there
            // is state left to clear.
            if (active || throttle != 0f) {
                reset();
            }
            return new Output(StickPositions.IDLE, false);
        }
        active = true;
        // Frame-rate-independent slew: blend factor toward the target, driven by response rate.
        float blend = (float) (1.0 - Math.exp(-settings.response * dtSeconds));
        float rollTarget = 0f;
        float pitchTarget = 0f;
        float yawTarget = 0f;
        float throttleInput = 0f;
        // With keys disallowed, all targets are zero: roll, pitch and yaw blend back to center,
        // and the throttle holds because its input is 0 and nudges are dropped.
        if (keysAllowed) {
            float roll = direction(InputKeys.ROLL_RIGHT, InputKeys.ROLL_LEFT);
            float yaw = direction(InputKeys.YAW_RIGHT, InputKeys.YAW_LEFT);
            if (yawKeysRoll) {
                // Yaw keys add into roll, clamped to one axis' range.
                roll = Math.max(-1f, Math.min(1f, roll + yaw));
                yaw = 0f;
            }
            rollTarget = roll * settings.rollPitchLimit;
            pitchTarget = PitchDirection.apply(
                            direction(InputKeys.PITCH_FORWARD, InputKeys.PITCH_BACK),
                            invertPitch)
                    * settings.rollPitchLimit;
            yawTarget = yaw * settings.yawLimit;
            throttleInput = direction(InputKeys.THROTTLE_UP, InputKeys.THROTTLE_DOWN);
        }
        // With response 10 and dt 0.05, blend is 1 - e^-0.5 ≈ 0.39, so each tick closes about 39%
        // of the gap. A dt of 0 leaves the axes unchanged.
        roll += (rollTarget - roll) * blend;
        pitch += (pitchTarget - pitch) * blend;
        yaw += (yawTarget - yaw) * blend;
        // With throttleRate 0.5, the throttle rises at 0.5 per second and falls at 1.0 per second.
        float rate = throttleInput < 0f ? settings.throttleRate * 2f : settings.throttleRate;
        // Nudges queued while keys are disallowed are discarded, not kept for later.
        float pendingThrottle = keysAllowed ? this.pendingThrottle : 0f;
        this.pendingThrottle = 0f;
        // Integrate throttle, clamped to 0..1.
        float nextThrottle = Math.max(
                0f, Math.min(1f, throttle + throttleInput * rate * dtSeconds + pendingThrottle));
        // The latch receives both the previous and the candidate throttle, plus whether keys or
        // nudges moved it this tick.
        throttle =
                centering.apply(throttle, nextThrottle, throttleInput != 0f || pendingThrottle != 0f, mouseParked, armLatched);
        StickPositions sticks = new StickPositions(settle(roll), settle(pitch), settle(yaw), throttle)
                .clamped();
        // Always false while keys are disallowed, even if a flight key is physically held.
        boolean keysHeld = keysAllowed && InputKeys.anyFlightKeyDown();
        return new Output(sticks, keysHeld);
    }

    /**
     * The exponential blend approaches zero but never reaches it exactly, so residue below 0.001
     * is snapped to center.
     */
    private static float settle(float v) {
        // Snap near-zero blend residue to center.
        return Math.abs(v) < 0.001f ? 0f : v;
    }

    private static float direction(KeyMapping positive, KeyMapping negative) {
        // Both keys held give 0, as do neither.
        return (InputKeys.down(positive) ? 1f : 0f) - (InputKeys.down(negative) ? 1f : 0f);
    }

    record Output(StickPositions sticks, boolean keysHeld) {}
}
