package de.synetra.propwash.rescue.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.input.KeyRepeatFilter;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.rescue.HomeMode;
import de.synetra.propwash.rescue.HomePoint;
import de.synetra.propwash.rescue.HomePointCodecs;
import de.synetra.propwash.rescue.HomeSync;
import de.synetra.propwash.rescue.RescueAutopilot;
import de.synetra.propwash.rescue.RescuePhase;
import de.synetra.propwash.rescue.RescueSettings;
import de.synetra.propwash.rescue.RescueSupervisor;
import de.synetra.propwash.rescue.WorldProbe;
import de.synetra.propwash.rescue.net.HomePointC2S;
import de.synetra.propwash.rescue.net.HomePointS2C;
import de.synetra.propwash.rescue.net.RescueStatusC2S;
import de.synetra.propwash.sim.DisarmReason;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.ui.client.theme.ThemedToast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side owner of the whole auto-rescue feature.
 *
 * The class is a thin shell - it only plugs minecraft into two classes that contain the decisions:
 *
 *   * {@link RescueSupervisor} - triggers in, what to do out (start, abort, set home);
 *   * {@link RescueAutopilot}  - flies, and says when to stop.
 *
 * A home point the pilot set by hand is carried over sessions; switching to another drone clears any other home point.
 */
public final class RescueController {

    public static final RescueController INSTANCE = new RescueController();

    /** Sim time the autopilot must keep asking for disarm before the drone is disarmed by force. */
    private static final double DISARM_GRACE = 0.5;

    /** How far a pilot home point stands from the pilot's feet, towards the drone. */
    private static final double PILOT_HOME_OFFSET = 2.5;

    /** Depth probed below the drone for a grounded home point. */
    private static final int HOME_GROUND_DEPTH = 96;

    /** Home movement (sum of the axis deltas) that warrants a new status report. */
    private static final double REPORT_MOVE = 0.5;

    /** Minimum time between two reports of a moving home. */
    private static final long REPORT_INTERVAL_MS = 250L;

    private final RescueAutopilot autopilot = new RescueAutopilot();
    private final RescueSupervisor supervisor = new RescueSupervisor();
    /** One frame, one object: every input of a frame is written in place instead of allocated. */
    private final RescueSupervisor.Frame frame = new RescueSupervisor.Frame();
    private final LevelRescueWorld world = new LevelRescueWorld();

    private final KeyRepeatFilter rescueKey = new KeyRepeatFilter();
    private final KeyRepeatFilter setHomeKey = new KeyRepeatFilter();

    private final HomeSync homeSync = new HomeSync();
    /** Home points for drones not yet loaded on this client; at most one per entity, the oldest dropped beyond the bound. */
    private final Map<Integer, HomePointS2C> pendingHomes = new LinkedHashMap<>();
    /** How many pending home points are kept at once. */
    private static final int PENDING_HOMES = 16;

    /** The single home point, and the dimension it stands in. */
    private @Nullable Vec3 home;
    private @Nullable ResourceKey<Level> homeDimension;
    /**
     * True only for a home point the pilot actually set. It survives a change of drone - every other home point is cleared
     * when a session starts on a different drone.
     */
    private boolean homeManual;
    /**
     * The session's drone, by UUID, plus one boolean as a session flag - the UUID can be absent, so the flag carries "is there
     * an active session at all" instead of a sentinel id.
     */
    private @Nullable UUID sessionDrone;
    private boolean sessionActive;

    /** Requests from keys and external callers; consumed by the next frame, set-home also on the client tick without a session. */
    private boolean pendingToggle;
    private boolean pendingSetHome;

    /** The previous frame's sim time - needed to turn it into dt. */
    private double lastSimTime = Double.NaN;
    /** Sim time the autopilot first asked for disarm; negative while it has not. */
    private double disarmRequestedAt = -1;

    /** The stick positions the autopilot demands this frame, see {@link #sticks}. */
    private StickPositions sticks = StickPositions.IDLE;

    /** What started the current rescue; null when none runs. */
    private RescueSupervisor.@Nullable Trigger trigger;

