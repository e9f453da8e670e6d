package de.synetra.propwash.guide.layout;

import de.synetra.propwash.guide.scene.Cue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Temporal placement of scene callouts. An existing placement is kept while it stays
 * admissible; when a label has to move, it either glides to its new box or fades out
 * and back in there.
 */
public final class CalloutLayout {
    /** Default gap between anchor and box, already converted to screen pixels. */
    public static final float GAP = 26f;
    /** Gap between the box and the own highlight field. */
    public static final float OWN_GAP = 10f;
    /** Anchor clearance used when an existing box may or may not still be admitted. */
    public static final float ANCHOR_CLEARANCE = 4f;
    /** Flexible clearance that keeps labels apart. */
    public static final float SPACING = 2f;
    /**
     * Glide length in ticks: 8 plus 0.08 per unscaled pixel, capped at 24.
     */
    public static final float GLIDE_MIN = 8f;
    public static final float GLIDE_MAX = 24f;
    public static final float GLIDE_PER_PIXEL = 0.08f;
    /** Minimum dwell before a workable current box is reconsidered. */
    public static final float COOLDOWN = 12f;
    /** Free leader length before distance starts to cost anything. */
    public static final float DRIFT = 48f;
    /** A large window allows a proportionally longer free leader. */
    public static final float DRIFT_SHARE = 0.16f;
    /** Fraction of an own highlight field this label may cross. */
    public static final float OWN_SOFT = 0.30f;
    /** Fraction of a foreign actor this label may cover. */
    public static final float ACTOR_SOFT = 0.60f;
    /** Longest animation step allowed after a long frame or device pause, in ticks. */
    public static final float MAX_DT = 10f;

    /** Look-ahead along a fast-moving anchor's own track, in ticks. */
    public static final float LOOKAHEAD = 16f;
    /** Short look-ahead, in ticks, that triggers an early recheck and marks other anchors' next position. */
    public static final float SOON = 8f;
    /** Velocity averaging window in ticks: the anchors flicker by a pixel between frames. */
    public static final float VELOCITY_TICKS = 3f;
    /** Longest placement sweep, as a share of the smaller map axis. */
    public static final float SWEEP_SHARE = 0.40f;
    /** Slowest anchor track, in pixels per tick, that gets a look-ahead at all. */
    public static final float MIN_SPEED = 1.5f;
    /** Fade-out and fade-in lengths of a hop, in ticks. */
    public static final float HOP_OUT = 5f;
    /**
     * A full hop lasts HOP_OUT + HOP_IN = 12 ticks.
     */
    public static final float HOP_IN = 7f;
    /** Sampling density for the own-field crossing check. */
    private static final int PATH_SAMPLES = 12;

    /** Stacking offsets tried in order: centred, then one step before, then one step after. */
    private static final float[] SHIFTS = {0f, -1f, 1f};

    /** Cost per quadrant step away from the preferred side. */
    private static final float COST_SIDE = 60f;
    /** Cost for placing the box against the own highlight field instead of the anchor. */
    private static final float COST_VARIANT = 25f;
    /** Cost per unit of off-centre stacking shift. */
    private static final float COST_SHIFT = 40f;
    /** Cost per unit by which the placement had to be clamped into the map. */
    private static final float COST_CLAMP = 6f;
    /** Cost for overlapping an already-placed label; that must stay impossible. */
    private static final float COST_LABEL = 100_000f;
    /** Cost for overlapping an optional hint. */
    private static final float COST_HINT = 100_000f;
    /** Cost for a box covering its own anchor. */
    private static final float COST_ANCHOR = 50_000f;
    /** Cost per overlapped fraction of the matching own highlight field. */
    private static final float COST_OWN = 4_000f;
    /** Cost per overlapped fraction of another obstacle. */
    private static final float COST_OTHER = 250f;
    /** Cost per overlapped fraction of a foreign actor. */
    private static final float COST_OTHER_ACTOR = 180f;
    /** Cost per pixel the box comes closer to its anchor than the near distance. */
    private static final float COST_NEAR = 15f;
    /** Cost per pixel of leader length. */
    private static final float COST_DISTANCE = 0.6f;
    /** Margin by which a different measured size has to beat the best one, per size step. */
    private static final float COST_NARROW = 30f;
    /** Cost for a leader line crossing another placed box. */
    private static final float COST_LEADER_CROSS = 150f;
    /** Cost per pixel from the current box; small, but enough to prefer a nearby live box. */
    private static final float COST_TRAVEL = 0.25f;
    /** Cost for changing to another side. */
    private static final float COST_SWITCH = 90f;
    /** Extra cost for returning to the side that was just left. */
    private static final float COST_RETURN = 120f;
    /** Ticks until a vacated side returns to neutral. */
    private static final float RETURN_TICKS = 80f;
    /** Cost for passing over a label that is already moving. */
    private static final float COST_TRANSIT = 2_000f;
    /** Cost for a box on the anchor's predicted path. */
    private static final float COST_PATH = 3_000f;
    /** Cost for covering another anchor or its look-ahead point. */
    private static final float COST_OTHER_ANCHOR = 20_000f;
    /** Cost when another anchor is clearly nearer to the box than the own one. */
    private static final float COST_AMBIGUOUS = 500f;
    /** Added when that other anchor is much nearer still. */
    private static final float COST_MISLEADING = 5_000f;
    /** Distance margin, in pixels, beyond which a nearer foreign anchor counts as misleading. */
    private static final float MISLEADING = 40f;
    /** Scan grid in pixels. */
    private static final float SCAN = 6f;
    /** Distance margin, in pixels, beyond which a nearer foreign anchor counts as ambiguous. */
    private static final float AMBIGUITY = 12f;
    /** Distance from the anchor, in pixels, below which a box pays {@link #COST_NEAR}. */
    private static final float NEAR = 14f;
    /** Cost per pixel the current leader is longer than its placed length plus drift. */
    private static final float COST_STRETCH = 3f;
    /** Margin a new box must save before a soft violation moves the label. */
    private static final float KEEP_MARGIN = 20f;
    /** Costs from here up mean the box is not admissible. */
    private static final float HARD = 10_000f;

