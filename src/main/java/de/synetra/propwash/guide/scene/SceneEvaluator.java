/*
 * Computes what a scene shows at one moment by replaying its timed cues from the beginning,
 * keeping no state between calls. The steps' cues are walked in order, and each cue that has
 * started is handled in one of two ways. Structural and channel cues go through apply, which eases
 * blocks, actors and the camera from whatever earlier cues left toward the cue's target. Transient
 * cues are collected with a fade alpha and turned into callout, highlight and key-hint views only
 * after all actors are settled. Move paths use Catmull-Rom interpolation, and part assembly and
 * detachment use per-slot progress arrays.
 */
package de.synetra.propwash.guide.scene;

import de.synetra.propwash.input.StickMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Turns a pure {@link Scene} plus a scene time into a {@link SceneState}.
 * Imperative and stateless: every channel is computed from scratch by
 * replaying the scene's cues up to {@code t}. Same (scene, t, mode) always
 * yields the same state.
 *
 * <p>Structural cues mutate the block/actor maps as they take effect; channel
 * cues ease towards their target over their duration. Transient cues are
 * collected and re-derived (with fade in/out) at every frame.
 */
public final class SceneEvaluator {

    /** Fade in / out length of transient marks, in ticks. */
    public static final float FADE_TICKS = 5.0f;

    /** How far above its target a {@code DROP} piece starts, blocks. */
    public static final float DROP_HEIGHT = 1.25f;

    /**
     * Tolerance for treating t as the scene's end, so float rounding in summed durations does not
     * hide open-ended marks on the last frame.
     */
    private static final float END_EPSILON = 0.001f;

    private SceneEvaluator() {}

    public static SceneState evaluate(Scene scene, float time) {
        // Defaults the stick mode to MODE_2, which decides how anchors resolve and whether callout
        // sides are mirrored.
        return evaluate(scene, time, StickMode.MODE_2);
    }

    public static SceneState evaluate(Scene scene, float time, StickMode sticks) {
        float duration = scene.duration();
        // A non-finite time falls back to 0 instead of being clamped; a time of 12 in a 10-tick
        // scene gives t = 10. Math.clamp throws if the scene's duration is negative.
        float t = Float.isFinite(time) ? Math.clamp(time, 0f, duration) : 0f;
        boolean atEnd = t >= duration - END_EPSILON;

        // Insertion order is kept, so the returned block list follows placement order; re-placing
        // an existing key keeps its slot, while a removed and re-placed block moves to the end.
        Map<Long, SceneState.BlockView> blocks = new LinkedHashMap<>();
        Map<String, ActorState> actors = new LinkedHashMap<>();
        List<Pending> marks = new ArrayList<>();
        CameraSpec camera = scene.camera();

        // Order matters: each cue eases from the state left by earlier cues in this same pass, so
        // two Move cues on one actor chain their paths.
        for (int s = 0; s < scene.stepCount(); s++) {
            SceneStep step = scene.steps().get(s);
            float base = scene.stepStart(s);
            for (int c = 0; c < step.cues().size(); c++) {
                TimedCue tc = step.cues().get(c);
                float start = base + tc.start();
                // A cue starting exactly at t is still applied, with p = 0 when it has a duration.
                if (start > t) continue; // future cue — nothing applied yet

                // Progress through the cue; with start 10, duration 4 and t 11, p = 0.25.
                // Zero-duration cues take full effect at once.
                float p = tc.duration() > 0f
                        ? Ease.clamp01((t - start) / tc.duration())
                        : 1f;
                Cue cue = tc.cue();
                if (cue.transientCue()) {
                    float end = scene.cueEnd(s, c);
                    // A mark whose end reaches the scene's end is open: it still shows on the
                    // final frame, where t equals end, and it never fades out.
                    boolean open = end >= duration - END_EPSILON;
                    if (t < end || (atEnd && open)) {
                        // The alpha is the lower of the fade-in and fade-out ramps; for start 0,
                        // end 20 and t 17, fadeIn = 1 and fadeOut = 3/5, so alpha = 0.6.
                        float fadeIn = Ease.clamp01((t - start) / FADE_TICKS);
                        float fadeOut = open ? 1f : Ease.clamp01((end - t) / FADE_TICKS);
                        marks.add(new Pending(cue, Math.min(fadeIn, fadeOut), t - start, scene.cueId(s, c)));
                    }
                } else {
                    // The camera is threaded through every cue, so a Camera cue lerps from the
                    // camera left by the previous ones.
                    camera = apply(cue, p, t - start, tc, blocks, actors, camera);
                }
            }
        }

        List<SceneState.CalloutView> callouts = new ArrayList<>();
        List<SceneState.HighlightView> highlights = new ArrayList<>();
        List<SceneState.KeyHintView> hints = new ArrayList<>();
        // Marks are resolved only after the replay, so anchors see actors as they are at t, not as
        // they were when the mark began.
        for (Pending m : marks) {
            switch (m.cue()) {
                case Cue.Callout call -> {
                    // A callout whose anchor cannot be resolved is dropped for this frame.
                    ScenePos pos = call.anchor().resolve(actors, sticks);
                    if (pos != null) {
                        Cue.Side side = call.anchor().mirrored(sticks)
                                ? mirror(call.side()) : call.side();
                        callouts.add(new SceneState.CalloutView(
                                call.textKey(), pos, side, m.alpha(), m.age(), m.id()));
                    }
                }
                // Highlights need no anchor and are always emitted.
                case Cue.Highlight hl -> highlights.add(
                        new SceneState.HighlightView(hl.min(), hl.max(), m.alpha(), m.age()));
                case Cue.Keys keys -> {
                    // A key hint without an anchor is kept with a null position, while one whose
                    // anchor fails to resolve is dropped.
                    ScenePos pos = keys.anchor() != null
                            ? keys.anchor().resolve(actors, sticks) : null;
                    if (keys.anchor() == null || pos != null) {
                        hints.add(new SceneState.KeyHintView(
                                keys.textKey(), keys.keys(), pos, m.alpha()));
                    }
                }
                default -> {}
            }
        }

        // stepT is the fraction through the current step; a zero-length step reports 1.
        int step = scene.stepAt(t);
        float stepSpan = scene.stepEnd(step) - scene.stepStart(step);
        float stepT = stepSpan > 0f
                ? Ease.clamp01((t - scene.stepStart(step)) / stepSpan) : 1f;
        return new SceneState(t, step, stepT, new ArrayList<>(blocks.values()), actors,
                callouts, highlights, hints, camera);
    }

