package de.synetra.propwash.api.build;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public record BuildCheck(
        /** Geprüfte Spec */
        BuildSpec spec,
        /** IDs der Teile, die nicht bekannt sind. */
        List<Identifier> unknownParts,
        /** Die Probleme als Übersetzungsschlüssel. Leere Liste = keine Probleme. */
        List<String> problems,
        List<String> warnings) {
    /**
     * Null lists become empty. List.copyOf makes immutable copies, so later changes to the
     * caller's lists do not reach this record.
     */
    public BuildCheck {
        Objects.requireNonNull(spec, "spec");
        unknownParts = List.copyOf(Objects.requireNonNullElse(unknownParts, List.of()));
        problems = List.copyOf(Objects.requireNonNullElse(problems, List.of()));
        warnings = List.copyOf(Objects.requireNonNullElse(warnings, List.of()));
    }

    /** Sind alle Teile bekannt? */
    public boolean known() {
        return unknownParts.isEmpty();
    }

    /** Baubar: alle Teile bekannt und keine Probleme. */
    public boolean buildable() {
        // Warnings do not affect buildable(); only unknown parts and problems do.
        return unknownParts.isEmpty() && problems.isEmpty();
    }

    /** Der Übersetzungsschlüssel eines Problems. */
    public static String translationKey(String issue) {
        // For example, "x" becomes "propwash.build.issue.x".
        return "propwash.build.issue." + issue;
    }
}
