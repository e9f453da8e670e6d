package de.synetra.propwash.race.world;

import de.synetra.propwash.race.CourseRegistry;
import de.synetra.propwash.race.Leaderboard;
import de.synetra.propwash.race.RaceFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;

import org.jspecify.annotations.Nullable;

/** Sign text for the board of a world course. */
public final class WorldCourseBoard {
    public static final String COURSE_KEY = "propwash.race.world.board.course";
    public static final String RECORD_KEY = "propwash.race.world.board.record";
    public static final String NO_RECORD_KEY = "propwash.race.world.board.record_none";
    public static final String UNKNOWN_KEY = "propwash.race.world.unknown";

    /** {@link net.minecraft.world.level.block.entity.SignText} carries four lines. */
    public static final int LINES = 4;

    private WorldCourseBoard() {}

    /** The course's board block, or {@code null} when it is not a world course or has no board. */
    public static @Nullable BlockPos position(CourseRegistry.Course course) {
        int[] board = course.board;
        // An empty variant key means the course is not a world course. A board needs exactly three
        // coordinates; any other length leaves the course without a board.
        if (course.worldCourse.isEmpty() || board == null || board.length != 3) return null;
        return new BlockPos(board[0], board[1], board[2]);
    }

    /** The variant's name key, or the unknown key when the variant is not known. */
    public static String nameKey(CourseRegistry.Course course) {
        return WorldCourseVariant.byKey(course.worldCourse)
                .map(WorldCourseVariant::nameKey).orElse(UNKNOWN_KEY);
    }

    /** Course name, id, the fastest lap and its holder. */
    public static Component[] lines(CourseRegistry.Course course, Leaderboard.@Nullable Entry best) {
        // Exactly LINES entries, in this order, because update indexes 0 to 3. Without a record
        // the fourth line is blank, so no earlier holder's name stays on the sign.
        return new Component[] {
            Component.translatable(nameKey(course)).withStyle(ChatFormatting.BOLD),
            Component.translatable(COURSE_KEY, course.id),
            best == null
                    ? Component.translatable(NO_RECORD_KEY)
                    : Component.translatable(RECORD_KEY, RaceFormat.time(best.nanos())),
            best == null ? Component.empty() : Component.literal(best.name()),
        };
    }

    /**
     * Rewrites the board when its chunk is loaded. {@code false} means the chunk was not loaded and the
     * board was not updated.
     */
    public static boolean update(
            MinecraftServer server, CourseRegistry.Course course, Leaderboard.@Nullable Entry best) {
        BlockPos pos = position(course);
        // True means there is nothing to retry. This covers no board, an unknown dimension and a
        // missing sign. Only an unloaded chunk reports false.
        if (pos == null) return true;

        // A malformed dimension id gives null and is treated like an unknown level.
        Identifier dimension = Identifier.tryParse(course.dimension);
        ServerLevel level = dimension == null
                ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null) return true;
        // Never force a chunk in for a score update.
        if (!level.isLoaded(pos)) return false;
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return true;

        SignText current = sign.getText(SignTextSlot.FRONT);
        // Only the four lines are replaced. Everything else on the front side is carried over from
        // the current text.
        SignText.Mutable text = current.asMutable();
        Component[] lines = lines(course, best);
        for (int i = 0; i < LINES; i++) text.setLine(i, lines[i]);

        SignText updated = text.asImmutable();
        // Unchanged text is not pushed again.
        if (!updated.equals(current)) sign.setText(updated, SignTextSlot.FRONT);
        return true;
    }
}