    /** Applies one channel/structural cue; a {@code Camera} cue returns the new camera. */
    private static CameraSpec apply(Cue cue, float p, float age, TimedCue tc,
            Map<Long, SceneState.BlockView> blocks, Map<String, ActorState> actors,
            CameraSpec camera) {
        switch (cue) {
            case Cue.PlaceBlock place -> {
                float scale = 1f, lift = 0f;
                switch (place.appear()) {
                    // DROP holds the block's key in place and eases it down from DROP_HEIGHT
                    // above; POP scales it instead, clamped so the scale never goes negative.
                    case DROP -> lift = (1f - Ease.OUT.apply(p)) * DROP_HEIGHT;
                    case POP -> scale = Math.max(0f, Ease.BACK.apply(p));
                    default -> {}
                }
                // Any block already at the same key is replaced.
                blocks.put(place.at().key(),
                        new SceneState.BlockView(place.at(), place.block(), scale, lift));
            }
            case Cue.RemoveBlock remove -> {
                long key = remove.at().key();
                SceneState.BlockView existing = blocks.get(key);
                // Removing a block that is not there does nothing. Until p reaches 1, the block
                // stays and its existing scale is multiplied down by 1 - IN(p).
                if (existing == null) break;
                if (p >= 1f) {
                    blocks.remove(key);
                } else {
                    blocks.put(key, new SceneState.BlockView(
                            existing.at(), existing.block(),
                            existing.scale() * (1f - Ease.IN.apply(p)), existing.lift()));
                }
            }
            case Cue.Spawn spawn -> {
                ScenePos origin = spawn.position();
                // Every Spawn builds a new ActorState, so it replaces any earlier actor with the
                // same id along with all the state applied to it.
                ActorState a = new ActorState(spawn.actor(), spawn.spec(), origin, spawn.yaw());
                switch (spawn.appear()) {
                    case DROP -> a.position(origin.add(
                            0f, (1f - Ease.OUT.apply(p)) * DROP_HEIGHT, 0f));
                    case POP -> a.presence(Math.max(0f, Ease.BACK.apply(p)));
                    default -> {}
                }
                actors.put(spawn.actor(), a);
            }
            case Cue.Despawn despawn -> {
                ActorState a = actors.get(despawn.actor());
                if (a == null) break;
                // At p >= 1 the actor is removed, and later cues that name it become no-ops.
                if (p >= 1f) actors.remove(despawn.actor());
                else a.presence(a.presence() * (1f - Ease.IN.apply(p)));
            }
            case Cue.Move move -> {
                ActorState a = actors.get(move.actor());
                if (a != null) {
                    // The path starts from the actor's current position as left by earlier cues.
                    a.position(path(a.position(), move.path(), move.ease().apply(p)));
                }
            }
            case Cue.Turn turn -> {
                ActorState a = actors.get(turn.actor());
                if (a != null) {
                    float e = turn.ease().apply(p);
                    // Yaw goes the short way round through wrapDegrees; pitch and roll are
                    // interpolated linearly.
                    a.rotation(
                            a.yaw() + CameraSpec.wrapDegrees(turn.yaw() - a.yaw()) * e,
                            a.pitch() + (turn.pitch() - a.pitch()) * e,
                            a.roll() + (turn.roll() - a.roll()) * e);
                }
            }
            case Cue.Sticks sticks -> withActor(actors, sticks.actor(), a -> {
                float e = sticks.ease().apply(p);
                a.sticks(
                        a.leftX() + (sticks.leftX() - a.leftX()) * e,
                        a.leftY() + (sticks.leftY() - a.leftY()) * e,
                        a.rightX() + (sticks.rightX() - a.rightX()) * e,
                        a.rightY() + (sticks.rightY() - a.rightY()) * e);
            });
            case Cue.Arm arm -> withActor(actors, arm.actor(), a -> a.armed(arm.armed()));
            case Cue.Throttle throttle -> withActor(actors, throttle.actor(), a -> {
                // A NaN target means 0, and other targets are clamped to [-1, 1]. This channel
                // always uses IN_OUT, whatever the cue's own ease.
                float target = Float.isNaN(throttle.throttle()) ? 0f
                        : Math.clamp(throttle.throttle(), -1f, 1f);
                a.throttle(a.throttle()
                        + (target - a.throttle()) * Ease.IN_OUT.apply(p));
            });
            case Cue.AttachPart attach -> withActor(actors, attach.actor(),
                    a -> a.part(attach.part(), part(attach, age, tc.duration())));
            case Cue.DetachPart detach -> withActor(actors, detach.actor(),
                    a -> a.part(detach.part(), detached(detach, p)));
            case Cue.Equip equip -> withActor(actors, equip.actor(), a -> {
                if (equip.slot() == Cue.Slot.HEAD) {
                    a.headItem(equip.item());
                } else {
                    a.handItem(equip.item());
                }
            });
            case Cue.Crouch crouch -> withActor(actors, crouch.actor(),
                    a -> a.crouching(crouch.crouching()));
            case Cue.PropCondition wear -> withActor(actors, wear.actor(),
                    a -> a.propCondition(wear.slot(), wear.condition()));
            case Cue.Look look -> withActor(actors, look.actor(), a -> a.headPitch(
                    a.headPitch() + (look.headPitch() - a.headPitch()) * look.ease().apply(p)));
            case Cue.Light light -> withActor(actors, light.actor(), a -> a.lit(light.lit()));
            case Cue.Camera cam -> {
                return camera.lerp(new CameraSpec(cam.target(), cam.yaw(), cam.pitch(), cam.zoom()),
                        cam.ease().apply(p));
            }
            default -> {} // transient cues never reach here
        }
        return camera;
    }

