package de.synetra.propwash.interact.client;

import de.synetra.propwash.accessory.AccessoryContents;
import de.synetra.propwash.accessory.AccessoryPayload;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.input.RadioState;
import de.synetra.propwash.input.SwitchFunction;
import de.synetra.propwash.interact.CargoMass;
import de.synetra.propwash.interact.CargoReleaseReason;
import de.synetra.propwash.interact.StrikeMath;
import de.synetra.propwash.interact.StrikeRules;
import de.synetra.propwash.interact.StrikeTargets;
import de.synetra.propwash.interact.net.CargoReleaseC2S;
import de.synetra.propwash.interact.net.DroneStrikeC2S;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.sim.CrashDamage;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.ImpactLog;
import de.synetra.propwash.sim.ImpactSample;
import de.synetra.propwash.sim.SimEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * Pilot-side drone interaction.
 * <p>
 * It owns the entity collision clip, drives breaks, snags and bells, confirms contacts and detects
 * strikes, and releases cargo on crash or command. Decisions use the
 * {@link de.synetra.propwash.interact.StrikeRules} / {@link de.synetra.propwash.sim.CrashDamage} functions.
 */
public final class PilotInteraction {

    /**
     * Single shared instance. All per-flight state below is reset by start() and reset(), not by
     * creating a new one.
     */
    public static final PilotInteraction INSTANCE = new PilotInteraction();

    /** Max blocks the body may sit off an entity and still count as touching it. */
    public static final double CONTACT_SLACK = 0.05;

    /** The most contacts one step records or confirms. */
    public static final int MAX_CONTACTS = 8;

    /** The flown build memo: its inputs are compared by identity. */
    private record FlightBuild(DroneBuild base, float grams, AccessoryContents contents, DroneBuild flown) {}

    /** Last flown build, reused while the drone's build, cargo and accessories are unchanged. */
    private static volatile FlightBuild lastFlightBuild;

    /**
     * Scratch vector refilled from the sim on each clip that finds entities. Contacts copy its
     * components, so later reuse does not change them.
     */
    private final Vector3d velocity = new Vector3d();
    private final List<Contact> contacts = new ArrayList<>();
    private final List<Contact> confirmed = new ArrayList<>();
    /**
     * Entity id to the game time of the last strike sent (or attempted) at it. Used for the
     * 10-tick cooldown.
     */
    private final Map<Integer, Long> lastStrike = new HashMap<>();

    private boolean crashed;
    private boolean dropRequested;
    private boolean switchHeld;
    private int strikesSent;

    private PilotInteraction() {}

    /**
     * The build a drone is physically flying: its structure, its carried mass and its fixed accessories.
     */
    public static DroneBuild flightBuild(QuadcopterEntity drone) {
        DroneBuild base = drone.build();
        float grams = drone.cargoGrams();
        AccessoryContents contents = drone.accessoryContents();
        FlightBuild last = lastFlightBuild;
        // Base and contents are compared by identity, grams by value. A new build or contents
        // object always rebuilds, even if equal. The memo holds one entry for all drones, so
        // flying two drones in turn rebuilds every call.
        if (last != null && last.base() == base && last.grams() == grams && last.contents() == contents) {
            return last.flown();
        }
        DroneBuild flown = AccessoryPayload.withPayload(CargoMass.withPayload(base, grams), contents);
        // One volatile write of the whole record, so a reader never pairs one call's inputs with
        // another call's result.
        lastFlightBuild = new FlightBuild(base, grams, contents, flown);
        return flown;
    }

    /** Whether two builds share an airframe, compared without the payload; false if either is null. */
    public static boolean sameAirframe(DroneBuild a, DroneBuild b) {
        return a != null && b != null
                && AccessoryPayload.unladen(a).equals(AccessoryPayload.unladen(b));
    }

    /** A flight begins: clear carry-over and latch the cargo switch, so a switch already on cannot drop. */
    public void start() {
        reset();
        // Latching the current switch state stops afterFrame from seeing a rising edge on the
        // first frame when the switch was already on at launch.
        switchHeld = RadioState.INSTANCE.isActive(SwitchFunction.CARGO_DROP);
    }

    /** Forget everything and disarm the crash latch. */
    public void reset() {
        contacts.clear();
        confirmed.clear();
        lastStrike.clear();
        crashed = false;
        dropRequested = false;
        switchHeld = false;
        PilotBreaks.INSTANCE.reset();
        PilotSnags.INSTANCE.reset();
        PilotBells.INSTANCE.reset();
    }

