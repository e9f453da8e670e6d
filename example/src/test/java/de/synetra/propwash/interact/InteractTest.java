package de.synetra.propwash.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.example.WithMixins;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.interact.net.DroneBellC2S;
import de.synetra.propwash.interact.net.DroneBreakC2S;
import de.synetra.propwash.interact.net.DroneStrikeC2S;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Runs with the mod's mixins applied: the gripper reads item entities through one. */
class InteractTest {

    @Test
    void droneStrikesBreaksRingsAndCarries() throws Throwable {
        WithMixins.run(InteractTest.class, "interact");
    }

    public static void interact() throws Exception {
        ExampleHost host = Joined.start();
        var level = host.level;
        QuadcopterEntity drone = (QuadcopterEntity) level.getEntity(Piloted.fly(host, host.player.getY() + 3).getId());
        drone.setBuild(drone.build().withAccessory(AccessoryType.GRIPPER));
        // Armed at idle over a dropped item, the gripper takes it; the cargo key lets it go.
        WithMixins.arm(host, 0f);
        fly(host, 3);
        level.addFreshEntity(new ItemEntity(level, drone.getX(), drone.getY() - 0.5, drone.getZ(), new ItemStack(Items.PAPER)));
        fly(host, 8);
        assertFalse(drone.cargoHold().isEmpty());
        Piloted.press(host, KeyDefaults.CARGO_DROP.key());
        fly(host, 2); // the drop request is sent in a frame and handled on the server's next tick
        assertTrue(drone.cargoHold().isEmpty());

        // Climbing at full throttle: the states the pilot's session sends give the server the speed it saw.
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0, 0, 1), true, null);
        fly(host, 10);
        Vec3 at = drone.position();
        int epoch = drone.resetEpoch();
        ServerPlayer target = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "Target"),
                ClientInformation.createDefault());
        target.setPos(at.add(0.7, -0.5, 0));
        level.addFreshEntity(target);
        float health = target.getHealth();
        ClientNet.sendToServer(new DroneStrikeC2S(drone.getId(), epoch, target.getId(), 15, 0, 0, 0, true));
        host.tick();
        assertTrue(target.getHealth() < health);

        BlockPos glass = BlockPos.containing(at).east();
        level.setBlockAndUpdate(glass, Blocks.GLASS.defaultBlockState());
        ClientNet.sendToServer(new DroneBreakC2S(drone.getId(), epoch, glass, 50, 0, 0, 0, true));
        host.tick();
        assertFalse(level.getBlockState(glass).isAir());
        WorldRules.set(host.server, WorldRuleSpecs.DRONES_BREAK_BLOCKS, 1);
        ClientNet.sendToServer(new DroneBreakC2S(drone.getId(), epoch, glass, 50, 0, 0, 0, true));
        host.tick();
        assertTrue(level.getBlockState(glass).isAir());

        BlockPos bell = BlockPos.containing(at).west();
        level.setBlockAndUpdate(bell, Blocks.BELL.defaultBlockState());
        List<BlockPos> rung = new ArrayList<>();
        DroneBells.RUNG.register((d, p, pos) -> rung.add(pos));
        ClientNet.sendToServer(new DroneBellC2S(drone.getId(), epoch, bell, Direction.EAST,
                bell.getX() + 1, bell.getY() + 0.5f, bell.getZ() + 0.5f, 5));
        host.tick();
        assertEquals(List.of(bell), rung);
    }

    /** {@code steps} game loop steps, slow enough for the session to send its state at its rate. */
    static void fly(ExampleHost host, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            WithMixins.step(host);
            Thread.sleep(20);
        }
    }
}
