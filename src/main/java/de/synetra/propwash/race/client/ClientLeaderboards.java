package de.synetra.propwash.race.client;

import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.race.RacePayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/** The client mirror of the server's synced leaderboards, keyed by course id. */
public final class ClientLeaderboards {
    /** The number of clean rows a board displays per class. */
    public static final int TOP = 10;

    /** The number of assisted rows a board displays. */
    public static final int ASSISTED_TOP = 5;

    private static final Map<Integer, RacePayloads.LeaderboardS2C> BOARDS = new HashMap<>();
    private static int version;

    private ClientLeaderboards() {
    }

    static void apply(Minecraft minecraft, RacePayloads.LeaderboardS2C payload) {
        // Each payload replaces the course's whole board; rows are never merged.
        BOARDS.put(payload.courseId(), payload);
        version++;
        // The screen opens only when no LeaderboardScreen is already showing, so an open board for
        // another course is not switched. The current screen becomes its parent.
        if (payload.open() && !(minecraft.gui.screen() instanceof LeaderboardScreen)) {
            minecraft.gui.setScreen(new LeaderboardScreen(minecraft.gui.screen(), payload.courseId()));
        }
    }

    /** Drops the whole mirror. */
    static void clear() {
        BOARDS.clear();
        version++;
    }

    public static int version() {
        return version;
    }

    public static RacePayloads.@Nullable LeaderboardS2C get(int courseId) {
        return BOARDS.get(courseId);
    }

    /**
     * Asks the server for a course's board. False if the request payload cannot be sent or
     * sending fails.
     */
    public static boolean request(int courseId) {
        // Nothing is sent when the payload type cannot be sent.
        return ClientNet.canSend(RacePayloads.LeaderboardRequestC2S.TYPE) && ClientNet.sendToServer(new RacePayloads.LeaderboardRequestC2S(courseId));
    }

    /**
     * The clean (non-assisted) rows for one frame class, best class rank first. A null frame
     * gives the overall view across every frame, ordered by overall rank.
     */
    public static List<RacePayloads.BoardRow> ranking(RacePayloads.LeaderboardS2C board, @Nullable String frame) {
        return ranking(board, frame, false);
    }

    /** The assisted counterpart of {@link #ranking}. */
    public static List<RacePayloads.BoardRow> assistedRanking(RacePayloads.LeaderboardS2C board, @Nullable String frame) {
        return ranking(board, frame, true);
    }

    private static List<RacePayloads.BoardRow> ranking(
            RacePayloads.LeaderboardS2C board, @Nullable String frame, boolean assisted) {
        List<RacePayloads.BoardRow> rows = new ArrayList<>();
        for (RacePayloads.BoardRow row : board.rows()) {
            if (row.assisted() != assisted) continue;
            // A rank of zero or less means the row is unranked in that view and is left out. The
            // overall view ignores the frame.
            boolean included = frame == null
                    ? row.overallRank() > 0
                    : row.frame().equals(frame) && row.classRank() > 0;
            if (included) rows.add(row);
        }
        // A stable sort keeps board order among equal ranks.
        rows.sort(Comparator.comparingInt(row -> frame == null ? row.overallRank() : row.classRank()));
        return rows;
    }

    /** The rank a row shows in this view: the class rank per frame, the overall rank across frames. */
    public static int rank(RacePayloads.BoardRow row, @Nullable String frame) {
        return frame == null ? row.overallRank() : row.classRank();
    }

    /** The frames present on a board, in first-seen order. */
    public static List<String> classes(RacePayloads.LeaderboardS2C board) {
        // The set only removes duplicates, while the list keeps the order in which frames first
        // appear.
        Set<String> seen = new HashSet<>();
        List<String> frames = new ArrayList<>();
        for (RacePayloads.BoardRow row : board.rows()) if (seen.add(row.frame())) frames.add(row.frame());
        return frames;
    }
}
