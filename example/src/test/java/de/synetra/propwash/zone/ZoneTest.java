package de.synetra.propwash.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.zone.client.ClientZones;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ZoneTest {

    @Test
    void commandAndEditorMakeAZoneThatRulesTheDroneInside() throws Throwable {
        ModClassLoader.run("fabric", ZoneTest.class, "zone");
    }

    public static void zone() throws Exception {
        ExampleHost host = Joined.start();
        Joined.run(host, "/propwash zone create Pit");
        Joined.run(host, "/propwash zone priority 1 5");
        host.tick();
        assertTrue(Joined.run(host, "/propwash zone list").contains("#1 "));
        Zone made = ClientZones.INSTANCE.get(1);
        assertEquals(5, made.priority());
        ClientNet.sendToServer(new ZoneEditC2S(ZoneEditC2S.Action.SAVE, new Zone(1, made.dimension(), "Pit",
                made.shape(), made.box(), 5, false, 0, Map.of(WorldRuleSpecs.GRAVITY_SCALE.name(), 50))));
        host.tick();
        QuadcopterEntity drone = new QuadcopterEntity(DroneModule.DRONE.get(), host.level);
        drone.setPos(host.player.position());
        host.level.addFreshEntity(drone);
        assertEquals(50, gravity(drone));
        ClientNet.sendToServer(new ZoneEditC2S(ZoneEditC2S.Action.DELETE, made));
        host.tick();
        assertEquals(100, gravity(drone));
        assertEquals("None\n", Joined.run(host, "/propwash zone list"));
    }

    private static int gravity(QuadcopterEntity drone) {
        return ZoneServer.resolve(drone.level(), drone.getX(), drone.getY(), drone.getZ())
                .rules().value(WorldRuleSpecs.GRAVITY_SCALE);
    }
}
