/*
 * Each test hands a public static scenario to WithMixins.run, or to ModClassLoader.run where a
 * named loader is needed. The scenario starts an ExampleHost, puts the game in the state a hook
 * needs, and drives frames, ticks, input or loader events by hand. Render checks read what the
 * client's game renderer kept from the last frame. World checks go straight to the server level,
 * its chunks and a menu. The leaving test runs once per loader and fires that loader's own
 * disconnect event.
 */
package de.synetra.propwash.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.synetra.propwash.bando.BandoModule;
import de.synetra.propwash.bando.BandoPiece;
import de.synetra.propwash.bando.plan.BandoGenerator;
import de.synetra.propwash.bando.plan.BandoPlan;
import de.synetra.propwash.bando.plan.BandoTransform;
import de.synetra.propwash.bando.plan.BandoVariant;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.content.ChestLoot;
import de.synetra.propwash.content.ContentItems;
import de.synetra.propwash.content.PartCondition;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.drone.client.RemoteHoldPose;
import de.synetra.propwash.drone.client.render.FpvPropPass;
import de.synetra.propwash.video.client.CleanFrameTap;
import de.synetra.propwash.zone.client.ClientZones;
import de.synetra.propwash.zone.client.ZoneEditor;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The parts the loader events and the mod's mixins start: frames, the pilot's render states, input, world generation, the grindstone, leaving, loot. */
class HooksTest {

    @Test
    void drawnFramesFlyTheDroneAndReachTheRenderPasses() throws Throwable {
        WithMixins.run(HooksTest.class, "frames");
    }

    public static void frames() throws Exception {
        ExampleHost host = Joined.start();
        // The flight starts with the drone at y 80, so it has room to fall while frames are drawn.
        QuadcopterEntity drone = Piloted.fly(host, 80);
        AtomicReference<Object> tapped = new AtomicReference<>();
        // The tap stores whatever object the clean-frame hook hands over; it is later compared by
        // identity with the main render target.
        CleanFrameTap.request(tapped::set);
        // Ten steps with a 5 ms pause between them draw several frames; the drone must end up
        // below 80, so flight goes on while frames are drawn.
        for (int i = 0; i < 10; i++) {
            WithMixins.step(host);
            Thread.sleep(5);
        }
        assertTrue(drone.getY() < 80, "the drone fell while frames were drawn");
        assertSame(host.client.getMainRenderTarget(), tapped.get());
        assertTrue(host.client.gameRenderer.mainCamera().position().distanceTo(drone.position()) < 1.0, "the camera sits at the drone");
    }

    @Test
    void anFpvFrameSubmitsTheDroneThroughItsRendererAndDrawsItsProps() throws Throwable {
        WithMixins.run(HooksTest.class, "fpvProps");
    }

    public static void fpvProps() throws Exception {
        ExampleHost host = Joined.start();
        QuadcopterEntity drone = Piloted.fly(host, 80);
        // A wide view, as FPV pilots set it, has the props at its edge.
        host.client.gameRenderer.mainCamera().setFov(110.0F);
        WithMixins.step(host);
        // One step must give exactly one deferral and one pass: the renderer hands the props over
        // and the FPV pass draws them once.
        assertEquals(1, FpvPropPass.deferred(), "the drone's renderer handed its props to the FPV pass");
        assertEquals(1, FpvPropPass.passes(), "the FPV pass drew them");
    }

    @Test
    void theFlownBodyIsPosedAndItsScreenEffectsStayOffTheDroneCamera() throws Throwable {
        WithMixins.run(HooksTest.class, "pilotBody");
    }

    public static void pilotBody() throws Exception {
        ExampleHost host = Joined.start();
        QuadcopterEntity drone = Piloted.fly(host, 80);
        // Crouching and 100 fire ticks give the body two states that the render state must not
        // carry into the drone camera.
        host.client.player.setPose(Pose.CROUCHING);
        host.client.player.setRemainingFireTicks(100);
        for (int i = 0; i < 10; i++) {
            WithMixins.step(host);
            Thread.sleep(5);
        }
        PlayerRenderState state = host.client.gameRenderer.playerRenderState();
        assertFalse(state.isOnFire, "the burning body's flames are not on the drone camera");
        assertFalse(state.avatarRenderState.isCrouching);
        // A drawn head pitch above the player's own xRot means the head is tipped further down.
        assertTrue(state.avatarRenderState.xRot > host.client.player.getXRot(), "the head bends down to the remote");
    }

