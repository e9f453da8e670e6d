/*
 * Defines the racing mode's network payloads as records implementing CustomPacketPayload. Each
 * record pairs a TYPE identifier, returned by type(), with a StreamCodec that writes and reads its
 * fields in one fixed order. Compact constructors normalise fields by copying lists and clamping
 * or cutting values, and every decoder builds its result through the canonical constructor, so the
 * same rules hold for packets built locally and for received ones. Decoders check each list count
 * against a fixed cap before allocating and throw DecoderException beyond it. writeDetails and
 * readDetails give RaceReportC2S and BoardRow one shared wire layout for assist evidence.
 */
package de.synetra.propwash.race;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Alle Pakete des Rennbetriebs an einem Ort.
 */
public final class RacePayloads {
    /** Obergrenze fuer Kurse und entfernte Kurse je Sync-Paket. */
    public static final int MAX_COURSES = 512;

    /**
     * Holder of nested types and shared helpers only; it is never instantiated.
     */
    private RacePayloads() {}

    // --- Kurse ---

    /**
     * Kursdaten an den Client; {@code removed} nennt die IDs entfernter Kurse.
     */
    public record CourseSyncS2C(boolean replaceAll, List<CourseData> courses,
                                List<Integer> removed) implements CustomPacketPayload {
        public static final Type<CourseSyncS2C> TYPE = new Type<>(Constants.id("race_courses"));

        /**
         * StreamCodec.of takes the encoder first and the decoder second, so write and read must
         * mirror each other field by field.
         */
        public static final StreamCodec<FriendlyByteBuf, CourseSyncS2C> CODEC =
                StreamCodec.of(CourseSyncS2C::write, CourseSyncS2C::read);

        /**
         * List.copyOf gives immutable copies and throws NullPointerException for a null list or a
         * null element, so neither list may be null.
         */
        public CourseSyncS2C {
            courses = List.copyOf(courses);
            removed = List.copyOf(removed);
        }

        /**
         * The layout is a replace flag, then a varint count followed by each course in
         * CourseData's own codec, then a varint count followed by the removed IDs. The encoder
         * does not check MAX_COURSES, so a sender must keep both lists at 512 entries or fewer, or
         * decoding fails on the other side.
         */
        private static void write(final FriendlyByteBuf buf, final CourseSyncS2C packet) {
            buf.writeBoolean(packet.replaceAll);
            buf.writeVarInt(packet.courses.size());
            for (CourseData course : packet.courses) {
                CourseData.STREAM_CODEC.encode(buf, course);
            }
            buf.writeVarInt(packet.removed.size());
            for (int id : packet.removed) {
                buf.writeVarInt(id);
            }
        }

        private static CourseSyncS2C read(final FriendlyByteBuf buf) {
            final boolean replaceAll = buf.readBoolean();
            final int count = buf.readVarInt();
            // The count is checked before new ArrayList(count), so a corrupt or oversized varint
            // fails fast instead of reserving a huge list.
            if (count < 0 || count > MAX_COURSES) {
                throw new DecoderException("Zu viele Kurse: " + count);
            }
            final List<CourseData> courses = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                courses.add(CourseData.STREAM_CODEC.decode(buf));
            }
            // The removed list is only read after all courses, because the varint count for it
            // follows the last encoded course.
            final int gone = buf.readVarInt();
            if (gone < 0 || gone > MAX_COURSES) {
                throw new DecoderException("Zu viele entfernte Kurse: " + gone);
            }
            final List<Integer> removed = new ArrayList<>(gone);
            for (int i = 0; i < gone; i++) {
                removed.add(buf.readVarInt());
            }
            // The canonical constructor runs the compact constructor, so the decoded lists are
            // copied again into immutable lists.
            return new CourseSyncS2C(replaceAll, courses, removed);
        }

