package de.synetra.propwash.rescue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.example.WithMixins;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.rescue.client.RescueKeys;
import de.synetra.propwash.sim.DisarmReason;
import de.synetra.propwash.sim.Telemetry;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Runs with the mod's mixins applied: the rescue controller runs in the frame hook. */
class RescueTest {

    @Test
    void homeIsSetResetToLandedAtAndFlownToWhenThePilotLeaves() throws Throwable {
        WithMixins.run(RescueTest.class, "rescue");
    }

    public static void rescue() throws Exception {
        ExampleHost host = Joined.start();
        QuadcopterEntity drone = (QuadcopterEntity) host.level.getEntity(Piloted.fly(host, host.player.getY() + 3).getId());
        // In flight (from the first frame on), the set-home key puts the home point on the ground below the drone.
        host.level.setBlockAndUpdate(BlockPos.containing(0, host.player.getY() - 1, 0), Blocks.STONE.defaultBlockState());
        fly(host, 1);
        press(host, RescueKeys.SET_HOME);
        HomePoint point = drone.homePoint();
        assertEquals(drone.getX(), point.x(), 0.01);
        Vec3 home = new Vec3(point.x(), point.y(), point.z());
        // Flown away, the reset key teleports the drone back to its home.
        away(host);
        assertTrue(drone.position().distanceTo(home) > 3, drone.position().toString());
        press(host, RescueKeys.RESET);
        assertTrue(drone.position().distanceTo(home) < 1.5, drone.position().toString());
        // Armed there with the arm key, the rescue key lands it where it is and disarms it by
        // force; afterwards the arm key arms it again.
        PilotSession.INSTANCE.clearTestInput();
        fly(host, 1);
        press(host, InputKeys.ARM);
        Telemetry state = PilotSession.INSTANCE.sim().telemetry();
        assertTrue(state.armed, "arm blockers " + state.armBlockers);
        press(host, RescueKeys.RESCUE);
        for (int i = 0; i < 300 && state.armed; i++) fly(host, 1);
        assertFalse(state.armed);
        assertEquals(DisarmReason.FORCED, state.lastDisarmReason);
        fly(host, 1);
        press(host, InputKeys.ARM);
        assertTrue(state.armed, "arm blockers " + state.armBlockers);
        // Flown away again, the rescue key starts a return the client reports; the pilot leaves
        // (the remote used again) and the server flies it home.
        away(host);
        press(host, RescueKeys.RESCUE);
        fly(host, 2);
        Piloted.useInAir(host);
        assertNotNull(drone.returnPlan());
        for (int i = 0; i < 200; i++) host.tick();
        assertTrue(Math.hypot(drone.getX() - home.x, drone.getZ() - home.z) < 2, drone.position().toString());
    }

    /** Arms the drone and flies it forward and up. */
    static void away(ExampleHost host) throws InterruptedException {
        WithMixins.arm(host, 0.7f);
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0.5f, 0, 0.7f), true, null);
        fly(host, 30);
    }

    /** Presses {@code key}, then flies two steps: the client acts in a tick or frame, the server on its next tick. */
    static void press(ExampleHost host, KeyMapping key) throws InterruptedException {
        Piloted.press(host, key.getDefaultKey().getValue());
        fly(host, 2);
    }

    /** {@code steps} game loop steps, slow enough for the session to send its state at its rate. */
    static void fly(ExampleHost host, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            WithMixins.step(host);
            Thread.sleep(20);
        }
    }
}