    /**
     * Insertion order is first-placement order. It sets the priority in blocked and in the
     * iteration order of update.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private float clock;
    /** Current map scale; anchor offsets, grid and drift grow with it. */
    private float scale = 1f;
    /** Visible anchors of the current frame with their look-ahead points. */
    private final List<Point> points = new ArrayList<>();
    /** Boxes in motion inside the current frame; keep other labels off their path. */
    private final List<LabelRect> transit = new ArrayList<>();
    /**
     * Filled anew each frame. Entries with these ids are left out of other labels' blocked lists.
     */
    private final Set<String> leaving = new HashSet<>();
    private @Nullable LabelRect lastView;
    private @Nullable LabelRect lastArea;
    private long frames;
    private long placements;
    private long moves;
    private long resets;
    /**
     * Highest glide speed seen, in pixels per tick. A reset does not clear it.
     */
    private float fastest;

    /** Measured baseline size of one label in the current screen scale. */
    public record Size(float width, float height) {
    }

    /**
     * One screen callout. The anchor is the effective screen position of its actor or
     * focused part.
     */
    public record Label(String id, float anchorX, float anchorY, Cue.Side side,
                        List<Size> sizes, @Nullable String ownId, @Nullable LabelRect own,
                        boolean leaving) {
        public Label(String id, float anchorX, float anchorY, Cue.Side side,
                     List<Size> sizes, @Nullable String ownId, @Nullable LabelRect own) {
            // A label built this way is never leaving.
            this(id, anchorX, anchorY, side, sizes, ownId, own, false);
        }

        public Label {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(side, "side");
            // The copy means later changes to the caller's list do not reach the label. There must
            // be at least one size, because index 0 is always tried first.
            sizes = List.copyOf(sizes);
            if (sizes.isEmpty()) {
                throw new IllegalArgumentException("Hinweis ohne Größe: " + id);
            }
        }
    }

    /**
     * A rectangle a label should not cover. An obstacle whose id matches a label's
     * {@code ownId} is that label's own field and is weighed by {@link #COST_OWN} and
     * {@link #OWN_SOFT} instead of the rules for foreign obstacles.
     */
    public record Obstacle(String id, LabelRect rect, Kind kind) {
    }

    public enum Kind {
        /** An actor token: a label may share some space with it. */
        ACTOR,
        /** A static block: solid in the normal case. */
        BLOCK,
        /** An optional callout; labels must not overlap it. */
        HINT
    }

    /**
     * A finished render position. {@code box} is where the label is drawn now,
     * {@code target} where it is heading.
     */
    public record Placement(String id, LabelRect box, LabelRect target, int size,
                            Cue.Side side, float anchorX, float anchorY, boolean gliding,
                            LabelRect from, float alpha) {
    }

    /** Diagnostic counters; kept outside drawn geometry. */
    public record Stats(long frames, long placements, long moves, long resets, float fastest) {
    }

    /** A candidate plus its distance from the anchor, carried out of the search. */
    private record Choice(float x, float y, int size, Cue.Side side, float cost, float leader) {
    }

    private static final class Entry {
        private final String id;
        private int size;
        private float width;
        private float height;
        private Cue.Side side;
        private float targetX;
        private float targetY;
        private float fromX;
        private float fromY;
        private float glideStart;
        private float glideLength;
        /** Distance of the box from the anchor when it was placed. */
        private float leader;
        /**
         * Negative infinity makes the first check due at once and gives no return penalty at the
         * start.
         */
        private float checked = Float.NEGATIVE_INFINITY;
        /** The last optimisation could not find an admissible slot. */
        private boolean stuck;
        private Cue.@Nullable Side left;
        private float switched = Float.NEGATIVE_INFINITY;
        /** Position last shown on screen. */
        private float lastX;
        private float lastY;
        /** Last received anchor position. */
        private float anchorX;
        private float anchorY;
        private float velocityX;
        private float velocityY;
        private boolean hop;

        /**
         * From, target and last shown all start at the chosen spot, and the glide length is 0, so
         * the label appears without animating.
         */
        private Entry(String id, Choice choice, float width, float height) {
            this.id = id;
            size = choice.size;
            this.width = width;
            this.height = height;
            side = choice.side;
            targetX = choice.x;
            targetY = choice.y;
            fromX = choice.x;
            fromY = choice.y;
            leader = choice.leader;
            lastX = choice.x;
            lastY = choice.y;
        }

        /** Fold one received anchor position into the velocity estimate. */
        private void follow(float x, float y, float step) {
            if (step > 0f) {
                // Blend is step / 3, capped at 1. One tick moves the estimate a third of the way
                // to the new velocity. A step of 3 or more replaces it outright.
                float blend = Math.min(1f, step / VELOCITY_TICKS);
                velocityX += ((x - anchorX) / step - velocityX) * blend;
                velocityY += ((y - anchorY) / step - velocityY) * blend;
            }
            anchorX = x;
            anchorY = y;
        }

        private LabelRect target() {
            return LabelRect.of(targetX, targetY, width, height);
        }