    @Test
    void anotherPlayerHoldsTheRemoteInBothHands() throws Throwable {
        WithMixins.run(HooksTest.class, "remoteHold");
    }

    public static void remoteHold() throws Exception {
        ExampleHost host = Joined.start();
        // Another player joins three blocks in front of the camera, then takes the remote in the main hand and paper in the other.
        ServerPlayer other = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Other"),
                ClientInformation.createDefault());
        other.setPos(host.player.getX(), host.player.getY(), host.player.getZ() + 3);
        host.level.addFreshEntity(other);
        host.server.getPlayerList().placeNewPlayer(other);
        host.tick();
        other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DroneModule.REMOTE.get()));
        other.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.PAPER));
        host.tick();
        // One frame is rendered by hand, and the submit storage of layer 0 is read afterwards.
        host.client.renderFrame();
        SubmitNodeStorage.Layer drawn = host.client.gameRenderer.submitNodeStorage().layer(0);
        // The other player is drawn last, so the shared model keeps its pose.
        HumanoidModel<?> model = (HumanoidModel<?>) drawn.models.getLast().model();
        // Both arms must be within 0.03 radians of RemoteHoldPose.PITCH.
        assertEquals(RemoteHoldPose.PITCH, model.rightArm.xRot, 0.03F, "both arms rise into the hold");
        assertEquals(RemoteHoldPose.PITCH, model.leftArm.xRot, 0.03F);
        // Only one item submit may be drawn, with display context NONE; a second entry for the
        // paper would fail the list comparison.
        assertEquals(List.of(ItemDisplayContext.NONE), drawn.items.stream().map(SubmitNodeStorage.ItemSubmit::displayContext).toList(),
                "the remote sits between the hands and the paper is put away");
    }

    @Test
    void zoneEditorTakesTheWheelAndTheKeys() throws Throwable {
        WithMixins.run(HooksTest.class, "zoneInput");
    }

    public static void zoneInput() throws Exception {
        ExampleHost host = Joined.start();
        // The integrated server's own player may edit zones; the server says so within 20 ticks.
        for (int i = 0; i < 20 && !ClientZones.INSTANCE.editable(); i++) {
            host.tick();
        }
        assertTrue(ZoneEditor.startNew());
        var before = ZoneEditor.current().draft();
        // One scroll step sent through the mouse handler on the window must change the draft.
        host.client.mouseHandler.onScroll(host.client.getWindow().handle(), 0, 1);
        assertNotEquals(before, ZoneEditor.current().draft());
        Piloted.press(host, 41);
        assertFalse(ZoneEditor.active(), "Escape ended the edit");
    }

    @Test
    void worldGenerationLeavesABuiltBandoAlone() throws Throwable {
        WithMixins.run(HooksTest.class, "bando");
    }

    public static void bando() throws Exception {
        // No player joins; only the server level and its chunks are used.
        ExampleHost host = ExampleHost.start(false);
        Structure bando = host.server.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getOrThrow(BandoModule.TAG).stream().findFirst().orElseThrow().value();
        // Variant BARN and seed 1 fix the plan; the piece is placed at x 16, y 64, z 0, the corner
        // of chunk (1, 0).
        BandoPlan plan = BandoGenerator.generate(BandoVariant.BARN, 1L);
        BandoPiece piece = new BandoPiece(plan, new BandoTransform(16, 64, 0, 0, plan.sizeX(), plan.sizeZ()));
        // The bando stands in chunk (1, 0), which went through the features stage.
        ChunkAccess built = host.level.getChunk(1, 0);
        // The status, the structure start and a reference to the chunk itself make chunk (1, 0)
        // look built with the bando in it.
        built.setPersistedStatus(ChunkStatus.FEATURES);
        built.setStartForStructure(bando, new StructureStart(bando, new ChunkPos(1, 0), 0, new PiecesContainer(List.of(piece))));
        built.addReferenceForStructure(bando, ChunkPos.asLong(1, 0));
        // The layer at y 64 across the chunk is searched for the first block the piece shields;
        // immutable() matters because betweenClosedStream reuses one mutable position.
        BlockPos shielded = BlockPos.betweenClosedStream(new BlockPos(16, 64, 0), new BlockPos(31, 64, 15))
                .filter(pos -> piece.shields(pos.getX(), pos.getY(), pos.getZ())).findFirst().orElseThrow().immutable();
        // The features of chunk (0, 0) reach into it.
        WorldGenRegion region = new WorldGenRegion(host.level, new ChunkPos(0, 0));
        // In the region centred on chunk (0, 0), setBlock returns false for the shielded block and
        // true for (4, 64, 4) in its own chunk.
        assertFalse(region.setBlock(shielded, Blocks.STONE.defaultBlockState(), 3));
        assertTrue(region.setBlock(new BlockPos(4, 64, 4), Blocks.STONE.defaultBlockState(), 3));
    }

    @Test
    void grindstoneCombinesTwoWornProps() throws Throwable {
        WithMixins.run(HooksTest.class, "grindstone");
    }

    public static void grindstone() throws Exception {
        ExampleHost host = Joined.start();
        // The grindstone menu is built directly on the player's inventory with container id 1,
        // without placing a block.
        GrindstoneMenu menu = new GrindstoneMenu(1, host.player.getInventory());
        ItemStack worn = PartCondition.with(ContentItems.stack(PropType.P51_3B), 0.5F);
        assertTrue(menu.getSlot(0).mayPlace(worn));
        menu.getSlot(0).set(worn.copy());
        menu.getSlot(1).set(worn.copy());
        // Clicking slot 2, the output, with PICKUP puts the result on the cursor and uses up both
        // inputs.
        menu.clicked(2, 0, ContainerInput.PICKUP, host.player);
        assertTrue(menu.getCarried().is(worn.getItem()), "the player takes the repaired prop");
        // Two props at condition 0.5 give one at 1.0.
        assertEquals(1.0F, PartCondition.of(menu.getCarried()));
        assertTrue(menu.getSlot(0).getItem().isEmpty() && menu.getSlot(1).getItem().isEmpty());
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void leavingTheServerEndsTheSession(String loader) throws Throwable {
        // The loader name both selects the class loader and is passed on as the argument to
        // leaves.
        ModClassLoader.run(loader, HooksTest.class, "leaves", loader);
    }

    public static void leaves(String loader) throws Exception {
        // start gets true only for NeoForge, as the NeoForge-only tests pass it.
        ExampleHost host = ExampleHost.start(loader.equals("neoforge"));
        assertTrue(host.join("Player"));
        Piloted.fly(host, 80);
        assertTrue(ClientBus.inSession() && PilotSession.INSTANCE.isActive());
        // Each loader's disconnect event is fired by hand, NeoForge's LoggingOut on its event bus
        // and Fabric's DISCONNECT through its invoker; either must end both the client bus session
        // and the pilot session.
        if (loader.equals("neoforge")) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(host.client.player, host.client.getConnection()));
        } else {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(host.client.getConnection(), host.client);
        }
        assertFalse(ClientBus.inSession() || PilotSession.INSTANCE.isActive());
    }

    @Test
    void neoForgeAddsTheChestLoot() throws Throwable {
        ModClassLoader.run("neoforge", HooksTest.class, "chestLoot");
    }

    public static void chestLoot() throws Exception {
        ExampleHost host = ExampleHost.start(true);
        // The first ChestLoot injection names the target table, and an empty loot table is posted
        // for it.
        ChestLoot.Injection injection = ChestLoot.injections().getFirst();
        LootTableLoadEvent event = NeoForge.EVENT_BUS.post(new LootTableLoadEvent(host.server.registryAccess(),
                injection.target(), LootTable.lootTable().build()));
        // The posted event's table has one pool afterwards, so the handler added it to the empty
        // table.
        assertEquals(1, event.getTable().pools().size());
    }
}
