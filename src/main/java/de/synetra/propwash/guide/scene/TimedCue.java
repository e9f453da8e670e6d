package de.synetra.propwash.guide.scene;

import java.util.Objects;

/**
 * Ein Cue mit Startzeit und Dauer innerhalb eines Schritts.
 */
public record TimedCue(float start, float duration, Cue cue) {
    
    public TimedCue( float start, float duration, Cue cue ){
        Objects.requireNonNull(cue, "cue");
        // Rejects NaN, infinities and negative starts. The duration may be zero or negative.
        if(!Float.isFinite(start) || start < 0){
            throw new IllegalArgumentException("Startzeit muss >= 0 sein: " + start);
        }
        if(!Float.isFinite(duration)){
            throw new IllegalArgumentException("Dauer ungültig: " + duration);
        }
        this.start = start;
        this.duration = duration;
        this.cue = cue;
    }

    /** Endzeit im Schritt; flüchtige Cues ohne Dauer bleiben bis zum Schrittende. */
    public float end(float stepDuration){
        // Example: start 2, duration 3 gives end 5. Without a positive duration, a transient cue
        // lasts until the step ends, and any other cue ends at its start.
        if(duration > 0) return start + duration;
        return cue.transientCue()? stepDuration : start;
    }
}
