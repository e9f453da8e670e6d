package de.synetra.propwash.race;

import java.util.List;

/**
 * Durchnummerierung der Checkpoints eines Kurses über alle Stufen seiner Elemente.
 */
public final class CourseCheckpoints {
    public static final int NONE = -1;

    private CourseCheckpoints() {
    }

    /** Anzahl der Checkpoints einer Runde. */
    public static int count(List<CourseElement> kinds) {
        int count = 0;
        for (CourseElement kind : kinds) {
            count += kind.stages();
        }
        return count;
    }

    /**
     * Checkpoint-Index einer Stufe eines Elements. Die letzte Stufe des ersten
     * Elements ist Index 0, seine übrigen Stufen liegen am Ende der Runde.
     */
    public static int index(List<CourseElement> kinds, int gate, int stage) {
        // Out-of-range gates or stages return NONE instead of throwing. An empty list always
        // returns NONE here, so getFirst is never reached on it.
        if (gate < 0 || gate >= kinds.size()) {
            return NONE;
        }
        int stages = kinds.get(gate).stages();
        if (stage < 0 || stage >= stages) {
            return NONE;
        }
        // Example with stages [3, 1, 2]: count is 6 and beforeFinish is 2. Gate 0 stage 2 gives 0,
        // stage 0 gives 4 and stage 1 gives 5. Gate 1 stage 0 gives 1, and gate 2 gives 2 and 3.
        int beforeFinish = kinds.getFirst().stages() - 1;
        if (gate == 0) {
            return stage == beforeFinish ? 0 : count(kinds) - beforeFinish + stage;
        }
        // Starts at 1 because slot 0 belongs to the last stage of the first element.
        int index = 1;
        for (int i = 1; i < gate; i++) {
            index += kinds.get(i).stages();
        }
        return index + stage;
    }

    /**
     * Elementtypen der übergebenen Gates.
     */
    public static List<CourseElement> kinds(List<GateGeometry> gates) {
        return gates.stream().map(GateGeometry::kind).toList();
    }
}
