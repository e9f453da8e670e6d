/*
 * Keeps the client's copy of the synced courses and a per-course cache of gate geometry. apply
 * merges a sync payload by optionally wiping first, then upserting courses, then removing ids;
 * like clear, it then empties the geometry cache and bumps version. geometry computes a course's
 * gates on first request and reuses them until the next change.
 */
package de.synetra.propwash.race.client;

import de.synetra.propwash.race.CourseData;
import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.RacePayloads;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/** Client mirror of the server's synced courses; geometry is materialised lazily and cached. */
public final class ClientCourses {
    /**
     * A TreeMap, so all() iterates courses in ascending id order.
     */
    private static final Map<Integer, CourseData> COURSES = new TreeMap<>();
    private static final Map<Integer, List<GateGeometry>> GEOMETRY = new HashMap<>();
    private static int version;

    private ClientCourses() {
    }

    static void apply(RacePayloads.CourseSyncS2C payload) {
        if (payload.replaceAll()) COURSES.clear();
        for (CourseData course : payload.courses()) COURSES.put(course.id(), course);
        // Removals run after the upserts, so an id that appears in both lists ends up removed.
        for (int id : payload.removed()) COURSES.remove(id);
        // The whole geometry cache is dropped, because any synced course may have new gates.
        GEOMETRY.clear();
        version++;
    }

    /** Drops the whole mirror. */
    static void clear() {
        COURSES.clear();
        GEOMETRY.clear();
        version++;
    }

    public static @Nullable CourseData get(int id) {
        return COURSES.get(id);
    }

    public static Collection<CourseData> all() {
        return COURSES.values();
    }

    public static List<GateGeometry> geometry(CourseData course) {
        // Cached by id alone, so the first CourseData seen for an id supplies the gates until the
        // next apply or clear.
        return GEOMETRY.computeIfAbsent(course.id(), id -> course.geometry());
    }

    /** Bumped on every change; lets listeners know to refresh cached views. */
    public static int version() {
        return version;
    }
}
