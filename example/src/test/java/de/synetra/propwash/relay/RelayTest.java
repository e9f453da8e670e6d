package de.synetra.propwash.relay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.content.ContentTab;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.example.WithMixins;
import de.synetra.propwash.video.client.VideoState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RelayTest {

    @Test
    void aRepeaterPlacedPastTheWallCarriesTheVideoAroundIt() throws Throwable {
        WithMixins.run(RelayTest.class, "relay");
    }

    public static void relay() throws Exception {
        ExampleHost host = ExampleHost.start(false);
        // Before the player joins: a stone wall between the drone's start and a pilot 60 blocks off, and a block past its end.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(8, -4, -8), new BlockPos(10, 14, 8))) {
            host.level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        host.level.setBlockAndUpdate(new BlockPos(10, 4, 20), Blocks.STONE.defaultBlockState());
        assertTrue(host.join("Player"));
        host.tick();
        // The player walks past the end of the wall and places a repeater from its item on that block.
        Piloted.hold(host, 0, new ItemStack(RelayModule.SIGNAL_REPEATER.item().get()));
        host.client.player.setPos(10.5, 5, 22.5);
        host.tick();
        Piloted.use(host, new Vec3(10.5, 5, 20.5));
        assertTrue(host.client.level.getBlockState(new BlockPos(10, 5, 20)).is(RelayModule.SIGNAL_REPEATER.block().get()));

        // A whoop flown through analog goggles from behind the wall: its weak direct video goes around it through the repeater.
        Piloted.fly(host, 5, ContentTab.presetDrone(DroneBuild.WHOOP), ContentIds.GOGGLES_ANALOG);
        host.client.player.setPos(60, 5, 0);
        for (int i = 0; i < 60; i++) WithMixins.step(host);
        assertTrue(VideoState.INSTANCE.signalQuality() > VideoState.INSTANCE.directQuality() + 0.3f,
                VideoState.INSTANCE.signalQuality() + " > " + VideoState.INSTANCE.directQuality());
        assertEquals(1, VideoState.INSTANCE.relayHops());
    }
}