        private float progress(float clock) {
            // A zero, negative or NaN length means settled. A new entry has length 0, so it starts
            // at rest.
            if (!(glideLength > 0f)) {
                return 1f;
            }
            float t = (clock - glideStart) / glideLength;
            // A hop advances linearly. A glide eases in and out by smoothstep.
            return hop ? Math.clamp(t, 0f, 1f) : smooth(t);
        }

        /** Still in the fade-out part of a hop. */
        private boolean faded(float clock) {
            return hop && clock - glideStart < HOP_OUT && progress(clock) < 1f;
        }

        private float alpha(float clock) {
            if (!hop || progress(clock) >= 1f) {
                return 1f;
            }
            float t = clock - glideStart;
            // Alpha falls to 0 over 5 ticks, then rises over 7. For example, t = 2.5 gives 0.5,
            // and t = 8.5 gives 0.5 again.
            return t < HOP_OUT
                    ? Math.clamp(1f - t / HOP_OUT, 0f, 1f)
                    : Math.clamp((t - HOP_OUT) / HOP_IN, 0f, 1f);
        }

        private float shownX(float clock) {
            if (hop) {
                // A hop never slides: the old spot is shown while fading out and the target
                // afterwards, so the jump happens at zero alpha.
                return faded(clock) ? fromX : targetX;
            }
            float p = progress(clock);
            return p >= 1f ? targetX : fromX + (targetX - fromX) * p;
        }

        private float shownY(float clock) {
            if (hop) {
                return faded(clock) ? fromY : targetY;
            }
            float p = progress(clock);
            return p >= 1f ? targetY : fromY + (targetY - fromY) * p;
        }

        /**
         * Replace the target by a jump cut: the label fades out at its current spot and
         * fades in at the target, continuing from its current alpha.
         */
        private void startHop(float clock, float fromX, float fromY) {
            float visible = alpha(clock);
            this.fromX = fromX;
            this.fromY = fromY;
            hop = true;
            // Back-dating the start keeps the current alpha continuous. For example, at alpha 0.6
            // the start moves 0.4 × 5 = 2 ticks back, so alpha(clock) is again 1 − 2/5 = 0.6 and
            // the fade-out continues from there. A fully visible label starts at the current
            // clock.
            glideStart = clock - (1f - visible) * HOP_OUT;
            // A hop always runs the full 5 + 7 = 12 ticks from its back-dated start, so the
            // fade-in always lasts HOP_IN.
            glideLength = HOP_IN + HOP_OUT;
        }

        private LabelRect shown(float clock) {
            return LabelRect.of(shownX(clock), shownY(clock), width, height);
        }
    }

    public void reset() {
        if (!entries.isEmpty()) {
            // Only a reset that actually drops entries is counted.
            resets++;
        }
        entries.clear();
    }

    public Stats stats() {
        return new Stats(frames, placements, moves, resets, fastest);
    }

    /** Current animation clock. */
    public float clock() {
        return clock;
    }

    /** Smoothstep; the glide starts and ends without a velocity jump. */
    public static float smooth(float t) {
        // NaN and negative inputs give 0.
        if (!(t > 0f)) {
            return 0f;
        }
        if (t >= 1f) {
            return 1f;
        }
        return t * t * (3f - 2f * t);
    }

    /** Glide length grows with distance, within fixed bounds. */
    public static float glideLength(float distance) {
        // For example, 0 px gives 8 ticks and 100 px gives 16. Anything from 200 px on is capped
        // at 24.
        return Math.clamp(GLIDE_MIN + distance * GLIDE_PER_PIXEL, GLIDE_MIN, GLIDE_MAX);
    }

