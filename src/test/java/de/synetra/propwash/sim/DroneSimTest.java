/*
 * Exercises DroneSim on the freestyle build while the test plays the host. Each step writes the
 * requested move into a StepResult. The test fills a MoveReport with what actually happened and
 * passes it back through afterMove, then reads telemetry, events or the sleeping flag. The input,
 * environment and result objects are fields reused by every step, and each test begins with a
 * reset.
 */
package de.synetra.propwash.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.build.DroneBuild;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class DroneSimTest {

    private final AirframeSpec spec = AirframeSpec.of(DroneBuild.FREESTYLE);
    /**
     * The fixed seed makes the simulation's seeded randomness repeat between runs.
     */
    private final DroneSim sim = new DroneSim(DroneBuild.FREESTYLE, FlightControllerConfig.defaultsFor(spec),
            new SimTuning(), 42L);
    private final PilotInput input = new PilotInput();
    private final SimEnvironment env = new SimEnvironment();
    private final StepResult out = new StepResult();

    /** Flips the arm switch on after a frame with it off: only the rising edge arms. */
    private void armSwitchOn() {
        input.armSwitch = false;
        fly(0.1);
        input.armSwitch = true;
        fly(0.4);
    }

    /** Steps {@code seconds} of 20 ms frames; the host moves the drone freely, with no contact. */
    private void fly(double seconds) {
        // Math.round sets the frame count: 0.1 s gives 5 frames and 0.4 s gives 20.
        for (int i = 0; i < Math.round(seconds / 0.02); i++) {
            sim.step(0.02, input, env, out);
        }
    }

    @Test
    void armsClimbsOnThrottleAndCrashesIntoAWall() {
        sim.reset(0, 100, 0, 0);
        armSwitchOn();
        assertTrue(sim.telemetry().armed, "arms with the switch at low throttle");

        Vector3d start = new Vector3d();
        sim.getPosition(start);
        input.throttle = 0.9;
        fly(1.0);
        Vector3d climbed = new Vector3d();
        sim.getPosition(climbed);
        assertTrue(climbed.y > start.y + 2, "climbs: " + start.y + " -> " + climbed.y);

        // At 20 m/s into a wall along +x: the host's move is stopped on x.
        input.throttle = 0.3;
        sim.setHorizontalVelocity(20, 0);
        sim.step(0.02, input, env, out);
        MoveReport report = new MoveReport();
        report.requestedX = out.dx;
        report.requestedY = out.dy;
        report.requestedZ = out.dz;
        // actualX stays at 0 while requestedX keeps the step's dx; together with hitX this reports
        // that the x motion was stopped.
        report.actualY = out.dy;
        report.actualZ = out.dz;
        report.hitX = true;
        report.impactVelocityX = 20;
        // The contact normal points back along -x, against the 20 m/s impact.
        report.contactNormalX = -1;
        report.contactNormalY = 0;
        report.contactNormalZ = 0;
        sim.afterMove(report);
        assertTrue(sim.events().contains(SimEventType.CRASH));
        // After five more frames the count must still be exactly one, so the single wall hit is
        // counted once.
        fly(0.1);
        assertEquals(1, sim.telemetry().crashCount);
    }

    @Test
    void doesNotArmWithThrottleUp() {
        sim.reset(0, 100, 0, 0);
        input.throttle = 0.5;
        armSwitchOn();
        assertFalse(sim.telemetry().armed);
    }

    @Test
    void horizontalVelocityMovesADroneAsleepOnTheGround() {
        sim.reset(0, 100, 0, 0);
        // Disarmed on a floor one metre below: the host moves it as asked until it rests and sleeps.
        double y = 100;
        // 300 frames of 20 ms give six seconds to fall and come to rest.
        for (int i = 0; i < 300; i++) {
            // The floor is at 99, so groundDistance follows the drone's height above it as y
            // accumulates each step's dy.
            env.groundDistance = y - 99;
            env.solidDistance = env.groundDistance;
            sim.step(0.02, input, env, out);
            y += out.dy;
            MoveReport report = new MoveReport();
            report.requestedX = report.actualX = out.dx;
            report.requestedY = report.actualY = out.dy;
            report.requestedZ = report.actualZ = out.dz;
            // Every move is reported as fully carried out, so the only limit on the drone is the
            // floor distance passed in through env.
            sim.afterMove(report);
        }
        assertTrue(sim.sleeping);

        sim.setHorizontalVelocity(3, 0);
        sim.step(0.02, input, env, out);
        assertTrue(out.dx > 0, "moves: " + out.dx);
    }
}
