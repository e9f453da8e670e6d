/*
 * Keeps per-lesson training results keyed by lesson id and serves as the curriculum's star source.
 * attempt() counts starts, and complete() merges a passed run into the lesson's record. Stars
 * never drop, and best time, metric and splits are kept per scale key. complete() also reports
 * whether the run finished a chapter by asking Curriculum before and after the update. Because the
 * fields are public and may be null after loading, the readers tolerate null maps, and sanitize()
 * repairs them.
 */
package de.synetra.propwash.guide.training;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Trainingsfortschritt je Lektion, geführt unter der Lektions-ID.
 */
public final class TrainingProgress implements Curriculum.StarSource {

    /** Lektions-ID → Ertrag. */
    public Map<String, LessonRecord> lessons = new LinkedHashMap<>();

    public static final class LessonRecord {
        /** Beste erreichte Sternezahl; Sterne gehen nicht verloren. */
        public int stars;

        public int attempts;
        public int completions;

        /** Bestwerte je Maßstab-Schlüssel. */
        public Map<String, Best> bests = new LinkedHashMap<>();

        /**
         * Returns null both when the map itself is null and when no entry exists for the scale
         * key.
         */
        public @Nullable Best best(String scaleKey) {
            return bests == null ? null : bests.get(scaleKey);
        }
    }

    /** Bestwerte auf einem Maßstab. */
    public static final class Best {

        /** Bestzeit in Sekunden, -1 wenn keine. */
        public double time = -1.0;

        /** Bester Messwert, -1 wenn keiner. */
        public double metric = -1.0;

        /** Zwischenzeiten der Bestzeit. */
        public double[] splits = new double[0];

        public Best() {
        }

        public Best(double time, double metric, double[] splits) {
            this.time = time;
            this.metric = metric;
            // A null splits array becomes empty, and any other array is cloned, so later changes
            // by the caller do not reach the stored best.
            this.splits = splits == null ? new double[0] : splits.clone();
        }
    }

    /**
     * Ergebnis eines verbuchten Laufs: neue Sterne, neue Bestzeit, abgeschlossenes Kapitel.
     */
    public record Outcome(
            int previousStars,
            int stars,
            boolean moreStars,
            boolean bestTime,
            double previousTime,
            boolean chapterDone
    ) {
    }

    /* Curriculum.StarSource */

    @Override
    public int stars(String lessonId) {
        LessonRecord record = lessons == null ? null : lessons.get(lessonId);
        // Clamping protects against stored out-of-range values, so a stored 7 reports 3 and a
        // stored -2 reports 0.
        return record == null ? 0 : Math.clamp(record.stars, 0, 3);
    }

    public @Nullable LessonRecord get(String lessonId) {
        return lessons == null ? null : lessons.get(lessonId);
    }

    public LessonRecord record(String lessonId) {
        if (lessons == null) lessons = new LinkedHashMap<>();
        // Unlike get(), this inserts an empty record on first access, so even a read through
        // record() grows the map.
        return lessons.computeIfAbsent(lessonId, key -> new LessonRecord());
    }

    /** Bestwerte einer Lektion auf einem Maßstab. */
    public @Nullable Best best(String lessonId, TrainingScale scale) {
        LessonRecord record = get(lessonId);
        return record == null ? null : record.best(scale.key());
    }

    /**
     * Kopie der Zwischenzeiten der Bestzeit dieses Maßstabs; leer, wenn es keine gibt.
     */
    public double[] referenceSplits(String lessonId, TrainingScale scale) {
        Best best = best(lessonId, scale);
        // Returns a clone so callers cannot alter the stored best splits.
        return best == null || best.splits == null ? new double[0] : best.splits.clone();
    }

    /* Läufe */

    public void attempt(String lessonId) {
        record(lessonId).attempts++;
    }

    /** Verbucht einen bestandenen Lauf. */
    public Outcome complete(Lesson lesson, TrainingScale scale, LessonRun.Result result) {
        Chapter chapter = Curriculum.chapter(lesson.chapter());
        // The chapter state must be taken before the record changes; otherwise chapterDone below
        // could not detect the transition.
        boolean chapterDoneBefore = chapter != null && Curriculum.chapterComplete(chapter, this);

        LessonRecord record = record(lesson.id());
        int previous = Math.clamp(record.stars, 0, 3);
        record.completions++;
        // A passed run counts at least one star, and taking the maximum keeps earlier stars:
        // previous 3 with a result of 2 stays 3.
        record.stars = Math.max(previous, Math.clamp(result.stars(), 1, 3));

        if (record.bests == null) record.bests = new LinkedHashMap<>();
        Best best = record.bests.get(scale.key());
        double previousTime = best == null ? -1.0 : best.time;
        // Nur Läufe ohne Hilfe zählen als Bestwert.
        boolean bestTime = !result.assisted()
                && (best == null || best.time < 0 || result.time() < best.time);
        // A missing best or a negative stored time makes any unassisted run the new best. The new
        // Best keeps the lower of the old and new metric.
        if (bestTime) {
            double metric = best != null && best.metric >= 0
                    ? Math.min(best.metric, result.metric()) : result.metric();
            record.bests.put(scale.key(), new Best(result.time(), metric, result.splits()));
        } else if (best != null && !result.assisted() && result.metric() < best.metric) {
            // A slower unassisted run can still lower the stored metric on its own, for example by
            // landing closer to the pad.
            best.metric = result.metric();
        }

        boolean chapterDone = chapter != null && Curriculum.chapterComplete(chapter, this);
        // bestTime is reported only when an earlier time existed, so a first completion is not
        // announced as a record.
        return new Outcome(
                previous,
                record.stars,
                record.stars > previous,
                bestTime && previousTime >= 0.0,
                previousTime,
                chapterDone && !chapterDoneBefore
        );
    }

    /** Repariert geladene oder von Hand bearbeitete Daten. */
    public void sanitize() {
        if (lessons == null) {
            lessons = new LinkedHashMap<>();
            return;
        }
        // Null keys and records are removed first so the loop below never dereferences them.
        lessons.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
        for (LessonRecord record : lessons.values()) {
            record.stars = Math.clamp(record.stars, 0, 3);
            record.attempts = Math.max(0, record.attempts);
            record.completions = Math.max(0, record.completions);
            if (record.bests == null) record.bests = new LinkedHashMap<>();
            // Bests with a non-finite or negative time are dropped, so every remaining best has a
            // usable time.
            record.bests.entrySet().removeIf(entry -> entry.getKey() == null
                    || entry.getValue() == null
                    || !Double.isFinite(entry.getValue().time) || entry.getValue().time < 0);
            for (Best best : record.bests.values()) {
                if (best.splits == null) best.splits = new double[0];
                // An invalid metric falls back to the best time.
                if (!Double.isFinite(best.metric) || best.metric < 0) best.metric = best.time;
            }
        }
    }
}
