package de.synetra.propwash.video.client;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartNames;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.CameraMount;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.KeyRepeatFilter;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.server.client.ClientServerRules;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.ui.client.theme.ThemedToast;
import de.synetra.propwash.video.VideoChannels;
import de.synetra.propwash.video.net.ChannelListS2C;
import de.synetra.propwash.video.net.SpectateC2S;
import de.synetra.propwash.video.net.SpectateS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * The watching state: which drone is being followed, and the camera over it.
 *
 * <p>While watching it owns the camera ({@link FpvView#holdBody} + {@code setCameraEntity}) the way
 * {@link de.synetra.propwash.drone.client.PilotSession} does; the player body is held still.
 *
 * <p>{@link #onFrame} records the watched drone into {@link VideoState} every frame and cuts the
 * feed when the drone moves more than {@link #CUT_DISTANCE} blocks between two frames.
 *
 * <p>The target is kept by its drone id; while connecting it is resolved to an entity by the
 * entity id first, falling back to a scan of the rendered entities, until
 * {@link #CONNECT_TIMEOUT_TICKS} pass.
 */
public final class SpectateSession {
    /**
     * Single client-wide instance; onDisconnect clears it between connections, but the session
     * count and the cached airframe spec survive.
     */
    public static final SpectateSession INSTANCE = new SpectateSession();

    /** Shared toast token for all spectate toasts. */
    public static final Object TOAST_TOKEN = new Object();
    /**
     * Every spectate toast stays up for 3000 ms, that is 3 seconds.
     */
    private static final long TOAST_MILLIS = 3000L;

    /** A spectate request that does not reach the watching phase in time fails instead of hanging. */
    public static final int CONNECT_TIMEOUT_TICKS = 200;

    /** A jump of more than this many blocks between two frames cuts the feed instead of
     *  being treated as flight. */
    public static final double CUT_DISTANCE = 8.0;

    /**
     * Smoothing weight per frame is alpha = 1 - exp(-dt / 0.25). At 60 fps, dt is about 0.0167 s
     * and alpha is about 0.065. A step change is about 63% absorbed after 0.25 s.
     */
    private static final double SPEED_TAU_SECONDS = 0.25;

    /**
     * Transitions: request goes IDLE to REQUESTED, a STARTED result goes to CONNECTING, attach
     * goes to WATCHING, and a vanished entity drops back to CONNECTING. stop and reset return to
     * IDLE from any phase.
     */
    public enum Phase {
        IDLE,
        /** Request sent, nothing following yet. */
        REQUESTED,
        /** Server accepted, waiting for the entity to arrive. */
        CONNECTING,
        /** Camera locked on, sampling the video feed. */
        WATCHING
    }

    /**
     * Replaced wholesale by each channel list. It is empty before the first list and after a
     * disconnect.
     */
    private List<ChannelListS2C.Entry> channels = List.of();
    /** {@code false}: the last channel list from the server says spectating is not allowed. */
    private boolean allowed = true;
    /**
     * Bumped on every received list, even an unchanged one.
     */
    private int listRevision;

    private Phase phase = Phase.IDLE;
    /**
     * Set only by a successful request. It is non-null whenever the phase is not IDLE.
     */
    @Nullable private UUID target;
    /** Entity id of the followed drone, used for a direct lookup while connecting; {@code -1}
     *  means none known. */
    private int targetEntityId = -1;
    /**
     * Zeroed on every phase change and counted up once per client tick.
     */
    private int phaseTicks;
    /**
     * Set only by attach. It is left in place by a new request so attach can tell a switch to
     * another drone.
     */
    @Nullable private QuadcopterEntity watched;
    /** {@code Util.getNanos()} of the last frame that recorded video; 0 before anything does. */
    private long frameNanos;
    /** {@code Util.getNanos()} of the watching-phase start. */
    private long watchingSinceNanos;
    /**
     * Scratch quaternion, refilled by renderAttitude every frame.
     */
    private final Quaternionf attitude = new Quaternionf();
    private final KeyRepeatFilter cycleKey = new KeyRepeatFilter();

    // Motion feed for the OSD: sampled in onFrame.
    private double lastX, lastY, lastZ;
    private long lastNanos;
    /**
     * False means the next frame only seeds lastX/Y/Z and lastNanos and produces no speed sample.
     */
    private boolean hasLast;
    /** Speed magnitude (blocks/s) smoothed over a short time constant. */
    private double speed;
    /** Signed vertical speed (blocks/s): up is positive. */
    private double verticalSpeed;

    private SpectateS2C.@Nullable Result lastResult;
    /** Acknowledgements still owed for stops we sent ourselves (see {@link #stop}). */
    private int pendingStopAcks;
    /**
     * Incremented by every attach, including re-attaching the same drone after it vanished. It is
     * never reset.
     */
    private int sessions;

    private SpectateSession() {
    }

    // --- state ----------------------------------------------------------------------------

    public Phase phase() {
        return phase;
    }

    public boolean active() {
        // True in REQUESTED and CONNECTING as well, not only while the camera is locked on.
        return phase != Phase.IDLE;
    }

    public boolean watching() {
        return phase == Phase.WATCHING && watched != null;
    }

    @Nullable
    public QuadcopterEntity drone() {
        // A removed entity reads as null here, even though the tick handler only releases it on
        // the next tick.
        return watched != null && !watched.isRemoved() ? watched : null;
    }

    @Nullable
    public UUID target() {
        return target;
    }

    public List<ChannelListS2C.Entry> channels() {
        return channels;
    }

    /** Whether spectating is allowed: both the channel list and the server rules must permit it. */
    public boolean allowed() {
        return allowed && ClientServerRules.INSTANCE.spectating();
    }

    public int listRevision() {
        return listRevision;
    }

    /** {@code Util.getNanos()} of the last feed-recording frame; 0 before anything records. */
    public long frameNanos() {
        return frameNanos;
    }

    /** {@code Util.getNanos()} of the watching-phase start. */
    public long watchingSinceNanos() {
        return watchingSinceNanos;
    }

    /** Smoothed speed magnitude in blocks/s (OSD). */
    public double speed() {
        return speed;
    }

    /** Smoothed signed vertical speed in blocks/s (OSD, up positive). */
    public double verticalSpeed() {
        return verticalSpeed;
    }

    /** The last result received from the server; {@code null} after a new request. */
    public SpectateS2C.@Nullable Result lastResult() {
        return lastResult;
    }

    /** Count of completed lock-ons. */
    public int sessions() {
        return sessions;
    }

    /** The entry for the current target, if still in the list. */
    public ChannelListS2C.@Nullable Entry targetEntry() {
        UUID id = target;
        // Null both without a target and when the latest list no longer carries it.
        return id == null ? null : entry(id);
    }

    public ChannelListS2C.@Nullable Entry entry(UUID drone) {
        for (ChannelListS2C.Entry e : channels) {
            if (e.drone().equals(drone)) {
                return e;
            }
        }
        return null;
    }

    // --- the list -------------------------------------------------------------------------

    /** The worn goggles' system, or {@code null} when none are on. */
    @Nullable
    public static VideoSystem goggles(Minecraft minecraft) {
        return minecraft.player == null
                ? null
                : ContentIds.wornGogglesSystem(minecraft.player).orElse(null);
    }

    /** Whether an entry can be watched with the given goggles: the goggles must receive its system. */
    public static boolean receivable(ChannelListS2C.Entry entry, @Nullable VideoSystem goggles) {
        return goggles != null && goggles.receives(entry.system());
    }

    /** Whether the entry is the local player's own flight. */
    public static boolean ownFlight(ChannelListS2C.Entry entry, @Nullable LocalPlayer player) {
        // An entry without a pilot never counts as an own flight.
        return player != null && entry.pilot().filter(player.getUUID()::equals).isPresent();
    }

    /** The full list minus own flights, every system included (see {@link #watchable}). */
    public List<ChannelListS2C.Entry> others(Minecraft minecraft) {
        List<ChannelListS2C.Entry> out = new ArrayList<>();
        for (ChannelListS2C.Entry e : channels) {
            if (!ownFlight(e, minecraft.player)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Others minus the entries the worn goggles cannot receive. */
    public List<ChannelListS2C.Entry> watchable(Minecraft minecraft) {
        VideoSystem goggles = goggles(minecraft);
        List<ChannelListS2C.Entry> out = new ArrayList<>();
        for (ChannelListS2C.Entry e : others(minecraft)) {
            if (receivable(e, goggles)) {
                out.add(e);
            }
        }
        return out;
    }

    /** The channel label plus its frequency; a negative channel renders as unassigned. */
    public static Component channelName(ChannelListS2C.Entry entry) {
        if (entry.channel() < 0) {
            return Component.translatable("propwash.video.channel.unassigned");
        }
        return Component.translatable(
                "propwash.video.channel.label",
                VideoChannels.label(entry.system(), entry.channel()),
                VideoChannels.frequencyMhz(entry.system(), entry.channel()));
    }

    /** The UI name of a list entry: the name the pilot gave the drone, the frame's short
     *  name as fallback. */
    public static Component droneName(ChannelListS2C.Entry entry) {
        return !entry.droneName().isEmpty()
                ? Component.literal(entry.droneName())
                : PartNames.frameShortByKey(entry.frame());
    }

    /** The pilot's name for display, "unknown pilot" when the entry carries none. */
    public static Component pilotName(ChannelListS2C.Entry entry) {
        return entry.pilotName().isEmpty()
                ? Component.translatable("propwash.video.spectate.unknown_pilot")
                : Component.literal(entry.pilotName());
    }

    // --- commands -------------------------------------------------------------------------

    /**
     * Request spectating {@code entry}'s drone. Returns whether it was sent; the answer
     * ({@link SpectateS2C}) drives the following state changes. Blocks are toasted here.
     */
    public boolean request(Minecraft minecraft, ChannelListS2C.Entry entry) {
        // Nothing changes state unless the send succeeded, so a failed attempt leaves the running
        // session untouched. lastResult is cleared so an old answer is not read as the answer to
        // this request.
        Component problem = blocker(minecraft, entry);
        if (problem != null) {
            toast(minecraft, problem, null, -1007568);
            return false;
        }
        if (!ClientNet.sendToServer(SpectateC2S.watch(entry.drone()))) {
            toast(minecraft, Component.translatable("propwash.video.spectate.no_server"), null, -1007568);
            return false;
        }
        target = entry.drone();
        targetEntityId = entry.entityId();
        phase = Phase.REQUESTED;
        phaseTicks = 0;
        lastResult = null;
        return true;
    }

    /** Why watching is blocked, if it is (rule off / own pilot view running / no goggles /
     *  system mismatch) - the shared predicate of {@link #request} and the tab rows. */
    public @Nullable Component blocker(Minecraft minecraft, ChannelListS2C.@Nullable Entry entry) {
        // Checks run in this order and the first failure is reported, so rule off hides every
        // other reason. With a null entry the system check is skipped.
        if (!allowed()) {
            return Component.translatable("propwash.video.spectate.result.rule_off");
        }
        if (PilotSession.INSTANCE.isActive()) {
            return Component.translatable("propwash.video.spectate.result.piloting");
        }
        VideoSystem goggles = goggles(minecraft);
        if (goggles == null) {
            return Component.translatable("propwash.video.spectate.result.no_goggles");
        }
        if (entry != null && !receivable(entry, goggles)) {
            return Component.translatable("propwash.video.spectate.result.wrong_system");
        }
        return null;
    }

    /**
     * Advance to the next watchable drone; past the last one, stop.
     */
    public void cycle(Minecraft minecraft) {
        // The generic blockers stop a running session and toast the reason.
        Component problem = blocker(minecraft, null);
        if (problem != null) {
            if (active()) {
                stop(minecraft, true);
            }
            toast(minecraft, problem, null, -1007568);
            return;
        }
        List<ChannelListS2C.Entry> list = watchable(minecraft);
        if (list.isEmpty()) {
            if (active()) {
                stop(minecraft, true);
            }
            // "Nothing to watch" vs "goggles can't receive it".
            boolean anyone = !others(minecraft).isEmpty();
            toast(minecraft, Component.translatable(anyone
                            ? "propwash.video.spectate.none_for_goggles" : "propwash.video.spectate.none"),
                    null, -11623949);
            return;
        }
        // Stays -1 when idle or when the target has left the list, so the walk restarts at the
        // first entry. For example, with three entries while watching index 1, index 2 is
        // requested; while watching index 2, the session stops.
        int index = -1;
        UUID current = target;
        if (current != null && active()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).drone().equals(current)) {
                    index = i;
                    break;
                }
            }
        }
        if (active() && index == list.size() - 1) {
            stop(minecraft, true);
            toast(minecraft, Component.translatable("propwash.video.spectate.ended"), null, -11623949);
            return;
        }
        ChannelListS2C.Entry next = list.get(index + 1);
        // A failed request has already toasted its reason, so the tuning toast appears only on
        // success.
        if (request(minecraft, next)) {
            // Channel as the title, pilot and drone as the message.
            toast(minecraft, Component.translatable(
                    "propwash.video.spectate.tuning",
                    channelName(next)), Component.translatable(
                    "propwash.video.spectate.pilot_line",
                    pilotName(next),
                    droneName(next)), -10762149);
        }
    }

    /**
     * ESC stops an active session and returns {@code true} so the caller swallows the input.
     * Outside a session it returns {@code false}.
     */
    public boolean consumeEscape() {
        if (!active()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        stop(minecraft, true);
        toast(minecraft, Component.translatable("propwash.video.spectate.ended"), null, -11623949);
        return true;
    }

    /** Stop everything and give the camera back to the player. */
    public void stop(Minecraft minecraft, boolean notifyServer) {
        // Stopping twice is a no-op: the second call finds IDLE with nothing watched.
        if (phase == Phase.IDLE && watched == null) {
            return;
        }
        // Counted only when the STOP was actually sent. Otherwise no acknowledgement can arrive to
        // be swallowed.
        if (notifyServer && ClientBus.inSession() && ClientNet.sendToServer(SpectateC2S.STOP)) {
            // The server acknowledges with STOPPED; count each send so onResult swallows
            // exactly one acknowledgement per stop.
            pendingStopAcks++;
        }
        release(minecraft);
        phase = Phase.IDLE;
        target = null;
        targetEntityId = -1;
        phaseTicks = 0;
    }

    /**
     * While a pilot session runs it owns the body hold and the camera, so only the feed and speed
     * state are cleared.
     */
    private void release(Minecraft minecraft) {
        watched = null;
        hasLast = false;
        speed = 0.0;
        verticalSpeed = 0.0;
        if (!PilotSession.INSTANCE.isActive()) {
            FpvView.holdBody(null);
            if (minecraft.player != null && minecraft.getCameraEntity() != minecraft.player) {
                minecraft.setCameraEntity(minecraft.player);
            }
        }
        // The feed of the released drone must not continue into whatever comes next.
        VideoState.INSTANCE.cut(Util.getNanos());
    }

    // --- network callbacks ----------------------------------------------------------------

    void onChannelList(ChannelListS2C list) {
        channels = list.entries();
        allowed = list.allowed();
        listRevision++;
    }

    void onResult(Minecraft minecraft, SpectateS2C result) {
        // An acknowledgement for a STOP we sent ourselves: nothing new, no toast.
        if (result.result() == SpectateS2C.Result.STOPPED && pendingStopAcks > 0) {
            pendingStopAcks--;
            return;
        }
        // Recorded before the STARTED check, so even an ignored STARTED becomes the last result.
        lastResult = result.result();
        if (result.result() == SpectateS2C.Result.STARTED) {
            // Only binding for the drone we are still waiting on.
            if (target != null && target.equals(result.drone()) && phase == Phase.REQUESTED) {
                targetEntityId = result.entityId();
                phase = Phase.CONNECTING;
                phaseTicks = 0;
            }
            return;
        }
        // Denied or gone; nothing to do if we already stopped locally.
        if (phase == Phase.IDLE) {
            return;
        }
        // The server already ended it, so no STOP is sent and no acknowledgement is counted.
        stop(minecraft, false);
        // Any refusal other than a plain stop gets a toast naming the reason.
        if (result.result() != SpectateS2C.Result.STOPPED) {
            toast(minecraft, Component.translatable(result.result().translationKey()), null, -1007568);
        }
    }

    // --- per tick / frame -----------------------------------------------------------------

    /** The cycle key plus the tick-granular state machine: times out requests, attaches to the
     *  arriving entity, and drops back to connecting when the watched entity disappears. */
    void onClientTick(Minecraft minecraft) {
        // The cycle key only works with no screen open.
        if (InputKeys.pressed(SpectateKeys.CYCLE, cycleKey) && minecraft.player != null
                && minecraft.gui.screen() == null) {
            cycle(minecraft);
        }
        if (phase == Phase.IDLE) {
            return;
        }
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            // Without a player or level, the state is dropped locally: no STOP is sent and the
            // camera is not handed back.
            reset();
            return;
        }
        // Flying and watching exclude each other: watching yields.
        if (PilotSession.INSTANCE.isActive()) {
            stop(minecraft, true);
            return;
        }
        // Incremented before the phase checks, so a phase's first handled tick sees 1.
        phaseTicks++;

        switch (phase) {
            case REQUESTED -> {
                if (phaseTicks > CONNECT_TIMEOUT_TICKS) {
                    fail(minecraft);
                }
            }
            case CONNECTING -> {
                QuadcopterEntity found = find(minecraft);
                if (found != null) {
                    attach(minecraft, found);
                } else if (phaseTicks > CONNECT_TIMEOUT_TICKS) {
                    fail(minecraft);
                }
            }
            case WATCHING -> {
                QuadcopterEntity d = watched;
                // A level change counts as vanishing too, since the old entity belongs to the
                // previous level.
                if (d == null || d.isRemoved() || d.level() != minecraft.level) {
                    // The watched entity vanished: release and wait for it again.
                    release(minecraft);
                    phase = Phase.CONNECTING;
                    phaseTicks = 0;
                    return;
                }
                FpvView.holdBody(player);
                // Re-assert every tick in case something else reset the camera.
                if (minecraft.getCameraEntity() != d) {
                    minecraft.setCameraEntity(d);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Sends STOP so the server does not keep a session the client gave up on.
     */
    private void fail(Minecraft minecraft) {
        // Tell the player instead of failing silently.
        stop(minecraft, true);
        toast(minecraft, Component.translatable("propwash.video.spectate.timeout"), null, -1007568);
    }

    @Nullable
    private QuadcopterEntity find(Minecraft minecraft) {
        UUID id = target;
        if (id == null || minecraft.level == null) {
            return null;
        }
        // Fast path: direct lookup by entity id, confirmed by the drone id.
        Entity byId = targetEntityId >= 0 ? minecraft.level.getEntity(targetEntityId) : null;
        if (byId instanceof QuadcopterEntity drone && drone.getUUID().equals(id)) {
            return drone;
        }
        // Fallback: walk the rendered entities.
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof QuadcopterEntity drone && drone.getUUID().equals(id)) {
                return drone;
            }
        }
        return null;
    }

    private void attach(Minecraft minecraft, QuadcopterEntity drone) {
        // Switching to a different drone invalidates the recorded poses of the old one.
        boolean switched = watched != null && watched != drone;
        watched = drone;
        phase = Phase.WATCHING;
        phaseTicks = 0;
        hasLast = false;
        watchingSinceNanos = Util.getNanos();
        sessions++;
        if (switched) {
            VideoState.INSTANCE.clearPoses();
        }
        // Nothing may interpolate across the camera jump.
        VideoState.INSTANCE.cut(watchingSinceNanos);
        FpvView.holdBody(minecraft.player);
        minecraft.setCameraEntity(drone);
    }

    /** Frame hook: samples the followed drone's position and attitude, updates the speed readouts
     *  and records the pose into the video feed. */
    void onFrame(Minecraft minecraft, DeltaTracker deltaTracker) {
        QuadcopterEntity d = watched;
        // Silent outside WATCHING, so no poses are recorded while requesting or connecting.
        if (d == null || phase != Phase.WATCHING || d.isRemoved()) {
            return;
        }
        float partial = deltaTracker.getGameTimeDeltaPartialTick(true);
        Vec3 position = d.getPosition(partial);
        double x = position.x;
        // Lift from the entity position to the model's center of mass.
        double y = position.y + comOffset(d);
        double z = position.z;
        d.renderAttitude(partial, attitude);

        // Motion feed, from the same samples that feed the camera.
        long now = Util.getNanos();
        if (hasLast) {
            double dx = x - lastX;
            double dy = y - lastY;
            double dz = z - lastZ;
            // Nanoseconds to seconds. For example, 50,000,000 ns is 0.05 s, and a 0.5-block move
            // over it gives a raw speed of 10 blocks/s.
            double dt = (now - lastNanos) * 0.000_000_001;
            // A jump larger than CUT_DISTANCE is no flight: the feed cuts instead of smearing
            // through it, and the speed readouts skip the sample.
            if (dx * dx + dy * dy + dz * dz > CUT_DISTANCE * CUT_DISTANCE) {
                VideoState.INSTANCE.cut(now);
            } else if (dt > 1.0e-4) {
                // Exponential smoothing with a short time constant.
                double alpha = 1.0 - Math.exp(-dt / SPEED_TAU_SECONDS);
                double step = Math.sqrt(dx * dx + dy * dy + dz * dz) / dt;
                speed += (step - speed) * alpha;
                verticalSpeed += (dy / dt - verticalSpeed) * alpha;
            }
        }
        // Updated even after a cut, so the next frame measures from the position after the jump.
        lastX = x;
        lastY = y;
        lastZ = z;
        lastNanos = now;
        hasLast = true;

        // Recorded on every frame, including the frame that cut, so the new segment starts right
        // at the jump.
        VideoState.INSTANCE.record(now, x, y, z, attitude);
        frameNanos = now;
    }

    /**
     * Vertical offset from the entity position to the model's center of mass: the negated
     * hitbox foot offset of the drone's airframe.
     */
    public double comOffset(QuadcopterEntity drone) {
        // A hitbox foot offset of -0.1 lifts the sampled y by 0.1.
        return -spec(drone).hitboxFootOffset;
    }

    /** The lens' forward offset from the airframe spec. */
    public double lensForwardOffset(QuadcopterEntity drone) {
        return spec(drone).lensForward;
    }

    /** The lens' up offset from the airframe spec. */
    public double lensUpOffset(QuadcopterEntity drone) {
        return spec(drone).lensUp;
    }

    /** The lens' lateral offset from the airframe spec. */
    public double lensRightOffset(QuadcopterEntity drone) {
        return spec(drone).lensRight;
    }

    /** The camera up-tilt in degrees, derived from the build and tune (see {@link CameraMount}). */
    public float cameraUptiltDeg(QuadcopterEntity drone) {
        return CameraMount.uptilt(drone.build(), drone.tune().values());
    }

    /**
     * The watched drone's airframe numbers ({@link AirframeSpec}), cached and keyed by the build
     * compared by value.
     */
    private AirframeSpec spec(QuadcopterEntity drone) {
        // A single-entry cache. Drones with equal builds share it, and any unequal build
        // recomputes it.
        DroneBuild build = drone.build();
        AirframeSpec current = spec;
        if (current == null || !build.equals(specBuild)) {
            current = AirframeSpec.of(build);
            spec = current;
            specBuild = build;
        }
        return current;
    }

    private @Nullable DroneBuild specBuild;

    private @Nullable AirframeSpec spec;

    // --- housekeeping ---------------------------------------------------------------------

    void onDisconnect(Minecraft minecraft) {
        // Uses reset rather than stop: no STOP is sent over a dead connection. Acknowledgements
        // still owed from the old connection will never arrive, so the count is zeroed.
        reset();
        channels = List.of();
        allowed = true;
        lastResult = null;
        pendingStopAcks = 0;
    }

    /**
     * Unlike release, it leaves the camera entity, the video feed and the speed readouts
     * untouched.
     */
    private void reset() {
        watched = null;
        phase = Phase.IDLE;
        target = null;
        targetEntityId = -1;
        phaseTicks = 0;
        hasLast = false;
        if (!PilotSession.INSTANCE.isActive()) {
            FpvView.holdBody(null);
        }
    }

    /** The first watchable entry, if any. */
    public Optional<ChannelListS2C.Entry> firstWatchable(Minecraft minecraft) {
        List<ChannelListS2C.Entry> list = watchable(minecraft);
        // Same filtering and order as cycle, so this matches the entry a cycle from idle would
        // pick.
        return list.isEmpty() ? Optional.empty() : Optional.of(list.getFirst());
    }

    private static void toast(Minecraft minecraft, Component title, @Nullable Component message, int accent) {
        // Without a player, toasts are dropped.
        if (minecraft.player != null) {
            ThemedToast.show(minecraft.gui.toastManager(), TOAST_TOKEN, title, message, accent, TOAST_MILLIS);
        }
    }
}
