/*
 * Turns a drone build's issues and its simulation analysis into colored lines for the workbench
 * hint area. The three-argument lines collects entries in a fixed order. First come hard problems
 * under the compatibility rule. Next come problems the rule lifted, wrapped in the lifted key and
 * shown as warnings. Then come the build's own warnings. Last come analysis warnings, filtered by
 * analysisWarnings so they do not repeat a matching build warning.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.sim.BuildAnalysis;
import de.synetra.propwash.sim.BuildWarning;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Anzeigetexte für Montage-Störungen und Warnungen. */
public final class BuildTexts {

    /**
     * Each Line carries one of these tags. In lines, build problems and CANNOT_HOVER get PROBLEM,
     * lifted problems and build warnings get WARNING, and every other analysis warning gets NOTE.
     */
    public enum Severity {
        /** Feste Montage-Störung. */
        PROBLEM,
        /** Warnung. */
        WARNING,
        /** Hinweis. */
        NOTE
    }

    /** Zeile des Werkbank-Hinweisbereichs. */
    public record Line(Component text, Severity severity) {}

    /**
     * The key is this prefix plus the enum name in lower case. For example, BATTERY_OVERLOAD
     * becomes "propwash.content.workbench.warning.battery_overload".
     */
    private static final String WARNING_KEY = "propwash.content.workbench.warning.";
    /**
     * The lifted issue's own translated text is passed as the single argument of this key.
     */
    private static final String LIFTED_KEY = "propwash.content.workbench.lifted";

    private BuildTexts() {
    }

    /** Übersetzung einer einzelnen Fachwarnung. */
    public static Component warning(BuildWarning warning) {
        // Locale.ROOT keeps the key independent of the default locale. Under a Turkish locale, for
        // example, "I" would otherwise lower-case to a dotless i.
        return Component.translatable(WARNING_KEY + warning.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Warnungen der Analyse, die der Build nicht schon selbst nennt:
     * {@code BATTERY_OVERLOAD} entfällt neben {@code BATTERY_WEAK},
     * {@code ESC_CURRENT_LIMITED} neben {@code ESC_UNDERSIZED}.
     */
    public static List<BuildWarning> analysisWarnings(DroneBuild build, @Nullable BuildAnalysis analysis) {
        List<BuildWarning> result = new ArrayList<>();

        // Without an analysis there are no analysis warnings, and the result is an empty list.
        if (analysis == null) {
            return result;
        }

        List<DroneBuild.Issue> issues = build.warnings();

        // The loop walks the enum rather than analysis.warnings(). The result therefore follows
        // declaration order and holds each warning at most once, even if the analysis repeats one.
        for (BuildWarning warning : BuildWarning.values()) {
            if (!analysis.warnings().contains(warning)) {
                continue;
            }

            // && binds tighter than ||, so this reads as (overload and battery weak) or (current
            // limited and ESC undersized).
            boolean duplicate = warning == BuildWarning.BATTERY_OVERLOAD
                    && issues.contains(DroneBuild.Issue.BATTERY_WEAK)
                    || warning == BuildWarning.ESC_CURRENT_LIMITED
                    && issues.contains(DroneBuild.Issue.ESC_UNDERSIZED);

            if (!duplicate) {
                result.add(warning);
            }
        }

        return result;
    }

    /** Alle Beeinträchtigungen einer Montage, gefärbt. */
    public static List<Line> lines(DroneBuild build, @Nullable BuildAnalysis analysis) {
        // This overload uses the ENFORCED compatibility rule.
        return lines(build, analysis, PartCompatibility.ENFORCED);
    }

    /**
     * Alle Beeinträchtigungen einer Montage unter der gegebenen Kompatibilitätsregel,
     * einschließlich der durch die Regel aufgehobenen Probleme als Warnung.
     */
    public static List<Line> lines(DroneBuild build, @Nullable BuildAnalysis analysis,
                                   PartCompatibility rule) {
        List<Line> lines = new ArrayList<>();

        for (DroneBuild.Issue issue : build.problems(rule)) {
            lines.add(new Line(Component.translatable(issue.translationKey()), Severity.PROBLEM));
        }
        // Lifted problems are listed after the hard problems, so hard problems always lead the
        // list.
        for (DroneBuild.Issue issue : build.liftedProblems(rule)) {
            lines.add(new Line(Component.translatable(LIFTED_KEY,
                    Component.translatable(issue.translationKey())), Severity.WARNING));
        }
        for (DroneBuild.Issue issue : build.warnings()) {
            lines.add(new Line(Component.translatable(issue.translationKey()), Severity.WARNING));
        }
        for (BuildWarning warning : analysisWarnings(build, analysis)) {
            // Only CANNOT_HOVER among analysis warnings is raised to PROBLEM.
            Severity severity = warning == BuildWarning.CANNOT_HOVER
                    ? Severity.PROBLEM : Severity.NOTE;

            lines.add(new Line(warning(warning), severity));
        }

        return lines;
    }
}
