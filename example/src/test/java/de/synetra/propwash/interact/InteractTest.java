package de.synetra.propwash.interact;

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
import de.synetra.propwash.sim.StabMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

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

        // Climbing at full throttle into another player above it: the pilot's client detects the strike, the target is hurt.
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0, 0, 1), true, null);
        fly(host, 10);
        ServerPlayer target = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "Target"),
                ClientInformation.createDefault());
        target.setPos(drone.position().add(0, 3, 0));
        level.addFreshEntity(target);
        host.server.getPlayerList().placeNewPlayer(target);
        float health = target.getHealth();
        fly(host, 10);
        assertTrue(target.getHealth() < health);
        target.setPos(target.position().add(20, 0, 0)); // and walks off

        // Climbing fast into a glass ceiling: with the rule off it holds the drone.
        BlockPos glass = BlockPos.containing(0, host.player.getY() + 28, 0);
        for (BlockPos pos : BlockPos.betweenClosed(glass.offset(-2, 0, -2), glass.offset(2, 0, 2))) {
            level.setBlockAndUpdate(pos, Blocks.GLASS.defaultBlockState());
        }
        fly(host, 30);
        assertTrue(drone.getY() < glass.getY());
        // With the rule on, a new flight from under it breaks through.
        Joined.run(host, "/gamerule propwash:drones_break_blocks true");
        next(host);
        WithMixins.arm(host, 1f);
        // The flight runs on the frames' wall-clock time, so its climb to the ceiling takes a varying count of steps.
        for (int i = 0; i < 100 && !level.getBlockState(glass).isAir(); i++) {
            fly(host, 1);
        }
        assertTrue(level.getBlockState(glass).isAir());

        // Flown forward (south, the way the player faced when placing it) into a wall of bells, it rings one.
        BlockPos wall = BlockPos.containing(0, host.player.getY() + 3, 2);
        for (BlockPos pos : BlockPos.betweenClosed(wall, wall.above(5))) {
            level.setBlockAndUpdate(pos, Blocks.BELL.defaultBlockState());
        }
        next(host);
        List<BlockPos> rung = new ArrayList<>();
        DroneBells.RUNG.register((d, p, pos) -> rung.add(pos));
        WithMixins.arm(host, 0.6f);
        PilotSession.INSTANCE.setTestInput(new StickPositions(0, 0.5f, 0, 0.6f), true, StabMode.ANGLE);
        fly(host, 20);
        assertFalse(rung.isEmpty());
    }

    /** Ends the flight with the remote in hand, then flies a new drone placed from its item. */
    static void next(ExampleHost host) throws InterruptedException {
        Piloted.useInAir(host);
        fly(host, 10);
        Piloted.fly(host, host.player.getY() + 3);
    }

    /** {@code steps} game loop steps, slow enough for the session to send its state at its rate. */
    static void fly(ExampleHost host, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            WithMixins.step(host);
            Thread.sleep(20);
        }
    }
}