    /** Queue a one-shot cargo release for the next frame, like flicking the switch. */
    public void requestDrop() {
        dropRequested = true;
    }

    /** Strike packets sent, diagnostics and tests only. */
    public int strikesSent() {
        return strikesSent;
    }

    /** Pre-slice hook: lets the snag sampler see this slice. */
    public void beforeStep(QuadcopterEntity drone, DroneSim sim, SimEnvironment env, long sliceNanos) {
        PilotSnags.INSTANCE.beforeStep(drone, sim, env, sliceNanos);
    }

    /**
     * The collision clip: shorten {@code delta} so the drone does not move into solid entities,
     * recording entity contacts for {@link #afterMove}.
     */
    public Vec3 clip(QuadcopterEntity drone, DroneSim sim, Vec3 delta) {
        Vec3 out = clipEntities(drone, sim, delta);
        PilotBells.INSTANCE.beforeMove(drone, sim, out);
        return out;
    }

    private Vec3 clipEntities(QuadcopterEntity drone, DroneSim sim, Vec3 delta) {
        PilotBreaks.INSTANCE.beforeMove(drone, sim, delta);
        // Cleared before any early return, so a clip that is skipped leaves no stale contacts for
        // afterMove.
        contacts.clear();
        if (!ClientInteractRules.dronesHitEntities() || delta.lengthSqr() <= 0 || drone.noPhysics) {
            return delta;
        }
        UUID pilot = drone.pilot().orElse(null);
        if (pilot == null) {
            return delta;
        }
        AABB box = drone.getBoundingBox();
        // Entities already overlapping the box are left out so they cannot pin the drone in place.
        // Only entities StrikeTargets counts as solid for this pilot block movement.
        List<Entity> found = drone.level().getEntities(drone, box.expandTowards(delta),
                e -> StrikeTargets.solid(e, pilot) && !e.getBoundingBox().intersects(box));
        if (found.isEmpty()) {
            return delta;
        }
        // Velocity is taken before the move, so a strike uses the speed the drone had going into
        // the contact.
        sim.getVelocity(velocity);
        // Each axis sweep takes the smallest allowance over all entities, remembering which one limited it.
        List<VoxelShape> shapes = new ArrayList<>(found.size());
        for (Entity e : found) {
            shapes.add(Shapes.create(e.getBoundingBox()));
        }
        Vec3 out = Vec3.ZERO;
        AABB moving = box;
        // Axes are swept in the order the delta picks. The moving box advances after each axis, so
        // later axes sweep from the already clipped position.
        for (Direction.Axis axis : Direction.axisStepOrder(delta)) {
            double wanted = delta.get(axis);
            if (wanted == 0) {
                continue;
            }
            double allowed = wanted;
            Entity wall = null;
            for (int i = 0; i < found.size(); i++) {
                // Each entity is swept alone so the one that limited the move is known. On a tie
                // the earlier entity keeps the contact, because the comparison is strict.
                double a = Shapes.collide(axis, moving, List.of(shapes.get(i)), wanted);
                if (Math.abs(a) < Math.abs(allowed)) {
                    allowed = a;
                    wall = found.get(i);
                }
            }
            // One contact per axis at most, so a single clip adds no more than three.
            if (wall != null && contacts.size() < MAX_CONTACTS) {
                contacts.add(new Contact(wall, axis.ordinal(), wanted > 0,
                        velocity.x, velocity.y, velocity.z));
            }
            // Out starts at zero, so an axis skipped for a zero delta stays zero.
            out = out.with(axis, allowed);
            moving = moving.move(
                    axis == Direction.Axis.X ? allowed : 0,
                    axis == Direction.Axis.Y ? allowed : 0,
                    axis == Direction.Axis.Z ? allowed : 0);
        }
        return out;
    }

    /** Post-move hook: confirm contacts the drone actually ended up within {@link #CONTACT_SLACK} of. */
    public void afterMove(QuadcopterEntity drone) {
        PilotBells.INSTANCE.afterMove(drone);
        if (contacts.isEmpty()) {
            return;
        }
        AABB box = drone.getBoundingBox();
        // Contacts that end up farther than the slack are dropped. Confirmed ones build up over
        // several moves until afterFrame clears them, capped at MAX_CONTACTS.
        for (Contact c : contacts) {
            AABB e = c.entity().getBoundingBox();
            double gap = StrikeRules.gap(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                    e.minX, e.minY, e.minZ, e.maxX, e.maxY, e.maxZ);
            if (gap <= CONTACT_SLACK && confirmed.size() < MAX_CONTACTS) {
                confirmed.add(c);
            }
        }
        contacts.clear();
    }