    /**
     * @param obstacles baseline screen boxes
     * @param dt elapsed ticks
     * @param reset true after seek/preview jump; do not animate between unrelated times
     * @param scale current map scale
     * @param labels callouts in admission priority order; later duplicates of an id are ignored
     */
    public List<Placement> update(LabelRect view, LabelRect area, float dt, boolean reset,
                                  float scale, List<Label> labels, List<Obstacle> obstacles) {
        // A NaN, infinite, zero or negative dt gives step 0, which freezes animation and velocity.
        // A long pause is capped, so dt 40 still advances only 10 ticks.
        float step = Float.isFinite(dt) && dt > 0f ? Math.min(dt, MAX_DT) : 0f;
        // A scale below 1, or a non-finite one, is treated as 1. Every scaled distance is
        // therefore at least its base value.
        this.scale = Float.isFinite(scale) ? Math.max(1f, scale) : 1f;
        clock += step;
        frames++;
        // lastView starts as null, so the first update always resets. Any change of view or area
        // also drops all entries and re-places everything.
        if (reset || !view.equals(lastView) || !area.equals(lastArea)) {
            reset();
        }
        lastView = view;
        lastArea = area;

        Map<String, Label> byId = new LinkedHashMap<>();
        for (Label label : labels) {
            byId.putIfAbsent(label.id(), label);
        }
        // Entries whose id is gone, or whose measured size changed, are dropped here and placed
        // afresh below.
        entries.keySet().retainAll(byId.keySet());
        entries.values().removeIf(entry -> !sameSize(entry, byId.get(entry.id)));
        // Remembered entries come first, in the order they were first placed. New labels follow in
        // input order. This order decides who blocks whom through higher and blocked.
        List<Label> ordered = new ArrayList<>(byId.size());
        for (String id : entries.keySet()) {
            ordered.add(byId.get(id));
        }
        for (Label label : byId.values()) {
            if (!entries.containsKey(label.id())) {
                ordered.add(label);
            }
        }
        // For example, at scale 1 a 400×300 view gives max(48, 0.16 × 300) = 48, while a 1000×800
        // view gives 128.
        float drift = Math.max(DRIFT * this.scale, DRIFT_SHARE * Math.min(view.width(), view.height()));

        points.clear();
        transit.clear();
        leaving.clear();
        for (Label label : ordered) {
            if (label.leaving()) {
                // A leaving label gets no anchor point, and later labels do not avoid its box.
                leaving.add(label.id());
                continue;
            }
            // Only anchors inside the view become points. The look-ahead point is the anchor plus
            // 8 ticks of estimated velocity.
            if (view.contains(label.anchorX(), label.anchorY(), 0f)) {
                Entry known = entries.get(label.id());
                float vx = known != null ? known.velocityX * SOON : 0f;
                float vy = known != null ? known.velocityY * SOON : 0f;
                points.add(new Point(label.id(), label.anchorX(), label.anchorY(),
                        label.anchorX() + vx, label.anchorY() + vy));
            }
        }

        List<LabelRect> higher = new ArrayList<>();
        List<Placement> result = new ArrayList<>(ordered.size());
        for (Label label : ordered) {
            // The anchor is clamped into the view for placement. When it had to be clamped,
            // anchorShown is false and covering it stops being a hard violation.
            float ax = Math.clamp(label.anchorX(), view.x0(), view.x1());
            float ay = Math.clamp(label.anchorY(), view.y0(), view.y1());
            boolean anchorShown = ax == label.anchorX() && ay == label.anchorY();
            List<LabelRect> blocked = blocked(label.id(), higher);
            Entry entry = entries.get(label.id());
            if (entry == null) {
                Choice choice = place(label, ax, ay, area, blocked, obstacles);
                Size size = label.sizes().get(choice.size);
                entry = new Entry(label.id(), choice, size.width(), size.height());
                // Zero step: a new label starts at rest, with no velocity.
                entry.follow(label.anchorX(), label.anchorY(), 0f);
                entries.put(label.id(), entry);
                placements++;
            } else {
                entry.follow(label.anchorX(), label.anchorY(), step);
                keep(entry, label, ax, ay, anchorShown, view, area, higher, blocked, obstacles, drift);
                // The anchor ran into the label while it was still gliding; hop to the target
                // instead of gliding on across the anchor.
                if (!entry.hop && entry.progress(clock) < 1f && anchorShown
                        && entry.shown(clock).contains(
                                ax, ay, ANCHOR_CLEARANCE * this.scale)
                        && !entry.target().contains(ax, ay, 0f)) {
                    entry.startHop(clock, entry.shownX(clock), entry.shownY(clock));
                }
                float x = entry.shownX(clock);
                float y = entry.shownY(clock);
                // Speed is sampled only while gliding with a positive step. This avoids division
                // by zero and ignores the jump a hop makes at zero alpha.
                if (step > 0f && !entry.hop) {
                    float dx = x - entry.lastX;
                    float dy = y - entry.lastY;
                    fastest = Math.max(fastest, (float) Math.sqrt(dx * dx + dy * dy) / step);
                }
            }

            LabelRect target = entry.target();
            LabelRect shown = entry.shown(clock);
            // Record where it is shown, not where it is heading.
            entry.lastX = shown.x0();
            entry.lastY = shown.y0();
            // A leaving label keeps its own spot, but later labels may take it.
            if (!label.leaving()) {
                higher.add(target);
            }
            // A label not yet at its target is in transit; other labels keep off it.
            if (!sameSpot(target, shown)) {
                transit.add(shown);
            }
            boolean moving = entry.progress(clock) < 1f;
            float alpha = entry.alpha(clock);
            result.add(new Placement(label.id(), shown, target,
                    entry.size, entry.side, label.anchorX(), label.anchorY(), moving,
                    moving ? LabelRect.of(entry.fromX, entry.fromY, entry.width, entry.height) : target,
                    alpha));
        }
        return result;
    }

    /** A remembered entry is dropped once its measured size no longer matches. */
    private static boolean sameSize(Entry entry, @Nullable Label label) {
        // An entry whose size index is now out of range is dropped too. Width and height may
        // differ by up to 0.5 px.
        if (label == null || entry.size >= label.sizes().size()) {
            return false;
        }
        Size size = label.sizes().get(entry.size);
        return Math.abs(size.width() - entry.width) <= 0.5f
                && Math.abs(size.height() - entry.height) <= 0.5f;
    }

    /** Two boxes less than a pixel apart count as the same spot. */
    private static boolean sameSpot(LabelRect a, LabelRect b) {
        return Math.abs(a.x0() - b.x0()) < 1f && Math.abs(a.y0() - b.y0()) < 1f;
    }

    /** Higher-priority boxes, plus the current targets of lower-priority entries: no swapping. */
    private List<LabelRect> blocked(String self, List<LabelRect> higher) {
        // Starts from the targets already fixed this frame. It then adds every entry after self in
        // the entries order, except leaving ones. A new label is not in entries yet, so it only
        // sees higher.
        List<LabelRect> blocked = new ArrayList<>(higher);
        boolean later = false;
        for (Entry other : entries.values()) {
            // Leaving labels are not avoided.
            if (later && !leaving.contains(other.id)) {
                blocked.add(other.target());
            } else if (other.id.equals(self)) {
                later = true;
            }
        }
        return blocked;
    }

    /** First placement of a new label. */
    private Choice place(Label label, float ax, float ay, LabelRect area, List<LabelRect> blocked,
                         List<Obstacle> obstacles) {
        Choice best = null;
        for (int size = 0; size < label.sizes().size(); size++) {
            Choice choice = best(label, size, ax, ay, area, blocked, obstacles, null, null);
            // A later size is accepted only when it is clearly cheaper.
            if (best == null || choice.cost() + COST_NARROW < best.cost()) {
                best = choice;
            }
        }
        return best;
    }

