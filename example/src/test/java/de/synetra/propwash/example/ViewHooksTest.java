/*
 * Runs each job in a new game start with the mod's mixins applied, through WithMixins.run, after a
 * player has joined and is flying a drone whose feet are at height 80. The jobs check three
 * things. The server sends a pilot the chunks around a far-off drone rather than around the body,
 * and keeps tracking the drone after a home reset. The body sends no movement and takes no keys
 * while its surroundings are missing. /data merge checks a drone's home point.
 */
package de.synetra.propwash.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotBody;
import de.synetra.propwash.rescue.HomePoint;
import de.synetra.propwash.rescue.HomeResetRules;
import de.synetra.propwash.rescue.HomeResets;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The mod's hooks on what a pilot is sent, on the pilot's own body and on /data edits of a drone. */
class ViewHooksTest {

    @Test
    void pilotOfADistantDroneGetsItsChunksAndKeepsItAfterAReset() throws Throwable {
        WithMixins.run(ViewHooksTest.class, "anchor");
    }

    public static void anchor() throws Exception {
        ExampleHost host = Joined.start();
        // Piloted.fly returns the client's copy. The server entity with the same id is looked up
        // so the move below happens on the server.
        QuadcopterEntity drone = (QuadcopterEntity) host.level.getEntity(Piloted.fly(host, 80).getId());
        // x 800 lies in chunk 50 (800 >> 4), and the stone sits just under the drone's feet at 80.
        BlockPos below = new BlockPos(800, 79, 0);
        host.level.setBlockAndUpdate(below, Blocks.STONE.defaultBlockState());
        drone.setPos(800, 80, 0);
        host.tick();
        host.tick();
        ChunkMap map = host.level.getChunkSource().chunkMap;
        // The drone's chunk 50,0 is sent to the pilot, and chunk 0,0 around the body is no longer
        // tracked.
        assertTrue(map.isChunkTracked(host.player, 50, 0) && map.isTracking(host.player, drone));
        assertFalse(map.isChunkTracked(host.player, 0, 0));
        // The block placed there before came with the drone's chunks.
        assertTrue(host.client.level.getBlockState(below).is(Blocks.STONE));
        // The reset takes the drone home, out of the chunks sent around the anchor, which follows a tick later.
        drone.setHomePoint(new HomePoint(8, 80, 8, "minecraft:overworld", 0, HomePoint.Source.MANUAL));
        // The home at 8,80,8 lies in chunk 0,0, outside the chunks sent around x 800.
        assertEquals(HomeResetRules.Outcome.HOME, HomeResets.reset(host.player, drone));
        host.tick();
        // After one tick the anchor has followed the drone home, and the player still tracks it.
        assertTrue(map.isTracking(host.player, drone));
    }

    @Test
    void pilotBodyWaitsForItsSurroundingsAndTakesNoInput() throws Throwable {
        WithMixins.run(ViewHooksTest.class, "body");
    }

    public static void body() throws Exception {
        ExampleHost host = Joined.start();
        Piloted.fly(host, 80);
        LocalPlayer body = host.client.player;
        var sent = host.client.getConnection().sentPackets();
        // The packets sent so far are counted, so the checks below look only at what the client
        // sends from here on.
        int before = sent.size();
        // x and z 1000.5 lie in chunk 62,62, which the client has not loaded.
        body.setPos(1000.5, 64, 1000.5);
        host.tick();
        // The body is held for lack of surroundings, and no move packet goes out meanwhile.
        assertTrue(PilotBody.lastHeld());
        assertTrue(sent.subList(before, sent.size()).stream().noneMatch(p -> p instanceof ServerboundMovePlayerPacket));
        // This requests the 3×3 chunks centred on chunk 62,62, which holds the body.
        for (int dx = 61; dx <= 63; dx++) {
            for (int dz = 61; dz <= 63; dz++) host.client.level.getChunkSource().getChunk(dx, dz, true);
        }
        int forward = host.client.options.keyUp.getDefaultKey().getValue();
        host.client.keyboardHandler.keyPress(host.client.getWindow().handle(), KeyboardHandler.PRESS, new KeyEvent(forward, forward, 0));
        host.tick();
        // Forward is held down, yet the body's key presses stay empty.
        assertEquals(Input.EMPTY, body.input.keyPresses);
        // With its chunks present, the body sends move packets again.
        assertTrue(sent.subList(before, sent.size()).stream().anyMatch(p -> p instanceof ServerboundMovePlayerPacket));
    }

    @Test
    void dataMergeChecksADronesHomePoint() throws Throwable {
        WithMixins.run(ViewHooksTest.class, "dataMerge");
    }

    public static void dataMerge() throws Exception {
        ExampleHost host = Joined.start();
        QuadcopterEntity drone = (QuadcopterEntity) host.level.getEntity(Piloted.fly(host, 80).getId());
        String target = "data merge entity " + drone.getUUID() + " ";
        // Joined.run gathers the chat lines, so the range message for y 9999 is found in them.
        assertTrue(Joined.run(host, target + "{HomePoint:{x:5,y:9999,z:5}}").contains("HomePoint y must be between"));
        Joined.run(host, target + "{HomePoint:{x:5,y:70,z:5}}");
        // The merged tag names no dimension, yet the drone's home point is in the overworld.
        assertEquals("minecraft:overworld", drone.homePoint().dimension());
    }
}
