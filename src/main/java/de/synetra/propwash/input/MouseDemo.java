package de.synetra.propwash.input;

import java.util.List;
import java.util.Locale;

/**
 * A scripted mouse demo loop: the cursor moves right, left, forward and back with pauses in
 * between, and each moment can be replayed through the real {@link MouseSticks} pipeline.
 */
public final class MouseDemo {
    /** What the loop is doing right now (translations pick the caption). */
    public enum Cue {
        START,
        RIGHT,
        STOP_SIDE,
        LEFT,
        STOP_BACK,
        FORWARD,
        STOP_FORWARD,
        BACK,
        STOP_END;

        /** The caption's translation key. */
        public String translationKey() {
            return "propwash.input.mouse.demo." + this.name().toLowerCase(Locale.ROOT);
        }

        /** Whether the mouse moves during this cue. */
        public boolean moving() {
            return this == RIGHT || this == LEFT || this == FORWARD || this == BACK;
        }
    }

    /** One phase of the loop: a constant mouse velocity (cm/s) over a time span, with its cue. */
    public record Phase(float start, float end, float vx, float vy, Cue cue) {
    }

    /** The cursor's state at one moment in the loop. */
    public record Frame(float seconds, float mouseX, float mouseY, Cue cue,
            MouseSticks.Output sticks) {
    }

    /** Simulation step: 60 Hz. */
    public static final float STEP = 1.0f / 60.0f;
    /** Mouse speed while moving. */
    public static final float SPEED_CM_PER_SECOND = 12.0f;
    /** DPI used for the replay. */
    public static final int DPI = 800;
    /**
     * Seconds per moving phase. At 12 cm/s each move covers 4.8 cm.
     */
    private static final float MOVE = 0.4f;
    /**
     * Seconds per pause. The opening pause uses half of this.
     */
    private static final float PAUSE = 1.2f;

    /**
     * Must come before PERIOD, because static fields initialize in textual order. Swapping them
     * would read a null list.
     */
    private static final List<Phase> PHASES = MouseDemo.phases();
    /** One whole loop in seconds. */
    public static final float PERIOD = MouseDemo.PHASES.getLast().end();

    private MouseDemo() {
    }

    /** Replays the loop up to {@code seconds} through the real stick logic, one update per step. */
    public static MouseDemo.Frame frame(
        MouseSettings user,
        boolean selfLevel,
        float seconds,
        boolean invertPitch
    ) {
        MouseSettings settings = MouseDemo.demoSettings(user);
        // Wraps into [0, PERIOD). Java's % keeps the dividend's sign, so negative times need
        // PERIOD added. With a period of about 7 s, -1 maps to 6.
        float t = Float.isFinite(seconds) ? seconds % MouseDemo.PERIOD : 0.0f;
        if (t < 0.0f) {
            t += MouseDemo.PERIOD;
        }
        // A fresh pipeline each call replays from the start, so cost grows with t, up to about 420
        // steps per loop.
        MouseSticks sticks = new MouseSticks();
        MouseSticks.Output output = MouseSticks.Output.CENTER;
        // 800 / 2.54 is about 315 counts per cm. One step at 12 cm/s is 0.2 cm, about 63 counts.
        float countsPerCm = MouseDemo.DPI / MouseSticks.CM_PER_INCH;
        float x = 0.0f;
        float y = 0.0f;
        int ticks = Math.round(t / MouseDemo.STEP);
        for (int tick = 0; tick < ticks; tick++) {
            float start = tick * MouseDemo.STEP;
            // The phase is sampled mid-step so that float rounding at a phase boundary cannot pick
            // the neighbouring phase.
            MouseDemo.Phase phase = MouseDemo.phaseAt(start + MouseDemo.STEP * 0.5f);
            x += phase.vx() * MouseDemo.STEP;
            y += phase.vy() * MouseDemo.STEP;
            float dx = phase.vx() * MouseDemo.STEP * countsPerCm;
            // Positive vy (forward) is fed as negative mouse y counts.
            float dy = -phase.vy() * MouseDemo.STEP * countsPerCm;
            output = sticks.update(dx, dy, MouseDemo.STEP, settings, selfLevel, invertPitch);
        }
        return new MouseDemo.Frame(t, x, y, MouseDemo.phaseAt(t).cue(), output);
    }

    /** Copies the user's settings with sensitivity and DPI fixed to the replay basis. */
    public static MouseSettings demoSettings(MouseSettings user) {
        // A copy, so the caller's settings are left untouched. Mode, axis, smoothing, deadzone,
        // expo and return speed stay the user's own.
        MouseSettings settings = user.copy();
        settings.sensitivity = 1.0f;
        settings.dpi = MouseDemo.DPI;
        settings.sanitize();
        return settings;
    }

    /**
     * End times are exclusive, so a boundary belongs to the later phase. Times at or past the end
     * fall into the last phase.
     */
    public static MouseDemo.Phase phaseAt(float seconds) {
        for (MouseDemo.Phase phase : MouseDemo.PHASES) {
            if (seconds < phase.end()) {
                return phase;
            }
        }
        return MouseDemo.PHASES.getLast();
    }

    public static List<MouseDemo.Phase> all() {
        return MouseDemo.PHASES;
    }

    /**
     * Arguments evaluate left to right. Each phase gets the old t as its start and the advanced t
     * as its end, so phases touch without gaps. The last phase does not advance t.
     */
    private static List<MouseDemo.Phase> phases() {
        float t = 0.0f;
        // the opening pause is half as long as the others
        MouseDemo.Phase start = new MouseDemo.Phase(t, t += MouseDemo.PAUSE * 0.5f, 0.0f,
                0.0f, MouseDemo.Cue.START);
        MouseDemo.Phase right = new MouseDemo.Phase(t, t += MouseDemo.MOVE, MouseDemo.SPEED_CM_PER_SECOND,
                0.0f, MouseDemo.Cue.RIGHT);
        MouseDemo.Phase stopSide = new MouseDemo.Phase(t, t += MouseDemo.PAUSE, 0.0f,
                0.0f, MouseDemo.Cue.STOP_SIDE);
        MouseDemo.Phase left = new MouseDemo.Phase(t, t += MouseDemo.MOVE,
                -MouseDemo.SPEED_CM_PER_SECOND, 0.0f, MouseDemo.Cue.LEFT);
        MouseDemo.Phase stopBack = new MouseDemo.Phase(t, t += MouseDemo.PAUSE, 0.0f,
                0.0f, MouseDemo.Cue.STOP_BACK);
        MouseDemo.Phase forward = new MouseDemo.Phase(t, t += MouseDemo.MOVE, 0.0f,
                MouseDemo.SPEED_CM_PER_SECOND, MouseDemo.Cue.FORWARD);
        MouseDemo.Phase stopForward = new MouseDemo.Phase(t, t += MouseDemo.PAUSE,
                0.0f, 0.0f, MouseDemo.Cue.STOP_FORWARD);
        MouseDemo.Phase back = new MouseDemo.Phase(t, t += MouseDemo.MOVE, 0.0f,
                -MouseDemo.SPEED_CM_PER_SECOND, MouseDemo.Cue.BACK);
        MouseDemo.Phase end = new MouseDemo.Phase(t, t + MouseDemo.PAUSE, 0.0f,
                0.0f, MouseDemo.Cue.STOP_END);
        return List.of(start, right, stopSide, left, stopBack, forward, stopForward,
                back, end);
    }
}
