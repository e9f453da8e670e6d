package de.synetra.propwash.build;

import java.util.ArrayList;
import java.util.List;

/**
 * Ob Kompatibilitätsfunde einen Bau sperren.
 */
public enum PartCompatibility {
    ENFORCED,

    /** Kompatibilitätsfunde sperren nicht. */
    LIFTED;

    public static PartCompatibility of(boolean enforced) {
        return enforced ? ENFORCED : LIFTED;
    }

    public boolean enforced() {
        return this == ENFORCED;
    }

    /** Ob dieser Fund den Bau sperrt. */
    public boolean blocks(DroneBuild.Issue issue) {
        // Under ENFORCED every issue blocks. Under LIFTED only issues that are not compatibility
        // issues block.
        return this == ENFORCED || !issue.compatibility();
    }

    /** Nur die Funde, die den Bau sperren. */
    public List<DroneBuild.Issue> blocking(List<DroneBuild.Issue> issues) {
        // This returns the caller's list itself, not a copy.
        if (this == ENFORCED) return issues;
        List<DroneBuild.Issue> out = new ArrayList<>(issues.size());
        for (DroneBuild.Issue issue : issues) {
            if (blocks(issue)) out.add(issue);
        }
        return out;
    }

    /** Nur die Funde, die sonst gesperrt hätten. */
    public List<DroneBuild.Issue> lifted(List<DroneBuild.Issue> issues) {
        // Together with blocking(), this splits the input: every issue lands in exactly one of the
        // two results.
        if (this == ENFORCED) return List.of();
        List<DroneBuild.Issue> out = new ArrayList<>(issues.size());
        for (DroneBuild.Issue issue : issues) {
            if (!blocks(issue)) out.add(issue);
        }
        return out;
    }

    /**
     * Ob der Akku zum Rahmen passt; bei {@link #LIFTED} passt jeder.
     */
    public boolean batteryFits(FrameType frame, BatteryType battery) {
        // LIFTED skips the BatteryFit check entirely.
        return this == LIFTED || BatteryFit.allowed(BatteryFit.check(frame, battery));
    }
}