    /**
     * Decide whether the existing target may remain, and move the label when a better one is
     * found. Hard violations are handled at once, soft pressure only after the cooldown.
     */
    private void keep(Entry entry, Label label, float ax, float ay, boolean anchorShown, LabelRect view, LabelRect area,
                      List<LabelRect> higher, List<LabelRect> blocked, List<Obstacle> obstacles, float drift) {
        LabelRect target = entry.target();
        Sweep sweep = sweep(entry, ax, ay, LOOKAHEAD, view);
        Sweep soon = sweep(entry, ax, ay, SOON, view);
        boolean hard = hard(target, ax, ay, anchorShown, area, higher, obstacles);
        boolean due = clock - entry.checked >= COOLDOWN;
        // A leaving label moves only when its spot has become inadmissible.
        if (label.leaving() && !hard) {
            return;
        }
        if (hard) {
            // A stuck label retries only once per cooldown.
            if (entry.stuck && !due) {
                return;
            }
        } else if ((soon != null && soon.hits(target, -ANCHOR_CLEARANCE * scale)) || coversOther(label.id(), target)
                || ambiguous(label.id(), target, ax, ay)) {
            // Anchor pressure is rechecked after a short pause instead of the full cooldown.
            if (clock - entry.checked < ANCHOR_CLEARANCE) {
                return;
            }
        } else if (!due || !soft(entry, target, label, ax, ay, obstacles, drift)) {
            return;
        }
        // The check time is stamped even when nothing moves, which restarts both the cooldown and
        // the short pause.
        entry.checked = clock;
        Choice best = best(label, entry.size, ax, ay, area, blocked, obstacles, entry, sweep);
        // When the current size finds no admissible spot, try the other measured sizes and pay
        // for each size step.
        if (hard && best.cost() >= HARD) {
            for (int size = 0; size < label.sizes().size(); size++) {
                if (size != entry.size) {
                    Choice other = best(label, size, ax, ay, area, blocked, obstacles, entry, sweep);
                    // Each size step away from the current size adds 30. For example, size 2
                    // instead of 0 pays 60 on top of its own cost.
                    float reshape = other.cost() + COST_NARROW * Math.abs(size - entry.size);
                    if (reshape < best.cost()) {
                        best = new Choice(other.x(), other.y(), other.size(), other.side(), reshape, other.leader());
                    }
                }
            }
        }
        entry.stuck = best.cost() >= HARD;
        // Compares like with like: the current target is rescored with zero shift, variant and
        // clamp, and without travel or switch cost. Stretch is added beyond leader + drift. For
        // example, leader 30, drift 48 and distance 100 give (100 − 78) × 3 = 66.
        float current = cost(label, ax, ay, target, rank(label.side(), entry.side), 0, 0, 0f,
                blocked, obstacles, sweep) + Math.max(0f, target.distance(ax, ay) - entry.leader - drift)
                * COST_STRETCH;
        // A hard violation accepts any cheaper box, even one that is still inadmissible. Soft
        // pressure needs an admissible box that beats the current one by KEEP_MARGIN (20).
        boolean better = hard ? best.cost() < current : best.cost() < HARD && best.cost() + KEEP_MARGIN < current;
        // A move is skipped when the size is unchanged and the new box is within a pixel of the
        // current target.
        if (better && (best.size() != entry.size || !sameSpot(target, LabelRect.of(
                best.x(), best.y(), entry.width, entry.height)))) {
            Size size = label.sizes().get(best.size());
            float fromX = entry.shownX(clock);
            float fromY = entry.shownY(clock);
            // The label hops instead of gliding when it is already fading, switches to the
            // opposite side, or its glide would cross the anchor or its own field.
            boolean hop = entry.alpha(clock) < 1f || opposite(entry.side, best.side())
                    || crossesOwn(label, ax, ay, fromX, fromY, best.x(), best.y(), size.width(), size.height());
            entry.size = best.size();
            entry.width = size.width();
            entry.height = size.height();
            float dx = best.x() - fromX;
            float dy = best.y() - fromY;
            entry.targetX = best.x();
            entry.targetY = best.y();
            if (best.side() != entry.side) {
                entry.left = entry.side;
                entry.switched = clock;
            }
            entry.side = best.side();
            entry.leader = best.leader();
            if (hop) {
                entry.startHop(clock, fromX, fromY);
            } else {
                entry.hop = false;
                entry.fromX = fromX;
                entry.fromY = fromY;
                entry.glideStart = clock;
                // Distance is divided by scale, so glide time does not grow with zoom. For
                // example, 200 px at scale 2 counts as 100, which gives 8 + 8 = 16 ticks.
                entry.glideLength = glideLength((float) Math.sqrt(dx * dx + dy * dy) / scale);
            }
            moves++;
            // A move may free space for labels that were stuck.
            for (Entry other : entries.values()) {
                other.stuck = false;
            }
        }
    }

    /** Cost of changing sides; returning soon to the side just left costs extra. */
    private float switchCost(Entry entry, Cue.Side side) {
        if (side == entry.side) {
            return 0f;
        }
        float cost = COST_SWITCH;
        // Going back to the side just left within 80 ticks costs 90 + 120 = 210.
        if (side == entry.left && clock - entry.switched < RETURN_TICKS) {
            cost += COST_RETURN;
        }
        return cost;
    }

    /** Whether the two sides face each other across the anchor. */
    static boolean opposite(Cue.Side first, Cue.Side second) {
        // This switch is exhaustive over Cue.Side, and the compiler requires every case. A new
        // side must be added here and in order.
        return switch (first) {
            case LEFT -> second == Cue.Side.RIGHT;
            case RIGHT -> second == Cue.Side.LEFT;
            case ABOVE -> second == Cue.Side.BELOW;
            case BELOW -> second == Cue.Side.ABOVE;
        };
    }

