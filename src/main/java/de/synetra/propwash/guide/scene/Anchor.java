package de.synetra.propwash.guide.scene;

import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.StickMode;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Wo ein Callout oder eine Tasten-Pille ankert: ein freier Scene-Punkt oder ein Offset zur Position
 * eines Darstellers. Ist der Darsteller unbekannt oder nicht sichtbar, liefert {@link #resolve} null;
 * ein freier Anker ({@code actor == null}) liefert nie null.
 *
 * <p>Mit {@link #stick} ist {@code offset} so gemeint, wie er im {@link StickMode#MODE_2 Mode 2} liegt;
 * {@link #resolve} spiegelt ihn quer, wenn der Stick in der gewählten Belegung auf der anderen Seite
 * liegt.
 */
public record Anchor(@Nullable String actor, ScenePos offset, @Nullable StickChannel stick) {

    /** Ein Anker ohne Stick-Bezug. */
    public Anchor(@Nullable String actor, ScenePos offset) {
        this(actor, offset, null);
    }

    /** Ein freier Punkt. */
    public static Anchor at(float x, float y, float z) {
        return new Anchor(null, new ScenePos(x, y, z));
    }

    /** Ein freier Punkt. */
    public static Anchor at(ScenePos pos) {
        return new Anchor(null, pos);
    }

    /** Ein Offset zur Position eines Darstellers. */
    public static Anchor on(String actor, float dx, float dy, float dz) {
        return new Anchor(actor, new ScenePos(dx, dy, dz));
    }

    /**
     * Ein Anker an einem Stick: {@code mode2Tip} ist der Punkt im {@link StickMode#MODE_2 Mode 2};
     * {@link #resolve} spiegelt ihn für andere Belegungen bei Bedarf.
     */
    public static Anchor onStick(String actor, StickChannel stick, ScenePos mode2Tip) {
        return new Anchor(actor, mode2Tip, stick);
      }

    /** Wird der Offset für {@code mode} quer gespiegelt? Nie ohne Bezug zum Stick. */
    public boolean mirrored(StickMode mode) {
        // Mirroring needs a stick. The comparison is against Mode 2 because offset is stored as it
        // lies in Mode 2.
        return stick != null && !StickMode.orDefault(mode).sameSide(stick, StickMode.MODE_2);
    }

    /** Der Scene-Punkt im {@link StickMode#MODE_2 Mode 2}, oder null, wenn nicht auflösbar. */
    public @Nullable ScenePos resolve(Map<String, ActorState> actors) {
        return resolve(actors, StickMode.MODE_2);
    }

    /** Der Scene-Punkt im {@link StickMode} {@code mode}, oder null, wenn nicht auflösbar. */
    public @Nullable ScenePos resolve(Map<String, ActorState> actors, StickMode mode) {
        // Only x flips. This happens before the actor lookup, so it applies to free anchors as
        // well.
        ScenePos local = mirrored(mode) ? new ScenePos(-offset.x(), offset.y(), offset.z()) : offset;
        if (actor == null) {
            return local;
        }
        ActorState state = actors.get(actor);
        // Removed actors and actors at presence ≤ 0 both yield null. Only anchors with an actor
        // can return null.
        if (state == null || !state.visible()) {
            return null;
        }
        // The offset is added along scene axes; the actor's yaw is not applied.
        return state.position().add(local);
    }
}