    /**
     * A cue naming an actor that is absent, never spawned or already despawned, is ignored.
     */
    private static void withActor(Map<String, ActorState> actors, String id,
            Consumer<ActorState> action) {
        ActorState a = actors.get(id);
        if (a != null) action.accept(a);
    }

    /**
     * Per-slot progress while a part is assembling: -1 (hidden) until the
     * slot's staggered start, then 0 to 1 over the remaining flight time.
     */
    static ActorState.PartState part(Cue.AttachPart attach, float age, float duration) {
        DronePart part = attach.part();
        int n = part.slots();
        float[] progress = new float[n];
        float stagger = Math.max(0f, attach.stagger());
        // Each slot's flight time is what remains after the last slot's delay. With 4 slots,
        // duration 20 and stagger 2, flight is 14, and slot 3 starts at age 6 and reaches 0.5 at
        // age 13. A negative stagger counts as 0.
        float flight = duration - stagger * (n - 1);
        for (int slot = 0; slot < n; slot++) {
            float local = age - slot * stagger;
            if (local < 0f) {
                progress[slot] = -1f;
            } else {
                progress[slot] = flight > 0f
                        ? Ease.clamp01(local / flight)
                        : 1f; // instant attach
            }
        }
        return new ActorState.PartState(part, true, attach.from(), progress);
    }

