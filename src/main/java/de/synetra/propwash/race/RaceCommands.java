/*
 * Registers the chat command tree for races with Brigadier and implements each branch as a static
 * handler that returns a count as the command result. Every handler first fetches the course
 * registry through registry(), then resolves a course by id or, for a leaderboard without an id,
 * the course nearest the executing player, and prints translatable chat lines. The laps and name
 * edits on a saved course pass through editable(), which checks the executor's access to the
 * course. Reset and delete are limited to operators by the tree itself and call save() after a
 * successful change. Times are formatted by RaceFormat, and dates use the two formatters declared
 * here.
 */
package de.synetra.propwash.race;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.synetra.propwash.network.PropwashNet;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Race commands from chat ({@code /propwash race ...}): list courses, read live
 * or archived leaderboards, set laps and names, and (operators) reset leaderboards
 * or delete courses.
 */
public final class RaceCommands {

    /** Leaderboard rows printed per command. */
    public static final int LEADERBOARD_LINES = 10;
    /** Radius for resolving the course a player is "at" when no id is given. */
    public static final double NEAREST_COURSE_RANGE = 256.0;

    /** Archive timestamps in the server's local time. */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Date-only counterpart of DATE, used for the per-entry dates on live leaderboards, also in
     * the server's default time zone.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter
            .ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    /**
     * Holds only static members, so it is never instantiated.
     */
    private RaceCommands() {
    }

    /**
     * Every course argument has a minimum of 1, so a leaderboard call with no argument can pass 0
     * as a sentinel for "nearest course". The laps count is limited to 0..99 and goes to laps()
     * for the executor, or to courseLaps() when a course id follows. A name branch without text
     * passes an empty string, which clears the name. The requires() checks on reset and delete
     * hide those literals from non-operators, and reset's player argument is a single word.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("propwash")
                .then(Commands.literal("race")
                        .then(Commands.literal("courses")
                                .executes(c -> courses(c.getSource())))
                        .then(Commands.literal("leaderboard")
                                .executes(c -> leaderboard(c.getSource(), 0))
                                .then(Commands.argument("course", IntegerArgumentType.integer(1))
                                        .executes(c -> leaderboard(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "course")))))
                        .then(Commands.literal("archive")
                                .then(Commands.argument("course", IntegerArgumentType.integer(1))
                                        .executes(c -> archive(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "course")))))
                        .then(Commands.literal("laps")
                                .then(Commands.argument("count", IntegerArgumentType.integer(0, 99))
                                        .executes(c -> laps(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "count")))
                                        .then(Commands.argument("course", IntegerArgumentType.integer(1))
                                                .executes(c -> courseLaps(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "course"),
                                                        IntegerArgumentType.getInteger(c, "count"))))))
                        .then(Commands.literal("name")
                                .then(Commands.argument("course", IntegerArgumentType.integer(1))
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .executes(c -> courseName(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "course"),
                                                        StringArgumentType.getString(c, "name"))))
                                        .executes(c -> courseName(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "course"), ""))))
                        .then(Commands.literal("reset")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("course", IntegerArgumentType.integer(1))
                                        .executes(c -> reset(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "course"), null))
                                        .then(Commands.argument("player", StringArgumentType.word())
                                                .executes(c -> reset(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "course"),
                                                        StringArgumentType.getString(c, "player"))))))
                        .then(Commands.literal("delete")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("course", IntegerArgumentType.integer(1))
                                        .executes(c -> delete(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "course")))))));
    }

    /** The persisted registry, or null with a message when races are unavailable. */
    private static @Nullable CourseRegistry registry(CommandSourceStack source) {
        // Callers must return 0 at once on null, because the failure message has already been sent
        // here.
        CourseRegistry registry = CourseRegistry.get();
        if (registry == null) {
            source.sendFailure(Component.translatable("propwash.race.command.unavailable"));
        }
        return registry;
    }

