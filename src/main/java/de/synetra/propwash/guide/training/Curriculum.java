/*
 * Builds a fixed, five-chapter course once when the class loads, then indexes every lesson by id
 * in chapter-then-lesson order. Progress queries (unlocking, next lesson, star totals) read earned
 * stars through a caller-supplied StarSource and never change that state. A chapter opens once
 * each known prerequisite chapter has a star on every lesson. A lesson opens once its chapter is
 * open and the lesson before it in that chapter has a star. The public geometry helpers produce
 * ring layouts in local block units, which the lesson builders consume.
 */
package de.synetra.propwash.guide.training;

import de.synetra.propwash.trick.TrickType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Der gesamte Lerninhalt des Trainings: fuenf Kapitel mit ihren Lektionen in Reihenfolge —
 * Grundlagen, Bewegung, Racing, Freestyle, dann Fortgeschritten. Reine Kursdaten
 * ({@link Lesson}/{@link Zone}/{@link Pad}/{@link Ring}/{@link Marker}/{@link Pylon}); alle
 * Koordinaten und Laengen sind lokale Block-Einheiten, die ein {@link Course} in die Welt setzt.
 */
public final class Curriculum {

    /** Kapitel-id der Grundlagen. */
    public static final String BASICS = "basics";

    /** Kapitel-id der Bewegung. */
    public static final String FORWARD = "forward";

    /** Kapitel-id des Racing. */
    public static final String RACING = "racing";

    /** Kapitel-id des Freestyle. */
    public static final String FREESTYLE = "freestyle";

    /** Kapitel-id der Fortgeschrittenen. */
    public static final String ADVANCED = "advanced";

    /**
     * Icon identifier strings; each chapter passes the same one to itself and to all of its
     * lessons.
     */
    public static final String ICON_REMOTE = "propwash:remote";

    public static final String ICON_DRONE = "propwash:drone";

    public static final String ICON_GATE = "propwash:gate_medium";

    public static final String ICON_GOGGLES = "propwash:goggles_analog";

    public static final String ICON_COURSE = "propwash:course_tool";

    /** Standard-Ringgroesse. */
    public static final double RING = 3.5;

    /** Groessere Torgroesse. */
    public static final double GATE = 4.0;

    /** Kleine Ringgroesse fuer Praezisionsfluege. */
    public static final double SMALL_RING = 2.2;

    /** Standard-Flughoehe in Bloecken. */
    public static final double CRUISE_HEIGHT = 3.0;

    /**
     * Static fields initialise in textual order, so CHAPTERS must stay above LESSONS:
     * index(CHAPTERS) would otherwise receive null and fail.
     */
    private static final List<Chapter> CHAPTERS = build();

    /**
     * A lesson id repeated anywhere in the course makes index throw here, which aborts class
     * initialisation instead of letting one lesson silently shadow another.
     */
    private static final Map<String, Lesson> LESSONS = index(CHAPTERS);

    private Curriculum() {
    }

    // Abfragen
    /** Die Kapitel in Reihenfolge. */
    public static List<Chapter> chapters() {
        // The list comes from List.of in build, so callers cannot modify the course.
        return CHAPTERS;
    }

    /** Alle Lektionen in Kapitel- und Lektionsreihenfolge. */
    public static List<Lesson> lessons() {
        // Returns a fresh copy on every call; next and nextOpen search it with indexOf, so their
        // cost is linear in the twenty lessons.
        return List.copyOf(LESSONS.values());
    }

    /** Ein Kapitel nach {@linkplain Chapter#id() id}, oder {@code null}. */
    public static @Nullable Chapter chapter(String id) {
        // Linear scan over the five chapters; a null or unknown id matches none and falls through
        // to null.
        for (var ch : CHAPTERS) {
            if (ch.id().equals(id)) {
                return ch;
            }
        }
        return null;
    }

    /** Eine Lektion nach {@linkplain Lesson#id() id}, oder {@code null} bei unbekannt. */
    public static @Nullable Lesson lesson(String id) {
        // Guards against a null id before the map lookup.
        return (id == null) ? null : LESSONS.get(id);
    }

