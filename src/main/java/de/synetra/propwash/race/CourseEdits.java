/*
 * Handles client-sent course edit and default-lap payloads on the server. onEdit rate-limits each
 * player, looks up the course to build feedback, then calls apply. apply looks the course up
 * again, checks access and hands the action to a registry operation or to tool binding. message
 * then turns the Result into an overlay text. Two static maps keyed by player UUID hold the
 * personal default laps and the rate window; clear empties both and forget drops one player's
 * entries. Of all actions, only a successful DELETE is followed by a registry save here.
 */
package de.synetra.propwash.race;

import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.ServerRules;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Bounded, owner/OP gated course editing triggered from client overlay actions. */
public final class CourseEdits {
    /**
     * Length of the rate window: two seconds in nanoseconds, compared against differences of
     * System.nanoTime values.
     */
    private static final long WINDOW_NANOS = 2_000_000_000L;
    /**
     * Most edits accepted per player within one window; the 81st edit inside the same window is
     * dropped.
     */
    private static final int WINDOW_EDITS = 80;
    /**
     * Last-picked default lap count per player, always stored already clamped to 0..99; a missing
     * entry means the player never picked one.
     */
    private static final Map<UUID, Integer> DEFAULT_LAPS = new HashMap<>();
    /**
     * Per player a two-slot array: [0] is the window start in nanos, [1] the edits counted in it;
     * allow changes it in place.
     */
    private static final Map<UUID, long[]> RATE = new HashMap<>();

    public enum Action {
        RENAME,
        LAPS,
        MOVE,
        START,
        REMOVE,
        DELETE,
        BIND_TOOL;

        private static final Action[] VALUES = values();

        /**
         * An out-of-range ordinal such as -1 or 7 becomes RENAME instead of throwing.
         */
        public static Action byOrdinal(int value) {
            return value >= 0 && value < VALUES.length ? VALUES[value] : RENAME;
        }
    }

    public enum Result {
        DONE,
        UNCHANGED,
        NO_COURSE,
        DENIED,
        NOT_STARTABLE,
        NO_TOOL
    }

    private CourseEdits() {
    }

    static void clear() {
        DEFAULT_LAPS.clear();
        RATE.clear();
    }

    static void forget(ServerPlayer player) {
        DEFAULT_LAPS.remove(player.getUUID());
        RATE.remove(player.getUUID());
    }

    public static int defaultLaps(UUID player) {
        // -1 signals that no default was picked, which CourseLaps.set treats as unset.
        return DEFAULT_LAPS.getOrDefault(player, -1);
    }

    public static void setDefaultLaps(UUID player, int laps) {
        DEFAULT_LAPS.put(player, CourseLaps.clamp(laps));
    }

    /** Laps a player starting this course flies: the course's own value if set, else their last-picked default. */
    public static int lapsFor(CourseRegistry.Course course, UUID player) {
        // Example: course laps -1 and personal -1 pass FALLBACK 3, so the result is 3; personal 5
        // gives 5; a course value of 10 wins over either.
        int personal = defaultLaps(player);
        return CourseLaps.resolve(course.laps, CourseLaps.set(personal) ? personal : CourseLaps.FALLBACK);
    }

    static void onDefaults(RacePayloads.CourseDefaultsC2S payload, ServerPayloadContext context) {
        // setDefaultLaps clamps the value, so 150 is stored as 99 and -4 as 0.
        setDefaultLaps(context.player().getUUID(), payload.laps());
    }

    static void onEdit(RacePayloads.CourseEditC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        // Rate-limited requests are dropped without any feedback to the player.
        if (!allow(player.getUUID(), System.nanoTime())) {
            return;
        }
        CourseRegistry registry = CourseRegistry.get();
        // This lookup only feeds the message; apply repeats the lookup and does the real checks.
        CourseRegistry.Course course = registry == null ? null : registry.course(payload.courseId());
        // The label is taken before apply runs, so a successful DELETE still has a name for its
        // message.
        Component name = course == null ? Component.empty() : CourseRegistry.label(course);
        // The access reason is worked out before the edit runs; for a missing course ALLOWED is
        // only a placeholder that message never uses.
        CourseAccess denied = course == null ? CourseAccess.ALLOWED : access(player, course, payload.action());
        Result result = apply(player, payload);
        Component feedback = message(result, payload, course, name, denied);
        if (feedback != null) {
            player.sendOverlayMessage(feedback);
        }
    }