        @Override
        public Type<CourseSyncS2C> type() {
            return TYPE;
        }
    }

    // --- Lauf ---

    public enum ReportKind { START, LAP, FINISH, ABORT;

        /** Unbekannte Werte gelten als {@link #ABORT}. */
        public static ReportKind byOrdinal(final int ordinal) {
            final ReportKind[] values = values();
            // The ordinal arrives as a signed byte, so negative values and anything at or above
            // the enum size, such as 7, fall back to ABORT instead of throwing.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ABORT;
        }
    }

    /**
     * Meldung des Piloten-Clients ueber einen Lauf (Start, Runde, Ziel, Abbruch).
     *
     * @param details die Nachweise zu den Flughilfe-Gruenden, hoechstens {@link #MAX_DETAILS}
     */
    public record RaceReportC2S(ReportKind kind, int courseId, int lap, long lapNanos, long totalNanos,
                                int flags, long penaltyNanos, List<AssistDetail> details)
            implements CustomPacketPayload {
        /** Flag-Bit: Flughilfe war im Spiel. */
        public static final int FLAG_ASSISTED = 1;
        /** Die Gruende liegen als Bitmaske ({@link LapAssist}) ab diesem Bit. */
        public static final int ASSIST_SHIFT = 1;
        /** Hoechstzahl der uebertragenen Nachweise je Meldung. */
        public static final int MAX_DETAILS = 16;

        /**
         * A null list becomes empty, and a longer list keeps its first 16 entries. For example, 20
         * details leave entries 0 to 15, so the encoder's own cap in writeDetails never drops
         * anything further.
         */
        public RaceReportC2S {
            details = details == null ? List.of()
                    : List.copyOf(details.size() > MAX_DETAILS ? details.subList(0, MAX_DETAILS) : details);
        }

        /** Meldung ohne Nachweise. */
        public RaceReportC2S(ReportKind kind, int courseId, int lap, long lapNanos, long totalNanos,
                             int flags, long penaltyNanos) {
            // Delegates with an empty evidence list, so the record never holds null details.
            this(kind, courseId, lap, lapNanos, totalNanos, flags, penaltyNanos, List.of());
        }

        /** Meldung ohne Flag und ohne Strafe (keine Flughilfe). */
        public RaceReportC2S(ReportKind kind, int courseId, int lap, long lapNanos, long totalNanos) {
            // Flags and penalty are 0, so assisted() is false and assistMask() is 0.
            this(kind, courseId, lap, lapNanos, totalNanos, 0, 0L);
        }

        /** Flags aus einer Gruende-Maske; ohne Grund keine Flughilfe. */
        public static int assistFlags(final int mask) {
            // Bits outside LapAssist.ALL are dropped first, so a mask with only unknown bits
            // yields no flags at all.
            final int reasons = mask & LapAssist.ALL;
            // Shift binds tighter than OR: a reason mask of 6, if those bits lie in ALL, gives 1 |
            // 12 = 13. Bit 0 marks assistance and the reasons sit from bit 1 upward.
            return reasons == 0 ? 0 : FLAG_ASSISTED | reasons << ASSIST_SHIFT;
        }

        /**
         * Only bit 0 of flags decides assistance; reason bits without bit 0 are ignored.
         */
        public boolean assisted() {
            return (this.flags & FLAG_ASSISTED) != 0;
        }

        /** Die Gruende; ist nur das Flag gesetzt, {@link LapAssist#OTHER}. */
        public int assistMask() {
            if (!assisted()) {
                return 0;
            }
            // The unsigned shift binds tighter than the AND: flags 13 gives 13 >>> 1 = 6, then
            // masked with ALL, which reverses assistFlags.
            final int reasons = this.flags >>> ASSIST_SHIFT & LapAssist.ALL;
            // Flags of exactly 1 (assisted, no reason bits) report the OTHER bit, so an assisted
            // report never has an empty mask.
            return reasons == 0 ? LapAssist.OTHER.bit() : reasons;
        }

        /** Gruende und Nachweise zusammen. */
        public AssistReasons reasons() {
            // Combines the mask derived above, including the OTHER fallback, with the stored
            // details.
            return AssistReasons.of(assistMask(), this.details);
        }
        public static final Type<RaceReportC2S> TYPE = new Type<>(Constants.id("race_report"));

        public static final StreamCodec<FriendlyByteBuf, RaceReportC2S> CODEC =
                StreamCodec.of(RaceReportC2S::write, RaceReportC2S::read);

        /**
         * The kind is one byte, the numbers are varints or varlongs, and the details come last
         * through the shared helper; read consumes them in exactly this order.
         */
        private static void write(final FriendlyByteBuf buf, final RaceReportC2S packet) {
            buf.writeByte(packet.kind.ordinal());
            buf.writeVarInt(packet.courseId);
            buf.writeVarInt(packet.lap);
            buf.writeVarLong(packet.lapNanos);
            buf.writeVarLong(packet.totalNanos);
            buf.writeVarInt(packet.flags);
            buf.writeVarLong(packet.penaltyNanos);
            writeDetails(buf, packet.details);
        }

        private static RaceReportC2S read(final FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so these inline reads consume the buffer in
            // the same order write produced it.
            return new RaceReportC2S(ReportKind.byOrdinal(buf.readByte()), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarLong(), buf.readVarLong(), buf.readVarInt(), buf.readVarLong(), readDetails(buf));
        }

        @Override
        public Type<RaceReportC2S> type() {
            return TYPE;
        }
    }

    /** Gemeinsames Schreib-/Lesepaar der Nachweise fuer Meldung und Bestenliste. */
    static void writeDetails(final FriendlyByteBuf buf, final List<AssistDetail> details) {
        // The cap uses RaceReportC2S.MAX_DETAILS for both callers, so at most 16 entries are
        // written even if a caller passes more.
        final int count = Math.min(details.size(), RaceReportC2S.MAX_DETAILS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            final AssistDetail detail = details.get(i);
            // Each entry is a reason ordinal byte, a subject of at most 48 characters, then value
            // and reference as varints. writeUtf throws if the subject is longer than 48.
            buf.writeByte(detail.reason().ordinal());
            buf.writeUtf(detail.subject(), 48);
            buf.writeVarInt(detail.value());
            buf.writeVarInt(detail.reference());
        }
    }

    static List<AssistDetail> readDetails(final FriendlyByteBuf buf) {
        final int count = buf.readVarInt();
        // The limit is RaceReportC2S.MAX_DETAILS for both report and leaderboard rows, so raising
        // BoardRow.MAX_DETAILS alone would not let more entries through.
        if (count < 0 || count > RaceReportC2S.MAX_DETAILS) {
            throw new DecoderException("Zu viele Flughilfe-Gr\u00fcnde: " + count);
        }
        final List<AssistDetail> out = new ArrayList<>(count);
        final LapAssist[] reasons = LapAssist.values();
        for (int i = 0; i < count; i++) {
            // Read unsigned so ordinals 0 to 255 stay non-negative and only the upper bound needs
            // checking for the OTHER fallback.
            final int ordinal = buf.readUnsignedByte();
            final String subject = buf.readUtf(48);
            final int value = buf.readVarInt();
            final int reference = buf.readVarInt();
            // Unbekannte Gruende gelten als OTHER.
            out.add(new AssistDetail(ordinal < reasons.length ? reasons[ordinal] : LapAssist.OTHER,
                    subject, value, reference));
        }
        // The list is mutable; both record constructors that receive it make their own copies.
        return out;
    }

    /** Renneinstellungen des Servers, die der Client kennen muss. */
    public record RaceSettingsS2C(int laps) implements CustomPacketPayload {
        public static final Type<RaceSettingsS2C> TYPE = new Type<>(Constants.id("race_settings"));

        /**
         * The payload is a single varint: the codec maps it through the constructor on decode and
         * the laps accessor on encode.
         */
        public static final StreamCodec<ByteBuf, RaceSettingsS2C> CODEC =
                ByteBufCodecs.VAR_INT.map(RaceSettingsS2C::new, RaceSettingsS2C::laps);

        @Override
        public Type<RaceSettingsS2C> type() {
            return TYPE;
        }
    }

    // --- Bestenliste ---

    /** Bitte um die Bestenliste eines Kurses. */
    public record LeaderboardRequestC2S(int courseId) implements CustomPacketPayload {
        public static final Type<LeaderboardRequestC2S> TYPE =
                new Type<>(Constants.id("race_leaderboard_request"));

        /**
         * A single varint holding the course ID; the decoder builds the record directly from it.
         */
        public static final StreamCodec<ByteBuf, LeaderboardRequestC2S> CODEC = ByteBufCodecs.VAR_INT
                .map(LeaderboardRequestC2S::new, LeaderboardRequestC2S::courseId);

        @Override
        public Type<LeaderboardRequestC2S> type() {
            return TYPE;
        }
    }

    /**
     * Eine Zeile der Bestenliste mit Klassen- und Gesamtrang. Die Raenge werden um eins versetzt
     * uebertragen.
     *
     * <p>{@link #assist} nennt die Flughilfen ({@link LapAssist}).
     */
    public record BoardRow(String name, String frame, long nanos, long dateMillis, boolean self,
                           int classRank, int overallRank, int assist, List<AssistDetail> details) {
        /** Hoechstzahl der Nachweise je Zeile. */
        public static final int MAX_DETAILS = 16;

        /**
         * Runs for both locally built and decoded rows, so the mask and the detail cap always
         * hold.
         */
        public BoardRow {
            // Maske auf bekannte Gruende beschraenken, Nachweise ueber AssistReasons abgleichen und kappen.
            assist = assist & LapAssist.ALL;
            // AssistReasons.of is given the already masked assist, so it never sees unknown reason
            // bits.
            final List<AssistDetail> kept = AssistReasons.of(assist, details).details();
            // Keeps at most 16 entries; when kept is already short enough it is used as returned,
            // without another copy.
            details = kept.size() > MAX_DETAILS ? List.copyOf(kept.subList(0, MAX_DETAILS)) : kept;
        }

        /** Zeile ohne Nachweise. */
        public BoardRow(String name, String frame, long nanos, long dateMillis, boolean self,
                        int classRank, int overallRank, int assist) {
            this(name, frame, nanos, dateMillis, self, classRank, overallRank, assist, List.of());
        }

        /** Zeile ohne Flughilfe. */
        public BoardRow(String name, String frame, long nanos, long dateMillis, boolean self,
                        int classRank, int overallRank) {
            this(name, frame, nanos, dateMillis, self, classRank, overallRank, 0);
        }

        /** Mit Flughilfe zustande gekommen. */
        public boolean assisted() {
            // The mask is already limited to LapAssist.ALL here, so unknown bits never count as
            // assistance.
            return this.assist != 0;
        }

        /** Gruende und Nachweise zusammen. */
        public AssistReasons reasons() {
            return AssistReasons.of(this.assist, this.details);
        }

        /**
         * Name and frame are capped at 32 characters, and writeUtf throws on longer strings. The
         * timestamp is a fixed eight-byte long while the lap time is a varlong.
         */
        static void write(final FriendlyByteBuf buf, final BoardRow row) {
            buf.writeUtf(row.name, 32);
            buf.writeUtf(row.frame, 32);
            buf.writeVarLong(row.nanos);
            buf.writeLong(row.dateMillis);
            buf.writeBoolean(row.self);
            // Ranks go out plus one: a rank of -1 is sent as 0 and comes back as -1 after the
            // subtraction in read, and rank 0 is sent as 1.
            buf.writeVarInt(row.classRank + 1);
            buf.writeVarInt(row.overallRank + 1);
            // Masking again here is redundant with the constructor but keeps the written value
            // within LapAssist.ALL.
            buf.writeVarInt(row.assist & LapAssist.ALL);
            writeDetails(buf, row.details);
        }

        static BoardRow read(final FriendlyByteBuf buf) {
            // Arguments are read left to right in wire order. The minus one undoes the rank offset
            // from write, and the constructor masks assist again.
            return new BoardRow(buf.readUtf(32), buf.readUtf(32), buf.readVarLong(), buf.readLong(),
                    buf.readBoolean(), buf.readVarInt() - 1, buf.readVarInt() - 1,
                    buf.readVarInt() & LapAssist.ALL, readDetails(buf));
        }
    }

    /**
     * Bestenliste samt Eckdaten des Kurses. {@code raceLaps}/{@code raceBest} tragen eine
     * Rennbestzeit; {@code raceBest} ist {@code -1}, wenn es keine gibt.
     */
    public record LeaderboardS2C(int courseId, int layout, int gates, boolean open, int laps,
                                 List<BoardRow> rows, int raceLaps, long raceBest, int archived)
            implements CustomPacketPayload {
        /** Obergrenze fuer die Zeilen je Paket. */
        public static final int MAX_ROWS = 256;

        /**
         * The row list becomes an immutable copy, so a null list or null row throws
         * NullPointerException. The remaining lines normalise the race-best fields and the archive
         * count.
         */
        public LeaderboardS2C {
            rows = List.copyOf(rows);
            // raceLaps passes through CourseLaps.clamp on every construction, including decoding.
            raceLaps = CourseLaps.clamp(raceLaps);
            // Any non-positive best time collapses to -1: 0 or -5 both become -1, and 1234 stays
            // 1234.
            raceBest = raceBest > 0L ? raceBest : -1L;
            // A negative archive count becomes 0.
            archived = Math.max(0, archived);
        }

        /** Bestenliste ohne Rennbestzeit. */
        public LeaderboardS2C(int courseId, int layout, int gates, boolean open, int laps,
                              List<BoardRow> rows) {
            this(courseId, layout, gates, open, laps, rows, 0, -1L, 0);
        }

        /** Es gibt eine Rennbestzeit. */
        public boolean hasRaceBest() {
            // Both parts must be positive: raceLaps of 0 with a valid time, or any laps with
            // raceBest -1, means there is no race best.
            return this.raceLaps > 0 && this.raceBest > 0L;
        }

        public static final Type<LeaderboardS2C> TYPE = new Type<>(Constants.id("race_leaderboard"));

        public static final StreamCodec<FriendlyByteBuf, LeaderboardS2C> CODEC =
                StreamCodec.of(LeaderboardS2C::write, LeaderboardS2C::read);

        private static void write(final FriendlyByteBuf buf, final LeaderboardS2C packet) {
            buf.writeVarInt(packet.courseId);
            buf.writeVarInt(packet.layout);
            buf.writeVarInt(packet.gates);
            buf.writeBoolean(packet.open);
            buf.writeVarInt(packet.laps);
            buf.writeVarInt(packet.raceLaps);
            // -1 cannot go out as a small varlong, so it is sent as 0. On decode the constructor
            // turns 0 back into -1, which makes 0 and -1 equivalent on the wire.
            buf.writeVarLong(Math.max(0L, packet.raceBest));
            buf.writeVarInt(packet.archived);
            // Header fields come first and the row count with the rows comes last. The encoder
            // does not check MAX_ROWS, so senders must keep at most 256 rows.
            buf.writeVarInt(packet.rows.size());
            for (BoardRow row : packet.rows) {
                BoardRow.write(buf, row);
            }
        }

        private static LeaderboardS2C read(final FriendlyByteBuf buf) {
            final int course = buf.readVarInt();
            final int layout = buf.readVarInt();
            final int gates = buf.readVarInt();
            final boolean open = buf.readBoolean();
            final int laps = buf.readVarInt();
            final int raceLaps = buf.readVarInt();
            final long raceBest = buf.readVarLong();
            final int archived = buf.readVarInt();
            final int count = buf.readVarInt();
            // Checked before allocating, so a count of 1000 fails here without reading any rows.
            if (count < 0 || count > MAX_ROWS) {
                throw new DecoderException("Zu viele Zeilen in der Bestenliste: " + count);
            }
            final List<BoardRow> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                rows.add(BoardRow.read(buf));
            }
            // The constructor clamps raceLaps, maps a zero raceBest back to -1, and raises a
            // negative archived to 0.
            return new LeaderboardS2C(course, layout, gates, open, laps, rows,
                    raceLaps, raceBest, archived);
        }

        @Override
        public Type<LeaderboardS2C> type() {
            return TYPE;
        }
    }

    /** Bitte um die Geisteraufnahme eines Kurses fuer einen Zuschnitt; {@code knownRevision} ist die beim Client vorhandene Revision. */
    public record GhostRequestC2S(int courseId, String frame, int knownRevision) implements CustomPacketPayload {
        public static final Type<GhostRequestC2S> TYPE = new Type<>(Constants.id("race_ghost_request"));

        public static final StreamCodec<FriendlyByteBuf, GhostRequestC2S> CODEC = StreamCodec.of(
                GhostRequestC2S::write, GhostRequestC2S::read);

        /**
         * The frame is limited to 32 characters, and the matching readUtf(32) on decode enforces
         * the same limit.
         */
        private static void write(final FriendlyByteBuf buf, final GhostRequestC2S packet) {
            buf.writeVarInt(packet.courseId);
            buf.writeUtf(packet.frame, 32);
            buf.writeVarInt(packet.knownRevision);
        }

        private static GhostRequestC2S read(final FriendlyByteBuf buf) {
            // Reads course ID, frame and known revision in the order write emits them.
            return new GhostRequestC2S(buf.readVarInt(), buf.readUtf(32), buf.readVarInt());
        }

        @Override
        public Type<GhostRequestC2S> type() {
            return TYPE;
        }
    }

    /**
     * Eine Geisteraufnahme mit Revision, Halter und Zeit.
     */
    public record GhostS2C(int courseId, String frame, int revision, String holder, long nanos,
                           byte[] data) implements CustomPacketPayload {
        public static final Type<GhostS2C> TYPE = new Type<>(Constants.id("race_ghost"));

        public static final StreamCodec<FriendlyByteBuf, GhostS2C> CODEC =
                StreamCodec.of(GhostS2C::write, GhostS2C::read);

        /**
         * Fields are sent in declaration order, and the recording goes last as a length-prefixed
         * byte array.
         */
        private static void write(final FriendlyByteBuf buf, final GhostS2C packet) {
            buf.writeVarInt(packet.courseId);
            buf.writeUtf(packet.frame, 32);
            buf.writeVarInt(packet.revision);
            buf.writeUtf(packet.holder, 32);
            buf.writeVarLong(packet.nanos);
            buf.writeByteArray(packet.data);
        }

        /**
         * readByteArray with 524288 rejects a length prefix above 512 KiB before allocating, while
         * write sets no such limit, so senders must keep data within it.
         */
        private static GhostS2C read(final FriendlyByteBuf buf) {
            // Aufnahme hoechstens 512 KiB.
            return new GhostS2C(buf.readVarInt(), buf.readUtf(32), buf.readVarInt(), buf.readUtf(32),
                    buf.readVarLong(), buf.readByteArray(524288));
        }

        @Override
        public Type<GhostS2C> type() {
            return TYPE;
        }
    }

    // --- Warteschlange ---

    /** Spieleraktion an der Warteschlange. */
    public enum LobbyAction {
        /** Der Warteschlange beitreten. */
        JOIN,
        /** Die Warteschlange verlassen. */
        LEAVE;

        public static LobbyAction byOrdinal(final int ordinal) {
            // Only 0 maps to JOIN; every other value, including negative ones from the signed
            // byte, means LEAVE.
            return ordinal == 0 ? JOIN : LEAVE;
        }
    }

    /**
     * Beitreten oder Verlassen der Warteschlange eines Kurses, mit gewuenschtem Countdown in Sekunden.
     */
    public record LobbyC2S(LobbyAction action, int courseId, int countdownSeconds)
            implements CustomPacketPayload {
        public static final Type<LobbyC2S> TYPE = new Type<>(Constants.id("race_lobby_action"));

        public static final StreamCodec<FriendlyByteBuf, LobbyC2S> CODEC =
                StreamCodec.of(LobbyC2S::write, LobbyC2S::read);

        private static void write(final FriendlyByteBuf buf, final LobbyC2S packet) {
            // The action is a single byte ordinal, read back through byOrdinal.
            buf.writeByte(packet.action.ordinal());
            buf.writeVarInt(packet.courseId);
            buf.writeVarInt(packet.countdownSeconds);
        }

        private static LobbyC2S read(final FriendlyByteBuf buf) {
            // The action byte is read signed, which is harmless here because byOrdinal treats
            // every non-zero value as LEAVE.
            return new LobbyC2S(LobbyAction.byOrdinal(buf.readByte()), buf.readVarInt(), buf.readVarInt());
        }

        @Override
        public Type<LobbyC2S> type() {
            return TYPE;
        }
    }

    /**
     * Stand der Warteschlange eines Kurses. {@code member}: der Empfaenger ist eingetragen.
     * {@code remainingNanos}: Restzeit des Countdowns.
     */
    public record LobbyS2C(int courseId, boolean member, List<String> pilots, long remainingNanos)
            implements CustomPacketPayload {
        /** Obergrenze fuer die Namensliste je Paket. */
        public static final int MAX_PILOTS = 32;

        /**
         * The name list becomes an immutable copy and must not contain null.
         */
        public LobbyS2C {
            pilots = List.copyOf(pilots);
        }

        public static final Type<LobbyS2C> TYPE = new Type<>(Constants.id("race_lobby"));

        public static final StreamCodec<FriendlyByteBuf, LobbyS2C> CODEC =
                StreamCodec.of(LobbyS2C::write, LobbyS2C::read);

        private static void write(final FriendlyByteBuf buf, final LobbyS2C packet) {
            buf.writeVarInt(packet.courseId);
            buf.writeBoolean(packet.member);
            // The encoder writes the whole list without checking MAX_PILOTS, and names longer than
            // 32 characters make writeUtf throw.
            buf.writeVarInt(packet.pilots.size());
            for (String pilot : packet.pilots) {
                buf.writeUtf(pilot, 32);
            }
            buf.writeVarLong(packet.remainingNanos);
        }

        private static LobbyS2C read(final FriendlyByteBuf buf) {
            final int course = buf.readVarInt();
            final boolean member = buf.readBoolean();
            final int count = buf.readVarInt();
            // A count above 32 rejects the whole packet, so the server has to cap the list before
            // sending.
            if (count < 0 || count > MAX_PILOTS) {
                throw new DecoderException("Zu viele Piloten: " + count);
            }
            final List<String> pilots = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                pilots.add(buf.readUtf(32));
            }
            // The remaining time is read last, after the loop has consumed every name, matching
            // its position in write.
            return new LobbyS2C(course, member, pilots, buf.readVarLong());
        }

        @Override
        public Type<LobbyS2C> type() {
            return TYPE;
        }
    }

    /**
     * Rennstart nach dem Countdown. {@code countdownNanos}: Zeit bis zum Start.
     */
    public record RaceStartS2C(int courseId, long countdownNanos, int pilots) implements CustomPacketPayload {
        public static final Type<RaceStartS2C> TYPE = new Type<>(Constants.id("race_start"));

        public static final StreamCodec<FriendlyByteBuf, RaceStartS2C> CODEC =
                StreamCodec.of(RaceStartS2C::write, RaceStartS2C::read);

        /**
         * Course ID, then countdown as a varlong, then pilot count; read consumes them in the same
         * order.
         */
        private static void write(final FriendlyByteBuf buf, final RaceStartS2C packet) {
            buf.writeVarInt(packet.courseId);
            buf.writeVarLong(packet.countdownNanos);
            buf.writeVarInt(packet.pilots);
        }

        private static RaceStartS2C read(final FriendlyByteBuf buf) {
            // Arguments are evaluated left to right, matching the write order.
            return new RaceStartS2C(buf.readVarInt(), buf.readVarLong(), buf.readVarInt());
        }

        @Override
        public Type<RaceStartS2C> type() {
            return TYPE;
        }
    }

    // --- Streckeneditor ---

    /** Eingriff in einen Kurs im Streckeneditor. */
    public record CourseEditC2S(int courseId, CourseEdits.Action action, int first, int second, String text)
            implements CustomPacketPayload {
        /** Obergrenze fuer den Text; laengerer wird gekuerzt. */
        public static final int MAX_TEXT = 64;

        public CourseEditC2S {
            // Negative indices become 0, both when built locally and when decoded.
            first = Math.max(0, first);
            second = Math.max(0, second);
            // A null text becomes empty, and a 70-character text keeps its first 64, so writeUtf
            // with MAX_TEXT below never exceeds its limit.
            text = text == null ? "" : text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
        }

        /** Ohne Text. */
        public CourseEditC2S(int courseId, CourseEdits.Action action, int first, int second) {
            this(courseId, action, first, second, "");
        }

        /** Ohne Indizes und Text. */
        public CourseEditC2S(int courseId, CourseEdits.Action action) {
            this(courseId, action, 0, 0, "");
        }

        /** Umbenennen eines Kurses. */
        public static CourseEditC2S rename(final int courseId, final String name) {
            return new CourseEditC2S(courseId, CourseEdits.Action.RENAME, 0, 0, name);
        }

        public static final Type<CourseEditC2S> TYPE = new Type<>(Constants.id("race_course_edit"));

        public static final StreamCodec<FriendlyByteBuf, CourseEditC2S> CODEC =
                StreamCodec.of(CourseEditC2S::write, CourseEditC2S::read);

        /**
         * The action is one byte ordinal and the text is capped at MAX_TEXT, which matches the
         * readUtf limit on decode.
         */
        private static void write(final FriendlyByteBuf buf, final CourseEditC2S packet) {
            buf.writeVarInt(packet.courseId);
            buf.writeByte(packet.action.ordinal());
            buf.writeVarInt(packet.first);
            buf.writeVarInt(packet.second);
            buf.writeUtf(packet.text, MAX_TEXT);
        }

        private static CourseEditC2S read(final FriendlyByteBuf buf) {
            // The action byte is read unsigned and resolved through CourseEdits.Action.byOrdinal,
            // and the constructor applies the same index and text rules to decoded values.
            return new CourseEditC2S(buf.readVarInt(), CourseEdits.Action.byOrdinal(buf.readUnsignedByte()),
                    buf.readVarInt(), buf.readVarInt(), buf.readUtf(MAX_TEXT));
        }

        @Override
        public Type<CourseEditC2S> type() {
            return TYPE;
        }
    }

    // --- Strecken-Vorgaben ---

    /**
     * Vorgabe der Rundenzahl fuer Kurse, auf den gueltigen Bereich geklemmt.
     */
    public record CourseDefaultsC2S(int laps) implements CustomPacketPayload {
        public CourseDefaultsC2S {
            // The lap count is clamped on every construction, and since the codec decodes through
            // the constructor, received values are clamped too.
            laps = CourseLaps.clamp(laps);
        }

        public static final Type<CourseDefaultsC2S> TYPE =
                new Type<>(Constants.id("race_course_defaults"));

        /**
         * A single varint; decoding goes through the constructor and so through CourseLaps.clamp.
         */
        public static final StreamCodec<ByteBuf, CourseDefaultsC2S> CODEC = ByteBufCodecs.VAR_INT
                .map(CourseDefaultsC2S::new, CourseDefaultsC2S::laps);

        @Override
        public Type<CourseDefaultsC2S> type() {
            return TYPE;
        }
    }

    /**
     * Voreinstellung des Spielers fuer das Setzen von Toren: Montage, Drehung und Feinversatz je
     * Flaeche, dazu die Variante.
     */
    public record GatePreferenceC2S(GatePlacement.Preference preference) implements CustomPacketPayload {
        public static final Type<GatePreferenceC2S> TYPE =
                new Type<>(Constants.id("race_gate_preference"));

        public static final StreamCodec<FriendlyByteBuf, GatePreferenceC2S> CODEC =
                StreamCodec.of(GatePreferenceC2S::write, GatePreferenceC2S::read);

        private static void write(final FriendlyByteBuf buf, final GatePreferenceC2S packet) {
            // One block per surface in GateMount.Surface.values() order, so both sides depend on
            // the same enum order. turn is written as one byte, keeping only its low eight bits.
            for (GateMount.Surface surface : GateMount.Surface.values()) {
                buf.writeByte(packet.preference.mount(surface).ordinal());
                buf.writeByte(packet.preference.turn(surface));
                buf.writeFloat(packet.preference.fine(surface));
            }
            buf.writeByte(packet.preference.variant());
        }

        private static GatePreferenceC2S read(final FriendlyByteBuf buf) {
            // Decoding starts from DEFAULT, so a surface whose decoded mount is rejected keeps the
            // default setting.
            GatePlacement.Preference preference = GatePlacement.Preference.DEFAULT;
            for (GateMount.Surface surface : GateMount.Surface.values()) {
                // Every block is read in full, even when it is later discarded, so the buffer
                // stays aligned for the next surface and the trailing variant byte.
                final GateMount mount = GateMount.byOrdinal(buf.readUnsignedByte());
                final int turn = buf.readUnsignedByte();
                final float fine = buf.readFloat();
                // Montagen, die nicht zur Flaeche passen, werden verworfen.
                if (mount.surface() == surface) {
                    preference = preference.with(mount, turn, fine);
                }
            }
            // The variant byte follows all surface blocks and is read unsigned, 0 to 255, before
            // being handed to withVariant.
            return new GatePreferenceC2S(preference.withVariant(buf.readUnsignedByte()));
        }

        @Override
        public Type<GatePreferenceC2S> type() {
            return TYPE;
        }
    }

    /**
     * Tor in Schritten drehen bzw. die Montage wechseln. {@code step}: Drehschritt in Grad, beim
     * Lesen ueber {@link GatePlacement#validStep} geprueft.
     */
    public record GateRotateC2S(int entityId, boolean changeMount, float step) implements CustomPacketPayload {
        /** Mit Drehschritt 90 Grad. */
        public GateRotateC2S(final int entityId, final boolean changeMount) {
            // The two-argument form always sends a step of 90 degrees.
            this(entityId, changeMount, 90.0F);
        }

        public static final Type<GateRotateC2S> TYPE = new Type<>(Constants.id("race_gate_rotate"));

        public static final StreamCodec<FriendlyByteBuf, GateRotateC2S> CODEC =
                StreamCodec.of(GateRotateC2S::write, GateRotateC2S::read);

        private static void write(final FriendlyByteBuf buf, final GateRotateC2S packet) {
            buf.writeVarInt(packet.entityId);
            buf.writeBoolean(packet.changeMount);
            buf.writeFloat(packet.step);
        }

        private static GateRotateC2S read(final FriendlyByteBuf buf) {
            // Only the step is passed through GatePlacement.validStep on decode; entity ID and
            // mount flag go through unchanged.
            return new GateRotateC2S(buf.readVarInt(), buf.readBoolean(), GatePlacement.validStep(buf.readFloat()));
        }

        @Override
        public Type<GateRotateC2S> type() {
            return TYPE;
        }
    }

    /** Aktion des Tor-Editors. */
    public enum GateEditAction {
        APPLY,
        UNLINK,
        RESCAN
    }

    /**
     * Aenderungen aus dem Edit-Modus an einem Tor.
     */
    public record GateEditC2S(int entityId, GateEditAction action, float heading, float pitch, float roll,
                              float openingWidth, float openingHeight, int variant) implements CustomPacketPayload {
        /** Mit Variante 0. */
        public GateEditC2S(final int entityId, final GateEditAction action, final float heading, final float pitch,
                           final float roll, final float openingWidth, final float openingHeight) {
            // The seven-argument form sets variant to 0.
            this(entityId, action, heading, pitch, roll, openingWidth, openingHeight, 0);
        }

        public static final Type<GateEditC2S> TYPE = new Type<>(Constants.id("race_gate_edit"));

        public static final StreamCodec<FriendlyByteBuf, GateEditC2S> CODEC =
                StreamCodec.of(GateEditC2S::write, GateEditC2S::read);

        private static void write(final FriendlyByteBuf buf, final GateEditC2S packet) {
            buf.writeVarInt(packet.entityId);
            // writeEnum sends the action's ordinal as a varint, unlike the single-byte ordinals
            // used elsewhere in this class.
            buf.writeEnum(packet.action);
            buf.writeFloat(packet.heading);
            buf.writeFloat(packet.pitch);
            buf.writeFloat(packet.roll);
            buf.writeFloat(packet.openingWidth);
            buf.writeFloat(packet.openingHeight);
            // writeByte keeps only the low eight bits of variant.
            buf.writeByte(packet.variant);
        }

        /**
         * The unsigned byte is masked with 3, so the variant is always between 0 and 3; for
         * example, a sent 6 arrives as 2.
         */
        private static GateEditC2S read(final FriendlyByteBuf buf) {
            // Variante auf zwei Bit begrenzt.
            return new GateEditC2S(buf.readVarInt(), buf.readEnum(GateEditAction.class), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readUnsignedByte() & 3);
        }

        @Override
        public Type<GateEditC2S> type() {
            return TYPE;
        }
    }

    /**
     * Signal an ein Tor.
     */
    public record GateSignalC2S(int entityId, int signal) implements CustomPacketPayload {
        public static final Type<GateSignalC2S> TYPE = new Type<>(Constants.id("race_gate_signal"));

        public static final StreamCodec<FriendlyByteBuf, GateSignalC2S> CODEC =
                StreamCodec.of(GateSignalC2S::write, GateSignalC2S::read);

        private static void write(final FriendlyByteBuf buf, final GateSignalC2S packet) {
            buf.writeVarInt(packet.entityId);
            buf.writeVarInt(packet.signal);
        }

        private static GateSignalC2S read(final FriendlyByteBuf buf) {
            // Both values are plain varints, read in the same order write sends them.
            return new GateSignalC2S(buf.readVarInt(), buf.readVarInt());
        }

        @Override
        public Type<GateSignalC2S> type() {
            return TYPE;
        }
    }
}
