/*
 * Defines a named scene step that needs a finite duration above zero and keeps its cues sorted by
 * start time.
 */
package de.synetra.propwash.guide.scene;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public record SceneStep(String name, float duration, List<TimedCue> cues) {
    
    public SceneStep( String name, float duration, List<TimedCue> cues ){
        Objects.requireNonNull(name, "name");
        if(duration <= 0 || !Float.isFinite(duration)){
            throw new IllegalArgumentException("Schritt " + name + " braucht eine Dauer > 0");
        }
        // The sort is stable, so cues with equal start keep their given order.
        cues = cues.stream().sorted(Comparator.comparingDouble(TimedCue::start)).toList();
        this.name = name;
        this.duration = duration;
        this.cues = cues;
    }
}
