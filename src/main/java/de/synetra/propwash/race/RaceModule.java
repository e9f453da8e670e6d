/*
 * Sets up the race subsystem: static fields register the gate entity type, an integer data
 * component and the course items, and init() connects the packet handlers and server, player and
 * drone events to the race classes. item and gateItem resolve those registrations lazily and
 * return empty instead of failing while a holder cannot be resolved yet. init() is guarded so it
 * runs its wiring at most once per class load.
 */
package de.synetra.propwash.race;

import com.mojang.serialization.Codec;

import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.race.world.WorldCourses;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;

/**
 * Composition root for the race subsystem: registers the gate entity, the course data
 * component and the course items, and wires the course registry, the race server,
 * gate mounting and course edits onto the {@link ServerBus} plus the race packets onto
 * the network.
 */
public final class RaceModule {

    private RaceModule() {
    }

    /**
     * The entity's hit box is fixed at the MEDIUM gate's width and height, whichever gate item
     * places it.
     */
    public static final RegHolder<EntityType<GateEntity>> GATE = PropwashRegistries.entity(
            "gate",
            () -> EntityType.Builder.of(GateEntity::new, MobCategory.MISC)
                    .sized(GateSize.MEDIUM.width(), GateSize.MEDIUM.height())
                    .clientTrackingRange(16)
                    .noUpdateInterval()
                    .dontTrackDeltas()
    );