    /**
     * Whether a glide between the two boxes would pass over the anchor, or cover the own
     * highlight field clearly more than at either end.
     */
    private boolean crossesOwn(Label label, float ax, float ay, float fromX, float fromY,
                               float toX, float toY, float width, float height) {
        LabelRect own = label.own();
        float start = own != null ? share(own, LabelRect.of(fromX, fromY, width, height)) : 0f;
        float end = own != null ? share(own, LabelRect.of(toX, toY, width, height)) : 0f;
        // This checks i = 1..11 of 12, so the two end boxes themselves are never tested.
        for (int i = 1; i < PATH_SAMPLES; i++) {
            float t = i / (float) PATH_SAMPLES;
            LabelRect box = LabelRect.of(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t, width, height);
            if (box.contains(ax, ay, ANCHOR_CLEARANCE * scale)) {
                return true;
            }
            // The middle may exceed the larger end share by 0.1 and must exceed OWN_SOFT. For
            // example, start 0.25 and end 0 allow up to 0.35.
            if (own != null && share(own, box) > Math.max(OWN_SOFT, Math.max(start, end) + 0.1f)) {
                return true;
            }
        }
        return false;
    }

    /** Share of the box covered by the own field. */
    private static float share(LabelRect own, LabelRect box) {
        return own.overlap(box) / Math.max(1f, box.area());
    }

    /** Another anchor is clearly nearer to the box than the callout's own anchor. */
    private boolean ambiguous(String self, LabelRect box, float ax, float ay) {
        float own = box.distance(ax, ay);
        for (Point point : points) {
            if (!point.id().equals(self) && box.distance(point.x(), point.y()) + AMBIGUITY * scale < own) {
                return true;
            }
        }
        return false;
    }

    private boolean coversOtherSoon(String self, LabelRect box) {
        for (Point point : points) {
            if (!point.id().equals(self) && box.contains(point.aheadX(), point.aheadY(), ANCHOR_CLEARANCE * scale)) {
                return true;
            }
        }
        return false;
    }

    /** Another anchor is much nearer to the box than the own one: the callout reads as pointing at it. */
    private boolean misleading(String self, LabelRect box, float ax, float ay) {
        float own = box.distance(ax, ay);
        for (Point point : points) {
            if (!point.id().equals(self) && box.distance(point.x(), point.y()) + MISLEADING * scale < own) {
                return true;
            }
        }
        return false;
    }

    private boolean coversOther(String self, LabelRect box) {
        for (Point point : points) {
            if (!point.id().equals(self) && box.contains(point.x(), point.y(), ANCHOR_CLEARANCE * scale)) {
                return true;
            }
        }
        return false;
    }

    private boolean hard(LabelRect target, float ax, float ay, boolean anchorShown, LabelRect area,
                         List<LabelRect> higher, List<Obstacle> obstacles) {
        // The edge rule applies only to a box that fits inside the area. An oversized box is never
        // hard for sticking out.
        boolean fits = target.width() <= area.width() && target.height() <= area.height();
        if (fits && !target.within(area, 0.5f)) {
            return true;
        }
        if (anchorShown && target.contains(ax, ay, ANCHOR_CLEARANCE * scale)) {
            return true;
        }
        // A higher-priority label is an actual occupied slot and must be honoured immediately.
        for (LabelRect other : higher) {
            if (target.overlaps(other, 0f)) {
                return true;
            }
        }
        for (Obstacle obstacle : obstacles) {
            if (obstacle.kind() == Kind.HINT && target.overlaps(obstacle.rect(), 0f)) {
                return true;
            }
        }
        return false;
    }

