package de.synetra.propwash.server.rules;

import com.mojang.brigadier.tree.CommandNode;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Prüft anhand des Befehlsbaums, ob eine Quelle Regeln setzen oder eine
 * Voreinstellung anwenden darf, ohne einen Befehl auszuführen.
 */
public final class RuleAccess {

    private RuleAccess() {}

    /** Der Befehlspfad der Voreinstellung, ab der Wurzel. */
    public static final List<String> PRESET = List.of("propwash", "rules", "preset", "preset");

    /** Der Gamerule-Befehl. */
    public static final String GAMERULE = "gamerule";
    /** Das Wert-Argument darunter. */
    public static final String VALUE = "value";

    /** Kann {@code source} irgendeine der Regeln direkt setzen? */
    public static <S> boolean mayEditAny(
            CommandNode<S> root, S source, Collection<? extends Collection<String>> rules) {
        CommandNode<S> gamerule = reach(root, source, List.of(GAMERULE));
        if (gamerule == null) return false;
        for (Collection<String> names : rules) {
            if (settable(gamerule, source, names)) return true;
        }
        return false;
    }

    /** Kann {@code source} diese Regel setzen? */
    public static <S> boolean maySet(CommandNode<S> root, S source, Collection<String> names) {
        CommandNode<S> gamerule = reach(root, source, List.of(GAMERULE));
        return gamerule != null && settable(gamerule, source, names);
    }

    /**
     * Kann eine Voreinstellung angewendet werden? Entweder über den eigenen
     * Voreinstellungsbefehl oder, wenn jede der Regeln einzeln setzbar ist.
     */
    public static <S> boolean mayApplyPreset(
            CommandNode<S> root, S source, Collection<? extends Collection<String>> rules) {
        // The preset command alone is enough; otherwise every rule has to be settable on its own.
        if (runs(root, source, PRESET)) return true;
        CommandNode<S> gamerule = reach(root, source, List.of(GAMERULE));
        // An empty rule list is refused, so it can never pass the loop below by having nothing to
        // check.
        if (gamerule == null || rules.isEmpty()) return false;
        for (Collection<String> names : rules) {
            if (!settable(gamerule, source, names)) return false;
        }
        return true;
    }

    /** Endet {@code path} von der Wurzel her als ausführbarer Befehl? */
    public static <S> boolean runs(CommandNode<S> root, S source, List<String> path) {
        CommandNode<S> node = reach(root, source, path);
        // The start node itself never counts as a command, so an empty path is never runnable.
        return node != null && node != root && node.getCommand() != null;
    }

    /**
     * A rule may have several names; one settable name is enough. The checked path is gamerule,
     * then name, then value, and the value node must carry a command.
     */
    private static <S> boolean settable(CommandNode<S> gamerule, S source, Collection<String> names) {
        for (String name : names) {
            if (runs(gamerule, source, List.of(name, VALUE))) return true;
        }
        return false;
    }

    /**
     * Folgt dem Pfad über benannte Kinder (und Redirects), solange die Quelle sie
     * benutzen darf; sonst {@code null}.
     */
    static <S> @Nullable CommandNode<S> reach(CommandNode<S> from, S source, List<String> path) {
        CommandNode<S> node = from;
        for (String name : path) {
            // A redirect is followed one step before the child lookup, so children of redirected
            // nodes are found.
            CommandNode<S> parent = node.getRedirect() != null ? node.getRedirect() : node;
            CommandNode<S> child = parent.getChild(name);
            // Every node on the way must be usable by the source; one refused node blocks the
            // whole path.
            if (child == null || !child.canUse(source)) return null;
            node = child;
        }
        return node;
    }
}
