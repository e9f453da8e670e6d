package de.synetra.propwash.guide.scene;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Der veränderliche Zustand eines Darstellers in der Szene: Lage, Sichtbarkeit, Ausrüstung, Sticks und
 * bei Drohnen der Zustand der einzelnen Teile.
 */
public final class ActorState {
    private final String id;
    private final ActorSpec spec;

    private ScenePos position;
    private float yaw;
    private float pitch;
    private float roll;
    private float presence;
    private boolean removed;

    private boolean armed;
    private float throttle;

    private String headItem;
    private String handItem;

    private boolean crouching;
    private float headPitch;
    private boolean lit;

    private float leftX;
    /**
     * Left Y starts at −1, the bottom of the stick range; every other axis starts centred at 0.
     */
    private float leftY = -1f;
    private float rightX;
    private float rightY;

    private final Map<DronePart, PartState> parts = new EnumMap<>(DronePart.class);

    /** Zustand des Propellers je Platz, Standard 1. */
    private final float[] propConditions = {1f, 1f, 1f, 1f};

    public ActorState(String id, ActorSpec spec, ScenePos position, float yaw) {
        this.id = id;
        this.spec = spec;
        this.position = position;
        this.yaw = yaw;
        // New actors start fully present and so are visible at once.
        this.presence = 1f;
        if (spec instanceof ActorSpec.Pilot pilot) {
            this.headItem = pilot.headItem();
            this.handItem = pilot.handItem();
        } else {
            this.headItem = "";
            this.handItem = "";
        }
        // Only drones get part entries; other actors rely on the attached fallback in part().
        if (spec instanceof ActorSpec.Drone drone) {
            for (DronePart part : DronePart.values()) {
                parts.put(part, drone.assembled() ? PartState.attached(part) : PartState.hidden(part));
            }
        }
    }

    public String id() {
        return id;
    }

    public ActorSpec spec() {
        return spec;
    }

    /** Aktuelle Scene-Position. */
    public ScenePos position() {
        return position;
    }

    public float yaw() {
        return yaw;
      }

    public float pitch() {
        return pitch;
      }

    public float roll() {
        return roll;
      }

    /** Anwesenheit; bei 0 oder darunter ist der Darsteller unsichtbar. */
    public float presence() {
        return presence;
      }

    /** Zu diesem Zeitpunkt tatsächlich zu zeichnen? */
    public boolean visible() {
        // removed and presence are independent: a removed actor stays hidden even with presence
        // above 0.
        return !removed && presence > 0f;
      }

    public boolean armed() {
        return armed;
      }

    public float throttle() {
        return throttle;
      }

    /** Item auf dem Kopf, leer, wenn keins. */
    public String headItem() {
        return headItem;
      }

    /** Item in der Hand, leer, wenn keins. */
    public String handItem() {
        return handItem;
      }

    public boolean crouching() {
        return crouching;
      }

    public float headPitch() {
        return headPitch;
      }

    public boolean lit() {
        return lit;
      }

    /** Linker Stick, jede Achse im Bereich −1..1. */
    public float leftX() {
        return leftX;
      }

    public float leftY() {
        return leftY;
      }

    public float rightX() {
        return rightX;
      }

    public float rightY() {
        return rightY;
      }

    /** Zustand des Propellers an Platz {@code slot}, umlaufend über die vier Plätze. */
    public float propCondition(int slot) {
        // floorMod wraps both ways: slot −1 reads slot 3 and slot 5 reads slot 1.
        return propConditions[Math.floorMod(slot, propConditions.length)];
    }

    void propCondition(int slot, float condition) {
        propConditions[Math.floorMod(slot, propConditions.length)] = condition;
    }

    /** Zustand des Teils; ohne Eintrag gilt es als angebaut. */
    public PartState part(DronePart part) {
        PartState state = parts.get(part);
        // A missing entry yields a new attached state on every call. Nothing is stored.
        return state != null ? state : PartState.attached(part);
    }

