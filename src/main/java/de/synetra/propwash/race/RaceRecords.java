package de.synetra.propwash.race;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.synetra.propwash.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-course best times: a live {@link Leaderboard} and a bounded archive of past ones
 * per course, keyed by the course and persisted with the level.
 *
 * <p>A course's identifier comes from {@code CourseRegistry}, so two courses that share
 * a name never share a record. When a course's layout changes the running board is
 * archived rather than discarded: the finishing times stay visible under the layout
 * they were driven on, but stop counting as the current layout's bests.</p>
 */
public final class RaceRecords extends SavedData {

    /** How many archived boards a course keeps before the oldest is dropped. */
    public static final int ARCHIVE_LIMIT = 5;

    /**
     * One course's live board and its past ones: {@code course} is the
     * {@code CourseRegistry} identifier, {@code board} the layout currently driven and
     * {@code archive} the superseded layouts, oldest first.
     */
    public static final class CourseBoard {
        /**
         * The archive field is optional and defaults to empty. A board saved without it still
         * loads.
         */
        static final Codec<CourseBoard> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("course").forGetter(record -> record.course),
                Leaderboard.CODEC.fieldOf("board").forGetter(record -> record.board),
                Archived.CODEC.listOf().optionalFieldOf("archive", List.of()).forGetter(record -> record.archive)
        ).apply(instance, CourseBoard::new));

        public final int course;
        public final Leaderboard board;
        public final List<Archived> archive;

        CourseBoard(final int course, final Leaderboard board, final List<Archived> archive) {
            this.course = course;
            this.board = board;
            // Copied into an ArrayList because the decoded or default list may be immutable.
            // archiveCurrent appends to it.
            this.archive = new ArrayList<>(archive);
        }

        boolean isEmpty() {
            return this.board.isEmpty() && this.archive.isEmpty();
        }
    }

    /**
     * One superseded layout: the board that was driven, and the layout it was driven on.
     *
     * @param layout     the course's layout revision at the time
     * @param archivedAt when the layout was superseded
     */
    public record Archived(int layout, long archivedAt, int gates, Leaderboard board) {
        static final Codec<Archived> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("layout").forGetter(Archived::layout),
                Codec.LONG.fieldOf("archived_at").forGetter(Archived::archivedAt),
                Codec.INT.fieldOf("gates").forGetter(Archived::gates),
                Leaderboard.CODEC.fieldOf("board").forGetter(Archived::board)
        ).apply(instance, Archived::new));
    }

    private static final Codec<RaceRecords> CODEC = CourseBoard.CODEC.listOf()
            .xmap(RaceRecords::of, RaceRecords::list);

    public static final SavedDataType<RaceRecords> TYPE = new SavedDataType<>(
            Constants.id("race_records"),
            RaceRecords::new,
            CODEC,
            null
    );

    /**
     * Entries with a course id of zero or below are dropped on load, so such ids never survive a
     * reload.
     */
    private static RaceRecords of(final List<CourseBoard> list) {
        final RaceRecords records = new RaceRecords();
        for (final CourseBoard board : list) {
            if (board.course > 0) {
                records.boards.put(board.course, board);
            }
        }
        return records;
    }

    private List<CourseBoard> list() {
        // The TreeMap yields boards in ascending course id, so saves are written in a stable
        // order.
        return List.copyOf(this.boards.values());
    }

    /** Identifier-keyed rather than name-keyed: two courses can share a name. */
    private final Map<Integer, CourseBoard> boards = new TreeMap<>();

    public static RaceRecords get(final MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The board for one course's current layout. */
    public Leaderboard board(final int course) {
        // Creates an empty record for an unknown course without marking the data dirty. Callers
        // that mutate the returned board must call changed().
        return courseBoard(course).board;
    }

    /** The course's superseded layouts, oldest first. Empty when the layout was never changed. */
    public List<Archived> archive(final int course) {
        // Read-only lookups here and below never create a record.
        final CourseBoard record = this.boards.get(course);
        return record == null ? List.of() : List.copyOf(record.archive);
    }

    private CourseBoard courseBoard(final int course) {
        return this.boards.computeIfAbsent(course, id -> new CourseBoard(id, new Leaderboard(), List.of()));
    }

    public boolean isEmpty(final int course) {
        final CourseBoard record = this.boards.get(course);
        return record == null || record.isEmpty();
    }

    /** Whether the live board holds any recorded time — archived boards do not count. */
    public boolean hasEntries(final int course) {
        final CourseBoard record = this.boards.get(course);
        return record != null && record.board.size() > 0;
    }

    /**
     * Retires the course's current board into its archive and starts a fresh one, for
     * when the layout changed and the surviving times no longer describe it.
     *
     * <p>Only the {@link #ARCHIVE_LIMIT} newest archived boards are retained.</p>
     *
     * @param layout the revision the outgoing board's times were driven on
     * @return {@code true} when there were times worth keeping; an empty board leaves
     *         nothing to archive and {@code false}
     */
    public boolean archiveCurrent(final int course, final int layout, final int gates, final long now) {
        final CourseBoard current = this.boards.get(course);
        // No record or no times: nothing is archived and nothing is marked dirty.
        if (current == null || current.board.times() == 0) {
            return false;
        }
        // A new record is built over a copy of the archive, so the replaced record's list is left
        // untouched.
        final CourseBoard next = new CourseBoard(course, new Leaderboard(), current.archive);
        next.archive.add(new Archived(layout, now, gates, current.board));
        // With five archived boards, adding a sixth gives size 6, and the oldest is removed to get
        // back to 5.
        while (next.archive.size() > ARCHIVE_LIMIT) {
            next.archive.removeFirst();
        }
        this.boards.put(course, next);
        this.setDirty();
        return true;
    }

    public void remove(final int course) {
        // Only marked dirty when a record actually existed.
        if (this.boards.remove(course) != null) {
            this.setDirty();
        }
    }

    /** Notifies the level that a recorded board was mutated in place. */
    public void changed() {
        this.setDirty();
    }
}
