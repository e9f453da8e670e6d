package de.synetra.propwash.race.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.race.CourseData;
import de.synetra.propwash.race.GhostCodec;
import de.synetra.propwash.race.GhostTrack;
import de.synetra.propwash.race.RacePayloads;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The ghosts this client can race: the own personal best, an optional assisted personal best and
 * the course record, for one course and frame at a time.
 *
 * <p>Ghosts from a different layout than the current one are never used, so splits are always
 * comparable.
 *
 * <p>The record ghost is only requested from the server while the record ghost option is enabled.
 */
public final class GhostLibrary {
    /** Minimum interval between record requests, in nanoseconds (20 seconds). */
    private static final long REQUEST_INTERVAL_NANOS = 20_000_000_000L;

    /**
     * The course, frame and layout the held ghosts belong to; reset by clear.
     */
    private int courseId;
    private String frame = "";
    private int layout;

    private @Nullable GhostTrack personal;
    private long[] personalSplits = {};
    private @Nullable GhostTrack assistedPersonal;
    private long[] assistedSplits = {};
    private boolean assistedReference;
    private @Nullable GhostTrack record;
    private long[] recordSplits = {};
    private String recordHolder = "";
    private int recordRevision;
    /**
     * Long.MIN_VALUE marks "never requested". It is tested explicitly because now - Long.MIN_VALUE
     * can overflow and pass as "too soon".
     */
    private long lastRequest = Long.MIN_VALUE;

    private int version;
    private boolean persist = true;
    /**
     * Compared by reference in ensure, to skip repeat calls with the same course object.
     */
    private @Nullable CourseData ensured;

    /** Resets everything. */
    public void clear() {
        ensured = null;
        courseId = 0;
        frame = "";
        layout = 0;
        personal = null;
        personalSplits = new long[0];
        assistedPersonal = null;
        assistedSplits = new long[0];
        assistedReference = false;
        clearRecord();
        // Bumped even when nothing was held.
        version++;
    }

    private void clearRecord() {
        record = null;
        recordSplits = new long[0];
        recordHolder = "";
        recordRevision = 0;
        // Reset so the first request after a switch is not throttled.
        lastRequest = Long.MIN_VALUE;
    }

    /**
     * @param persist false keeps ghosts in memory only, without loading or saving them.
     */
    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    /** Bumped by every change; the owner rebuilds its derived lines when it sees that. */
    public int version() {
        return version;
    }

    public int courseId() {
        return courseId;
    }

    public String frame() {
        return frame;
    }

    public @Nullable GhostTrack personal() {
        return personal;
    }

    public @Nullable GhostTrack record() {
        return record;
    }

    public String recordHolder() {
        return recordHolder;
    }

    public long personalLapNanos() {
        return personal == null ? -1 : personal.lapNanos();
    }

    public @Nullable GhostTrack assistedPersonal() {
        return assistedPersonal;
    }

    public long assistedLapNanos() {
        return assistedPersonal == null ? -1 : assistedPersonal.lapNanos();
    }

    /** True while the assisted personal best is selected as the reference. */
    public boolean assistedReference() {
        return assistedReference;
    }

    public boolean showsAssisted() {
        return assistedReference && assistedPersonal != null;
    }

    public @Nullable GhostTrack shownPersonal() {
        return showsAssisted() ? assistedPersonal : personal;
    }

    public void useAssisted(boolean assisted) {
        if (assistedReference != assisted) {
            assistedReference = assisted;
            version++;
        }
    }

    public long recordLapNanos() {
        return record == null ? -1 : record.lapNanos();
    }

    /**
     * Loads the persisted personal ghosts and requests the record ghost whenever the course, frame
     * or layout actually changed.
     */
    public void ensure(Minecraft minecraft, CourseData course, String frame) {
        // Fast path: same course object and frame. A new CourseData for the same course falls
        // through to the id and layout check.
        if (course == ensured && Objects.equals(frame, this.frame)) {
            return;
        }
        // Remembered before the content check, so the next call with this object returns at once.
        ensured = course;
        int layout = course.layoutHash();
        // Same course, frame and layout: the loaded ghosts stay.
        if (course.id() == courseId && Objects.equals(frame, this.frame) && layout == this.layout) {
            return;
        }
        courseId = course.id();
        this.frame = frame;
        this.layout = layout;
        // The record belongs to the old course or layout and is dropped before the new request.
        clearRecord();
        GhostTrack loaded = persist ? GhostStore.load(minecraft, course.id(), frame) : null;
        GhostTrack assisted = persist ? GhostStore.load(minecraft, course.id(), frame, true) : null;
        // Stored ghosts from another layout are discarded; their splits would not line up.
        setAssisted(assisted != null && assisted.layout() == layout ? assisted : null, course);
        setPersonal(loaded != null && loaded.layout() == layout ? loaded : null, course);
        // Forced, so the throttle cannot delay the record for a new course.
        requestRecord(course, true);
    }