    /** Soft occupancy damage may wait until the cooldown expires, to avoid rapid retargeting. */
    private boolean soft(Entry entry, LabelRect target, Label label, float ax, float ay,
                         List<Obstacle> obstacles, float drift) {
        if (target.distance(ax, ay) > entry.leader + drift) {
            return true;
        }
        float boxArea = Math.max(1f, target.area());
        // Obstacles count with a small clearance around the box.
        LabelRect padded = target.grown(SPACING * scale);
        for (Obstacle obstacle : obstacles) {
            if (obstacle.kind() == Kind.HINT) {
                continue;
            }
            float covered = obstacle.rect().overlap(padded);
            if (covered <= 0f) {
                continue;
            }
            if (obstacle.id().equals(label.ownId())) {
                if (covered / boxArea > OWN_SOFT) {
                    return true;
                }
            } else if (obstacle.kind() == Kind.ACTOR) {
                float actorArea = Math.max(1f, obstacle.rect().area());
                // The actor rule applies only to actors smaller than three times the box. For
                // example, a 100×20 box checks actors up to 6000 px².
                if (actorArea < boxArea * 3f && covered / actorArea > ACTOR_SOFT) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The anchor's predicted path, clamped to the visible area; {@code null} for a slow or
     * standing actor.
     */
    private @Nullable Sweep sweep(Entry entry, float ax, float ay, float ticks, LabelRect view) {
        float dx = entry.velocityX * ticks;
        float dy = entry.velocityY * ticks;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // The threshold scales with the look-ahead, so this is a speed test of 1.5 × scale px per
        // tick. A track of 1 px per tick at scale 1 gets no sweep.
        if (length < MIN_SPEED * scale * ticks) {
            return null;
        }
        // The track length is capped at 40 % of the smaller view axis before its end point is
        // clamped into the view.
        float cap = SWEEP_SHARE * Math.min(view.width(), view.height());
        if (length > cap) {
            dx *= cap / length;
            dy *= cap / length;
        }
        return new Sweep(ax, ay, Math.clamp(ax + dx, view.x0(), view.x1()),
                Math.clamp(ay + dy, view.y0(), view.y1()));
    }

    private Choice best(Label label, int size, float ax, float ay, LabelRect area,
                        List<LabelRect> blocked, List<Obstacle> obstacles,
                        @Nullable Entry entry, @Nullable Sweep sweep) {
        Size dims = label.sizes().get(size);
        Cue.Side[] sides = order(label.side());
        Choice best = null;
        float fromX = entry != null ? entry.shownX(clock) : 0f;
        float fromY = entry != null ? entry.shownY(clock) : 0f;
        for (int rank = 0; rank < sides.length; rank++) {
            Cue.Side side = sides[rank];
            for (int variant = 0; variant < (label.own() != null ? 2 : 1); variant++) {
                for (int shift = 0; shift < SHIFTS.length; shift++) {
                    float[] at = candidate(side, variant == 1 ? label.own() : null, ax, ay,
                            dims.width(), dims.height(), SHIFTS[shift], area, scale);
                    LabelRect box = LabelRect.of(at[0], at[1], dims.width(), dims.height());
                    float cost = cost(label, ax, ay, box, rank, variant, shift, at[2],
                            blocked, obstacles, sweep);
                    if (entry != null) {
                        float dx = at[0] - fromX;
                        float dy = at[1] - fromY;
                        cost += (float) Math.sqrt(dx * dx + dy * dy) * COST_TRAVEL;
                        cost += switchCost(entry, side);
                    }
                    if (best == null || cost < best.cost()) {
                        best = new Choice(at[0], at[1], size, side, cost, box.distance(ax, ay));
                    }
                }
            }
        }
        // When no quadrant candidate is admissible, fall back to a grid scan of the whole area.
        if (best.cost() >= HARD) {
            Choice free = scan(label, size, ax, ay, area, blocked, obstacles, entry, sweep, fromX, fromY);
            if (free != null && free.cost() < best.cost()) {
                best = free;
            }
        }
        return best;
    }

    /** The whole-map fallback of {@link #best}: every grid position in the area. */
    private @Nullable Choice scan(Label label, int size, float ax, float ay, LabelRect area,
                                  List<LabelRect> blocked, List<Obstacle> obstacles,
                                  @Nullable Entry entry, @Nullable Sweep sweep, float fromX, float fromY) {
        Size dims = label.sizes().get(size);
        // The grid runs in scaled steps of 6 × scale. The last row and column are clamped to maxX
        // or maxY so the far edge is always tried. A box larger than the area yields a single
        // column or row at the area's origin.
        float step = SCAN * scale;
        float maxX = Math.max(area.x0(), area.x1() - dims.width());
        float maxY = Math.max(area.y0(), area.y1() - dims.height());
        Choice best = null;
        for (float y = area.y0(); y < maxY + step; y += step) {
            for (float x = area.x0(); x < maxX + step; x += step) {
                float bx = Math.min(Math.round(x), maxX);
                float by = Math.min(Math.round(y), maxY);
                LabelRect box = LabelRect.of(bx, by, dims.width(), dims.height());
                Cue.Side side = sideOf(box, ax, ay);
                // Scan boxes pay the rank of the side they fall in, plus a shift of 3 (120). A
                // grid spot therefore loses to an equal quadrant candidate.
                float cost = cost(label, ax, ay, box, rank(label.side(), side), 0, SHIFTS.length, 0f,
                        blocked, obstacles, sweep);
                if (entry != null) {
                    float dx = bx - fromX;
                    float dy = by - fromY;
                    cost += (float) Math.sqrt(dx * dx + dy * dy) * COST_TRAVEL;
                    cost += switchCost(entry, side);
                }
                if (best == null || cost < best.cost()) {
                    best = new Choice(bx, by, size, side, cost, box.distance(ax, ay));
                }
            }
        }
        return best;
    }

    /** The quadrant a box hangs in relative to the anchor. */
    static Cue.Side sideOf(LabelRect box, float ax, float ay) {
        float dx = box.centerX() - ax;
        float dy = box.centerY() - ay;
        // Offsets are compared relative to the box's shape, as dx/width against dy/height. Ties go
        // to LEFT or RIGHT.
        if (Math.abs(dx) * box.height() >= Math.abs(dy) * box.width()) {
            return dx < 0 ? Cue.Side.LEFT : Cue.Side.RIGHT;
        }
        return dy < 0 ? Cue.Side.ABOVE : Cue.Side.BELOW;
    }

    /**
     * Cost of placing the label at {@code box}. {@code sweep} is the anchor's predicted path,
     * or {@code null} for a standing actor.
     */
    private float cost(Label label, float ax, float ay, LabelRect box, int rank, int variant,
                       int shift, float clamp, List<LabelRect> blocked, List<Obstacle> obstacles,
                       @Nullable Sweep sweep) {
        float boxArea = Math.max(1f, box.area());
        float cost = rank * COST_SIDE + variant * COST_VARIANT + shift * COST_SHIFT + clamp * COST_CLAMP;
        if (sweep != null && sweep.hits(box, ANCHOR_CLEARANCE * scale)) {
            cost += COST_PATH;
        }
        // Keep off labels that are currently moving.
        for (LabelRect moving : transit) {
            if (box.overlaps(moving, SPACING * scale)) {
                cost += COST_TRANSIT;
            }
        }
        float px = box.nearestX(ax);
        float py = box.nearestY(ay);
        for (LabelRect other : blocked) {
            if (box.overlaps(other, SPACING * scale)) {
                cost += COST_LABEL;
            }
            // The leader runs from the anchor to the nearest point of the box. Each placed box it
            // crosses adds 150.
            if (other.crosses(ax, ay, px, py)) {
                cost += COST_LEADER_CROSS;
            }
        }
        if (box.contains(ax, ay, ANCHOR_CLEARANCE * scale)) {
            cost += COST_ANCHOR;
        } else {
            // Pay for every pixel the box comes closer to the anchor than the near distance.
            cost += Math.max(0f, NEAR * scale - box.distance(ax, ay)) / scale * COST_NEAR;
        }
        // Covering another anchor, now or at its look-ahead point.
        if (coversOther(label.id(), box) || coversOtherSoon(label.id(), box)) {
            cost += COST_OTHER_ANCHOR;
        }
        if (ambiguous(label.id(), box, ax, ay)) {
            cost += COST_AMBIGUOUS;
            // Worse still when the other anchor is much nearer: the callout then reads as
            // belonging to the wrong actor.
            if (misleading(label.id(), box, ax, ay)) {
                cost += COST_MISLEADING;
            }
        }
        LabelRect padded = box.grown(SPACING * scale);
        for (Obstacle obstacle : obstacles) {
            if (obstacle.kind() == Kind.HINT) {
                if (box.overlaps(obstacle.rect(), SPACING * scale)) {
                    cost += COST_HINT;
                }
                continue;
            }
            float covered = obstacle.rect().overlap(padded);
            if (covered <= 0f) {
                continue;
            }
            boolean mine = obstacle.id().equals(label.ownId());
            // Coverage is measured on the padded box but divided by the unpadded area, so the
            // share can exceed 1.
            cost += covered / boxArea * (mine ? COST_OWN : COST_OTHER);
            if (!mine && obstacle.kind() == Kind.ACTOR) {
                // A foreign actor's covered share is capped at 1, so this term adds at most 180.
                cost += Math.min(1f, covered / Math.max(1f, obstacle.rect().area()))
                        * COST_OTHER_ACTOR;
            }
        }
        // Leader length stays secondary to the collision and anchor terms.
        float dx = px - ax;
        float dy = py - ay;
        return cost + (float) Math.sqrt(dx * dx + dy * dy) * COST_DISTANCE;
    }

    /** Position for one quadrant and stacking shift, including map-edge clamp distance. */
    static float[] candidate(Cue.Side side, @Nullable LabelRect own, float ax, float ay, float width,
                             float height, float shift, LabelRect area, float scale) {
        float gap = GAP * scale;
        float ownGap = OWN_GAP * scale;
        float lift = 8f * scale;
        float space = 6f * scale;
        float bx;
        float by;
        switch (side) {
            case LEFT -> {
                // For example, RIGHT with the anchor at (100, 100), a box of 80×20 and scale 1
                // gives x = 126 and y = 100 − 10 − 8 = 82. Shift −1 moves y to 56.
                bx = (own != null ? own.x0() - ownGap : ax - gap) - width;
                by = ay - height / 2f - lift + shift * (height + space);
            }
            case ABOVE -> {
                bx = ax - width / 2f + shift * (width / 2f + space);
                by = (own != null ? own.y0() - ownGap : ay - gap) - height;
            }
            case BELOW -> {
                bx = ax - width / 2f + shift * (width / 2f + space);
                by = own != null ? own.y1() + ownGap : ay + gap;
            }
            default -> {
                bx = own != null ? own.x1() + ownGap : ax + gap;
                by = ay - height / 2f - lift + shift * (height + space);
            }
        }
        float wantedX = Math.round(bx);
        float wantedY = Math.round(by);
        // If the box is wider or taller than the area, it is pinned to the area's origin.
        float x0 = Math.clamp(wantedX, area.x0(), Math.max(area.x0(), area.x1() - width));
        float y0 = Math.clamp(wantedY, area.y0(), Math.max(area.y0(), area.y1() - height));
        // The third element is the Manhattan distance the clamp moved the box, charged at 6 per
        // pixel.
        return new float[] {x0, y0, Math.abs(x0 - wantedX) + Math.abs(y0 - wantedY)};
    }

    static int rank(Cue.Side preferred, Cue.Side side) {
        Cue.Side[] sides = order(preferred);
        for (int i = 0; i < sides.length; i++) {
            if (sides[i] == side) {
                return i;
            }
        }
        // Unreachable for any of the four sides, since order always lists all four.
        return sides.length;
    }

    /** Preferred side first, then its opposite, then the other axis. */
    static Cue.Side[] order(Cue.Side preferred) {
        return switch (preferred) {
            case LEFT -> new Cue.Side[] {Cue.Side.LEFT, Cue.Side.RIGHT, Cue.Side.ABOVE, Cue.Side.BELOW};
            case RIGHT -> new Cue.Side[] {Cue.Side.RIGHT, Cue.Side.LEFT, Cue.Side.ABOVE, Cue.Side.BELOW};
            case ABOVE -> new Cue.Side[] {Cue.Side.ABOVE, Cue.Side.BELOW, Cue.Side.LEFT, Cue.Side.RIGHT};
            case BELOW -> new Cue.Side[] {Cue.Side.BELOW, Cue.Side.ABOVE, Cue.Side.LEFT, Cue.Side.RIGHT};
        };
    }

    /**
     * A visible anchor and its look-ahead point. The id lets a label skip its own anchor
     * while avoiding everyone else's.
     */
    private record Point(String id, float x, float y, float aheadX, float aheadY) {
    }

    /** Straight segment from the anchor to its projected position. */
    private record Sweep(float x0, float y0, float x1, float y1) {
        private boolean hits(LabelRect box, float clearance) {
            // A negative clearance shrinks the box, so the track must enter its interior.
            return box.grown(clearance).crosses(x0, y0, x1, y1);
        }
    }
}
