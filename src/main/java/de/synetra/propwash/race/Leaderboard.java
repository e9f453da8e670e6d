package de.synetra.propwash.race;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import org.jspecify.annotations.Nullable;

/**
 * Persisted times, ranked per drone class.
 */
public final class Leaderboard {

    /**
     * Not read anywhere in this class; the display and query methods here take their limit as an
     * argument.
     */
    public static final int TOP = 10;

    /** How many times one drone class keeps. */
    public static final int MAX_PER_CLASS = 50;

    /** Longest player name worth persisting. */
    public static final int MAX_NAME = 32;

    /** Longest drone class worth persisting. */
    public static final int MAX_FRAME = 32;

    /**
     * Orders entries quickest first.
     *
     * <p>The date and the name break ties, so two identical times never swap
     * places between one ordering and the next.
     */
    public static final Comparator<Entry> ORDER =
            Comparator.comparingLong(Entry::nanos)
                    .thenComparingLong(Entry::dateMillis)
                    .thenComparing(Entry::name);

    /**
     * Clean times, kept apart by drone class. {@code ""} is a class of its
     * own, not the absence of one.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * Times made with assists running, kept apart from the clean board.
     */
    private final List<Entry> assisted = new ArrayList<>();

    /**
     * How many laps each player has logged, whatever the class.
     */
    private final Map<UUID, Integer> laps = new HashMap<>();

    /**
     * Best full-race time for each player, by total number of laps in the race.
     */
    private final Map<UUID, Map<Integer, Long>> races = new HashMap<>();

    /**
     * Best full-race time with assists running, kept apart from the clean race
     * board.
     */
    private final Map<UUID, Map<Integer, AssistedRace>> assistedRaces = new HashMap<>();

    /**
     * One time on the board.
     *
     * @param player     who flew it
     * @param name       the name held at the time, for display
     * @param frame      the drone class, {@code ""} when none
     * @param nanos      the lap time in nanoseconds
     * @param dateMillis when it was set, for the tie break
     * @param assist     assists running when the time was set; nonzero marks
     *                   the entry as an assisted one
     * @param details    the details behind the assists
     */
    public record Entry(
            UUID player,
            String name,
            String frame,
            long nanos,
            long dateMillis,
            int assist,
            List<AssistDetail> details
    ) {

        /**
         * Starts with no details. The canonical constructor still passes them through
         * AssistReasons.of together with the mask.
         */
        public Entry(UUID player, String name, String frame, long nanos, long dateMillis, int assist) {
            this(player, name, frame, nanos, dateMillis, assist, List.of());
        }

        /** A clean entry. */
        public Entry(UUID player, String name, String frame, long nanos, long dateMillis) {
            this(player, name, frame, nanos, dateMillis, 0);
        }

        /**
         * Missing optional fields decode as defaults. No frame means the "" class, no date means
         * 0, and no assist means a clean entry.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Entry::player),
                Codec.STRING.fieldOf("name").forGetter(Entry::name),
                Codec.STRING.optionalFieldOf("frame", "").forGetter(Entry::frame),
                Codec.LONG.fieldOf("nanos").forGetter(Entry::nanos),
                Codec.LONG.optionalFieldOf("date", 0L).forGetter(Entry::dateMillis),
                Codec.INT.optionalFieldOf("assist", 0).forGetter(Entry::assist),
                AssistDetail.CODEC.listOf().optionalFieldOf("assist_details", List.of()).forGetter(Entry::details)
        ).apply(i, Entry::new));

        /**
         * Every constructor and the codec end here, so decoded entries are clipped and masked too.
         * Null name or frame becomes "". Assist bits outside LapAssist.ALL are dropped before the
         * details are matched against the mask.
         */
        public Entry {
            name = clip(name, MAX_NAME);
            frame = clip(frame, MAX_FRAME);
            assist &= LapAssist.ALL;
            details = AssistReasons.of(assist, details).details();
        }

        /** Whether the time was flown with assists running. */
        public boolean assisted() {
            return assist != 0;
        }

        public AssistReasons reasons() {
            return AssistReasons.of(assist, details);
        }
    }

    /**
     * The quickest full race an assisted pilot has flown, and the assists it
     * flew with.
     */
    public record AssistedRace(long nanos, int assist, List<AssistDetail> details) {

