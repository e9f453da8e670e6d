package de.synetra.propwash.race;

import de.synetra.propwash.network.ServerPayloadContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side rotation, editing, rescanning, unlinking and signalling of placed gates.
 *
 * <p>Every change is checked for reach, build permission and course ownership first, and a
 * new geometry is only written back through {@link GateEntity#applyGeometry} when it stays
 * inside the world and its space is free.
 *
 * <p>The placement preference a player picked is remembered per player here; the client side
 * reads its own through the function set with {@link #setClientPreference}.
 */
public final class GateMounting {
    private GateMounting() {}

    /** Extra reach on top of the interaction range for a rotate click. */
    public static final double EXTRA_REACH = 2.0;
    /** Extra reach for editor actions, which are often done from a distance. */
    public static final double EDIT_REACH = 16.0;

    /** Placement preference per player; players on the default have no entry. */
    private static final Map<UUID, GatePlacement.Preference> PREFERENCES = new ConcurrentHashMap<>();

    /** Set through {@link #setClientPreference} so the client never reads the server table above. */
    private static volatile Function<Player, GatePlacement.Preference> client = player -> GatePlacement.Preference.DEFAULT;

    /** The player's placement preference, on whichever side the question is asked. */
    public static GatePlacement.Preference preference(@Nullable Player player, boolean clientSide) {
        if (player == null) return GatePlacement.Preference.DEFAULT;
        // The client side never touches PREFERENCES; it asks the installed function instead.
        return clientSide ? client.apply(player) : PREFERENCES.getOrDefault(player.getUUID(), GatePlacement.Preference.DEFAULT);
    }

    public static void setPreference(ServerPlayer player, GatePlacement.Preference preference) {
        // Only non-default choices are stored, so the map holds no entries for players on the
        // default and preference() falls back to DEFAULT.
        if (preference.equals(GatePlacement.Preference.DEFAULT)) PREFERENCES.remove(player.getUUID());
        else PREFERENCES.put(player.getUUID(), preference);
    }

    /**
     * Drops the stored choice so the player reads as DEFAULT again.
     */
    static void forget(ServerPlayer player) {
        PREFERENCES.remove(player.getUUID());
    }

    /**
     * Drops every stored choice; all players read as DEFAULT afterwards.
     */
    static void clear() {
        PREFERENCES.clear();
    }

    /** Installs the client-side source of the player's preference. */
    public static void setClientPreference(final Function<Player, GatePlacement.Preference> source) {
        // The field is volatile, so other threads see the new source once it is set.
        client = source;
    }

    // ==== Payload handlers ====

    /** C2S: the player picked a placement preference. */
    static void onPreference(final RacePayloads.GatePreferenceC2S payload, final ServerPayloadContext context) {
        setPreference(context.player(), payload.preference());
    }

    /** C2S: rotate a gate by the given step, or change its mount. */
    static void onRotate(final RacePayloads.GateRotateC2S payload, final ServerPayloadContext context) {
        ServerPlayer player = context.player();
        Entity entity = player.level().getEntity(payload.entityId());
        GateEntity gate = entity instanceof GateEntity found ? found : null;
        // A missing entity or a non-gate becomes MISSING, which message() turns into no overlay at
        // all.
        Result result = gate == null ? Result.MISSING : rotate(player, gate, payload.changeMount(), payload.step());
        Component message = message(result, gate);
        if (message != null) player.sendOverlayMessage(message);
    }

    /**
     * C2S: perform an editor action the player asked for: unlink, rescan, or apply the
     * heading, tilt, opening size and variant carried in the payload.
     */
    static void onEdit(final RacePayloads.GateEditC2S payload, final ServerPayloadContext context) {
        ServerPlayer player = context.player();
        Entity entity = player.level().getEntity(payload.entityId());
        GateEntity gate = entity instanceof GateEntity found ? found : null;
        Result result;
        if (gate == null) {
            result = Result.MISSING;
        } else if (payload.action() == RacePayloads.GateEditAction.UNLINK) {
            // Unlinking checks for the course tool itself.
            result = unlink(player, gate);
        } else if (payload.action() == RacePayloads.GateEditAction.RESCAN) {
            // For a rescan, the tool is checked before reach and ownership.
            result = holdsTool(player) ? rescan(player, gate) : Result.NEED_TOOL;
        } else if (!holdsTool(player)) {
            // Every action other than unlink and rescan is treated as an edit.
            result = Result.NEED_TOOL;
        } else {
            result = edit(player, gate, payload.heading(), payload.pitch(), payload.roll(),
                payload.openingWidth(), payload.openingHeight(), payload.variant());
        }
        // BLOCKED gets an edit-specific status here instead of the mount text from message().
        // RESCAN_FAILED shows the reason rescan stored in lastRescan just before returning, so the
        // two must stay paired.
        Component message = result == Result.BLOCKED
            ? Component.translatable("propwash.race.edit.status.blocked").withStyle(net.minecraft.ChatFormatting.RED)
            : result == Result.RESCAN_FAILED ? lastRescan : message(result, gate);
        if (message != null) player.sendOverlayMessage(message);
    }

    /** C2S: set or clear an element's signal. */
    static void onSignal(final RacePayloads.GateSignalC2S payload, final ServerPayloadContext context) {
        ServerPlayer player = context.player();
        Entity entity = player.level().getEntity(payload.entityId());
        GateEntity gate = entity instanceof GateEntity found ? found : null;
        Result result = gate == null ? Result.MISSING : signal(player, gate, GateSignal.unpack(payload.signal()));
        Component message = message(result, gate);
        if (message != null) player.sendOverlayMessage(message);
    }

    /**
     * Set or clear the element's signal, behind the tool, reach and ownership checks. Returns
     * {@link Result#SIGNAL_SET} on success or {@link Result#MISSING} for an element that does
     * not signal.
     */
    public static Result signal(final ServerPlayer player, final GateEntity gate, final GateSignal signal) {
        // Checked before the tool, so a non-signalling element never gets a "need tool" message.
        // It gets MISSING and nothing is shown.
        if (!gate.kind().signals()) {
            return Result.MISSING;
        }
        if (!holdsTool(player)) {
            return Result.NEED_TOOL;
        }
        Result denied = access(player, gate, EDIT_REACH);
        if (denied != null) {
            return denied;
        }
        // Setting the same signal again is a no-op but still reports SIGNAL_SET.
        if (!signal.equals(gate.signal())) {
            gate.setSignal(signal);
            gate.gameEvent(GameEvent.ENTITY_INTERACT, player);
        }
        return Result.SIGNAL_SET;
    }

    /** How a signal reads: off, or its pulse length, optionally marked as race-only. */
    public static MutableComponent describeSignal(final GateSignal signal) {
        if (!signal.enabled()) {
            return Component.translatable("propwash.race.signal.off");
        }
        MutableComponent pulse = Component.translatable("propwash.race.signal.on",
            signal.pulseTicks(), GateSignal.secondsText(signal.pulseTicks()));
        return signal.raceOnly() ? Component.translatable("propwash.race.signal.race_only", pulse) : pulse;
    }

    /** Whether the player holds a gate item or a course tool in either hand. */
    public static boolean holdsTool(final Player player) {
        // Either a gate item or a course tool in either hand counts.
        return player.getMainHandItem().getItem() instanceof GateItem
            || player.getOffhandItem().getItem() instanceof GateItem
            || CourseToolItem.isCourseTool(player.getMainHandItem())
            || CourseToolItem.isCourseTool(player.getOffhandItem());
    }

    /**
     * Why the player may not touch the element, or {@code null} when they may.
     *
     * @param reach extra reach on top of the player's interaction range, in blocks.
     */
    private static @Nullable Result access(final ServerPlayer player, final GateEntity gate, final double reach) {
        // Order of refusal: gone or in another level, then too far, then no build permission, then
        // not the owner. A gate on no course, or a missing registry, skips the ownership check.
        if (gate.isRemoved() || gate.level() != player.level()) return Result.MISSING;
        if (!player.isWithinEntityInteractionRange(gate, reach)) return Result.TOO_FAR;
        if (!player.mayBuild()) return Result.NOT_ALLOWED;
        CourseRegistry registry = CourseRegistry.get();
        CourseRegistry.Course course = registry == null ? null : registry.course(registry.courseOf(gate.getUUID()));
        if (course != null && !CourseRegistry.canEdit(player, course)) return Result.NOT_OWNER;
        return null;
    }

    /** Re-measure a freeform element from the blocks as they are now. */
    public static Result rescan(final ServerPlayer player, final GateEntity gate) {
        Result denied = access(player, gate, EDIT_REACH);
        if (denied != null) return denied;

        GateGeometry current = gate.geometry();
        // Non-freeform elements report MISSING, which sends no status message.
        if (!current.freeform()) return Result.MISSING;

        ServerLevel level = player.level();
        FreeformFill.Result result = FreeformBlocks.rescan(level, current);

        // Refuse when another gate already occupies the rescanned region.
        GateEntity occupant = null;
        // The occupant check runs only on a successful scan. The seed comes from the current
        // geometry, and this gate is excluded so it does not block itself.
        if (result.ok()) {
            int[] seed = FreeformBlocks.seed(current);
            occupant = FreeformBlocks.occupant(level, seed[0], seed[1], seed[2], gate);
        }

        if (!result.ok() || occupant != null) {
            // When another gate occupies the region, that reason wins over any scan problem.
            lastRescan = (occupant != null ? Component.translatable("propwash.race.freeform.taken")
                                           : FreeformGateItem.problem(result)).withStyle(net.minecraft.ChatFormatting.RED);
            return Result.RESCAN_FAILED;
        }

        GateGeometry next = GateGeometry.freeform(
            result.anchorX(), result.anchorY(), result.anchorZ(), result.region(), current.variant());
        // The geometry and the registry are touched only when the scan changed something. The
        // chime and the game event play in either case.
        if (!next.sameAs(current)) {
            gate.applyGeometry(next);

            CourseRegistry registry = CourseRegistry.get();
            // A changed freeform shape is reported to the registry the same way a rotation is.
            if (registry != null && registry.courseOf(gate.getUUID()) != 0) registry.gateRotated(gate);
        }
        level.playSound(null, next.centerX(), next.centerY(), next.centerZ(),
            SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1, 1.4F);
        gate.gameEvent(GameEvent.ENTITY_INTERACT, player);
        return Result.RESCANNED;
    }

    /** Why the last rescan failed, for the status line. */
    private static volatile Component lastRescan = Component.empty();

    /** Take a gate off its course; the player claims the course afterwards. */
    public static Result unlink(final ServerPlayer player, final GateEntity gate) {
        Result denied = access(player, gate, EDIT_REACH);
        if (denied != null) return denied;

        // Unlinking needs the course tool itself; a gate item, which holdsTool accepts, is not
        // enough. Access is checked first, so reach and permission problems are reported before
        // NEED_TOOL.
        if (!CourseToolItem.isCourseTool(player.getMainHandItem())
            && !CourseToolItem.isCourseTool(player.getOffhandItem())) return Result.NEED_TOOL;

        CourseRegistry registry = CourseRegistry.get();
        int current = registry == null ? 0 : registry.courseOf(gate.getUUID());
        CourseRegistry.Course course = registry == null ? null : registry.course(current);
        // Short-circuit keeps this safe: course is non-null only when registry was non-null. A
        // removeGate that returns false is reported the same as a gate that is on no course.
        if (course == null || !registry.removeGate(gate.getUUID())) return Result.NOT_IN_COURSE;

        // The course is claimed only after the gate was actually removed.
        registry.claim(course, player);
        // Course id 0 marks a gate as off any course; rescan and apply skip the registry for such
        // gates.
        gate.setCourse(0, -1);
        gate.level().playSound(null, gate.getX(), gate.getY() + 1, gate.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 0.5F);

        // Kept only so message() can name the course in the UNLINKED status; it is not tied to any
        // player.
        lastUnlinked = current;
        return Result.UNLINKED;
    }

    /** The course id the last unlink removed a gate from, for the status line. */
    private static volatile int lastUnlinked = 0;

    public enum Result {
        /**
         * message() switches over every value as an expression, so each new value needs a case
         * there or it will not compile.
         */
        ROTATED, EDITED, UNLINKED, MISSING, TOO_FAR, NOT_ALLOWED, NOT_OWNER, STACK_LOCKED, BLOCKED, NEED_TOOL, NOT_IN_COURSE,
        RESCANNED, RESCAN_FAILED, SIGNAL_SET
    }

    // ==== Actions ====

    /** Turn a quarter. See {@link #rotate(ServerPlayer, GateEntity, boolean, float)}. */
    public static Result rotate(final ServerPlayer player, final GateEntity gate, final boolean changeMount) {
        return rotate(player, gate, changeMount, 90.0F);
    }

    /**
     * Turn the gate by {@code step} degrees, or change its mount.
     *
     * @param player      the player doing the rotation.
     * @param gate        the gate to turn.
     * @param changeMount {@code true} to change the mount instead of turning.
     * @param step        the turn in degrees.
     * @return the outcome; {@link Result#ROTATED} on success.
     */
    public static Result rotate(final ServerPlayer player, final GateEntity gate, final boolean changeMount, final float step) {
        // Rotating uses the short extra reach; the editor actions use EDIT_REACH.
        Result denied = access(player, gate, EXTRA_REACH);
        if (denied != null) return denied;

        boolean stacked = gate.inStack();
        GateGeometry next = GatePlacement.rotated(gate.geometry(), changeMount, stacked, step);
        // A null from rotated means the turn is not allowed while the gate sits in a stack.
        if (next == null) return Result.STACK_LOCKED;

        // A stacked gate keeps the base it already stands on. A free gate gets a base worked out
        // from its new geometry before the space check.
        GateStacking.Base base = stacked ? gate.base() : GateStacking.placedBase(next);
        return apply(player, gate, next, base, Result.ROTATED);
    }

    /** Set an element exactly from the editor, keeping its variant. */
    public static Result edit(final ServerPlayer player, final GateEntity gate,
                              final float heading, final float pitch, final float roll,
                              final double openingWidth, final double openingHeight) {
        // The gate's current variant is passed through unchanged.
        return edit(player, gate, heading, pitch, roll, openingWidth, openingHeight, gate.variant());
    }

    /** Set an element exactly from the editor, including its variant. */
    public static Result edit(final ServerPlayer player, final GateEntity gate,
                              final float heading, final float pitch, final float roll,
                              final double openingWidth, final double openingHeight, final int variant) {
        Result denied = access(player, gate, EDIT_REACH);
        if (denied != null) return denied;

        GateGeometry current = gate.geometry();
        GateGeometry next = preview(gate, heading, pitch, roll, openingWidth, openingHeight, variant);
        // An edit that changes nothing succeeds without the space check, the sound or the game
        // event.
        if (next.sameAs(current)) return Result.EDITED;

        // A gate in a stack may only change in ways that keep its riders.
        if (gate.inStack() && !GatePoleLinks.keepsRiders(current, next)) return Result.STACK_LOCKED;

        // Unlike rotate, an edit always recomputes the base from the new geometry, even for a
        // stacked gate.
        return apply(player, gate, next, GateStacking.placedBase(next), Result.EDITED);
    }

    /** The geometry an edit with these inputs would produce, keeping the gate's variant. */
    public static GateGeometry preview(final GateEntity gate,
                                       final float heading, final float pitch, final float roll,
                                       final double openingWidth, final double openingHeight) {
        return preview(gate, heading, pitch, roll, openingWidth, openingHeight, gate.variant());
    }

    /** As {@link #preview}, but with the given variant. */
    public static GateGeometry preview(final GateEntity gate,
                                       final float heading, final float pitch, final float roll,
                                       final double openingWidth, final double openingHeight,
                                       final int variant) {
        CourseElement kind = gate.kind();
        // Heading, tilt and opening size are ignored here; only the variant is applied.
        if (kind == CourseElement.FREEFORM) {
            // Only the variant changes; the shape comes from a rescan.
            return gate.geometry().withVariant(variant);
        }
        // Pitch and roll are forced to 0, and the opening size is converted to an outer size by
        // the element kind.
        if (!kind.gate()) {
            // Non-gate elements take a heading only, no pitch or roll.
            return GatePlacement.edited(
                gate.geometry().withVariant(variant), heading, 0, 0,
                kind.outerWidth(openingWidth), kind.outerHeight(openingHeight));
        }
        // For gates, the opening is converted to an outer size through the gate's own size.
        GateSize size = gate.size();
        return GatePlacement.edited(gate.geometry(), heading, pitch, roll,
            size.outer(openingWidth), size.outer(openingHeight));
    }

    /** Run the checks, then write the geometry back and account for the move. */
    private static Result apply(final ServerPlayer player, final GateEntity gate,
                                final GateGeometry next, final GateStacking.Base base, final Result done) {
        ServerLevel level = player.level();
        // Both checks run before anything is written, so a refused move leaves the gate untouched.
        // The gate itself is passed so its own space does not count as taken.
        if (!GateItem.insideWorld(level, next) || !GateItem.free(level, next, base, true, gate)) {
            return Result.BLOCKED;
        }

        // The geometry is written before the column is refreshed, so the refresh sees the new
        // shape.
        gate.applyGeometry(next);
        gate.refreshColumn();

        // Only gates on a course need to tell the registry.
        CourseRegistry registry = CourseRegistry.get();
        // Course id 0 means the gate is on no course, so the registry is left alone.
        if (registry != null && registry.courseOf(gate.getUUID()) != 0) registry.gateRotated(gate);

        level.playSound(null, next.centerX(), next.centerY(), next.centerZ(),
            SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.BLOCKS, 1, 0.8F);
        gate.gameEvent(GameEvent.ENTITY_INTERACT, player);
        return done;
    }

    // ==== Messages ====

    public static @Nullable Component message(final Result result, final @Nullable GateEntity gate) {
        return switch (result) {
            // Success results show nothing when no gate is given.
            case ROTATED -> gate == null ? null
                : Component.translatable("propwash.race.mount.rotated", describe(gate.geometry()));
            case EDITED -> gate == null ? null
                : Component.translatable("propwash.race.edit.done", describe(gate.geometry()));
            case UNLINKED -> Component.translatable("propwash.race.tool.removed", lastUnlinked)
                .withStyle(net.minecraft.ChatFormatting.YELLOW);
            case MISSING -> null;
            case TOO_FAR -> Component.translatable("propwash.race.mount.too_far")
                .withStyle(net.minecraft.ChatFormatting.RED);
            case NOT_ALLOWED -> Component.translatable("propwash.race.mount.not_allowed")
                .withStyle(net.minecraft.ChatFormatting.RED);
            // The course is looked up again, so no message is shown if the gate has left its
            // course since the check.
            case NOT_OWNER -> {
                CourseRegistry registry = CourseRegistry.get();
                CourseRegistry.Course course = registry == null || gate == null
                    ? null : registry.course(registry.courseOf(gate.getUUID()));
                yield course == null ? null
                    : Component.translatable("propwash.race.tool.not_owner", course.id, CourseRegistry.ownerName(course))
                        .withStyle(net.minecraft.ChatFormatting.RED);
            }
            // A gate that carries riders gets the pole wording instead of the stack wording.
            case STACK_LOCKED -> Component.translatable(
                gate != null && gate.carrying() ? "propwash.race.pole.locked" : "propwash.race.mount.stack_locked")
                .withStyle(net.minecraft.ChatFormatting.RED);
            case BLOCKED -> Component.translatable("propwash.race.mount.blocked")
                .withStyle(net.minecraft.ChatFormatting.RED);
            case NEED_TOOL -> Component.translatable("propwash.race.mount.need_tool")
                .withStyle(net.minecraft.ChatFormatting.RED);
            case NOT_IN_COURSE -> Component.translatable("propwash.race.tool.not_in_course");
            case RESCANNED -> gate == null ? null
                : Component.translatable("propwash.race.freeform.rescanned", describe(gate.geometry()))
                    .withStyle(net.minecraft.ChatFormatting.GREEN);
            case RESCAN_FAILED -> lastRescan;
            case SIGNAL_SET -> gate == null ? null
                : Component.translatable("propwash.race.signal.saved", describeSignal(gate.signal()))
                    .withStyle(net.minecraft.ChatFormatting.GREEN);
        };
    }

    // ==== Names and descriptions ====

    public static MutableComponent mountName(final GateMount mount) {
        return Component.translatable("propwash.race.mount." + mount.key());
    }

    public static MutableComponent surfaceName(final GateMount.Surface surface) {
        return Component.translatable("propwash.race.mount.surface." + surface.key());
    }

    /**
     * Which way this gate faces, as a translation key suffix: up or down for a mostly vertical
     * normal, in or out for a wall window, otherwise the dominant horizontal direction.
     */
    public static String directionKey(final GateGeometry gate) {
        // A normal counts as vertical when |y| exceeds 0.5. For example, (0, 0.7, 0.7) reads "up".
        if (Math.abs(gate.normalY()) > 0.5) {
            return gate.normalY() < 0 ? "down" : "up";
        }
        if (gate.mount() == GateMount.WALL_WINDOW) {
            return gate.flipped() ? "out" : "in";
        }
        double nx = gate.normalX(), nz = gate.normalZ();
        // Equal horizontal parts fall to the z axis. For example, nx 0.6 with nz -0.6 reads
        // "north".
        if (Math.abs(nx) > Math.abs(nz)) return nx > 0 ? "east" : "west";
        return nz > 0 ? "south" : "north";
    }

    /** The direction key for a mount turned {@code delta} quarter turns. */
    public static String turnKey(final GateMount mount, final int delta) {
        // floorMod keeps negative turns in range. For example, delta -1 on a four-turn mount gives
        // 3, which reads "left".
        int turn = Math.floorMod(delta, mount.turns());
        return switch (mount) {
            case STANDING, HANGING -> switch (turn) {
                case 1 -> "right";
                case 2 -> "back";
                case 3 -> "left";
                default -> "ahead";
            };
            // For two-way mounts only turn 1 gets the second name; every other value reads as the
            // first.
            case WALL_SIDE -> turn == 1 ? "left" : "right";
            case WALL_WINDOW -> turn == 1 ? "out" : "in";
            case FLOOR_FLAT, CEILING_FLAT, WALL_DIVE -> turn == 1 ? "up" : "down";
        };
    }

    public static MutableComponent elementName(final CourseElement kind) {
        return Component.translatable("propwash.race.element." + kind.key());
    }

    /** The variant's name; gate poles use the vanilla colour names. */
    public static MutableComponent variantName(final CourseElement kind, final int variant) {
        // Gate poles reuse the vanilla "color.minecraft." translation keys instead of keys of
        // their own.
        if (kind == CourseElement.GATE_POLE) {
            return Component.translatable("color.minecraft." + kind.variantKey(variant));
        }
        return Component.translatable("propwash.race.element." + kind.key() + "." + kind.variantKey(variant));
    }

    /** The variant name of a gate, or the direction it faces for a freeform gate. */
    public static MutableComponent variantName(final GateGeometry gate) {
        // Freeform gates have no named variant, so the direction they face stands in for it.
        return gate.freeform()
            ? Component.translatable("propwash.race.mount.dir." + directionKey(gate))
            : variantName(gate.kind(), gate.variant());
    }

    /** Width, height and cell count of a freeform gate, or empty when it has no region. */
    public static MutableComponent freeformSize(final GateGeometry gate) {
        FreeformRegion region = gate.region();
        // A freeform gate without a region shows an empty size rather than failing.
        return region == null
            ? Component.empty()
            : Component.translatable("propwash.race.freeform.size",
                region.width(), region.height(), region.cells());
    }

    /** One short line naming a gate: element and pose, with angles when it is tilted. */
    public static MutableComponent describe(final GateGeometry gate) {
        if (gate.freeform()) {
            return Component.translatable("propwash.race.element.pose",
                elementName(gate.kind()), freeformSize(gate), variantName(gate));
        }
        if (!gate.gate()) {
            return Component.translatable("propwash.race.element.pose", elementName(gate.kind()),
                variantName(gate.kind(), gate.variant()),
                Component.translatable("propwash.race.element.heading", degrees(gate.heading())));
        }
        GateTilt tilt = gate.tilt();
        if (tilt.none()) {
            return Component.translatable("propwash.race.mount.pose", surfaceName(gate.mount().surface()),
                mountName(gate.mount()), Component.translatable("propwash.race.mount.dir." + directionKey(gate)));
        }
        // Tilted: give the real angles instead of a named direction.
        MutableComponent pose = Component.translatable("propwash.race.mount.pose", surfaceName(gate.mount().surface()),
            mountName(gate.mount()), Component.translatable("propwash.race.mount.yaw", degrees(gate.heading())));
        // Pitch and roll are each appended only when non-zero, each wrapping the text built so
        // far.
        if (tilt.pitch() != 0) {
            pose = Component.translatable("propwash.race.mount.pose_more", pose,
                Component.translatable("propwash.race.mount.pitch", degrees(tilt.pitch())));
        }
        if (tilt.roll() != 0) {
            pose = Component.translatable("propwash.race.mount.pose_more", pose,
                Component.translatable("propwash.race.mount.roll", degrees(tilt.roll())));
        }
        return pose;
    }

    /** A surface and mount with the direction after {@code turn} quarter turns. */
    public static MutableComponent describe(final GateMount mount, final int turn) {
        return Component.translatable("propwash.race.mount.pose", surfaceName(mount.surface()),
            mountName(mount), Component.translatable("propwash.race.mount.dir." + turnKey(mount, turn)));
    }

    /**
     * As {@link #describe(GateMount, int)}, but with a fine turn: when {@code fine} is not zero
     * the direction is given as a signed angle in degrees.
     */
    public static MutableComponent describe(final GateMount mount, final int turn, final float fine) {
        // A fine turn of exactly 0 falls back to the named quarter-turn direction.
        if (fine == 0) return describe(mount, turn);
        // For example, turn 1 with fine 15 gives 105 degrees before wrapping.
        float relative = GateTilt.wrap(turn * 90.0F + fine);
        return Component.translatable("propwash.race.mount.pose", surfaceName(mount.surface()),
            mountName(mount), Component.translatable("propwash.race.mount.dir.angle", signedDegrees(relative)));
    }

    /** A degree value with a tenth at most: 20° stays "20", 12.5° says "12.5". */
    public static String degrees(final float value) {
        // Rounds to tenths. For example, 12.46 becomes 12.5 and shows "12.5", while 19.96 becomes
        // 20.0 and shows "20". Locale.ROOT keeps the decimal point a "." on any server locale.
        float rounded = Math.round(value * 10) / 10F;
        return rounded == Math.rint(rounded)
            ? Integer.toString((int) rounded) : String.format(java.util.Locale.ROOT, "%.1f", rounded);
    }

    /** As {@link #degrees}, with a leading "+" for positive values. */
    public static String signedDegrees(final float value) {
        String text = degrees(value);
        // The sign follows the unrounded value, so 0.04 reads "+0".
        return value > 0 ? "+" + text : text;
    }
}
