package de.synetra.propwash.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.WithMixins;
import de.synetra.propwash.interact.net.CargoReleaseC2S;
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
        QuadcopterEntity drone = new QuadcopterEntity(DroneModule.DRONE.get(), level);
        Vec3 at = host.player.position().add(0, 3, 4);
        drone.setPos(at);
        level.addFreshEntity(drone);
        drone.setPilot(host.player);
        // Flying at 50 blocks a second, as the server saw it.
        drone.setDeltaMovement(2.5, 0, 0);
        QuadcopterEntity.SERVER_MOVED.fire(l -> l.onServerMoved(drone, host.player, at, at));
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

        // With a gripper, armed over a dropped item, the drone takes it and lets it go on request.
        drone.setBuild(drone.build().withAccessory(AccessoryType.GRIPPER));
        drone.setArmed(true);
        drone.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(new ItemEntity(level, at.x, at.y - 0.5, at.z, new ItemStack(Items.PAPER)));
        for (int i = 0; i < 8; i++) host.tick();
        assertFalse(drone.cargoHold().isEmpty());
        ClientNet.sendToServer(new CargoReleaseC2S(drone.getId(), epoch, CargoReleaseReason.COMMAND));
        host.tick();
        assertTrue(drone.cargoHold().isEmpty());
    }
}