    /** Every course in this dimension with its record holder. */
    private static int courses(CommandSourceStack source) {
        CourseRegistry registry = registry(source);
        if (registry == null) {
            return 0;
        }
        // Courses are matched on this dimension string with equals, so a course from another
        // dimension never appears in the list.
        String dimension = CourseRegistry.dimensionOf(source.getLevel());
        // Only courses in the source's own dimension are listed.
        List<CourseRegistry.Course> list = registry.courses().stream()
                .filter(c -> c.dimension.equals(dimension)).toList();
        // An empty list answers with a plain message and a result of 0 rather than a failure.
        if (list.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("propwash.race.command.no_courses"), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                "propwash.race.command.courses_header", list.size()).withStyle(ChatFormatting.GOLD), false);
        for (CourseRegistry.Course course : list) {
            // The record holder comes from the course's live board and falls back to the no-record
            // text.
            Component record = recordLine(registry.board(course));
            // The start-gate coordinates locate the course in the world.
            CourseRegistry.GateRecord start = course.gates.isEmpty() ? null : course.gates.getFirst();
            // Each coordinate is rounded to a whole block, so a gate at 12.6, 64.2, -3.5 prints as
            // "13 64 -3". A course with no gates prints "-".
            String where = start == null ? "-"
                    : Math.round(start.x) + " " + Math.round(start.y) + " " + Math.round(start.z);
            Component name = CourseNames.named(course.name)
                    ? Component.translatable("propwash.race.command.course_label", course.name)
                    : Component.empty(); // unnamed: render no empty brackets at all
            source.sendSuccess(() -> Component.translatable("propwash.race.command.course_line",
                    course.id, name, course.gates.size(), CourseRegistry.lapsLabel(course.laps),
                    where, record), false);
        }
        // The result is the number of courses listed for this dimension.
        return list.size();
    }

    private static int leaderboard(CommandSourceStack source, int courseId) {
        CourseRegistry registry = registry(source);
        if (registry == null) {
            return 0;
        }
        CourseRegistry.Course course;
        // Zero can only come from the branch without an argument, since typed ids start at 1.
        if (courseId == 0) {
            // No id given: the course nearest to the executing player.
            ServerPlayer player = source.getPlayer();
            // A console source has no player, so it always ends in the no-nearby-course failure. A
            // player gets the nearest course within 256 blocks, if there is one.
            course = player == null ? null : registry.nearestCourse(player, NEAREST_COURSE_RANGE);
            if (course == null) {
                source.sendFailure(Component.translatable("propwash.race.command.no_nearby_course"));
                return 0;
            }
        } else {
            course = registry.course(courseId);
            if (course == null) {
                source.sendFailure(Component.translatable(
                        "propwash.race.command.unknown_course", courseId));
                return 0;
            }
        }

        Leaderboard board = registry.board(course);
        // The first entry is treated as the record and the gaps below are measured from it. The
        // list must therefore come back fastest first, with at most LEADERBOARD_LINES rows.
        List<Leaderboard.Entry> ranking = board.top(null, LEADERBOARD_LINES);
        // The course variable is assigned in two branches and is not effectively final. This copy
        // is what lets the lambda below capture it.
        CourseRegistry.Course shown = course;
        source.sendSuccess(() -> Component.translatable("propwash.race.command.leaderboard_header",
                shown.id, shown.gates.size()).withStyle(ChatFormatting.GOLD), false);
        // The header is sent before this check, so an empty board still shows which course was
        // asked for, and the result is 0.
        if (ranking.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("propwash.race.command.no_record"), false);
            return 0;
        }
        // For example, a record of 3_218_000_000 ns and an entry of 3_239_000_000 ns give a
        // difference of 21_000_000 ns. RaceFormat.delta rounds that to 21 millisecond ticks and
        // prints " (+0.021)".
        long record = ranking.getFirst().nanos();
        for (int i = 0; i < ranking.size(); i++) {
            Leaderboard.Entry entry = ranking.get(i);
            int place = i + 1;
            // Gaps to the record, from the stored nanoseconds.
            String gap = i == 0 ? "" : " (" + RaceFormat.delta(entry.nanos() - record) + ")";
            ChatFormatting color = i == 0 ? ChatFormatting.YELLOW : ChatFormatting.WHITE;
            // A non-positive dateMillis means the entry has no date, and it prints "-" instead of
            // a day.
            String date = entry.dateMillis() > 0
                    ? DAY.format(Instant.ofEpochMilli(entry.dateMillis())) : "-";
            source.sendSuccess(() -> Component.translatable("propwash.race.command.leaderboard_line",
                    place, entry.name(), RaceFormat.time(entry.nanos()) + gap,
                    RaceServer.className(entry.frame()), date).withStyle(color), false);
        }
        return ranking.size();
    }

    private static int archive(CommandSourceStack source, int courseId) {
        CourseRegistry registry = registry(source);
        if (registry == null) {
            return 0;
        }
        CourseRegistry.Course course = registry.course(courseId);
        if (course == null) {
            source.sendFailure(Component.translatable(
                    "propwash.race.command.unknown_course", courseId));
            return 0;
        }
        // The archive is read by the course's own id. The loop below walks it from the end, so the
        // list is taken to be stored oldest first.
        List<RaceRecords.Archived> archive = registry.records().archive(course.id);
        if (archive.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "propwash.race.command.archive_empty", courseId), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("propwash.race.command.archive_header",
                courseId, archive.size()).withStyle(ChatFormatting.GOLD), false);
        // Newest first.
        for (int i = archive.size() - 1; i >= 0; i--) {
            RaceRecords.Archived board = archive.get(i);
            Component record = recordLine(board.board());
            // archivedAt is epoch milliseconds and is shown to the minute in the server's local
            // time.
            String date = DATE.format(Instant.ofEpochMilli(board.archivedAt()));
            // Asking for an unbounded top list makes its size the number of entries on that
            // archived board.
            source.sendSuccess(() -> Component.translatable("propwash.race.command.archive_line",
                    board.layout(), board.gates(), date, board.board().top(null, Integer.MAX_VALUE)
                            .size(), record), false);
        }
        return archive.size();
    }

    /** Sets the laps the executing pilot flies (0 = endless). */
    private static int laps(CommandSourceStack source, int count) throws CommandSyntaxException {
        // A console source makes this throw CommandSyntaxException, which Brigadier reports to the
        // sender, so the rest runs only for players.
        ServerPlayer player = source.getPlayerOrException();
        // The settings packet is sent first, and a failed send returns before anything is stored.
        // The stored default changes only when the client was actually told.
        if (!PropwashNet.sendToPlayer(player, new RacePayloads.RaceSettingsS2C(count))) {
            source.sendFailure(Component.translatable("propwash.race.command.client_missing"));
            return 0;
        }
        // The default is kept per player UUID, so it survives a name change.
        CourseEdits.setDefaultLaps(player.getUUID(), count);
        // A count of 0 means endless laps and gets its own message instead of "0 laps".
        source.sendSuccess(() -> count == 0
                ? Component.translatable("propwash.race.command.laps_endless")
                : Component.translatable("propwash.race.command.laps", count), false);
        return 1;
    }

    /** A saved course, but only if the executor may edit it — else the denial message. */
    private static CourseRegistry.@Nullable Course editable(CommandSourceStack source,
            CourseRegistry registry, int courseId) {
        // Resolving by id comes first, so an unknown id reports unknown_course and never reaches
        // the access check.
        CourseRegistry.Course course = registry.course(courseId);
        if (course == null) {
            source.sendFailure(Component.translatable(
                    "propwash.race.command.unknown_course", courseId));
            return null;
        }
        ServerPlayer player = source.getPlayer();
        CourseAccess access = player == null
                ? CourseAccess.ALLOWED // no player (console): always allowed
                : CourseEdits.access(player, course, CourseEdits.Action.LAPS);
        // The denial text is built by CourseEdits from the access result, the course label and the
        // owner's name.
        if (!access.allowed()) {
            source.sendFailure(CourseEdits.denied(access,
                    CourseRegistry.label(course), CourseRegistry.ownerName(course)));
            return null;
        }
        return course;
    }

    /** Sets a saved course's laps. */
    private static int courseLaps(CommandSourceStack source, int courseId, int count) {
        CourseRegistry registry = registry(source);
        // A missing registry short-circuits before editable(). Both null cases have already sent
        // their failure message, so only 0 is returned here.
        CourseRegistry.Course course = registry == null ? null : editable(source, registry, courseId);
        if (course == null) {
            return 0;
        }
        // The true flag on the message below also reports the change to other operators and the
        // server log.
        registry.setLaps(course, count);
        source.sendSuccess(() -> Component.translatable(
                "propwash.race.command.course_laps",
                CourseRegistry.label(course), CourseRegistry.lapsLabel(course.laps)), true);
        return 1;
    }

    /** Sets a saved course's display name (empty clears it). */
    private static int courseName(CommandSourceStack source, int courseId, String name) {
        CourseRegistry registry = registry(source);
        CourseRegistry.Course course = registry == null ? null : editable(source, registry, courseId);
        if (course == null) {
            return 0;
        }
        // An empty name comes from the name branch without text and clears the display name.
        registry.rename(course, name);
        // The label is taken after the rename, so it reflects the new name, or the fallback label
        // when the name was cleared.
        source.sendSuccess(() -> Component.translatable("propwash.race.command.course_name",
                course.id, CourseRegistry.label(course)), true);
        return 1;
    }

    /** Moderation: clear a course's leaderboard, or only one player's entries. */
    private static int reset(CommandSourceStack source, int courseId, @Nullable String playerName) {
        CourseRegistry registry = registry(source);
        if (registry == null) {
            return 0;
        }
        CourseRegistry.Course course = registry.course(courseId);
        if (course == null) {
            source.sendFailure(Component.translatable(
                    "propwash.race.command.unknown_course", courseId));
            return 0;
        }
        // A null playerName clears the whole board; otherwise only that player's entries go. The
        // removed count becomes the command result, so a reset that removes nothing succeeds with
        // 0.
        int removed = registry.resetLeaderboard(course, playerName);
        // The change is saved at once so it is written out without waiting for another save.
        registry.save();
        source.sendSuccess(() -> Component.translatable(
                "propwash.race.command.reset", courseId, removed), true);
        return removed;
    }

    /** Operator command: remove a course. */
    private static int delete(CommandSourceStack source, int courseId) {
        CourseRegistry registry = registry(source);
        if (registry == null) {
            return 0;
        }
        // deleteCourse returns false for an unknown id, and that case reports a failure without
        // saving.
        if (!registry.deleteCourse(courseId)) {
            source.sendFailure(Component.translatable(
                    "propwash.race.command.unknown_course", courseId));
            return 0;
        }
        // Saving happens only after a course was actually removed.
        registry.save();
        source.sendSuccess(() -> Component.translatable(
                "propwash.race.command.deleted", courseId), true);
        return 1;
    }

    /**
     * record(null) yields an Optional. The fastest entry is rendered with its name and time, and
     * an empty board falls back to the no-record text that is also shown elsewhere.
     */
    private static Component recordLine(Leaderboard board) {
        return board.record(null)
                .map(e -> Component.translatable("propwash.race.command.record",
                        e.name(), RaceFormat.time(e.nanos())))
                .orElseGet(() -> Component.translatable("propwash.race.command.no_record"));
    }
}