    private void setAssisted(@Nullable GhostTrack track, CourseData course) {
        assistedPersonal = track;
        // Splits are computed once here against the course geometry and reused by referenceSplits.
        assistedSplits = track == null ? new long[0] : track.splits(ClientCourses.geometry(course));
        version++;
    }

    private void setPersonal(@Nullable GhostTrack track, CourseData course) {
        personal = track;
        personalSplits = track == null ? new long[0] : track.splits(ClientCourses.geometry(course));
        version++;
    }

    /**
     * Offers a finished lap as a new personal ghost if it beats the current one and fits this course
     * and layout; persists it when persisting is enabled. Returns whether it was accepted.
     */
    public boolean offerLap(Minecraft minecraft, CourseData course, GhostTrack track, boolean assisted) {
        return offerLap(minecraft, course, track, assisted, false);
    }

    /**
     * Assisted laps only improve the assisted personal best, and only when {@code saveAssisted} is
     * set; the unassisted personal best and the reference selection stay untouched.
     */
    public boolean offerLap(Minecraft minecraft, CourseData course, GhostTrack track,
            boolean assisted, boolean saveAssisted) {
        // Laps from another course or layout are never stored.
        if (course.id() != courseId || track.layout() != layout) {
            return false;
        }
        if (assisted) {
            // An equal time does not replace the best: 61.0 s against a 61.0 s best is refused.
            if (!saveAssisted || (assistedPersonal != null && assistedPersonal.lapNanos() <= track.lapNanos())) {
                return false;
            }
            setAssisted(track, course);
            if (persist) {
                GhostStore.save(minecraft, course.id(), frame, track, true);
            }
            return true;
        }
        if (personal != null && personal.lapNanos() <= track.lapNanos()) {
            return false;
        }
        setPersonal(track, course);
        if (persist) {
            GhostStore.save(minecraft, course.id(), frame, track);
        }
        return true;
    }

    /**
     * Asks for the record ghost - throttled, skipped when the user opted out, when the server does
     * not understand the payload, or for a course other than the current one.
     *
     * @param force ignores the throttle
     */
    public void requestRecord(CourseData course, boolean force) {
        // Skipped when disabled, when the server cannot take the request, or when the course is
        // not the current one.
        if (!RaceConfig.CONFIG.get().recordGhost
                || !ClientNet.canSend(RacePayloads.GhostRequestC2S.TYPE)
                || course.id() != courseId) {
            return;
        }
        long now = Util.getNanos();
        // Example: a request at 5 s blocks unforced ones until 25 s.
        if (!force && lastRequest != Long.MIN_VALUE && now - lastRequest < REQUEST_INTERVAL_NANOS) {
            return;
        }
        lastRequest = now;
        ClientNet.sendToServer(new RacePayloads.GhostRequestC2S(course.id(), frame, recordRevision));
    }

    /** Accepts a delivered record ghost; deliveries for another course or frame are ignored. */
    void accept(RacePayloads.GhostS2C payload) {
        if (payload.courseId() != courseId || !payload.frame().equals(frame)) {
            return;
        }
        // Revision 0 clears the record; version only moves if one was held.
        if (payload.revision() == 0) {
            // The server reports no record (anymore).
            if (record != null) {
                record = null;
                recordSplits = new long[0];
                recordHolder = "";
                recordRevision = 0;
                version++;
            }
            return;
        }
        // A non-zero revision without data leaves the current record as it is.
        if (payload.data().length == 0) {
            return;
        }
        CourseData course = ClientCourses.get(courseId);
        try {
            GhostTrack track = GhostCodec.decode(payload.data());
            // A record from another layout is useless - splits are not comparable.
            if (course == null || track.layout() != layout) {
                return;
            }
            record = track;
            recordSplits = track.splits(ClientCourses.geometry(course));
            recordHolder = payload.holder();
            recordRevision = payload.revision();
            version++;
        } catch (IOException e) {
            // A payload that fails to decode is logged and the current record is kept.
            Constants.LOG.warn("Rekord-Geist für Kurs {} nicht lesbar: {}", payload.courseId(), e.getMessage());
        }
    }

    /**
     * The splits the delta comparison runs against: the assisted best's when selected, else the own
     * personal best's, else the record's when enabled, else none.
     */
    public long[] referenceSplits() {
        // An incomplete assisted set falls through to the personal one even while assisted is
        // selected.
        if (assistedReference && GhostTrack.completeSplits(assistedSplits)) {
            return assistedSplits;
        }
        if (GhostTrack.completeSplits(personalSplits)) {
            return personalSplits;
        }
        if (RaceConfig.CONFIG.get().recordGhost && GhostTrack.completeSplits(recordSplits)) {
            return recordSplits;
        }
        return new long[0];
    }
}