    /**
     * Fixed window per player. The first call starts a window at now with count 0. Example: calls
     * 1 to 80 within the first 1.5 s pass, and call 81 at 1.5 s fails. A call at 2.1 s starts a
     * new window and passes as count 1. Refused calls still raise the count.
     */
    static boolean allow(UUID player, long now) {
        long[] window = RATE.computeIfAbsent(player, value -> new long[]{now, 0L});
        if (now - window[0] > WINDOW_NANOS) {
            window[0] = now;
            window[1] = 0L;
        }
        return ++window[1] <= WINDOW_EDITS;
    }

    /**
     * Does no rate limiting of its own; callers other than onEdit get none.
     */
    public static Result apply(ServerPlayer player, RacePayloads.CourseEditC2S payload) {
        CourseRegistry registry = CourseRegistry.get();
        CourseRegistry.Course course = registry == null ? null : registry.course(payload.courseId());
        if (registry == null || course == null) {
            return Result.NO_COURSE;
        }
        if (!access(player, course, payload.action()).allowed()) {
            return Result.DENIED;
        }
        // The payload fields mean different things per action: first is the lap count, a source
        // index or a gate index; second is used only by MOVE, and text only by RENAME.
        Result result = switch (payload.action()) {
            case RENAME -> done(registry.rename(course, payload.text()));
            case LAPS -> done(registry.setLaps(course, CourseLaps.clamp(payload.first())));
            case MOVE -> move(registry, course, payload.first(), payload.second());
            case START -> start(registry, course, payload.first());
            case REMOVE -> remove(registry, course, payload.first());
            case DELETE -> done(registry.deleteCourse(course.id));
            case BIND_TOOL -> bind(player, course);
        };
        // Only a successful DELETE calls save here; no save is called for the other actions.
        if (result == Result.DONE && payload.action() == Action.DELETE) {
            registry.save();
        }
        return result;
    }

    public static CourseAccess access(ServerPlayer player, CourseRegistry.Course course, Action action) {
        // Spectators and players who may not build get build false.
        boolean build = !player.isSpectator() && player.mayBuild();
        boolean sameDimension = CourseRegistry.sameDimension(course, player.level());
        boolean owned = course.ownedBy(player.getUUID());
        // DELETE has its own rule set, built from gamemaster or host status and whether the course
        // is tied to a world course. Every other action uses unowned status, gamemaster status and
        // nearness to a gate.
        if (action == Action.DELETE) {
            return CourseAccess.delete(build, sameDimension, owned, CourseRegistry.isGamemaster(player) || ServerRules.isHost(player), !course.worldCourse.isEmpty());
        }
        return CourseAccess.edit(build, sameDimension, course.owner.isEmpty(), owned, CourseRegistry.isGamemaster(player), near(player, course));
    }

    public static boolean mayEdit(ServerPlayer player, CourseRegistry.Course course, Action action) {
        return access(player, course, action).allowed();
    }

    private static boolean near(ServerPlayer player, CourseRegistry.Course course) {
        // Each gate's squared distance is passed to CourseAccess.near with the limit 256.0; a
        // course with no gates is never near.
        for (CourseRegistry.GateRecord gate : course.gates) {
            if (CourseAccess.near(player.distanceToSqr(gate.x, gate.y, gate.z), 256.0)) {
                return true;
            }
        }
        return false;
    }

    private static Result done(boolean changed) {
        return changed ? Result.DONE : Result.UNCHANGED;
    }

    private static Result move(CourseRegistry registry, CourseRegistry.Course course, int from, int to) {
        // Both indices must be valid and different. A false from moveGate is reported as
        // NOT_STARTABLE, not UNCHANGED.
        if (!CourseOrder.inside(course.gates.size(), from) || !CourseOrder.inside(course.gates.size(), to) || from == to) {
            return Result.UNCHANGED;
        }
        return registry.moveGate(course, from, to) ? Result.DONE : Result.NOT_STARTABLE;
    }