    /** A detaching part: the slots fly from home out to {@code to}, all at once. */
    static ActorState.PartState detached(Cue.DetachPart detach, float p) {
        DronePart part = detach.part();
        // Once complete the part is hidden; before that, every slot shares progress 1 - p, so p =
        // 0.25 gives 0.75 for each.
        if (p >= 1f) return ActorState.PartState.hidden(part);
        float[] progress = new float[part.slots()];
        Arrays.fill(progress, 1f - Ease.clamp01(p));
        return new ActorState.PartState(part, true, detach.to(), progress);
    }

    /**
     * Only LEFT and RIGHT swap; any other side passes through unchanged.
     */
    static Cue.Side mirror(Cue.Side side) {
        return switch (side) {
            case LEFT -> Cue.Side.RIGHT;
            case RIGHT -> Cue.Side.LEFT;
            default -> side;
        };
    }

    /**
     * The position at the clamped {@code t} along the polyline
     * {@code from, points…}, via Catmull-Rom interpolation (endpoints are
     * repeated at the ends). Straight line when there is exactly one waypoint.
     */
    public static ScenePos path(ScenePos from, List<ScenePos> points, float t) {
        // count includes from. With no waypoints every control point clamps to from, and the curve
        // returns from.
        int count = points.size() + 1;
        if (count == 2) return from.lerp(points.getFirst(), t);

        float scaled = Ease.clamp01(t) * (count - 1);
        // The min keeps t = 1 on the last segment with u = 1 instead of beyond it. With 3
        // waypoints and t = 0.5, scaled = 1.5, so segment 1 runs from the first waypoint to the
        // second with u = 0.5.
        int segment = Math.min((int) Math.floor(scaled), count - 2);
        float u = scaled - segment;

        ScenePos p0 = point(from, points, segment - 1);
        ScenePos p1 = point(from, points, segment);
        ScenePos p2 = point(from, points, segment + 1);
        ScenePos p3 = point(from, points, segment + 2);
        return catmullRom(p0, p1, p2, p3, u);
    }

    /** Waypoint {@code index}, with index 0 being {@code from} and the rest clamped. */
    private static ScenePos point(ScenePos from, List<ScenePos> points, int index) {
        // Clamping repeats the first and last points as the outer control points at the ends of
        // the path.
        int clamped = Math.clamp(index, 0, points.size());
        return clamped == 0 ? from : points.get(clamped - 1);
    }

    private static ScenePos catmullRom(ScenePos p0, ScenePos p1, ScenePos p2, ScenePos p3, float u) {
        return new ScenePos(
                catmullRom(p0.x(), p1.x(), p2.x(), p3.x(), u),
                catmullRom(p0.y(), p1.y(), p2.y(), p3.y(), u),
                catmullRom(p0.z(), p1.z(), p2.z(), p3.z(), u));
    }

    /** Uniform Catmull-Rom basis on one channel. */
    private static float catmullRom(float p0, float p1, float p2, float p3, float u) {
        float u2 = u * u;
        float u3 = u2 * u;
        // At u = 0 this yields p1 and at u = 1 it yields p2, so the curve passes through every
        // waypoint; p0 and p3 only shape the tangents.
        return 0.5f * ((2f * p1)
                + (-p0 + p2) * u
                + (2f * p0 - 5f * p1 + 4f * p2 - p3) * u2
                + (-p0 + 3f * p1 - 3f * p2 + p3) * u3);
    }

    /** A transient cue with its live alpha, age and identity. */
    private record Pending(Cue cue, float alpha, float age, int id) {}
}
