package de.synetra.propwash.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.relay.client.RelayClient;
import de.synetra.propwash.relay.client.RelayControl;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RelayTest {

    @Test
    void aRepeaterBetweenPilotAndDroneRaisesTheLink() throws Throwable {
        ModClassLoader.run("fabric", RelayTest.class, "relay");
    }

    public static void relay() throws Exception {
        ExampleHost host = Joined.start();
        var level = host.client.level;
        Vec3 pilot = new Vec3(0, 70, 0), drone = new Vec3(100, 70, 0);
        // An obstructed direct link: 0.1.
        assertEquals(0.1f, RelayControl.INSTANCE.quality(level, pilot, drone, 0.1f, 160, false, 0, RelayClient.relayLimit()));
        level.setBlockAndUpdate(new BlockPos(50, 70, 0), RelayModule.SIGNAL_REPEATER.block().get().defaultBlockState());
        float relayed = RelayControl.INSTANCE.quality(level, pilot, drone, 0.1f, 160, false, 0, RelayClient.relayLimit());
        assertTrue(relayed > 0.1f, "relayed " + relayed);
        assertEquals(1, RelayControl.INSTANCE.relays());
    }
}