    /** The last rescue status sent to the server. */
    private boolean reported;
    private double reportedX;
    private double reportedY;
    private double reportedZ;
    private long reportedAt;
    private int reportedSettings;

    /** One message per stuck condition, not one per frame - reset when a rescue starts or the session ends. */
    private boolean stuckShown;

    private RescueController() {
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Queries.
    // ---------------------------------------------------------------------------------------------------------------

    /** Whether the autopilot is flying the drone. */
    public boolean active() {
        return autopilot.active();
    }

    public RescuePhase phase() {
        return autopilot.phase();
    }

    /** The stick positions the autopilot demands, or {@link StickPositions#IDLE} when it does not fly. */
    public StickPositions sticks() {
        // A stopped autopilot never hands out the sticks of its last run.
        return autopilot.active() ? sticks : StickPositions.IDLE;
    }

    /** The autopilot asks for disarm. */
    public boolean wantsDisarm() {
        return autopilot.active() && autopilot.wantsDisarm();
    }

    public RescueSupervisor.@Nullable Trigger trigger() {
        return autopilot.active() ? trigger : null;
    }

    public boolean linkLost() {
        return sessionActive && supervisor.linkLost();
    }

    /** The distance to home while the autopilot flies, NaN otherwise. */
    public double homeDistance() {
        return autopilot.active() ? autopilot.homeDistance() : Double.NaN;
    }

    /** The home point of the current dimension, or null when there is none. */
    public @Nullable Vec3 home() {
        Minecraft mc = Minecraft.getInstance();
        // A point in another dimension is hidden, not dropped; it comes back on return.
        if (home == null || mc.level == null || !mc.level.dimension().equals(homeDimension)) {
            return null;
        }
        return home;
    }

    /** {@code manual}: set by the pilot rather than derived from take-off - see {@link #homeManual}. */
    public void setHome(Vec3 position, ResourceKey<Level> dimension, boolean manual) {
        home = position;
        homeDimension = dimension;
        homeManual = manual;
        // In pilot mode this runs every frame, so the autopilot keeps chasing the moving pilot.
        if (autopilot.active()) {
            autopilot.moveHome(position.x, position.y, position.z);
        }
    }

    public void clearHome() {
        home = null;
        homeDimension = null;
        homeManual = false;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Host inputs - the keys and external callers; both are decided by the supervisor on the next frame.
    // ---------------------------------------------------------------------------------------------------------------

    /** Flips the pending toggle request; ignored without a session. */
    public void requestToggle() {
        if (sessionActive) {
            // Flipped rather than set, so two presses before the next frame cancel each other out.
            pendingToggle = !pendingToggle;
        }
    }

    public void requestSetHome() {
        pendingSetHome = true;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Client tick.
    // ---------------------------------------------------------------------------------------------------------------

    public void onClientTick(Minecraft mc) {
        if (InputKeys.pressed(RescueKeys.RESCUE, rescueKey)) {
            requestToggle();
        }
        if (InputKeys.pressed(RescueKeys.SET_HOME, setHomeKey)) {
            requestSetHome();
        }
        // Without a session there is no frame to consume the request, so the home point goes to the player.
        if (!sessionActive && pendingSetHome) {
            pendingSetHome = false;
            setHomeAtPlayer(mc);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Frame - trigger decisions and the autopilot run here, once per rendered frame.
    // ---------------------------------------------------------------------------------------------------------------

    public void onFrame(Minecraft mc) {
        world.forgetChunk();

        PilotSession session = PilotSession.INSTANCE;
        QuadcopterEntity drone = session.isActive() ? session.drone() : null;
        DroneSim sim = session.isActive() ? session.sim() : null;
        if (drone == null || sim == null || mc.level == null || mc.player == null) {
            endSession();
            return;
        }

        // A new session starts when none runs or the pilot switched to a different drone.
        if (!sessionActive || !drone.getUUID().equals(sessionDrone)) {
            beginSession(drone, sim);
        }
        Level level = drone.level();
        world.bind(level);

        Telemetry tm = sim.telemetry();
        double simTime = tm.time;
        // The first frame of a session has no previous time, so dt is 0; a sim time that went
        // backwards is also clamped to 0 rather than fed to the autopilot as a negative step.
        double dt = Double.isNaN(lastSimTime) ? 0 : Math.max(0, simTime - lastSimTime);
        lastSimTime = simTime;
        RescueSettings cfg = RescueConfigs.get();
        Vec3 pos = drone.position();

        // In pilot mode the home point follows the pilot.
        if (cfg.homeMode == HomeMode.PILOT) {
            Vec3 pilot = pilotHome(mc, level, pos);
            if (pilot != null) {
                setHome(pilot, level.dimension(), false);
            }
        }

        RadioState radio = RadioState.INSTANCE;
        StickPositions pilotSticks = radio.sticks();

        // Feed the supervisor with this frame's inputs.
        RescueSupervisor.Frame f = frame;
        f.armed = tm.armed;
        f.grounded = tm.grounded;
        f.connected = radio.connected();
        f.linkStrength = session.linkStrength();
        f.rescueSwitch = radio.isActive(SwitchFunction.RESCUE);
        f.setHomeSwitch = radio.isActive(SwitchFunction.SET_HOME);
        f.stickDeflection = Math.max(Math.abs(pilotSticks.roll()), Math.abs(pilotSticks.pitch()));
        f.keyToggle = pendingToggle;
        f.keySetHome = pendingSetHome;
        f.rescueActive = autopilot.active();
        f.rescueFlying = autopilot.phase().flying();
        f.hasHome = home != null && level.dimension().equals(homeDimension);
        f.pilotDown = session.pilotDown();

        // Cleared after being copied into the frame, so each request reaches the supervisor
        // exactly once.
        pendingToggle = false;
        pendingSetHome = false;
        supervisor.update(f, cfg);

        // Set home: on arming or on request - decided by the supervisor so the priority against starting/aborting is not
        // re-derived here.
        if (supervisor.setHomeOnArm() || supervisor.setHomeManual()) {
            // The home point goes on the ground below the drone.
            boolean manual = supervisor.setHomeManual();
            setHome(groundedPoint(level, pos), level.dimension(), manual);
            push(drone, manual ? HomePoint.Source.MANUAL : HomePoint.Source.ARM);
            message(mc, Component.translatable("propwash.rescue.home_set"));
        } else if (supervisor.armedNow() && cfg.homeMode == HomeMode.PILOT) {
            // In pilot mode the point is sent on arming without a message.
            push(drone, HomePoint.Source.PILOT);
        }

        // Aborts are handled before starts, so a start decided in the same frame finds the
        // autopilot stopped and can take over.
        RescueSupervisor.Abort abort = supervisor.abort();
        if (abort != null && autopilot.active()) {
            abort(mc, abort == RescueSupervisor.Abort.OVERRIDE
                    ? "propwash.rescue.msg.override"
                    : "propwash.rescue.msg.aborted");
        }

        RescueSupervisor.Trigger start = supervisor.start();
        if (start != null) {
            start(mc, start, sim, level, pos, cfg);
        }

        if (!autopilot.active()) {
            report(drone, cfg); // also withdraws a status sent earlier
            return;
        }

        // The drone was disarmed: the rescue ends here.
        if (!tm.armed) {
            boolean landed = autopilot.phase() == RescuePhase.LANDED;
            abort(mc, landed ? "propwash.rescue.msg.landed" : "propwash.rescue.msg.disarmed");
            report(drone, cfg);
            return;
        }

        // Runs only while armed and active; the stuck message below then shows once per rescue.
        autopilot.update(dt, sim, pos.x, pos.y, pos.z, world, cfg);

        if (autopilot.stuck() && !stuckShown) {
            stuckShown = true;
            message(mc, Component.translatable("propwash.rescue.msg.stuck"));
        }

        report(drone, cfg);
        sticks = new StickPositions((float) autopilot.roll(), (float) autopilot.pitch(), (float) autopilot.yaw(), (float) autopilot.throttle()).clamped();

        if (autopilot.wantsDisarm()) {
            if (disarmRequestedAt < 0) {
                // Grace timing: a request first seen at t = 10.0 forces the disarm on the first
                // frame at t >= 10.5, giving the drone the chance to disarm itself first.
                disarmRequestedAt = simTime;
            } else if (simTime - disarmRequestedAt >= DISARM_GRACE) {
                sim.forceDisarm(DisarmReason.FORCED);
            }
        }
    }

    /**
     * Tells the server where the rescue is heading and with which settings, or that it no longer flies. A moving home is
     * re-sent at most every {@link #REPORT_INTERVAL_MS}, a settings change at once.
     */
    private void report(QuadcopterEntity drone, RescueSettings cfg) {
        // Only a rescue that is flying and not asking for disarm is reported as active; everything
        // else withdraws an earlier report.
        boolean active = autopilot.active() && autopilot.phase().flying() && !autopilot.wantsDisarm();
        if (!active) {
            if (reported) {
                reported = false;
                ClientNet.sendToServer(RescueStatusC2S.inactive(drone.getId()));
            }
            return;
        }

        double hx = autopilot.homeX();
        double hy = autopilot.homeY();
        double hz = autopilot.homeZ();
        long now = Util.getMillis();
        // Manhattan distance against the last sent point: offsets of 0.2 on each axis sum to 0.6
        // and count as moved. Slow drift accumulates until it crosses the threshold.
        boolean moved = Math.abs(hx - reportedX) + Math.abs(hy - reportedY) + Math.abs(hz - reportedZ) > REPORT_MOVE;

        int settings = settingsHash(cfg);
        // The first report and a settings change are sent at once; a moving home only once the
        // interval has passed.
        if (!reported || settings != reportedSettings || (moved && now - reportedAt >= REPORT_INTERVAL_MS)) {
            reported = true;
            reportedX = hx;
            reportedY = hy;
            reportedZ = hz;
            reportedAt = now;
            reportedSettings = settings;
            ClientNet.sendToServer(new RescueStatusC2S(drone.getId(), true, hx, hy, hz,
                    cfg.homeMode == HomeMode.PILOT, (float) cfg.altitude, (float) cfg.speed, (float) cfg.descentRate,
                    cfg.obstacleAvoidance, (float) cfg.clearance, (float) cfg.minDistance));
        }
    }

    /**
     * Folds in every setting the status carries, so changing one of them normally changes the
     * value and triggers a report.
     */
    private static int settingsHash(RescueSettings cfg) {
        int h = Double.hashCode(cfg.altitude);
        h = 31 * h + Double.hashCode(cfg.speed);
        h = 31 * h + Double.hashCode(cfg.descentRate);
        h = 31 * h + Double.hashCode(cfg.clearance);
        h = 31 * h + Double.hashCode(cfg.minDistance);
        h = 31 * h + (cfg.obstacleAvoidance ? 1 : 0);
        return 31 * h + cfg.homeMode.ordinal();
    }

    /** The world is going away: ends the session and drops the home point and every pending state. */
    public void onDisconnect() {
        endSession();
        clearHome();
        sessionDrone = null;
        supervisor.forget();
        pendingSetHome = false;
        pendingHomes.clear();
        world.release();
    }

    // ---------------------------------------------------------------------------------------------------------------

    private void beginSession(QuadcopterEntity drone, DroneSim sim) {
        // Must be read before sessionDrone is overwritten below. endSession never clears
        // sessionDrone, so returning to the same drone after a break still counts as the same
        // drone; only onDisconnect resets it.
        boolean sameDrone = drone.getUUID().equals(sessionDrone);
        // A manual home point survives a change of drone; any other home point does not.
        if (!sameDrone && !homeManual) {
            // Cleared before endSession and before the stored point is applied, so applyStored
            // sees the home point that actually survives.
            clearHome();
        }
        endSession();
        supervisor.beginSession(sim.telemetry().armed, sameDrone);
        sessionDrone = drone.getUUID();
        sessionActive = true;
        homeSync.beginSession();

        HomePointS2C pending = pendingHomes.remove(drone.getId());
        if (pending != null) {
            // Put on the drone before applyStored, which reads it back through drone.homePoint().
            drone.setHomePoint(pending.home());
        }
        applyStored(drone, false);
    }

    /**
     * A home point from the server. It is stored on the drone, or kept pending while the drone is not loaded here; the
     * session takes it over only for its own drone and when {@link HomeSync} accepts the acknowledgement.
     */
    public void onServerHome(Minecraft mc, HomePointS2C payload) {
        if (mc.level == null) {
            return;
        }
        if (!(mc.level.getEntity(payload.entityId()) instanceof QuadcopterEntity drone)) {
            // The drone is not loaded here yet: hold the latest point per entity until it shows up, bounded by dropping the
            // oldest entries.
            pendingHomes.remove(payload.entityId());
            pendingHomes.put(payload.entityId(), payload);
            Iterator<Integer> oldest = pendingHomes.keySet().iterator();
            // Drops from the front, the oldest insertions, until 16 remain; a 17th distinct entity
            // evicts the first one stored.
            while (pendingHomes.size() > PENDING_HOMES && oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
            return;
        }
        pendingHomes.remove(payload.entityId());
        drone.setHomePoint(payload.home());
        // The point is stored on the drone even when the session does not take it over.
        if (!sessionActive || !drone.getUUID().equals(sessionDrone) || !homeSync.accepts(payload.ack())) {
            return;
        }
        applyStored(drone, payload.edited());
    }

    /**
     * Take the drone's stored home point; {@code edited} marks a deliberate change, where the stored point wins and a change
     * of the home point is reported. Otherwise {@link HomeSync} decides between our point and the stored one.
     */
    private void applyStored(QuadcopterEntity drone, boolean edited) {
        HomePoint stored = drone.homePoint();
        ResourceKey<Level> dimension = drone.level().dimension();
        boolean storedHere = stored != null && stored.dimension().equals(HomePointCodecs.dimension(drone.level()));

        // Deliberate change: the stored point wins unconditionally, including "absent".
        if (edited) {
            // The previous point counts only in the drone's dimension, so a point elsewhere being
            // replaced does not by itself trigger the message.
            Vec3 before = home != null && dimension.equals(homeDimension) ? home : null;
            if (storedHere) {
                setHome(new Vec3(stored.x(), stored.y(), stored.z()), dimension, false);
            } else {
                clearHome();
            }
            // Objects.equals covers null on either side, so adding or removing a point is reported
            // too.
            if (!Objects.equals(before, home)) {
                message(Minecraft.getInstance(), Component.translatable("propwash.rescue.home_changed"));
            }
            return;
        }

        // Session start: our manual point in this dimension against the stored one.
        boolean ownHere = homeManual && home != null && dimension.equals(homeDimension);
        // Only true when ownHere holds, so home is non-null here.
        boolean storedIsOwn = ownHere && storedHere && stored.samePlace(home.x, home.y, home.z, stored.dimension());

        switch (HomeSync.onStart(ownHere, storedHere, storedIsOwn)) {
            case PUSH_OWN -> push(drone, HomePoint.Source.MANUAL);
            case ADOPT_STORED -> setHome(new Vec3(stored.x(), stored.y(), stored.z()), dimension, false);
            default -> { }
        }
    }

    /** Send our home point to the server, if it stands in the drone's dimension. */
    private void push(QuadcopterEntity drone, HomePoint.Source source) {
        Vec3 h;
        // Read into a local once, so the null check and the coordinates sent see the same point.
        if ((h = home) == null || !drone.level().dimension().equals(homeDimension)) {
            return;
        }
        ClientNet.sendToServer(new HomePointC2S(drone.getId(), homeSync.push(), h.x, h.y, h.z, source));
    }

    /** Silent teardown - the message, if any, is the caller's business (or nobody needs one, as on a disconnect). */
    private void endSession() {
        if (autopilot.active()) {
            autopilot.stop();
        }
        if (sessionActive) {
            supervisor.endSession();
        }
        trigger = null;
        sticks = StickPositions.IDLE;
        sessionActive = false;
        lastSimTime = Double.NaN;
        pendingToggle = false;
        disarmRequestedAt = -1;
        reported = false;
        stuckShown = false;
    }

    private void setHomeAtPlayer(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        // The home point goes at the player's feet.
        setHome(player.position(), player.level().dimension(), true);
        message(mc, Component.translatable("propwash.rescue.home_set"));
    }

    /** The ground below {@code pos} when one is found at or under it, else {@code pos} itself. */
    private Vec3 groundedPoint(Level level, Vec3 pos) {
        world.bind(level);
        double ground = WorldProbe.groundBelow(world, pos.x, pos.y, pos.z, 0.2, HOME_GROUND_DEPTH);
        // A ground above the drone (beyond a 1e-6 tolerance) or a non-finite result falls back to
        // the drone position.
        return Double.isFinite(ground) && ground <= pos.y + 1e-6
                ? new Vec3(pos.x, ground, pos.z)
                : pos;
    }

    /**
     * The pilot home: {@link #PILOT_HOME_OFFSET} from the pilot's feet towards the drone, or along the pilot's view when the
     * two share a spot. Null when the pilot is not in the drone's level.
     */
    private @Nullable Vec3 pilotHome(Minecraft mc, Level level, Vec3 dronePos) {
        LocalPlayer player = mc.player;
        // Null when the pilot is in another level, so the caller keeps the previous home point.
        if (player == null || player.level() != level) {
            return null;
        }
        Vec3 feet = player.position();
        double dx = dronePos.x - feet.x;
        double dz = dronePos.z - feet.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Pilot and drone share a horizontal spot: use the view yaw instead, a unit vector (d =
        // 1); yaw 0 gives dx 0, dz 1.
        if (d < 1e-3) {
            double yaw = Math.toRadians(player.getYRot());
            dx = -Math.sin(yaw);
            dz = Math.cos(yaw);
            d = 1;
        }
        // Height stays at the pilot's feet. With the drone 3 blocks east of the pilot, the home is
        // 2.5 blocks east of the feet.
        return new Vec3(feet.x + dx / d * PILOT_HOME_OFFSET, feet.y, feet.z + dz / d * PILOT_HOME_OFFSET);
    }

    private void start(Minecraft mc, RescueSupervisor.Trigger source, DroneSim sim, Level level, Vec3 pos, RescueSettings cfg) {
        if (autopilot.active()) {
            return;
        }
        if (!sim.telemetry().armed) {
            // The "not armed" message is for the manual cases only; a failsafe start stays silent.
            if (source != RescueSupervisor.Trigger.FAILSAFE) {
                message(mc, Component.translatable("propwash.rescue.msg.not_armed"));
            }
            return;
        }

        // The pilot position is taken fresh at start; the stored point is only the fallback.
        Vec3 target = cfg.homeMode == HomeMode.PILOT ? pilotHome(mc, level, pos) : null;
        // Otherwise fall back to the stored home point of this dimension.
        if (target == null && home != null && level.dimension().equals(homeDimension)) {
            target = home;
        }
        if (target == null) {
            message(mc, Component.translatable("propwash.rescue.msg.no_home"));
            return;
        }

        autopilot.start(sim, pos.x, pos.y, pos.z, target.x, target.y, target.z, world, cfg);
        stuckShown = false;
        trigger = source;
        disarmRequestedAt = -1;
        sticks = StickPositions.IDLE;
        message(mc, Component.translatable(source == RescueSupervisor.Trigger.FAILSAFE
                ? "propwash.rescue.msg.failsafe" : "propwash.rescue.msg.started"));
    }

    private void abort(Minecraft mc, String messageKey) {
        autopilot.stop();
        trigger = null;
        sticks = StickPositions.IDLE;
        disarmRequestedAt = -1;
        message(mc, Component.translatable(messageKey));
    }

    private void message(Minecraft mc, Component text) {
        // Toasts only while a player exists.
        if (mc.player != null) {
            // Shown for 3000 ms.
            ThemedToast.show(mc.gui.toastManager(), RescueController.class, text, null, 0xFFF0A030, 3000L);
        }
    }
}