    /** Anzeigenummer des Kapitels ({@code 0} bei unbekannt). */
    public static int chapterNumber(String chapterId) {
        var ch = chapter(chapterId);
        // Display numbers start at 1, so 0 can never be mistaken for a real chapter.
        return (ch == null) ? 0 : ch.number();
    }

    /** Die direkt folgende Lektion hinter {@code lesson}, oder {@code null} am Kurs-Ende. */
    public static @Nullable Lesson next(Lesson lesson) {
        var all = lessons();
        // A lesson not in the course gives -1 and therefore null. Order crosses chapter boundaries
        // and ignores unlocking: after "yaw", the last basics lesson, comes "straight".
        int index = all.indexOf(lesson);
        return ((index >= 0) && (index + 1 < all.size())) ? all.get(index + 1) : null;
    }

    /**
     * Die naechste freigespielte Lektion hinter {@code lesson} mit weniger als drei Sternen,
     * oder {@code null}.
     */
    public static @Nullable Lesson nextOpen(Lesson lesson, StarSource progress) {
        var all = lessons();
        // A lesson not in the course gives indexOf -1, so the scan starts at index 0 and checks
        // the whole course.
        for (int i = all.indexOf(lesson) + 1; i < all.size(); i++) {
            var candidate = all.get(i);
            // Both conditions are required: the candidate must be reachable, and fewer than three
            // stars means it can still be improved.
            if (unlocked(candidate, progress) && (progress.stars(candidate.id()) < 3)) {
                return candidate;
            }
        }
        return null;
    }

    /** Ob jede Lektion des Kapitels abgeschlossen ist (≥ 1 Stern). */
    public static boolean chapterComplete(Chapter chapter, StarSource progress) {
        for (var lesson : chapter.lessons()) {
            // Zero or negative counts both mean "not done". A chapter with no lessons counts as
            // complete.
            if (progress.stars(lesson.id()) <= 0) {
                return false;
            }
        }
        return true;
    }

