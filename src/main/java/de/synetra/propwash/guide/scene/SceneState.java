/*
 * Holds an immutable snapshot of one moment of a scene: the time, the step and its progress, the
 * placed blocks, actors by id, overlays and the camera. Callers query it through lookups: an actor
 * by id, only the visible actors, or the block at an exact grid position.
 */
package de.synetra.propwash.guide.scene;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Momentaufnahme einer Szene zu einem Zeitpunkt: Blöcke, Akteure, Einblendungen und Kamera.
 */
public record SceneState(float time, int step, float stepProgress, List<BlockView> blocks, Map<String, ActorState> actors, List<CalloutView> callouts, List<HighlightView> highlights, List<KeyHintView> keyHints, CameraSpec camera) {

    /**
     * Copies each list and the actor map, so the snapshot does not change if the caller later
     * edits its collections; List.copyOf also rejects null elements.
     */
    public SceneState {
        blocks = List.copyOf(blocks);
        // The LinkedHashMap keeps the actors' insertion order, which visibleActors then keeps in
        // its result.
        actors = Collections.unmodifiableMap(new LinkedHashMap<>(actors));
        callouts = List.copyOf(callouts);
        highlights = List.copyOf(highlights);
        keyHints = List.copyOf(keyHints);
    }

    public record BlockView(
            BlockPlacement at,
            BlockSpec block,
            /** 1 = unverändert, 0 = Block ist unsichtbar. */
            float scale,
            /** Anhebung in Blöcken. */
            float lift){ }

    @Nullable
    public ActorState actor(String id){ return actors.get(id); }

    public Collection<ActorState> visibleActors(){
        return actors.values().stream().filter(ActorState::visible).toList();
    }

    /** Der Block, der gerade an dieser Stelle sitzt — null = kein Block. */
    @Nullable
    public BlockView block(int x, int y, int z){
        // Scans the blocks in order and returns the first view with matching coordinates, so if
        // two views share a position the earlier one wins.
        for(BlockView view : blocks) {
            BlockPlacement at = view.at();
            if(at.x() == x && at.y() == y && at.z() == z) return view;
        }
        return null;
    }

    public record CalloutView(String textKey, ScenePos anchor, Cue.Side side, float alpha, float age, int cue){
        public CalloutView(String textKey, ScenePos anchor, Cue.Side side, float alpha, float age){
            this(textKey, anchor, side, alpha, age, -1);
        }

        /** Eindeutige Layout-Kennung: der Cue-Index, falls bekannt, sonst der Textschlüssel. */
        public String layoutId(){
            // Example: cue 3 gives "#3". The five-argument constructor sets cue to -1, so those
            // callouts fall back to textKey and can collide if two share a key.
            return cue >= 0 ? "#" + cue : textKey;
        }
    }

    public record HighlightView(ScenePos min, ScenePos max, float alpha, float age){ }

    /** Gepinnte Schlüssel. */
    public record KeyHintView(String textKey, List<KeyToken> keys, @Nullable ScenePos anchor, float alpha){ }
}
