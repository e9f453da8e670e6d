package de.synetra.propwash.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.race.client.ClientRaceTracker;
import de.synetra.propwash.race.client.GateEditor;
import de.synetra.propwash.race.client.RaceConfig;
import de.synetra.propwash.sim.SimSnapshot;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RaceTest {

    @Test
    void gatesMakeACourseWhoseTimedLapTheServerRecords() throws Throwable {
        ModClassLoader.run("fabric", RaceTest.class, "race");
    }

    public static void race() throws Exception {
        ExampleHost host = Joined.start();
        var level = host.level;
        // A course element (a flag), placed off the course by a right-click on a stone block.
        BlockPos flagFloor = new BlockPos(-10, 63, 40);
        level.setBlockAndUpdate(flagFloor, Blocks.STONE.defaultBlockState());
        Piloted.hold(host, 0, new ItemStack(RaceModule.RACE_FLAG.get()));
        host.client.player.setPos(-9.5, 64, 37.5);
        Piloted.use(host, Vec3.atCenterOf(flagFloor).add(0, 0.5, 0));
        // Two gates in a row along +z and one further off, each placed the same way by a player
        // standing south of it and looking along +z.
        Piloted.hold(host, 1, new ItemStack(RaceModule.GATE_MEDIUM.get(), 4));
        for (int z : new int[]{10, 20, 50}) {
            BlockPos floor = new BlockPos(0, 63, z);
            level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
            host.client.player.setPos(0.5, 64, z - 2.5);
            Piloted.use(host, Vec3.atCenterOf(floor).add(0, 0.5, 0));
        }
        assertEquals(CourseElement.FLAG, level.getEntities(RaceModule.GATE.get(), new AABB(-20, 50, 35, 0, 90, 45), g -> true).getFirst().kind());
        List<GateEntity> gates = level.getEntities(RaceModule.GATE.get(), new AABB(-20, 50, 0, 20, 90, 30), g -> true)
                .stream().sorted((a, b) -> Double.compare(a.getZ(), b.getZ())).toList();
        assertEquals(2, gates.size());
        // A gate stacked on the first by a right-click on it, then broken again by a sneaking hit.
        host.client.player.setPos(0.5, 64, 7.5);
        Piloted.use(host, gates.get(0).getBoundingBox().getCenter());
        List<GateEntity> all = level.getEntities(RaceModule.GATE.get(), new AABB(-20, 50, 0, 20, 90, 30), g -> true);
        assertEquals(3, all.size());
        GateEntity top = all.stream().filter(g -> !gates.contains(g)).findFirst().orElseThrow();
        // The player steps up to the gates and hits the stacked one above the first.
        host.client.player.setPos(0.5, 64, 10);
        Piloted.sneak(host, true);
        Piloted.attack(host, new Vec3(0.5, 71, 10.5));
        Piloted.sneak(host, false);
        assertTrue(top.isRemoved());
        // The course tool strings both gates into course 1.
        Piloted.hold(host, 2, new ItemStack(RaceModule.COURSE_TOOL.get()));
        for (GateEntity gate : gates) {
            host.client.player.setPos(0.5, 64, gate.getZ() - 2.5);
            Piloted.use(host, gate.getBoundingBox().getCenter());
        }
        assertTrue(Joined.run(host, "/propwash race courses").contains("2"));
        // R turns the gate further off a quarter, the player still looking along +z at it;
        // crouching, the tool's right-click at its new facing, from the east, opens the gate editor
        // on the client instead.
        GateEntity turned = level.getEntities(RaceModule.GATE.get(), new AABB(-20, 50, 45, 20, 90, 55), g -> true).getFirst();
        host.client.player.setPos(0.5, 64, 48);
        Piloted.press(host, 21);
        host.client.player.setPos(turned.getX() + 2.5, 64, turned.getZ() + 1.75);
        Piloted.sneak(host, true);
        Piloted.use(host, turned.position().add(0, 2, 1.75));
        Piloted.sneak(host, false);
        assertEquals(turned.getId(), GateEditor.current().gate().getId());
        Joined.run(host, "/propwash race laps 1 1");
        // The pilot's drone flies through both gates and round to the first again, steered at each
        // frame towards the next point, a race of one lap; the session sends its state to the
        // server as it flies.
        QuadcopterEntity drone = Piloted.fly(host, gates.get(0).getY() + 1);
        double y = drone.getY();
        double[][] path = {{0, 2}, {0, 15}, {0, 25}, {0, 28}, {12, 28}, {12, 12}, {12, 2}, {0, 2}, {0, 15}};
        SimSnapshot state = new SimSnapshot();
        for (double[] p : path) {
            Vec3 to = new Vec3(p[0], y, p[1]);
            for (int i = 0; i < 100 && drone.position().distanceTo(to) > 0.5; i++) {
                Vec3 toward = to.subtract(drone.position());
                Vec3 velocity = toward.normalize().scale(Math.min(80, toward.length() * 20));
                PilotSession.INSTANCE.sim().copyStateTo(state);
                state.vx = velocity.x;
                state.vy = velocity.y;
                state.vz = velocity.z;
                PilotSession.INSTANCE.sim().copyStateFrom(state);
                Thread.sleep(25);
                Piloted.frame(host);
            }
        }
        host.tick(); // the last state sent reaches the server
        String board = Joined.run(host, "/propwash race leaderboard 1");
        assertTrue(board.contains("Player"), board);
        Joined.run(host, "/propwash race name 1 Loop");
        assertTrue(Joined.run(host, "/propwash race courses").contains("Loop"));
        // Two pilots at the start; the one who wants a standing start arms there after the race
        // and joins the lobby: the pilot's client hears only its own state.
        ServerPlayer other = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "Other"),
                ClientInformation.createDefault());
        level.addFreshEntity(other);
        host.server.getPlayerList().placeNewPlayer(other);
        QuadcopterEntity second = new QuadcopterEntity(DroneModule.DRONE.get(), level);
        second.setPos(0, y, 2);
        level.addFreshEntity(second);
        second.setPilot(other);
        RaceConfig.CONFIG.get().countdown = true;
        for (int i = 0; i < 6; i++) {
            PilotSession.INSTANCE.setTestInput(StickPositions.IDLE, i > 2, null);
            Piloted.frame(host);
        }
        host.tick();
        host.tick();
        assertTrue(ClientRaceTracker.INSTANCE.lobbyMember());
        Joined.run(host, "/propwash race reset 1");
        assertTrue(!Joined.run(host, "/propwash race leaderboard 1").contains("Player"));
        Joined.run(host, "/propwash race delete 1");
        assertTrue(CourseRegistry.get().courses().isEmpty());
    }
}
