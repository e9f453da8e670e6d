package de.synetra.propwash.guide.scene;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Eine atomare Änderung an der Szene. {@link #transientCue() Transiente} Cues tragen keinen dauerhaften
 * Zustand, sondern werden als Overlay dargestellt.
 */
public sealed interface Cue permits Cue.PlaceBlock, Cue.RemoveBlock, Cue.Spawn, Cue.Despawn, Cue.Move,
        Cue.Turn, Cue.Sticks, Cue.Arm, Cue.Throttle, Cue.AttachPart, Cue.DetachPart,
        Cue.PropCondition, Cue.Equip, Cue.Crouch, Cue.Look, Cue.Light, Cue.Camera, Cue.Callout,
        Cue.Highlight, Cue.Keys {

    /** Wie ein Block oder Darsteller erscheint. */
    enum Appear { DROP, POP, INSTANT }

    /** Die Seite, an der ein Callout neben seinem Anker steht. */
    enum Side { LEFT, RIGHT, ABOVE, BELOW }

    enum Slot { HEAD, HAND }

    /** Transiente Cues tragen keinen dauerhaften Zustand. */
    default boolean transientCue() {
        // Only Callout, Highlight and Keys override this.
        return false;
    }

    /** Setzt {@code block} an {@code at}. */
    record PlaceBlock(BlockPlacement at, BlockSpec block, Appear appear) implements Cue {
        public PlaceBlock {
            Objects.requireNonNull(at, "at");
            Objects.requireNonNull(block, "block");
            Objects.requireNonNull(appear, "appear");
        }
    }

    /** Entfernt den Block an {@code at}. */
    record RemoveBlock(BlockPlacement at) implements Cue {
        public RemoveBlock {
            Objects.requireNonNull(at, "at");
        }
    }

    /** Lässt einen benannten Darsteller aus {@code spec} an {@code position} mit {@code yaw} auftreten. */
    record Spawn(String actor, ActorSpec spec, ScenePos position, float yaw, Appear appear)
            implements Cue {
        public Spawn {
            Objects.requireNonNull(actor, "actor");
            Objects.requireNonNull(spec, "spec");
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(appear, "appear");
        }
    }

    /** Entfernt einen benannten Darsteller. */
    record Despawn(String actor) implements Cue {
        public Despawn {
            Objects.requireNonNull(actor, "actor");
        }
    }

    /** Bewegt einen benannten Darsteller entlang von {@code path} (mindestens ein Punkt) mit {@code ease}. */
    record Move(String actor, List<ScenePos> path, Ease ease) implements Cue {
        public Move {
            Objects.requireNonNull(actor, "actor");
            // The list is copied before the empty check. A null list or a null point throws
            // NullPointerException.
            path = List.copyOf(path);
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Pfad ohne Punkte");
            }
            Objects.requireNonNull(ease, "ease");
        }
    }

    /** Dreht einen benannten Darsteller auf {@code yaw}, {@code pitch} und {@code roll}. */
    record Turn(String actor, float yaw, float pitch, float roll, Ease ease) implements Cue {
        public Turn {
            Objects.requireNonNull(actor, "actor");
            Objects.requireNonNull(ease, "ease");
        }
    }

    /** Stellt die Sticks eines benannten Darstellers. */
    record Sticks(String actor, float leftX, float leftY, float rightX, float rightY, Ease ease) implements Cue {
        public Sticks {
            Objects.requireNonNull(actor, "actor");
            Objects.requireNonNull(ease, "ease");
        }
    }

    /** Schärft oder entschärft einen benannten Darsteller. */
    record Arm(String actor, boolean armed) implements Cue {
        public Arm {
            Objects.requireNonNull(actor, "actor");
        }
    }

    /** Setzt den Throttle eines benannten Darstellers. */
    record Throttle(String actor, float throttle) implements Cue {
        public Throttle {
            Objects.requireNonNull(actor, "actor");
        }
    }

    /** Baut {@code part} an, herangefahren von {@code from}. */
    record AttachPart(String actor, DronePart part, ScenePos from, float stagger) implements Cue {
        public AttachPart {
            Objects.requireNonNull(actor, "actor");
            Objects.requireNonNull(part, "part");
            Objects.requireNonNull(from, "from");
        }
    }

    /** Baut {@code part} ab, weggefahren nach {@code to}. */
    record DetachPart(String actor, DronePart part, ScenePos to) implements Cue {
        public DetachPart {
            Objects.requireNonNull(actor, "actor");
            Objects.requireNonNull(part, "part");
            Objects.requireNonNull(to, "to");
        }
    }

    /**
     * Setzt den Zustand des Propellers an Platz {@code slot} (0..3). {@code condition} wird auf 0..1
     * geklemmt; ein nicht-endlicher Wert wird zu 1.
     */
    record PropCondition(String actor, int slot, float condition) implements Cue {
        public PropCondition {
            Objects.requireNonNull(actor, "actor");
            // Only 0..3 are accepted here, although ActorState wraps any index.
            if (slot < 0 || slot >= DronePart.SLOTS) {
                throw new IllegalArgumentException("Prop-Platz " + slot);
            }
            // NaN and infinite values become 1; finite values are clamped, so −0.2 becomes 0 and
            // 1.5 becomes 1.
            condition = Float.isFinite(condition) ? Math.max(0f, Math.min(1f, condition)) : 1f;
        }
    }

    /** Legt {@code item} in {@code slot}; ein leerer String leert ihn. */
    record Equip(String actor, Slot slot, String item) implements Cue {
        public Equip {
            Objects.requireNonNull(actor, "actor");
            Objects.requireNonNull(slot, "slot");
            // Null becomes "", which empties the slot just like an empty string does.
            item = item == null ? "" : item;
        }
    }

    /** Lässt den benannten Darsteller sich ducken oder aufstehen. */
    record Crouch(String actor, boolean crouching) implements Cue {
        public Crouch {
            Objects.requireNonNull(actor, "actor");
        }
    }

    /** Neigt den Kopf des benannten Darstellers auf {@code headPitch}. */
    record Look(String actor, float headPitch, Ease ease) implements Cue {
        public Look {
            Objects.requireNonNull(actor, "actor");
            Objects.requireNonNull(ease, "ease");
        }

        public Look(String actor, float headPitch) {
            // Without an ease, the head turns with IN_OUT.
            this(actor, headPitch, Ease.IN_OUT);
        }
    }

    /** Schaltet das Licht des benannten Darstellers ein bzw. aus. */
    record Light(String actor, boolean lit) implements Cue {
        public Light {
            Objects.requireNonNull(actor, "actor");
        }
    }

    /** Führt die Kamera zu Fokuspunkt {@code target} mit {@code yaw}, {@code pitch} und {@code zoom}. */
    record Camera(ScenePos target, float yaw, float pitch, float zoom, Ease ease) implements Cue {
        public Camera {
            Objects.requireNonNull(target, "target");
            // Pitch and zoom are not clamped here; a CameraSpec built from them clamps them.
            Objects.requireNonNull(ease, "ease");
        }
    }

    /** Ein Text-Overlay an {@code anchor}, auf der Seite {@code side}. Transient. */
    record Callout(String textKey, Anchor anchor, Side side) implements Cue {

        public Callout {
            Objects.requireNonNull(textKey, "textKey");
            Objects.requireNonNull(anchor, "anchor");
            Objects.requireNonNull(side, "side");
        }

        @Override
        public boolean transientCue() {
            return true;
        }
    }

    /** Hebt die achsenausgerichtete Box von {@code min} bis {@code max} hervor. Transient. */
    record Highlight(ScenePos min, ScenePos max) implements Cue {
        public Highlight {
            Objects.requireNonNull(min, "min");
            Objects.requireNonNull(max, "max");
        }

        @Override
        public boolean transientCue() {
            return true;
        }
    }

    /** Eine Tastenanweisung unter {@code textKey} mit ihren Tasten, optional an {@code anchor}. Transient. */
    record Keys(String textKey, List<KeyToken> keys, @Nullable Anchor anchor) implements Cue {
        public Keys {
            Objects.requireNonNull(textKey, "textKey");
            // The list is copied, so later changes by the caller are not seen. Unlike Callout,
            // anchor may be null.
            keys = List.copyOf(keys);
        }

        @Override
        public boolean transientCue() {
            return true;
        }
    }
}