    private static Result start(CourseRegistry registry, CourseRegistry.Course course, int gate) {
        // Index 0 is already the start, so it gives UNCHANGED, as does any index outside the gate
        // list.
        if (gate == 0 || !CourseOrder.inside(course.gates.size(), gate)) {
            return Result.UNCHANGED;
        }
        return registry.makeStart(course, gate) ? Result.DONE : Result.NOT_STARTABLE;
    }

    private static Result remove(CourseRegistry registry, CourseRegistry.Course course, int gate) {
        if (!CourseOrder.inside(course.gates.size(), gate)) {
            return Result.UNCHANGED;
        }
        // canRemove refuses removing gate 0 when gate 1 could not open the course, and that
        // refusal is reported as NOT_STARTABLE.
        if (!CourseOrder.canRemove(course.kinds(), gate)) {
            return Result.NOT_STARTABLE;
        }
        return done(registry.detachGate(course, gate));
    }

    private static Result bind(ServerPlayer player, CourseRegistry.Course course) {
        ItemStack tool = tool(player);
        if (tool == null) {
            return Result.NO_TOOL;
        }
        // Binding to the course the tool already has gives UNCHANGED, which message still reports
        // as tool_bound.
        if (CourseToolItem.courseOf(tool) == course.id) {
            return Result.UNCHANGED;
        }
        // The course id is written onto the found stack itself, so the player's held or stored
        // item changes.
        tool.set(RaceModule.COURSE.get(), course.id);
        return Result.DONE;
    }

    private static @Nullable ItemStack tool(ServerPlayer player) {
        // Search order is main hand, offhand, then inventory slots from 0 upward; the first course
        // tool found wins.
        if (CourseToolItem.isCourseTool(player.getMainHandItem())) {
            return player.getMainHandItem();
        }
        if (CourseToolItem.isCourseTool(player.getOffhandItem())) {
            return player.getOffhandItem();
        }
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (CourseToolItem.isCourseTool(stack)) {
                return stack;
            }
        }
        return null;
    }

    public static Component denied(CourseAccess access, Component course, Component owner) {
        // The key suffix is the lower-case name of the access value; 256 is passed as the third
        // argument.
        return Component.translatable(
                "propwash.race.course_edit.denied." + access.name().toLowerCase(Locale.ROOT),
                course,
                owner,
                256).withStyle(ChatFormatting.RED);
    }

    private static @Nullable Component message(
            Result result,
            RacePayloads.CourseEditC2S payload,
            CourseRegistry.@Nullable Course course,
            Component name,
            CourseAccess access) {
        // A null result sends no overlay: successful RENAME, LAPS, MOVE, START and REMOVE, and
        // unchanged actions other than BIND_TOOL, stay silent.
        return switch (result) {
            case DONE -> switch (payload.action()) {
                case DELETE -> Component.translatable("propwash.race.course_edit.deleted", name).withStyle(ChatFormatting.YELLOW);
                case BIND_TOOL -> Component.translatable("propwash.race.course_edit.tool_bound", name).withStyle(ChatFormatting.GREEN);
                default -> null;
            };
            case UNCHANGED -> payload.action() == Action.BIND_TOOL
                    ? Component.translatable("propwash.race.course_edit.tool_bound", name).withStyle(ChatFormatting.GREEN)
                    : null;
            case NO_COURSE -> Component.translatable("propwash.race.command.unknown_course", payload.courseId()).withStyle(ChatFormatting.RED);
            // DENIED needs the course for the owner's name; without it no message is shown.
            case DENIED -> course == null
                    ? null
                    : denied(access, name, CourseRegistry.ownerName(course));
            case NOT_STARTABLE -> Component.translatable("propwash.race.course_edit.not_startable").withStyle(ChatFormatting.RED);
            case NO_TOOL -> Component.translatable("propwash.race.course_edit.no_tool").withStyle(ChatFormatting.YELLOW);
        };
    }
}