    /** Ist dieser Darsteller eine Drohne, deren Teile alle angebaut sind? */
    public boolean fullyAssembled() {
        // This check is needed because a non-drone has no entries and would otherwise report every
        // part as attached.
        if (!(spec instanceof ActorSpec.Drone)) {
            return false;
        }
        for (DronePart part : DronePart.values()) {
            if (!part(part).attached()) {
                return false;
            }
        }
        return true;
    }

    /** Setzt die Scene-Position. */
    void position(ScenePos position) {
        this.position = position;
    }

    /** Setzt Yaw, Pitch und Roll. */
    void rotation(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    void presence(float presence) {
        this.presence = presence;
    }

    void removed(boolean removed) {
        this.removed = removed;
    }

    boolean isRemoved() {
        return removed;
    }

    void armed(boolean armed) {
        this.armed = armed;
    }

    void throttle(float throttle) {
        this.throttle = throttle;
    }

    void headItem(String item) {
        this.headItem = item == null ? "" : item;
    }

    void handItem(String item) {
        this.handItem = item == null ? "" : item;
    }

    void crouching(boolean crouching) {
        this.crouching = crouching;
    }

    void headPitch(float pitch) {
        this.headPitch = pitch;
    }

    void lit(boolean lit) {
        this.lit = lit;
    }

    void sticks(float leftX, float leftY, float rightX, float rightY) {
        // Each axis is clamped to −1..1 on its own, so (2, 0.5) is stored as (1, 0.5).
        this.leftX = Math.clamp(leftX, -1f, 1f);
        this.leftY = Math.clamp(leftY, -1f, 1f);
        this.rightX = Math.clamp(rightX, -1f, 1f);
        this.rightY = Math.clamp(rightY, -1f, 1f);
    }

    void part(DronePart part, PartState state) {
        parts.put(part, state);
    }

    /**
     * Zustand eines Teils. {@code progress} hält je Slot den Fortschritt des Anbaus; ein negativer Wert
     * heißt verborgen. {@code from} ist der Versatz, von dem aus das Teil heranfährt.
     */
    public record PartState(DronePart part, boolean visible, ScenePos from, float[] progress) {

        public static PartState hidden(DronePart part) {
            return new PartState(part, false, ScenePos.ZERO, filled(part, -1f));
        }

        public static PartState attached(DronePart part) {
            return new PartState(part, true, ScenePos.ZERO, filled(part, 1f));
        }

        private static float[] filled(DronePart part, float value) {
            float[] values = new float[part.slots()];
            Arrays.fill(values, value);
            return values;
        }

        /** Fortschritt von {@code slot}, 1 = angebaut, negativ = verborgen. */
        public float progress(int slot) {
            // An empty array counts as fully attached. It also avoids floorMod by zero, which
            // would throw.
            if (progress.length == 0) {
                return 1f;
            }
            return progress[Math.floorMod(slot, progress.length)];
        }

        /** Wird an diesem Slot etwas gezeichnet? */
        public boolean slotVisible(int slot) {
            return visible && progress(slot) >= 0f;
        }

        /** Aktueller Versatz von {@code slot}: {@code from}, abnehmend bis null beim Anbau. */
        public ScenePos offset(int slot) {
            // OUT clamps its input, so hidden (negative) progress gives the full from offset.
            // Progress 0.5 eases to 0.875, leaving 0.125 × from.
            float eased = Ease.OUT.apply(progress(slot));
            return from.scale(1f - eased);
        }

        /** Ist irgendein sichtbarer Slot noch unterwegs? */
        public boolean moving() {
            if (!visible) {
                return false;
            }
            for (float p : progress) {
            // Hidden slots (negative) and finished slots (exactly 1) are not moving.
            if (p >= 0f && p < 1f) {
                    return true;
                }
            }
            return false;
        }

        /** Ist das Teil sichtbar und an allen Slots vollständig angebaut? */
        public boolean attached() {
            if (!visible) {
                return false;
            }
            for (float p : progress) {
                // A hidden slot also fails here. With an empty array, a visible part counts as
                // attached.
                if (p < 1f) {
                    return false;
                }
            }
            return true;
        }
    }
}