    /** Ob ein Kapitel freigespielt ist—alle bekannten Voraussetzungen abgeschlossen. */
    public static boolean chapterUnlocked(Chapter chapter, StarSource progress) {
        // Advanced, for example, lists both racing and freestyle, so every lesson of both needs a
        // star. Racing and freestyle each need only forward and can be done in either order.
        for (String req : chapter.requires()) {
            var needed = chapter(req);
            // A prerequisite id that names no chapter is skipped rather than blocking the chapter.
            if ((needed != null) && !chapterComplete(needed, progress)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ob {@code lesson} freigespielt ist—ihr Kapitel ist freigespielt, und die vorige Lektion im
     * Kapitel hat mindestens einen Stern.
     */
    public static boolean unlocked(Lesson lesson, StarSource progress) {
        var chapter = chapter(lesson.chapter());
        // A lesson whose chapter id is unknown stays locked.
        if ((chapter == null) || !chapterUnlocked(chapter, progress)) {
            return false;
        }
        int index = chapter.lessons().indexOf(lesson);
        // Index 0 (first lesson) opens with its chapter. So does -1, a lesson absent from its
        // chapter's list. Otherwise the predecessor needs a star: "hover" at index 1 needs a star
        // on "arm".
        return (index <= 0) || (progress.stars(chapter.lessons().get(index - 1).id()) > 0);
    }

    /** Summe der verdienten Sterne im Kapitel (je Lektion auf 0..3 begrenzt). */
    public static int chapterStars(Chapter chapter, StarSource progress) {
        int total = 0;
        for (var lesson : chapter.lessons()) {
            // Each lesson contributes 0 to 3: a reported 5 counts as 3, and -1 counts as 0.
            total += Math.clamp(progress.stars(lesson.id()), 0, 3);
        }
        return total;
    }

    /** Summe der verdienten Sterne des ganzen Lehrgangs. */
    public static int totalStars(StarSource progress) {
        int total = 0;
        for (var ch : CHAPTERS) {
            total += chapterStars(ch, progress);
        }
        return total;
    }

    /** Maximal erreichbare Sterne im Lehrgang (3 pro Lektion). */
    public static int maxStars() {
        // Duplicate ids are rejected when the index is built, so this equals the sum of each
        // chapter's maxStars: 20 lessons times 3 gives 60.
        return LESSONS.size() * 3;
    }

    /**
     * Die erste freigespielte Lektion ohne Stern; sind alle freigespielten Lektionen bestanden,
     * die letzte freigespielte, sonst {@code null}.
     */
    public static @Nullable Lesson firstOpen(StarSource progress) {
        Lesson fallback = null;
        // Walks lessons in course order; the first unlocked lesson without a star wins.
        for (var lesson : LESSONS.values()) {
            if (!unlocked(lesson, progress)) {
                continue;
            }
            if (progress.stars(lesson.id()) <= 0) {
                return lesson;
            }
            // Remembers the latest unlocked lesson that already has a star, returned only if no
            // starless one is found. "arm" needs no prerequisites, so with this data at least one
            // lesson is always unlocked and the result is not null.
            fallback = lesson;
        }
        return fallback;
    }

    /** Sterne-Abfrage, gegen die {@link #chapterUnlocked}/{@link #unlocked} bewerten. */
    @FunctionalInterface
    public interface StarSource {

        /** Verdiente Sterne für {@code lessonId}. */
        int stars(String lessonId);
    }

    // Erbauer
    private static Map<String, Lesson> index(List<Chapter> chapters) {
        var map = new LinkedHashMap<String, Lesson>();
        for (var ch : chapters) {
            for (var lesson : ch.lessons()) {
                // put returns the earlier value for a repeated key; non-null therefore means a
                // duplicate id.
                if (map.put(lesson.id(), lesson) != null) {
                    throw new IllegalStateException("Doppelte Lektion: " + lesson.id());
                }
            }
        }
        // The LinkedHashMap preserves insertion order, which lessons(), next and firstOpen rely on
        // for course order.
        return map;
    }

    private static List<Chapter> build() {
        // The numbers 1 to 5 follow list order, and the requires lists form the unlock chain
        // basics, forward, then racing and freestyle, then advanced.
        return List.of(
                new Chapter(BASICS, 1, ICON_REMOTE, List.of(), basics()),
                new Chapter(FORWARD, 2, ICON_DRONE, List.of(BASICS), forward()),
                new Chapter(RACING, 3, ICON_GATE, List.of(FORWARD), racing()),
                new Chapter(FREESTYLE, 4, ICON_GOGGLES, List.of(FORWARD), freestyle()),
                new Chapter(ADVANCED, 5, ICON_COURSE, List.of(RACING, FREESTYLE), advanced()));
    }

    // Kapitel 1 - Grundlagen
    private static List<Lesson> basics() {
        var list = new ArrayList<Lesson>();

        // Across every chapter, the numeric builder argument runs 1, 2, 3, ... in the order the
        // lessons are added.
        list.add(Lesson.builder("arm", BASICS, 1, ICON_REMOTE)
                .arm(2)
                .limit(60)
                .stars(StarRule.time(5, 10))
                .build());

        list.add(Lesson.builder("hover", BASICS, 2, ICON_REMOTE)
                .zone(Zone.hover(0, CRUISE_HEIGHT, 0, 1.5, 1.5, 1.5))
                .hover(0, 6)
                .limit(90)
                .stars(StarRule.time(9, 15))
                .build());

        list.add(Lesson.builder("land", BASICS, 3, ICON_REMOTE)
                .pad(0, 10, 1.5)
                .land(1)
                .limit(60)
                .stars(StarRule.padDistance(0.4, 0.8))
                .build());

        // Four markers are added, and the heading step refers to them by index 0 to 3 in the order
        // they are added.
        list.add(Lesson.builder("yaw", BASICS, 4, ICON_REMOTE)
                .zone(Zone.hover(0, CRUISE_HEIGHT, 0, 2, 1.5, 2))
                .marker(8, 0, 5).marker(0, -8, 5).marker(-8, 0, 5).marker(0, 8, 5)
                .heading(0, List.of(0, 1, 2, 3), 1, 12)
                .limit(120)
                .stars(StarRule.time(12, 20))
                .build());

        return list;
    }

    // Kapitel 2 - Bewegung
    private static List<Lesson> forward() {
        var list = new ArrayList<Lesson>();

        // One height value covers every ring, so this gives five rings at z 8, 16, 24, 32, 40, all
        // at height 2.5.
        list.add(Lesson.builder("straight", FORWARD, 1, ICON_DRONE)
                .rings(line(5, 8, 8, new double[]{2.5}, RING))
                .rings(0, 5, false)
                .limit(60)
                .stars(StarRule.time(6.5, 10))
                .build());

        // Each ring takes its own height: 2.5, 5, 2.5, 6, 3 at z 8, 18, 28, 38, 48.
        list.add(Lesson.builder("altitude", FORWARD, 2, ICON_DRONE)
                .rings(line(5, 8, 10, new double[]{2.5, 5, 2.5, 6, 3}, RING))
                .rings(0, 5, false)
                .limit(75)
                .stars(StarRule.time(8.5, 13))
                .build());

        // Five rings at 0°, 45°, 90°, 135°, 180°: the first at (0, 8) with heading 0, the middle
        // at (10, 18) with heading 90, the last at (20, 8) with heading 180.
        var turn = new ArrayList<>(arc(10, 8, 10, 0, 180, 5, CRUISE_HEIGHT, RING));
        // A sixth ring, 10 blocks further toward -z and facing the same 180° heading as the arc's
        // last ring.
        turn.add(Ring.standing(20, CRUISE_HEIGHT, -2, 180, RING));
        list.add(Lesson.builder("turns", FORWARD, 3, ICON_DRONE)
                .rings(turn)
                .rings(0, turn.size(), false)
                .limit(75)
                .stars(StarRule.time(8.5, 12.5))
                .build());

        // Seven rings around the crossing at z 18; the curve spans z 6 to 30 and x -8 to 8.
        var eight = figureEight(18, 12, 16, CRUISE_HEIGHT, RING);
        list.add(Lesson.builder("figure_eight", FORWARD, 4, ICON_DRONE)
                .rings(eight)
                .pylon(0, 25, 6).pylon(0, 11, 6)
                .rings(0, eight.size(), false)
                .limit(90)
                .stars(StarRule.time(18, 28))
                .build());

        return list;
    }

    // Kapitel 3 - Racing
    private static List<Lesson> racing() {
        var list = new ArrayList<Lesson>();

        // Shared ring height for all three racing lessons.
        double gateHeight = 2.2;

        list.add(Lesson.builder("gate_line", RACING, 1, ICON_GATE)
                .rings(line(6, 8, 10, new double[]{gateHeight}, GATE))
                .rings(0, 6, false)
                .limit(60)
                .stars(StarRule.time(8, 11.5))
                .build());

        var slalom = new ArrayList<Ring>();
        for (int i = 0; i < 6; i++) {
            // x alternates -3, 3, -3, ... for even and odd i while z advances 8, 18, ... 58, so
            // consecutive gates are offset to either side.
            slalom.add(Ring.standing((i % 2 == 0) ? -3 : 3, gateHeight, 8 + 10.0 * i, 0, GATE));
        }
        list.add(Lesson.builder("slalom", RACING, 2, ICON_GATE)
                .rings(slalom)
                .rings(0, slalom.size(), false)
                .limit(60)
                .stars(StarRule.time(11, 17))
                .build());

        // Six gates form a closed loop: up x 4 facing 0°, across at z 44 facing 90°, back down x
        // 24 facing 180°, and home at z 0 facing 270°. The loop lets the sequence run for two
        // laps.
        var short_ = List.of(
                Ring.standing(4, gateHeight, 12, 0, GATE),
                Ring.standing(4, gateHeight, 30, 0, GATE),
                Ring.standing(14, gateHeight, 44, 90, GATE),
                Ring.standing(24, gateHeight, 30, 180, GATE),
                Ring.standing(24, gateHeight, 12, 180, GATE),
                Ring.standing(14, gateHeight, 0, 270, GATE));
        list.add(Lesson.builder("short_course", RACING, 3, ICON_GATE)
                .rings(short_)
                .laps(0, short_.size(), 2)
                .limit(150)
                .stars(StarRule.time(28, 42))
                .build());

        return list;
    }

    // Kapitel 4 - Freestyle
    private static List<Lesson> freestyle() {
        var list = new ArrayList<Lesson>();

        Set<TrickType> flips = TrickType.withVariants(TrickType.FLIP);
        Set<TrickType> rolls = TrickType.withVariants(TrickType.ROLL);

        list.add(Lesson.builder("flip", FREESTYLE, 1, ICON_GOGGLES)
                .zone(Zone.trick(0, 8, 6, 4, 18))
                .tricks(flips, 1, 0)
                .limit(60)
                .stars(StarRule.time(6.5, 12))
                .build());
        list.add(Lesson.builder("roll", FREESTYLE, 2, ICON_GOGGLES)
                .zone(Zone.trick(0, 8, 6, 4, 18))
                .tricks(rolls, 1, 0)
                .limit(60)
                .stars(StarRule.time(6.5, 12))
                .build());

        // Power loop, split-S and combo use the identical zone, built with the Zone constructor
        // and TRICK kind rather than Zone.trick.
        list.add(Lesson.builder("power_loop", FREESTYLE, 3, ICON_GOGGLES)
                .zone(new Zone(-6, 4, 2, 6, 22, 30, Zone.Kind.TRICK))
                .tricks(TrickType.withVariants(TrickType.POWER_LOOP), 1, 0)
                .limit(90)
                .stars(StarRule.time(11, 18))
                .build());
        list.add(Lesson.builder("split_s", FREESTYLE, 4, ICON_GOGGLES)
                .zone(new Zone(-6, 4, 2, 6, 22, 30, Zone.Kind.TRICK))
                .tricks(TrickType.withVariants(TrickType.SPLIT_S), 1, 0)
                .limit(90)
                .stars(StarRule.time(10, 16))
                .build());

        list.add(Lesson.builder("combo", FREESTYLE, 5, ICON_GOGGLES)
                .zone(new Zone(-6, 4, 2, 6, 22, 30, Zone.Kind.TRICK))
                .combo(3, 0)
                .limit(90)
                .stars(StarRule.time(11, 18))
                .build());

        return list;
    }

    // Kapitel 5 - Fortgeschritten
    private static List<Lesson> advanced() {
        var list = new ArrayList<Lesson>();

        // A flat ring at height 8 sits between two standing rings at heights 3 and 2.5; Course
        // places flat rings with the FLOOR_FLAT mount.
        var dive = List.of(
                Ring.standing(0, 3, 8, 0, RING),
                Ring.flat(0, 8, 20, 0, GATE),
                Ring.standing(0, 2.5, 32, 0, RING));
        list.add(Lesson.builder("dive_gate", ADVANCED, 1, ICON_COURSE)
                .rings(dive)
                .rings(0, dive.size(), false)
                .limit(75)
                .stars(StarRule.time(8.5, 12))
                .build());

        // Small rings with headings of ±25° and -15°. This is the only lesson here that passes
        // true to rings.
        var precision = List.of(
                Ring.standing(0, 2.5, 8, 0, SMALL_RING),
                Ring.standing(2.5, 3, 15, 25, SMALL_RING),
                Ring.standing(4, 3.5, 22, 0, SMALL_RING),
                Ring.standing(1.5, 3, 29, -25, SMALL_RING),
                Ring.standing(-1.5, 2.5, 36, -15, SMALL_RING),
                Ring.standing(-2, 2.5, 43, 0, SMALL_RING));
        list.add(Lesson.builder("precision", ADVANCED, 2, ICON_COURSE)
                .rings(precision)
                .rings(0, precision.size(), true)
                .limit(60)
                .stars(StarRule.time(8.5, 12))
                .build());

        var low = new ArrayList<Ring>();
        for (int i = 0; i < 5; i++) {
            // Built with the full Ring constructor rather than a helper: five rings at y 1, z 8 to
            // 40 in steps of 8.
            low.add(new Ring(0, 1, 8 + 8.0 * i, 0, 3, 1.6, false));
        }
        list.add(Lesson.builder("low_flight", ADVANCED, 3, ICON_COURSE)
                .rings(low)
                .rings(0, low.size(), false)
                .limit(60)
                .stars(StarRule.time(6.5, 10))
                .build());

        var exam = List.of(
                Ring.standing(0, 3, 10, 0, RING),
                Ring.standing(0, 4.5, 20, 0, RING),
                Ring.flat(0, 6, 46, 0, GATE));
        // The steps are listed in this order: rings 0 and 1, the tricks, ring 2 (flat, at z 46),
        // then landing on the pad at z 56.
        list.add(Lesson.builder("final_exam", ADVANCED, 4, ICON_COURSE)
                .rings(exam)
                .zone(new Zone(-6, 6, 26, 6, 18, 38, Zone.Kind.TRICK))
                .pad(0, 56, 1.5)
                .rings(0, 2, false)
                .tricks(TrickType.withVariants(TrickType.FLIP, TrickType.ROLL), 1, 0)
                .rings(2, 3, false)
                .land(1)
                .limit(120)
                .stars(StarRule.time(21, 28))
                .build());

        return list;
    }

    // Geometriehilfen
    /**
     * {@code count} stehende Ringe auf der Z-Achse ab {@code firstZ} im Abstand {@code spacing};
     * die letzte Hoehe aus {@code heights} gilt fuer alle weiteren Ringe.
     */
    public static List<Ring> line(int count, double firstZ, double spacing, double[] heights, double size) {
        var rings = new ArrayList<Ring>();
        for (int i = 0; i < count; i++) {
            // The height index is clamped to the last entry, so an empty heights array gives index
            // -1 and throws.
            rings.add(Ring.standing(0, heights[Math.min(i, heights.length - 1)], firstZ + spacing * i, 0, size));
        }
        return rings;
    }

    /**
     * {@code count} stehende Ringe auf einem Kreisbogen um ({@code centreX}, {@code centreZ})
     * von {@code fromDeg} bis {@code toDeg}, jeder mit dem Bogenwinkel als Ausrichtung.
     */
    public static List<Ring> arc(
            double centreX, double centreZ, double radius, double fromDeg, double toDeg,
            int count, double height, double size) {
        var rings = new ArrayList<Ring>();
        for (int i = 0; i < count; i++) {
            // Dividing by max(1, count - 1) keeps count 1 from dividing by zero; that single ring
            // sits at fromDeg. With count 5 from 0 to 180, the step is 45°.
            double deg = fromDeg + (toDeg - fromDeg) * i / Math.max(1, count - 1);
            double rad = Math.toRadians(deg);
            // At 0° a ring sits radius blocks toward -x from the centre; at 90° it sits radius
            // toward +z.
            rings.add(Ring.standing(
                    centreX - radius * Math.cos(rad),
                    height,
                    centreZ + radius * Math.sin(rad),
                    deg,
                    size));
        }
        return rings;
    }

    /** Stehende Ringe entlang einer Acht um {@code centreZ}, jeweils tangential zur Kurve ausgerichtet. */
    public static List<Ring> figureEight(
            double centreZ, double lengthHalf, double width, double height, double size) {
        var rings = new ArrayList<Ring>();
        // Kurvenparameter der Ringe in Vielfachen von pi.
        double[] points = {0.25, 0.5, 0.75, 1.25, 1.5, 1.75, 2.25};
        for (double p : points) {
            double t = Math.PI * p;
            // x swings through ±width/2 twice per circuit, while z swings through ±lengthHalf
            // once.
            double x = width * 0.5 * Math.sin(2 * t);
            double z = centreZ + lengthHalf * Math.sin(t);
            // Tangente der Kurve bestimmt die Ausrichtung des Rings.
            double dx = width * Math.cos(2 * t);
            double dz = lengthHalf * Math.cos(t);
            // atan2(dx, dz) measures the heading from +z toward +x, matching the convention of the
            // other lessons, where 0 faces +z.
            double heading = Math.toDegrees(Math.atan2(dx, dz));
            rings.add(Ring.standing(x, height, z, heading, size));
        }
        return rings;
    }
}