        /**
         * Same normalising as Entry: unknown assist bits are dropped before the details are
         * rebuilt against the mask.
         */
        public AssistedRace {
            assist &= LapAssist.ALL;
            details = AssistReasons.of(assist, details).details();
        }

        public AssistedRace(long nanos, int assist) {
            this(nanos, assist, List.of());
        }

        public AssistReasons reasons() {
            return AssistReasons.of(assist, details);
        }
    }

    /**
     * One player's quickest full race with assists running.
     *
     * @param player  who flew it
     * @param laps    how many laps it covered
     * @param nanos   the total time
     * @param assist  the assists it flew with
     * @param details the details behind the assists
     */
    private record AssistedRaceBest(UUID player, int laps, long nanos, int assist, List<AssistDetail> details) {

        /**
         * One flat row per player and lap count, standing in for the nested assistedRaces map on
         * disk.
         */
        static final Codec<AssistedRaceBest> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(AssistedRaceBest::player),
                Codec.INT.fieldOf("laps").forGetter(AssistedRaceBest::laps),
                Codec.LONG.fieldOf("nanos").forGetter(AssistedRaceBest::nanos),
                Codec.INT.optionalFieldOf("assist", 0).forGetter(AssistedRaceBest::assist),
                AssistDetail.CODEC.listOf().optionalFieldOf("assist_details", List.of())
                        .forGetter(AssistedRaceBest::details)
        ).apply(i, AssistedRaceBest::new));
    }

    /**
     * One player's quickest full race.
     *
     * @param player who flew it
     * @param laps   how many laps it covered
     * @param nanos  the total time
     */
    private record RaceBest(UUID player, int laps, long nanos) {

        /**
         * One flat row per player and lap count, standing in for the nested races map.
         */
        static final Codec<RaceBest> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(RaceBest::player),
                Codec.INT.fieldOf("laps").forGetter(RaceBest::laps),
                Codec.LONG.fieldOf("nanos").forGetter(RaceBest::nanos)
        ).apply(i, RaceBest::new));
    }

    /**
     * One player's lap count.
     *
     * @param player who flew them
     * @param count  how many laps so far
     */
    private record Laps(UUID player, int count) {

        static final Codec<Laps> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Laps::player),
                Codec.INT.fieldOf("count").forGetter(Laps::count)
        ).apply(i, Laps::new));
    }

    /**
     * A missing list decodes as empty. Every list goes through of(), which drops unusable rows and
     * restores the sort.
     */
    public static final Codec<Leaderboard> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(Leaderboard::entries),
            Laps.CODEC.listOf().optionalFieldOf("laps", List.of()).forGetter(Leaderboard::lapList),
            RaceBest.CODEC.listOf().optionalFieldOf("races", List.of()).forGetter(Leaderboard::raceList),
            Entry.CODEC.listOf().optionalFieldOf("assisted", List.of()).forGetter(Leaderboard::assistedEntries),
            AssistedRaceBest.CODEC.listOf().optionalFieldOf("assisted_races", List.of())
                    .forGetter(Leaderboard::assistedRaceList)
    ).apply(i, Leaderboard::of));

    /**
     * What a submitted lap achieved.
     */
    public enum Outcome {

        /** No improvement: the player already had a time at least as fast in this class. */
        NONE,

        /** A new personal best. */
        PERSONAL_BEST,

        /** The fastest time anybody has set in this class. */
        CLASS_RECORD,

        /** A new course record, across every class. */
        COURSE_RECORD;

        public boolean improved() {
            return this != NONE;
        }

        /** Whether the lap took a record rather than a personal best. */
        public boolean record() {
            return this == CLASS_RECORD || this == COURSE_RECORD;
        }
    }

    /**
     * Non-positive times are dropped. Because put replaces by player and class, a later duplicate
     * in the saved list replaces an earlier one, whatever the two times. Loading never trims, so a
     * class keeps its saved count until its next submit.
     */
    private static Leaderboard of(
            List<Entry> entries,
            List<Laps> laps,
            List<RaceBest> races,
            List<Entry> assisted,
            List<AssistedRaceBest> assistedRaces
    ) {
        Leaderboard board = new Leaderboard();
        for (Entry entry : entries) {
            if (entry.nanos() > 0L) {
                board.put(entry);
            }
        }
        for (Entry entry : assisted) {
            if (entry.nanos() > 0L) {
                board.putAssisted(entry);
            }
        }
        for (AssistedRaceBest race : assistedRaces) {
            if (race.laps() > 0 && race.nanos() > 0L) {
                // TreeMap keeps each player's lap counts ascending, which is the order they are
                // written back in.
                board.assistedRaces.computeIfAbsent(race.player(), k -> new TreeMap<>())
                        .put(race.laps(), new AssistedRace(race.nanos(), race.assist(), race.details()));
            }
        }
        // put and putAssisted append in input order, so both lists must be sorted before any
        // ranking query.
        board.assisted.sort(ORDER);
        for (Laps entry : laps) {
            // Negative saved counts become 0.
            board.laps.put(entry.player(), Math.max(0, entry.count()));
        }
        for (RaceBest entry : races) {
            if (entry.laps() > 0 && entry.nanos() > 0L) {
                board.races.computeIfAbsent(entry.player(), k -> new TreeMap<>())
                        .put(entry.laps(), entry.nanos());
            }
        }
        board.entries.sort(ORDER);
        return board;
    }

    /**
     * Counts UTF-16 chars. For example, a 40-char name with max 32 keeps its first 32 chars.
     */
    private static String clip(@Nullable String value, int max) {
        if (value == null) {
            return "";
        }

        return value.length() > max ? value.substring(0, max) : value;
    }

    /** A copy of the clean times. */
    public List<Entry> entries() {
        // Callers get an unmodifiable snapshot; changing it cannot touch the board.
        return List.copyOf(this.entries);
    }

    private List<Laps> lapList() {
        List<Laps> list = new ArrayList<>();
        // HashMap order, so rows are saved in no fixed order.
        this.laps.forEach((player, count) -> list.add(new Laps(player, count)));
        return list;
    }

    public List<Entry> assistedEntries() {
        return List.copyOf(this.assisted);
    }

    private List<AssistedRaceBest> assistedRaceList() {
        List<AssistedRaceBest> list = new ArrayList<>();
        this.assistedRaces.forEach((player, best) -> best.forEach(
                (laps, race) -> list.add(new AssistedRaceBest(player, laps, race.nanos(), race.assist(),
                        race.details()))
        ));
        return list;
    }

    private List<RaceBest> raceList() {
        List<RaceBest> list = new ArrayList<>();
        this.races.forEach((player, best) -> best.forEach(
                (laps, nanos) -> list.add(new RaceBest(player, laps, nanos))
        ));
        return list;
    }

    /**
     * Lap counts or race totals alone are enough to make the board non-empty.
     */
    public boolean isEmpty() {
        return this.entries.isEmpty()
                && this.laps.isEmpty()
                && this.races.isEmpty()
                && this.assisted.isEmpty()
                && this.assistedRaces.isEmpty();
    }

    /** The number of clean times on the board. */
    public int size() {
        return this.entries.size();
    }

    /** The number of times flown with assists. */
    public int assistedSize() {
        return this.assisted.size();
    }

    /** Every time, clean and assisted. */
    public int times() {
        return this.entries.size() + this.assisted.size();
    }

    /**
     * The clean board holds only entries with assist 0. An assisted entry loses its mask and
     * details here. Any existing time for the same player and class is replaced without comparing,
     * so the caller must check that the new time is faster. The entry is appended, so callers
     * re-sort.
     */
    private void put(Entry entry) {
        Entry plain = entry.assisted()
                ? new Entry(entry.player(), entry.name(), entry.frame(), entry.nanos(), entry.dateMillis())
                : entry;

        this.entries.removeIf(e -> e.player().equals(plain.player()) && e.frame().equals(plain.frame()));
        this.entries.add(plain);
    }

    /**
     * An entry arriving without assist bits is given OTHER, so nothing on the assisted board ever
     * reads as clean.
     */
    private void putAssisted(Entry entry) {
        Entry marked = entry.assisted()
                ? entry
                : new Entry(entry.player(), entry.name(), entry.frame(), entry.nanos(),
                        entry.dateMillis(), LapAssist.OTHER.bit());

        this.assisted.removeIf(e -> e.player().equals(marked.player()) && e.frame().equals(marked.frame()));
        this.assisted.add(marked);
    }

    /**
     * Records a finished lap and says where it placed.
     *
     * <p>A slower lap is still counted, just not ranked.
     *
     * @param frame the drone class the lap was flown in, {@code ""} when none
     * @return where the lap took the board, or {@link Outcome#NONE} if it did
     *         not beat the player's better time in that class
     */
    public Outcome submit(UUID player, String name, String frame, long nanos, long dateMillis) {
        // Non-positive times are rejected before the lap is counted.
        if (nanos <= 0L) {
            return Outcome.NONE;
        }

        // The lap counts even when it turns out slower than the player's best.
        this.laps.merge(player, 1, Integer::sum);

        // Clipped before lookup so it matches the clipped frames already stored.
        frame = clip(frame, MAX_FRAME);

        // All three are read before the new time goes in, so the outcome compares against the
        // board as it stood. That includes the player's own old record.
        Optional<Entry> courseRecord = record(null);
        Optional<Entry> classRecord = record(frame);
        @Nullable Entry mine = best(player, frame);

        // The name is refreshed on both boards even when the lap is not an improvement.
        rename(player, name);

        // A tie with the player's own best is no improvement.
        if (mine != null && mine.nanos() <= nanos) {
            return Outcome.NONE;
        }

        put(new Entry(player, name, frame, nanos, dateMillis));
        // Sort first: trim keeps the first MAX_PER_CLASS of the class in list order, so only the
        // slowest are dropped.
        this.entries.sort(ORDER);
        trim(frame);

        // Ties go to the lesser outcome. With course 60s and class 70s, a 55s lap is
        // COURSE_RECORD, 65s is CLASS_RECORD and 72s is PERSONAL_BEST. The first time in an empty
        // class that is not under the course record counts as CLASS_RECORD.
        if (!courseRecord.isEmpty() && nanos >= courseRecord.get().nanos()) {
            return !classRecord.isEmpty() && nanos >= classRecord.get().nanos()
                    ? Outcome.PERSONAL_BEST
                    : Outcome.CLASS_RECORD;
        }

        return Outcome.COURSE_RECORD;
    }

    public boolean submitAssisted(UUID player, String name, String frame, long nanos, long dateMillis, int assist) {
        return submitAssisted(player, name, frame, nanos, dateMillis, AssistReasons.of(assist));
    }

    /**
     * Records a lap flown with assists, into the board kept apart from the
     * clean one. Returns whether it beat the player's assisted time in that
     * class.
     */
    public boolean submitAssisted(UUID player, String name, String frame, long nanos, long dateMillis,
            AssistReasons assist) {
        if (nanos <= 0L) {
            return false;
        }

        frame = clip(frame, MAX_FRAME);

        @Nullable Entry mine = bestAssisted(player, frame);

        rename(player, name);

        // A tie with the player's assisted best is no improvement.
        if (mine != null && mine.nanos() <= nanos) {
            return false;
        }

        AssistReasons reasons = assist.orOther();
        putAssisted(new Entry(player, name, frame, nanos, dateMillis, reasons.mask(), reasons.details()));
        this.assisted.sort(ORDER);
        // Sorted before trimming for the same reason as in submit.
        trim(this.assisted, frame);

        return true;
    }

    private void rename(UUID player, String name) {
        rename(this.entries, player, name);
        rename(this.assisted, player, name);
    }

    private static void rename(List<Entry> entries, UUID player, String name) {
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            // Compares against the clipped name, so a long name that clips to the stored one
            // causes no rewrite. Time, date and assists are carried over unchanged.
            if (entry.player().equals(player) && !entry.name().equals(clip(name, MAX_NAME))) {
                entries.set(i, new Entry(player, name, entry.frame(), entry.nanos(), entry.dateMillis(), entry.assist(),
                        entry.details()));
            }
        }
    }

    private void trim(String frame) {
        trim(this.entries, frame);
    }

    /**
     * Expects the list sorted by ORDER. For example, the 51st entry of the class and every one
     * after it are removed. i-- rechecks the slot that shifted down.
     */
    private static void trim(List<Entry> entries, String frame) {
        int kept = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (!entries.get(i).frame().equals(frame)) {
                continue;
            }

            if (++kept > MAX_PER_CLASS) {
                entries.remove(i--);
            }
        }
    }

    /**
     * Records a finished heat and reports whether it took the player's full-race
     * record for that number of laps.
     */
    public boolean submitRace(UUID player, int laps, long nanos) {
        // Non-positive lap counts or totals are ignored, and a tie does not replace the stored
        // total.
        if (laps <= 0 || nanos <= 0L) {
            return false;
        }

        Map<Integer, Long> mine = this.races.computeIfAbsent(player, k -> new TreeMap<>());

        @Nullable Long best = mine.get(laps);
        if (best != null && nanos >= best) {
            return false;
        }

        mine.put(laps, nanos);
        return true;
    }

    public boolean submitAssistedRace(UUID player, int laps, long nanos, int assist) {
        return submitAssistedRace(player, laps, nanos, AssistReasons.of(assist));
    }

    /**
     * Records a heat flown with assists, into the board kept apart from the
     * clean one. Reports whether it took the assisted record.
     */
    public boolean submitAssistedRace(UUID player, int laps, long nanos, AssistReasons assist) {
        // Same rules as submitRace, on the assisted totals.
        if (laps <= 0 || nanos <= 0L) {
            return false;
        }

        Map<Integer, AssistedRace> mine = this.assistedRaces.computeIfAbsent(player, k -> new TreeMap<>());

        AssistedRace best = mine.get(laps);
        if (best != null && nanos >= best.nanos()) {
            return false;
        }

        AssistReasons reasons = assist.orOther();
        mine.put(laps, new AssistedRace(nanos, reasons.mask(), reasons.details()));
        return true;
    }

    /** The player's quickest full race with assists at a lap count, or null. */
    public @Nullable AssistedRace assistedRaceBest(UUID player, int laps) {
        Map<Integer, AssistedRace> mine = this.assistedRaces.get(player);
        return mine == null ? null : mine.get(laps);
    }

    /** The player's quickest full race at a lap count, or -1 when none. */
    public long raceBest(UUID player, int laps) {
        Map<Integer, Long> mine = this.races.get(player);
        Long best = mine == null ? null : mine.get(laps);
        // -1 marks no total for that lap count.
        return best == null ? -1L : best;
    }

    /** How many laps the player has logged. */
    public int lapsOf(UUID player) {
        return this.laps.getOrDefault(player, 0);
    }

    /**
     * The quickest times, rank first.
     *
     * @param frame the class to rank, or {@code null} for one best time per
     *              player across every class
     */
    public List<Entry> top(@Nullable String frame, int limit) {
        return top(this.entries, frame, limit);
    }

    /** The quickest assisted times, under the same rules as {@link #top}. */
    public List<Entry> assistedTop(@Nullable String frame, int limit) {
        return top(this.assisted, frame, limit);
    }

    /**
     * Relies on ORDER, so the first entry a player has is their best. With a class, each player
     * has at most one entry there, so no dedupe is needed. With null, seen keeps only each
     * player's first and best entry across classes. A limit of 0 or less gives an empty list.
     */
    private static List<Entry> top(List<Entry> entries, @Nullable String frame, int limit) {
        List<Entry> result = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();

        for (Entry entry : entries) {
            if (result.size() >= limit) {
                break;
            }

            if (frame != null ? entry.frame().equals(frame) : seen.add(entry.player())) {
                result.add(entry);
            }
        }

        return result;
    }

    /** The time to beat in a class, or overall for {@code null}. */
    public Optional<Entry> record(@Nullable String frame) {
        List<Entry> top = top(frame, 1);
        return top.isEmpty() ? Optional.empty() : Optional.of(top.getFirst());
    }

    public @Nullable Entry best(UUID player, @Nullable String frame) {
        return best(this.entries, player, frame);
    }

    /** The player's best assisted time, under the same rules as {@link #best}. */
    public @Nullable Entry bestAssisted(UUID player, @Nullable String frame) {
        return best(this.assisted, player, frame);
    }

    /**
     * First match in ORDER is the fastest. A null frame gives the player's best across every
     * class.
     */
    private static @Nullable Entry best(List<Entry> entries, UUID player, @Nullable String frame) {
        for (Entry entry : entries) {
            if (entry.player().equals(player) && (frame == null || entry.frame().equals(frame))) {
                return entry;
            }
        }

        return null;
    }

    /** The one-based place the player holds, or -1 when they have no time. */
    public int rank(UUID player, @Nullable String frame) {
        return rank(this.entries, player, frame);
    }

    /** The player's place among the assisted times, under the same rules. */
    public int assistedRank(UUID player, @Nullable String frame) {
        return rank(this.assisted, player, frame);
    }

    /**
     * Ranks come from the one-per-player ranking. Equal times still get distinct places, split by
     * date and then name.
     */
    private static int rank(List<Entry> entries, UUID player, @Nullable String frame) {
        List<Entry> ranking = top(entries, frame, Integer.MAX_VALUE);
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).player().equals(player)) {
                return i + 1;
            }
        }

        return -1;
    }

    /** The drone classes this course has times for, in board order. */
    public List<String> classes() {
        return classes(this.entries);
    }

    /**
     * Collected in list order, so classes come out ordered by their fastest time.
     */
    private static List<String> classes(List<Entry> entries) {
        List<String> classes = new ArrayList<>();
        for (Entry entry : entries) {
            if (!classes.contains(entry.frame())) {
                classes.add(entry.frame());
            }
        }

        return classes;
    }

    /**
     * Every time the board should show: the top {@code limit} of each class,
     * plus the viewer's own times that are not already among them.
     */
    public List<Entry> view(@Nullable UUID viewer, int limit) {
        return view(this.entries, viewer, limit);
    }

    /** The times the assisted scoreboard should show, under the same rules. */
    public List<Entry> assistedView(@Nullable UUID viewer, int limit) {
        return view(this.assisted, viewer, limit);
    }

    /**
     * Each class contributes up to limit entries. The viewer's other times are added after, and
     * record equality keeps duplicates out. The final sort interleaves classes by time. A null
     * viewer gives only the per-class tops.
     */
    private static List<Entry> view(List<Entry> entries, @Nullable UUID viewer, int limit) {
        List<Entry> result = new ArrayList<>();

        for (String frame : classes(entries)) {
            result.addAll(top(entries, frame, limit));
        }

        if (viewer != null) {
            for (Entry entry : entries) {
                if (entry.player().equals(viewer) && !result.contains(entry)) {
                    result.add(entry);
                }
            }
        }

        result.sort(ORDER);
        return result;
    }

    /** Drops every time set under a name, ignoring case. Returns the count. */
    public int removePlayer(String name) {
        // Only times are counted. Laps and race totals removed alongside are not part of the
        // result.
        int before = this.entries.size() + this.assisted.size();

        // Every trace of a matched player goes, not only the times.
        Set<UUID> removed = new HashSet<>();

        // A name match on either board removes that player's laps and race totals too. A player
        // with no stored time cannot be found by name.
        removeNamed(this.entries, name, removed);
        removeNamed(this.assisted, name, removed);

        for (UUID player : removed) {
            this.laps.remove(player);
            this.races.remove(player);
            this.assistedRaces.remove(player);
        }

        return before - this.entries.size() - this.assisted.size();
    }

    private static void removeNamed(List<Entry> entries, String name, Set<UUID> removed) {
        entries.removeIf(entry -> {
            boolean match = entry.name().equalsIgnoreCase(name);
            if (match) {
                removed.add(entry.player());
            }

            return match;
        });
    }

    /**
     * Empties the board. Returns how many times it held.
     */
    public int clear() {
        // Counts times only, though laps and race totals are cleared as well.
        int before = this.entries.size() + this.assisted.size();

        this.entries.clear();
        this.assisted.clear();
        this.laps.clear();
        this.races.clear();
        this.assistedRaces.clear();

        return before;
    }

    /**
     * Seeds one legacy time, filed in the empty class, unless the player
     * already has a time there; lap counts keep the larger value and race
     * totals only replace slower ones.
     */
    public void importLegacy(UUID player, String name, long nanos, long dateMillis, int laps, Map<String, Long> races) {
        // An existing time in the "" class is kept even if the legacy time is faster.
        if (nanos > 0L && best(player, "") == null) {
            put(new Entry(player, name, "", nanos, dateMillis));
            this.entries.sort(ORDER);
        }

        if (laps > 0) {
            this.laps.merge(player, laps, Math::max);
        }

        // Race keys are lap counts as text. Non-numeric keys and null totals are skipped, and
        // submitRace still drops non-positive values and slower totals.
        if (races != null) {
            races.forEach((count, total) -> {
                try {
                    int n = Integer.parseInt(count);
                    if (total != null) {
                        submitRace(player, n, total);
                    }
                } catch (NumberFormatException ignored) {
                    // Keys that are not lap counts are skipped.
                }
            });
        }
    }
}