    /** Watches this slice's impacts for a crash, only while carrying cargo. */
    public void afterSlice(QuadcopterEntity drone, DroneSim sim) {
        // Crash checks run only while carrying cargo. Once latched, further impacts are ignored
        // until afterFrame consumes the latch.
        if (crashed || drone.cargoGrams() <= 0f) {
            return;
        }
        ImpactLog impacts = sim.impacts();
        DroneBuild build = drone.build();
        for (int i = 0; i < impacts.size(); i++) {
            ImpactSample s = impacts.get(i);
            if (CrashDamage.crash(build, s)) {
                crashed = true;
                return;
            }
        }
    }

    /** Frame boundary: send strikes for confirmed contacts and handle cargo release. */
    public void afterFrame(QuadcopterEntity drone, int epoch) {
        PilotBreaks.INSTANCE.afterFrame(drone, epoch);
        PilotSnags.INSTANCE.afterFrame(drone, epoch);
        PilotBells.INSTANCE.afterFrame(drone, epoch);
        boolean session = ClientBus.inSession();

        boolean held = RadioState.INSTANCE.isActive(SwitchFunction.CARGO_DROP);
        // Only the switch's off-to-on edge requests a drop. Holding it on does not repeat the
        // drop.
        if (held && !switchHeld) {
            dropRequested = true;
        }
        switchHeld = held;

        // Each target is struck at most once per 10 ticks.
        long now = drone.level().getGameTime();
        for (Contact c : confirmed) {
            Entity target = c.entity();
            // Closing speed is measured along the blocked axis's unit normal. For example, axis 0
            // with positive set gives (1, 0, 0).
            double closing = StrikeMath.closingSpeed(
                    c.vx(), c.vy(), c.vz(),
                    c.axis() == 0 ? (c.positive() ? 1 : -1) : 0,
                    c.axis() == 1 ? (c.positive() ? 1 : -1) : 0,
                    c.axis() == 2 ? (c.positive() ? 1 : -1) : 0);
            // Below a closing speed of 2.0 a contact touches but does not strike.
            if (closing < 2.0 || target.isRemoved()) {
                continue;
            }
            Long last = lastStrike.get(target.getId());
            // For example, last 100 and now 105 is skipped, and now 110 strikes. If game time is
            // behind the stamp (now 90), the cooldown does not apply.
            if (last != null && now - last < 10L && now >= last) {
                continue;
            }
            // The stamp is written even when out of session or the send fails, so the cooldown
            // still applies.
            lastStrike.put(target.getId(), now);
            if (session && ClientNet.sendToServer(new DroneStrikeC2S(drone.getId(), epoch,
                    target.getId(), (float) c.vx(), (float) c.vy(), (float) c.vz(), c.axis(), c.positive()))) {
                strikesSent++;
            }
        }
        confirmed.clear();
        // Pruned only once over 64 targets. Entries older than 10 ticks go, including stamps ahead
        // of now.
        if (lastStrike.size() > 64) {
            lastStrike.values().removeIf(t -> now - t > 10L);
        }

        boolean cargo = drone.cargoGrams() > 0f;
        // A crash wins over a pending drop and discards it. A crash without cargo sends nothing
        // and shows no message.
        if (crashed) {
            crashed = false;
            if (cargo && session) {
                ClientNet.sendToServer(new CargoReleaseC2S(drone.getId(), epoch, CargoReleaseReason.CRASH));
            }
            dropRequested = false;
        } else if (dropRequested) {
            dropRequested = false;
            if (cargo && session) {
                ClientNet.sendToServer(new CargoReleaseC2S(drone.getId(), epoch, CargoReleaseReason.COMMAND));
            } else {
                // Also shown when carrying cargo while out of session.
                CargoMessages.nothingToDrop(drone);
            }
        }
    }

    /** A contact with an entity: the blocked axis and direction, and the drone's velocity at the time. */
    record Contact(Entity entity, int axis, boolean positive, double vx, double vy, double vz) {}
}
