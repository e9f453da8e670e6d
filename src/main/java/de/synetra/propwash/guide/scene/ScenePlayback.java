package de.synetra.propwash.guide.scene;

import de.synetra.propwash.input.StickMode;

import java.util.Objects;

/**
 * Playback clock of a {@link Scene}. Time is kept in ticks and freely seekable.
 */
public final class ScenePlayback {

    /** Going back more than this far into a step restarts that step instead of going to the previous one. */
    public static final float RESTART_WINDOW_TICKS = 20f;

    /**
     * Largest clock jump accepted from a single frame.
     */
    public static final float MAX_FRAME_TICKS = 5f;

    private final Scene scene;
    private float time;
    private boolean playing = true;
    private float speed = 1f;

    public ScenePlayback(Scene scene) {
        this.scene = Objects.requireNonNull(scene, "scene");
    }

    public Scene scene() {
        return scene;
    }

    public float time() {
        return time;
    }

    public boolean playing() {
        return playing;
    }

    public float speed() {
        return speed;
    }

    public void speed(float speed) {
        this.speed = Math.clamp(speed, 0.25f, 4f);
    }

    public boolean finished() {
        return time >= scene.duration();
    }

    /** Index of the step currently shown. */
    public int step() {
        return scene.stepAt(time);
    }

    /** Carries time on from one rendered frame. Paused or zero deltas are no-ops. */
    public void advance(float ticks) {
        // Reject zero, negative, NaN and infinite deltas; the playback time stays intact.
        if (!playing || !(ticks > 0f) || !Float.isFinite(ticks)) return;
        // Each frame's delta is capped before speed applies, so a stalled frame moves at most 5 ×
        // speed ticks, which is 20 at speed 4.
        time = Math.min(scene.duration(), time + Math.min(ticks, MAX_FRAME_TICKS) * speed);
        if (finished()) playing = false;
    }

    public void play() {
        // A finished scene starts again from the beginning.
        if (finished()) time = 0f;
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void toggle() {
        if (playing) pause();
        else play();
    }

    /** Jumps to the given time; reaching the end stops the playback. */
    public void seek(float time) {
        // Non-finite times go to the start. Seeking to the end stops playback.
        this.time = Float.isFinite(time) ? Math.clamp(time, 0f, scene.duration()) : 0f;
        if (finished()) playing = false;
    }

    public void jumpTo(int step) {
        // This needs at least one step. With none, the bounds of Math.clamp cross and it throws.
        seek(scene.stepStart(Math.clamp(step, 0, scene.stepCount() - 1)));
    }

    public void next() {
        int step = step();
        if (step >= scene.stepCount() - 1) {
            // From the last step, next goes to the end, and seek then stops playback.
            seek(scene.duration());
        } else {
            jumpTo(step + 1);
        }
    }

    /**
     * Goes back: a finished scene jumps to its last step; otherwise the current step restarts if
     * playback is more than {@link #RESTART_WINDOW_TICKS} into it (or it is the first step), and
     * the previous step is shown if not.
     */
    public void previous() {
        if (finished()) {
            jumpTo(scene.stepCount() - 1);
            return;
        }
        int step = step();
        float into = time - scene.stepStart(step);
        // With a step starting at 100, a time of 125 restarts that step and a time of 110 goes
        // back one step.
        if (into > RESTART_WINDOW_TICKS || step == 0) {
            jumpTo(step);
        } else {
            jumpTo(step - 1);
        }
    }

    public void replay() {
        time = 0f;
        playing = true;
    }

    /** The scene as it stands at the current time. */
    public SceneState evaluate() {
        return SceneEvaluator.evaluate(scene, time);
    }

    /** Like {@link #evaluate()}, but for the given stick {@code mode}. */
    public SceneState evaluate(StickMode mode) {
        return SceneEvaluator.evaluate(scene, time, mode);
    }
}
