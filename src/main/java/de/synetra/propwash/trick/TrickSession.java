package de.synetra.propwash.trick;

import java.util.ArrayList;
import java.util.List;

/**
 * One pilot's tricking state for the current flight: the detector that recognises
 * manoeuvres and the scorer that turns them into score.
 *
 * <p>The pipeline is {@code detector → scorer}: the detector recognises tricks
 * from flight dynamics, and the scorer awards their points.
 */
public final class TrickSession {

    private final TrickDetector detector = new TrickDetector();
    private final TrickScore score = new TrickScore();
    /** Reused per update. */
    private final List<Trick> found = new ArrayList<>();
    /** Recent tricks, capped at {@link #historyLimit} (0 = none kept). */
    private final List<Trick> history = new ArrayList<>();
    private int historyLimit;

    public void update(TrickSample sample) {
        // found is reused, and the scorer keeps Trick references in its own queue, not this list.
        found.clear();
        detector.update(sample, found);
        if (historyLimit > 0) {
            for (Trick trick : found) {
                // The oldest entry is evicted per trick, so history never exceeds the limit even
                // when one frame finds several tricks.
                if (history.size() >= historyLimit) {
                    history.removeFirst();
                }
                history.add(trick);
            }
        }
        // The detector's readings are taken after its update, so they describe this sample.
        score.update(sample, detector.upY(), detector.tumbleRate(), detector.contact(), found);
    }

    public void reset() {
        detector.reset();
        score.reset();
        found.clear();
        history.clear();
    }

    /** Keeps up to {@code limit} recent tricks; {@code 0} (the default) keeps none.
     *  Negative limits count as 0. */
    public void keepHistory(int limit) {
        historyLimit = Math.max(0, limit);
        // Shrinking the limit drops the oldest entries first.
        while (history.size() > historyLimit) {
            history.removeFirst();
        }
    }

    /** Recent tricks, oldest first. */
    public List<Trick> history() {
        // Returns the live list, which later updates modify.
        return history;
    }

    public TrickDetector detector() {
        return detector;
    }

    public TrickScore score() {
        return score;
    }
}
