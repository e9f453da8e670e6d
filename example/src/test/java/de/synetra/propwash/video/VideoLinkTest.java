package de.synetra.propwash.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.example.WithMixins;
import de.synetra.propwash.ui.client.ConfiguratorScreen;
import de.synetra.propwash.video.client.ChannelTab;
import de.synetra.propwash.video.client.SpectateKeys;
import de.synetra.propwash.video.client.SpectateSession;
import de.synetra.propwash.video.client.VideoState;
import de.synetra.propwash.video.client.VtxRuntime;
import de.synetra.propwash.video.net.ChannelListS2C;
import de.synetra.propwash.video.net.SpectateS2C;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The video link: who may watch a drone's feed, its transmitter power and how far and through what it reaches. */
class VideoLinkTest {
    static final int VTX_KEY = 67; // the mod's default

    @Test
    void aGoggleWearerGetsTheChannelListAndIsLetInOrToldWhyNot() throws Throwable {
        ModClassLoader.run("fabric", VideoLinkTest.class, "spectate");
    }

    public static void spectate() throws Exception {
        ExampleHost host = Joined.start();
        // Digital goggles picked in the hotbar, put on by a right-click in the air: the client sees them worn and the hand empty.
        Piloted.hold(host, 0, new ItemStack(BuiltInRegistries.ITEM.getValue(ContentIds.GOGGLES_DIGITAL)));
        Piloted.useInAir(host);
        assertTrue(!ContentIds.wornGoggles(host.client.player).isEmpty() && host.client.player.getMainHandItem().isEmpty());
        // Another pilot flies a drone nearby.
        ServerPlayer other = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Other"),
                ClientInformation.createDefault());
        host.level.addFreshEntity(other);
        host.server.getPlayerList().placeNewPlayer(other);
        QuadcopterEntity drone = new QuadcopterEntity(DroneModule.DRONE.get(), host.level);
        drone.setPos(host.player.position().add(3, 1, 0));
        host.level.addFreshEntity(drone);
        drone.setPilot(other);
        for (int i = 0; i < 12; i++) host.tick();
        SpectateSession session = SpectateSession.INSTANCE;
        ChannelListS2C.Entry entry = session.watchable(host.client).getFirst();
        assertEquals(drone.getUUID(), entry.drone());
        assertEquals("Other", entry.pilotName());
        assertNull(session.blocker(host.client, entry));
        // F7 asks for the first drone on the list; the server's answer arrives on the next tick, and
        // the client already has the drone's copy to watch.
        Piloted.press(host, SpectateKeys.DEFAULT_KEY);
        host.tick();
        assertEquals(SpectateS2C.Result.STARTED, session.lastResult());
        assertEquals(SpectateSession.Phase.WATCHING, session.phase());
        assertEquals(drone, SpectateServer.watching(host.player));
        // The feed ends with the battery: the server ends the watch with that reason.
        drone.setBatteryCharge(0f);
        host.tick();
        host.tick();
        assertEquals(SpectateS2C.Result.SIGNAL_ENDED, session.lastResult());
        assertEquals(SpectateSession.Phase.IDLE, session.phase());
        assertNull(SpectateServer.watching(host.player));
        // Charged again, the drone is watched from the configurator's channel list with a click on its row.
        drone.setBatteryCharge(1f);
        for (int i = 0; i < 12; i++) host.tick();
        assertTrue(ConfiguratorScreen.openTab(null, ChannelTab.ID));
        Piloted.click(host, ((ChannelTab) ConfiguratorScreen.active().activeTab()).channelButtons().getFirst().getMessage().getString());
        host.tick();
        assertEquals(SpectateSession.Phase.WATCHING, session.phase());
        assertEquals(drone, SpectateServer.watching(host.player));
    }

    @Test
    void vtxKeyStepsThePowerAndTheLinkFallsWithDistanceAndWalls() throws Throwable {
        WithMixins.run(VideoLinkTest.class, "link");
    }

    public static void link() throws Exception {
        ExampleHost host = Joined.start();
        QuadcopterEntity drone = Piloted.fly(host, host.player.getY() + 5);
        WithMixins.step(host);
        int milliwatts = VtxRuntime.INSTANCE.readout(drone).milliwatts();
        Piloted.press(host, VTX_KEY);
        host.client.renderFrame();
        assertTrue(VtxRuntime.INSTANCE.readout(drone).milliwatts() != milliwatts, "power stepped");
        float near = quality(host, drone, 20);
        float far = quality(host, drone, 600);
        assertTrue(far < near, near + " > " + far);
        wall(host, drone, 10, 11);
        float walled = quality(host, drone, 20);
        assertTrue(walled < near, near + " > " + walled);
        double thin = VideoState.INSTANCE.obstructionDb();
        assertTrue(thin > 0);
        // Stone is ground: a wall of it six blocks thick takes more than one two blocks thick.
        wall(host, drone, 12, 15);
        quality(host, drone, 20);
        assertTrue(VideoState.INSTANCE.obstructionDb() > thin, thin + " < " + VideoState.INSTANCE.obstructionDb());
    }

    /** A stone wall across the link, built on the server, from {@code from} to {@code to} blocks out from the drone. */
    static void wall(ExampleHost host, QuadcopterEntity drone, int from, int to) {
        for (int x = from; x <= to; x++) {
            for (int y = -8; y <= 12; y++) {
                for (int z = -8; z <= 8; z++) {
                    host.level.setBlockAndUpdate(BlockPos.containing(drone.getX() + x, drone.getY() + y, drone.getZ() + z),
                            Blocks.STONE.defaultBlockState());
                }
            }
        }
    }

    /** The link quality once the pilot has stood {@code distance} blocks from the drone for a while. */
    static float quality(ExampleHost host, QuadcopterEntity drone, double distance) {
        host.client.player.setPos(drone.getX() + distance, drone.getY(), drone.getZ());
        for (int i = 0; i < 60; i++) WithMixins.step(host);
        return VideoState.INSTANCE.signalQuality();
    }
}
