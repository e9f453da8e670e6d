package de.synetra.propwash.rescue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.rescue.net.HomePointC2S;
import de.synetra.propwash.rescue.net.HomeResetC2S;
import de.synetra.propwash.rescue.net.RescueStatusC2S;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RescueTest {

    @Test
    void homeIsSetResetToAndFlownToWhenThePilotLeaves() throws Throwable {
        ModClassLoader.run("fabric", RescueTest.class, "rescue");
    }

    public static void rescue() throws Exception {
        ExampleHost host = Joined.start();
        QuadcopterEntity drone = new QuadcopterEntity(DroneModule.DRONE.get(), host.level);
        drone.setPos(host.player.position().add(2, 1, 0));
        host.level.addFreshEntity(drone);
        drone.setPilot(host.player);
        Vec3 home = drone.position();
        ClientNet.sendToServer(new HomePointC2S(drone.getId(), 1, home.x, home.y, home.z, HomePoint.Source.PILOT));
        host.tick();
        assertEquals(home.x, drone.homePoint().x());
        // A reset teleports the drone back to its home.
        drone.setPos(home.add(20, 10, 0));
        ClientNet.sendToServer(new HomeResetC2S(drone.getId()));
        host.tick();
        assertTrue(drone.position().distanceTo(home) < 1.5, drone.position().toString());
        // The pilot reports a rescue plan and leaves: the server flies the drone home.
        drone.setPos(home.add(30, 10, 0));
        ClientNet.sendToServer(new RescueStatusC2S(drone.getId(), true, home.x, home.y, home.z,
                false, 10, 8, 2, true, 2, 1));
        host.tick();
        drone.setPilot(null);
        assertNotNull(drone.returnPlan());
        for (int i = 0; i < 200; i++) host.tick();
        assertTrue(drone.position().distanceTo(home) < 20, drone.position().toString());
    }
}