    /**
     * The component holds one int, saved with Codec.INT and sent to clients as a VAR_INT, so the
     * saved and synchronised values are the same integer.
     */
    public static final RegHolder<DataComponentType<Integer>> COURSE = PropwashRegistries.component("course",
            builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Gate, flag, cube, gate pole and freeform items stack to 16, slalom poles to 64 and the
     * course tool to 1.
     */
    public static final RegHolder<GateItem> GATE_SMALL = PropwashRegistries.item(ContentIds.GATE_SMALL.getPath(), props -> new GateItem(props, GateSize.SMALL), props -> props.stacksTo(16));
    public static final RegHolder<GateItem> GATE_MEDIUM = PropwashRegistries.item(ContentIds.GATE_MEDIUM.getPath(), props -> new GateItem(props, GateSize.MEDIUM), props -> props.stacksTo(16));
    public static final RegHolder<GateItem> GATE_LARGE = PropwashRegistries.item(ContentIds.GATE_LARGE.getPath(), props -> new GateItem(props, GateSize.LARGE), props -> props.stacksTo(16));
    public static final RegHolder<CourseToolItem> COURSE_TOOL = PropwashRegistries.item(ContentIds.COURSE_TOOL.getPath(), CourseToolItem::new, props -> props.stacksTo(1));
    public static final RegHolder<CourseElementItem> RACE_FLAG = PropwashRegistries.item(ContentIds.RACE_FLAG.getPath(), props -> new CourseElementItem(props, CourseElement.FLAG), props -> props.stacksTo(16));
    public static final RegHolder<CourseElementItem> SLALOM_POLE = PropwashRegistries.item(ContentIds.SLALOM_POLE.getPath(), props -> new CourseElementItem(props, CourseElement.POLE), props -> props.stacksTo(64));
    public static final RegHolder<CourseElementItem> DIVE_CUBE = PropwashRegistries.item(ContentIds.DIVE_CUBE.getPath(), props -> new CourseElementItem(props, CourseElement.CUBE), props -> props.stacksTo(16));
    public static final RegHolder<GatePoleItem> GATE_POLE = PropwashRegistries.item(ContentIds.GATE_POLE.getPath(), GatePoleItem::new, props -> props.stacksTo(16));
    public static final RegHolder<FreeformGateItem> FREEFORM_GATE = PropwashRegistries.item(ContentIds.FREEFORM_GATE.getPath(), FreeformGateItem::new, props -> props.stacksTo(16));

    /**
     * Read and written only inside the synchronized init(), so concurrent callers see a consistent
     * value.
     */
    private static boolean initialized;

    /** One item for every placeable element, gates by {@link GateSize}. */
    public static Optional<Item> item(final CourseElement element, final GateSize size) {
        // GATE maps to null because its item depends on size, while every other element ignores
        // size: item(FLAG, LARGE) yields the race flag, and item(GATE, SMALL) goes to
        // gateItem(SMALL).
        final RegHolder<? extends Item> holder = switch (element) {
            case GATE -> null;
            case GATE_POLE -> GATE_POLE;
            case FREEFORM -> FREEFORM_GATE;
            case FLAG -> RACE_FLAG;
            case POLE -> SLALOM_POLE;
            case CUBE -> DIVE_CUBE;
        };
        if (holder == null) {
            return gateItem(size);
        }
        // An IllegalStateException from the holder is turned into an empty result, so callers
        // never see the exception.
        try {
            return Optional.of(holder.get());
        } catch (final IllegalStateException notBootstrapped) {
            return Optional.empty();
        }
    }

    /**
     * The gate item for a size. The registry may not be populated yet on early calls, so this is lazy.
     */
    public static Optional<Item> gateItem(final GateSize size) {
        // Every GateSize has one holder, so the switch needs no default branch.
        final RegHolder<? extends Item> holder = switch (size) {
            case SMALL -> GATE_SMALL;
            case MEDIUM -> GATE_MEDIUM;
            case LARGE -> GATE_LARGE;
        };
        try {
            return Optional.of(holder.get());
        } catch (final IllegalStateException notBootstrapped) {
            return Optional.empty();
        }
    }

    /**
     * Repeat calls return at once, so the packet and event registrations below are never made
     * twice.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // The flag is set before any registration, so if one of them throws, later calls do not
        // retry the rest.
        initialized = true;

        WorldCourses.init();

        // S2C payloads get only a codec here; each C2S payload also gets the server-side handler
        // that receives it.
        PropwashNet.registerS2C(RacePayloads.CourseSyncS2C.TYPE, RacePayloads.CourseSyncS2C.CODEC);
        PropwashNet.registerS2C(RacePayloads.RaceSettingsS2C.TYPE, RacePayloads.RaceSettingsS2C.CODEC);
        PropwashNet.registerC2S(RacePayloads.RaceReportC2S.TYPE, RacePayloads.RaceReportC2S.CODEC, RaceServer::onReport);
        PropwashNet.registerC2S(RacePayloads.LeaderboardRequestC2S.TYPE, RacePayloads.LeaderboardRequestC2S.CODEC, RaceServer::onLeaderboardRequest);
        PropwashNet.registerC2S(RacePayloads.GhostRequestC2S.TYPE, RacePayloads.GhostRequestC2S.CODEC, RaceServer::onGhostRequest);
        PropwashNet.registerC2S(RacePayloads.LobbyC2S.TYPE, RacePayloads.LobbyC2S.CODEC, RaceServer::onLobby);
        PropwashNet.registerC2S(RacePayloads.CourseEditC2S.TYPE, RacePayloads.CourseEditC2S.CODEC, CourseEdits::onEdit);
        PropwashNet.registerC2S(RacePayloads.CourseDefaultsC2S.TYPE, RacePayloads.CourseDefaultsC2S.CODEC, CourseEdits::onDefaults);
        PropwashNet.registerC2S(RacePayloads.GatePreferenceC2S.TYPE, RacePayloads.GatePreferenceC2S.CODEC, GateMounting::onPreference);
        PropwashNet.registerC2S(RacePayloads.GateRotateC2S.TYPE, RacePayloads.GateRotateC2S.CODEC, GateMounting::onRotate);
        PropwashNet.registerC2S(RacePayloads.GateEditC2S.TYPE, RacePayloads.GateEditC2S.CODEC, GateMounting::onEdit);
        PropwashNet.registerC2S(RacePayloads.GateSignalC2S.TYPE, RacePayloads.GateSignalC2S.CODEC, GateMounting::onSignal);
        PropwashNet.registerS2C(RacePayloads.LeaderboardS2C.TYPE, RacePayloads.LeaderboardS2C.CODEC);
        PropwashNet.registerS2C(RacePayloads.GhostS2C.TYPE, RacePayloads.GhostS2C.CODEC);
        PropwashNet.registerS2C(RacePayloads.LobbyS2C.TYPE, RacePayloads.LobbyS2C.CODEC);
        PropwashNet.registerS2C(RacePayloads.RaceStartS2C.TYPE, RacePayloads.RaceStartS2C.CODEC);

        // Each server start clears gate signals, so no signal from an earlier run carries over.
        ServerBus.STARTED.register(CourseRegistry::start);
        ServerBus.STARTED.register(server -> GateSignals.clear());
        // The per-player and per-race state in RaceServer, GateMounting, GateSignals and
        // CourseEdits is cleared before CourseRegistry.stop() runs last.
        ServerBus.STOPPED.register(server -> {
            RaceServer.clear();
            GateMounting.clear();
            GateSignals.clear();
            CourseEdits.clear();
            CourseRegistry.stop();
        });
        // After each server tick, RaceServer advances first, then GateSignals.
        ServerBus.TICK_END.register(RaceServer::onServerTick);
        ServerBus.TICK_END.register(server -> GateSignals.tick());
        // Drone movement and home resets on the server are forwarded to RaceServer.
        QuadcopterEntity.SERVER_MOVED.register(RaceServer::onDroneMoved);
        QuadcopterEntity.HOME_RESET.register(RaceServer::onHomeReset);

        // A joining player is sent every course; if CourseRegistry.get() returns null, nothing is
        // sent.
        ServerBus.PLAYER_JOIN.register(player -> {
            final CourseRegistry courses = CourseRegistry.get();
            if (courses != null) {
                courses.sendAll(player);
            }
        });
        // A leaving player is dropped from the race server, gate mounting and course edits, in
        // that order.
        ServerBus.PLAYER_LEAVE.register(RaceServer::onLeave);
        ServerBus.PLAYER_LEAVE.register(GateMounting::forget);
        ServerBus.PLAYER_LEAVE.register(CourseEdits::forget);
        // Only the command dispatcher is passed on; the context and selection arguments are
        // ignored.
        ServerBus.REGISTER_COMMANDS.register((dispatcher, context, selection) -> RaceCommands.register(dispatcher));
    }
}
