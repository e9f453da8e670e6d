/*
 * Builds an immutable Scene through a fluent chain: the scene-level settings and the steps are
 * collected here, and build() hands them to the Scene constructor, which checks them and works out
 * the timing. Each step() call creates a StepBuilder, runs the caller's body against it, and
 * appends a SceneStep with the cues that body recorded, so steps keep call order. Inside a step a
 * cursor sets where each cue starts; at and after move it, and every cue method records through
 * add. Translation keys are formed with Scene.keyPrefix, so keys made here match the ones Scene
 * lists in translationKeys.
 */
package de.synetra.propwash.guide.scene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Baut Szenen aus Schritten mit Cues auf einer Zeitachse. Jeder Cue wird zum
 * aktuellen Zeitpunkt des Schritts eingetragen; {@link StepBuilder#at} und
 * {@link StepBuilder#after} verschieben ihn, {@link StepBuilder#now} liest ihn.
 */
public final class SceneBuilder {

    /**
     * Stored in canonical form, so scene("propwash:x") and scene("x") yield the same id "x".
     */
    private final String id;
    private String icon = "";
    /**
     * A LinkedHashSet drops repeated item ids and keeps their insertion order.
     */
    private final Set<String> items = new LinkedHashSet<>();
    private boolean anyPart;
    private float viewRadius = 3;
    /**
     * Default camera used unless camera(...) replaces it; step-level camera cues are separate
     * timed moves.
     */
    private CameraSpec camera = new CameraSpec(ScenePos.ZERO, -30, 30, 1);
    private final List<SceneStep> steps = new ArrayList<>();

    private SceneBuilder(String id) {
        // canonicalId throws IllegalArgumentException for a malformed id, so a bad id fails here
        // in scene() rather than later in build().
        this.id = Scene.canonicalId(Objects.requireNonNull(id, "id"));
    }

    public static SceneBuilder scene(String id) { return new SceneBuilder(id); }

    /** Das Symbol der Szene; das Item zählt zugleich zu ihren Items. */
    public SceneBuilder icon(String itemId) {
        icon = Objects.requireNonNull(itemId, "itemId");
        // The icon item is also added to the match set, so the scene matches its own icon; calling
        // icon() twice leaves the first item in the set.
        items.add(itemId);
        return this;
    }

    /** Weitere Items, zu denen die Szene gehört. */
    public SceneBuilder items(String... ids) {
        // Null ids are accepted here but make Set.copyOf in the ItemMatch constructor throw a
        // NullPointerException at build time.
        items.addAll(Arrays.asList(ids));
        return this;
    }

    public SceneBuilder anyPart() {
        anyPart = true;
        return this;
    }

    public SceneBuilder view(float radius) {
        // Not checked here; the Scene constructor rejects zero, negative, NaN or infinite radii.
        viewRadius = radius;
        return this;
    }

    public SceneBuilder camera(ScenePos target, float yaw, float pitch, float zoom) {
        this.camera = new CameraSpec(target, yaw, pitch, zoom);
        return this;
    }

    public SceneBuilder step(String name, float duration, Consumer<StepBuilder> body) {
        StepBuilder sb = new StepBuilder(name, duration);
        // The body runs before the step is appended, so it can read now() and use key() for the
        // current scene; duplicate step names are only rejected in build().
        body.accept(sb);
        steps.add(new SceneStep(name, duration, sb.cues));
        return this;
    }

    /** Schlüsselfeld eines Übersetzungsbausteins — {@code kind} sagt welcher. */
    public String key(String kind, String name) {
        // For id "x", key("hint", "a") gives "propwash.guide.scene.x.hint.a"; for "mymod:x" it
        // gives "mymod.guide.scene.x.hint.a".
        return Scene.keyPrefix(id) + kind + '.' + name;
    }

    public Scene build() {
        // The icon starts empty, so build() fails without an icon() call; a scene with no steps
        // fails inside the Scene constructor instead.
        if (icon.isEmpty()) throw new IllegalStateException("Szene " + id + " ohne Symbol");
        // Scene copies the step list and ItemMatch copies the item set, so later builder calls do
        // not change a Scene that has already been built.
        return new Scene(id, icon, new ItemMatch(items, anyPart), viewRadius, camera, steps);
    }

    public final class StepBuilder {

        private final String name;
        private final float duration;
        private final List<TimedCue> cues = new ArrayList<>();
        /**
         * The cursor is in step-local time and starts at 0 for every step; Scene adds the step's
         * start time later.
         */
        private float cursor;

        private StepBuilder(String name, float duration) {
            this.name = name;
            this.duration = duration;
        }

        /** Vorspulen zum Zeitpunkt {@code tick}. */
        public StepBuilder at(float tick) { cursor = tick; return this; }

        /** Weiterspulen um {@code ticks}. */
        public StepBuilder after(float ticks) { cursor += ticks; return this; }

        /** Der aktuelle Zeitpunkt im Schritt. */
        public float now() { return cursor; }

        private StepBuilder add(float length, Cue cue) {
            // The 0.001 slack absorbs float rounding, and a negative length counts as 0 here.
            // Example: with duration 20 and cursor 15, length 5 ends at 20 and passes, while
            // length 6 ends at 21 and throws; a negative cursor always throws.
            if (cursor < 0 || cursor + Math.max(0, length) > duration + 0.001f)
                throw new IllegalArgumentException("Cue " + cue.getClass().getSimpleName()
                        + " in " + id + "/" + name + " endet nach dem Schritt ("
                        + cursor + " + " + length + " > " + duration + ")");
            // The cue starts at the current cursor, and adding a cue does not move the cursor, so
            // consecutive calls start together unless after() or at() is used between them.
            cues.add(new TimedCue(cursor, length, cue));
            return this;
        }

        // Welt

        /** Setzt einen Block sofort, ohne Animation. */
        public StepBuilder block(int x, int y, int z, BlockSpec block) {
            return add(0, new Cue.PlaceBlock(new BlockPlacement(x, y, z), block, Cue.Appear.INSTANT));
        }

        public StepBuilder drop(int x, int y, int z, BlockSpec block, float length) {
            return add(length, new Cue.PlaceBlock(new BlockPlacement(x, y, z), block, Cue.Appear.DROP));
        }

        public StepBuilder pop(int x, int y, int z, BlockSpec block, float length) {
            return add(length, new Cue.PlaceBlock(new BlockPlacement(x, y, z), block, Cue.Appear.POP));
        }

        /**
         * Legt eine Fläche aus fallenden Blöcken, zeitversetzt von der Ecke aus
         * diagonal nach außen.
         */
        public StepBuilder floor(int x0, int z0, int x1, int z1, int y, BlockSpec block,
                float stagger, float length) {
            // The start is remembered so the cursor can be restored after the staggered drops.
            float base = cursor;
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    // The wave is the Manhattan distance from the min corner. For (0,0)-(2,1) with
                    // stagger 2, block (2,1) has wave 3 and starts at base+6; that farthest block
                    // plus length must still fit in the step.
                    int wave = (x - Math.min(x0, x1)) + (z - Math.min(z0, z1));
                    cursor = base + wave * stagger;
                    drop(x, y, z, block, length);
                }
            // The cursor goes back to the floor's start, not past its last drop, so the next cue
            // begins together with the floor.
            cursor = base;
            return this;
        }

        public StepBuilder remove(int x, int y, int z, float length) {
            return add(length, new Cue.RemoveBlock(new BlockPlacement(x, y, z)));
        }

        // Figuren

        /** {@code actor} ist der Name, unter dem spätere Cues die Figur ansprechen. */
        public StepBuilder spawn(String actor, ActorSpec spec, ScenePos pos, float yaw,
                Cue.Appear appear, float length) {
            return add(length, new Cue.Spawn(actor, spec, pos, yaw, appear));
        }

        public StepBuilder despawn(String actor, float length) {
            return add(length, new Cue.Despawn(actor));
        }

        public StepBuilder equip(String actor, Cue.Slot slot, String item) {
            return add(0, new Cue.Equip(actor, slot, item));
        }

        public StepBuilder crouch(String actor, boolean crouching) {
            return add(0, new Cue.Crouch(actor, crouching));
        }

        public StepBuilder move(String actor, float length, Ease ease, ScenePos... path) {
            // An empty path is accepted here; List.of throws a NullPointerException if any point
            // is null.
            return add(length, new Cue.Move(actor, List.of(path), ease));
        }

        public StepBuilder turn(String actor, float yaw, float pitch, float roll, float length) {
            return turn(actor, yaw, pitch, roll, length, Ease.IN_OUT);
        }

        public StepBuilder turn(String actor, float yaw, float pitch, float roll, float length, Ease ease) {
            return add(length, new Cue.Turn(actor, yaw, pitch, roll, ease));
        }

        public StepBuilder throttle(String actor, float throttle, float length) {
            return add(length, new Cue.Throttle(actor, throttle));
        }

        public StepBuilder sticks(String actor, float leftX, float leftY,
                float rightX, float rightY, float length) {
            return add(length, new Cue.Sticks(actor, leftX, leftY, rightX, rightY, Ease.IN_OUT));
        }

        public StepBuilder arm(String actor, boolean armed) {
            return add(0, new Cue.Arm(actor, armed));
        }

        public StepBuilder attach(String actor, DronePart part, ScenePos from, float length,
                float stagger) {
            return add(length, new Cue.AttachPart(actor, part, from, stagger));
        }

        public StepBuilder detach(String actor, DronePart part, ScenePos to, float length) {
            return add(length, new Cue.DetachPart(actor, part, to));
        }

        public StepBuilder propCondition(String actor, int slot, float condition) {
            return add(0, new Cue.PropCondition(actor, slot, condition));
        }

        /** Setzt den Zustand in Slot 0. */
        public StepBuilder itemCondition(String actor, float condition) {
            return propCondition(actor, 0, condition);
        }

        /** Setzt die Zustände der Slots 0, 1, … der Reihe nach. */
        public StepBuilder propConditions(String actor, float... conditions) {
            // Every slot gets a zero-length cue at the same cursor time, in slot order.
            for (int slot = 0; slot < conditions.length; slot++) propCondition(actor, slot, conditions[slot]);
            return this;
        }

        public StepBuilder look(String actor, float headPitch, float length) {
            return look(actor, headPitch, length, Ease.IN_OUT);
        }

        public StepBuilder look(String actor, float headPitch, float length, Ease ease) {
            return add(length, new Cue.Look(actor, headPitch, ease));
        }

        public StepBuilder light(String actor, boolean lit) {
            return add(0, new Cue.Light(actor, lit));
        }

        // Kamera

        /** Fährt die Kamera über {@code length} zu Ziel, Winkel und Zoom. */
        public StepBuilder camera(ScenePos target, float yaw, float pitch, float zoom, float length) {
            return add(length, new Cue.Camera(target, yaw, pitch, zoom, Ease.IN_OUT));
        }

        // Führung

        /** Tastenhinweis; Text unter {@code <präfix>hint.<name>}. */
        public StepBuilder keys(String name, float length, KeyToken... keys) {
            // Same as keysAt with no anchor; the text key is built from the scene prefix and ends
            // in hint.<name>.
            return add(length, new Cue.Keys(key("hint", name), List.of(keys), null));
        }

        /** Tastenhinweis, an einen Anker geheftet. */
        public StepBuilder keysAt(String name, Anchor anchor, float length, KeyToken... keys) {
            return add(length, new Cue.Keys(key("hint", name), List.of(keys), anchor));
        }

        /** Texttafel am Anker; Text unter {@code <präfix>callout.<name>}. */
        public StepBuilder callout(String name, Anchor anchor, Cue.Side side, float length) {
            // In Scene, a later callout with the same side, the same actor and an anchor closer
            // than SAME_ANCHOR cuts this one's end short.
            return add(length, new Cue.Callout(key("callout", name), anchor, side));
        }

        public StepBuilder highlight(ScenePos min, ScenePos max, float length) {
            return add(length, new Cue.Highlight(min, max));
        }

        public StepBuilder highlightBlock(int x, int y, int z, float length) {
            // Covers the single block as the unit cube from its corner (x,y,z) to (x+1,y+1,z+1).
            return highlight(new ScenePos(x, y, z), new ScenePos(x + 1f, y + 1f, z + 1f), length);
        }
    }
}
