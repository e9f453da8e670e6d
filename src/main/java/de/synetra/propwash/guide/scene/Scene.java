package de.synetra.propwash.guide.scene;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Eine Szene: Schritte mit Cues auf einer Zeitachse, samt ihrer
 * Übersetzungsschlüssel.
 */
public final class Scene {

    /** Schlüsselfeld: {@code propwash.guide.scene.<szene>.…}. */
    public static final String KEY_PREFIX = "propwash.guide.scene.";
    /** Namensraum der Builtins: die Szenen-Id bleibt unpräfixiert. */
    public static final String BUILTIN_NAMESPACE = "propwash";
    /**
     * Callout-Anker, die näher als dieser Abstand beieinander liegen, zählen
     * als gleich.
     */
    public static final float SAME_ANCHOR = 0.5f;

    /** {@code namespace:pfad}; ohne Namensraum = {@code propwash}. */
    private static final Pattern ID = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_]+");

    private final String id;
    private final String icon;
    private final ItemMatch items;
    private final float viewRadius;
    private final CameraSpec camera;
    private final List<SceneStep> steps;
    /** Startzeit jedes Schritts, zuletzt das Ende der Szene. */
    private final float[] stepStarts;
    /** Anzahl der Cues vor jedem Schritt, für laufende Cue-Ids. */
    private final int[] cueOffsets;
    /**
     * Endzeit jedes Cues; ein Callout endet früher, wenn ein späterer
     * Callout ihn ersetzt.
     */
    private final float[][] cueEnds;

    public Scene(String id, String icon, ItemMatch items, float viewRadius,
            CameraSpec camera, List<SceneStep> steps) {
        // Canonical form comes first, so "propwash:x" and "x" give the same id and keys.
        this.id = canonicalId(Objects.requireNonNull(id, "id"));
        this.icon = Objects.requireNonNull(icon, "icon");
        this.items = Objects.requireNonNull(items, "items");
        this.camera = Objects.requireNonNull(camera, "camera");
        this.steps = List.copyOf(steps);
        if (this.steps.isEmpty()) throw new IllegalArgumentException("Szene " + id + " ohne Schritte");
        // The negated comparison also rejects NaN; isFinite rejects infinity.
        if (!(viewRadius > 0) || !Float.isFinite(viewRadius))
            throw new IllegalArgumentException("Sichtradius muss > 0 sein");
        this.viewRadius = viewRadius;

        // Schritt-Namen sind Teil der Übersetzungsschlüssel — doppelte würden
        // sich denselben Text teilen
        Set<String> stepNames = new LinkedHashSet<>();
        for (SceneStep s : this.steps)
            if (!stepNames.add(s.name()))
                throw new IllegalArgumentException("Doppelter Schritt " + s.name() + " in " + id);

        // Prefix sums, one entry longer than the step list. Example: durations 20 and 40 with 2
        // and 3 cues give stepStarts {0, 20, 60} and cueOffsets {0, 2, 5}. The last entries are
        // the scene's duration and total cue count.
        this.stepStarts = new float[this.steps.size() + 1];
        this.cueOffsets = new int[this.steps.size() + 1];
        for (int i = 0; i < this.steps.size(); i++) {
            stepStarts[i + 1] = stepStarts[i] + this.steps.get(i).duration();
            cueOffsets[i + 1] = cueOffsets[i] + this.steps.get(i).cues().size();
        }
        this.cueEnds = cueEnds(this.steps, stepStarts);
    }

    /**
     * Endzeiten aller Cues in Szenenzeit. Ein Callout endet vorzeitig, sobald
     * ein später startender Callout ihn ersetzt (siehe {@link #supersedes}).
     */
    private static float[][] cueEnds(List<SceneStep> steps, float[] stepStarts) {
        float[][] ends = new float[steps.size()][];
        List<int[]> callouts = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            SceneStep step = steps.get(i);
            ends[i] = new float[step.cues().size()];
            for (int j = 0; j < step.cues().size(); j++) {
                TimedCue tc = step.cues().get(j);
                // Cue ends are relative to the step; adding the step start puts them in scene
                // time.
                ends[i][j] = stepStarts[i] + tc.end(step.duration());
                if (tc.cue() instanceof Cue.Callout) callouts.add(new int[] {i, j});
            }
        }
        // Every callout is checked against every other. A match only ever lowers the end and must
        // start before the current end, so the end settles on the earliest later-starting callout
        // that supersedes it.
        for (int[] older : callouts) {
            Cue.Callout callout = (Cue.Callout) steps.get(older[0]).cues().get(older[1]).cue();
            // Gleichzeitig startende Callouts ersetzen einander nicht
            float start = stepStarts[older[0]] + steps.get(older[0]).cues().get(older[1]).start();
            for (int[] newer : callouts) {
                Cue.Callout other = (Cue.Callout) steps.get(newer[0]).cues().get(newer[1]).cue();
                float otherStart = stepStarts[newer[0]] + steps.get(newer[0]).cues().get(newer[1]).start();
                if (otherStart > start && otherStart < ends[older[0]][older[1]]
                        && supersedes(other, callout))
                    ends[older[0]][older[1]] = otherStart;
            }
        }
        return ends;
    }

    /**
     * Ersetzt ein neuerer Callout einen älteren? Gleiche Seite, gleicher Akteur
     * und Anker näher als {@link #SAME_ANCHOR}.
     */
    public static boolean supersedes(Cue.Callout newer, Cue.Callout older) {
        // Objects.equals also treats two null actors as equal.
        if (newer.side() != older.side()
                || !Objects.equals(newer.anchor().actor(), older.anchor().actor()))
            return false;
        ScenePos a = newer.anchor().offset();
        ScenePos b = older.anchor().offset();
        float dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        // Squared distance avoids a square root; anchors exactly SAME_ANCHOR apart count as
        // different.
        return dx * dx + dy * dy + dz * dz < SAME_ANCHOR * SAME_ANCHOR;
    }

    /** Prüft die Id und entfernt den eingebauten Namensraum. */
    public static String canonicalId(String id) {
        if (id == null || !ID.matcher(id).matches())
            throw new IllegalArgumentException("Ungültige Szenen-Id: " + id);
        // "propwash:x" und "x" bezeichnen dieselbe Szene
        String builtin = BUILTIN_NAMESPACE + ":";
        // Only the built-in namespace is stripped; other namespaces stay in the id.
        return id.startsWith(builtin) ? id.substring(builtin.length()) : id;
    }

    public static String namespaceOf(String id) {
        String canonical = canonicalId(id);
        int colon = canonical.indexOf(':');
        return colon < 0 ? BUILTIN_NAMESPACE : canonical.substring(0, colon);
    }

    /**
     * Schlüsselpräfix einer Szene — der Namensraum voran, damit Szenen
     * verschiedener Mods sich nicht in die Quere kommen.
     */
    public static String keyPrefix(String id) {
        String canonical = canonicalId(id);
        int colon = canonical.indexOf(':');
        // Example: "x" gives "propwash.guide.scene.x.", and "foo:bar" gives
        // "foo.guide.scene.bar.".
        if (colon < 0) return KEY_PREFIX + canonical + '.';
        return canonical.substring(0, colon) + ".guide.scene."
                + canonical.substring(colon + 1) + '.';
    }

    public String id() { return id; }
    public String namespace() { return namespaceOf(id); }
    /**
     * After canonicalId, only ids outside the built-in namespace keep a colon.
     */
    public boolean builtin() { return id.indexOf(':') < 0; }
    public String keyPrefix() { return keyPrefix(id); }
    /** Item, das als Symbol der Szene dient. */
    public String icon() { return icon; }
    public ItemMatch items() { return items; }
    public float viewRadius() { return viewRadius; }
    public CameraSpec camera() { return camera; }
    public List<SceneStep> steps() { return steps; }

    public float duration() { return stepStarts[steps.size()]; }
    public int stepCount() { return steps.size(); }
    /**
     * Out-of-range steps are clamped, not rejected; stepStart(stepCount()) is the scene's end.
     */
    public float stepStart(int step) { return stepStarts[Math.clamp(step, 0, steps.size())]; }
    /**
     * Clamping to the last step makes stepEnd of any later index equal duration().
     */
    public float stepEnd(int step) { return stepStart(Math.clamp(step, 0, steps.size() - 1) + 1); }

    /** Wann der Cue endet, in Szenenzeit. */
    public float cueEnd(int step, int cue) { return cueEnds[step][cue]; }

    /** Laufende Id des Cues über alle Schritte. */
    public int cueId(int step, int cue) { return cueOffsets[step] + cue; }

    /** Der Schritt, in den diese Zeit fällt. */
    public int stepAt(float time) {
        // Scans backwards from the last step. Times before zero fall into step 0, and times past
        // the end fall into the last step. When steps have zero length, the later step wins.
        for (int i = steps.size() - 1; i > 0; i--)
            if (time >= stepStarts[i]) return i;
        return 0;
    }

    // Übersetzungsschlüssel

    /** Überschrift der Szene. */
    public String titleKey() { return keyPrefix() + "title"; }
    /** Kurztext der Szene. */
    public String descriptionKey() { return keyPrefix() + "description"; }
    /**
     * Step names are unique per scene, so these keys never collide between steps.
     */
    public String stepTitleKey(int step) { return keyPrefix() + "step." + steps.get(step).name() + ".title"; }
    public String stepTextKey(int step) { return keyPrefix() + "step." + steps.get(step).name() + ".text"; }

    /**
     * Alle Übersetzungsschlüssel der Szene, in fester Reihenfolge und ohne
     * Doppelte — Titel, Kurztext, dann jeder Schritt mit seinen Texttafeln
     * und Tastenhinweisen.
     */
    public List<String> translationKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(titleKey());
        keys.add(descriptionKey());
        for (int i = 0; i < steps.size(); i++) {
            keys.add(stepTitleKey(i));
            keys.add(stepTextKey(i));
            for (TimedCue tc : steps.get(i).cues()) {
                switch (tc.cue()) {
                    case Cue.Callout callout -> keys.add(callout.textKey());
                    case Cue.Keys hint -> keys.add(hint.textKey());
                    default -> {}
                }
            }
        }
        // distinct keeps the first occurrence, so the order stays fixed when steps reuse a callout
        // or hint name.
        return keys.stream().distinct().toList();
    }
}
