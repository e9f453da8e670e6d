/*
 * Drives drone placement, pick-up, right-click interactions and remote piloting through a joined
 * ExampleHost. Each JUnit test hands a public static scenario to ModClassLoader.run under Fabric.
 * The helpers place, drone, click, openService and use build the stacks and player actions the
 * scenarios share, and are public so other tests can call them, as the creative editor test does
 * with drone. Steps act on the server side through host.level and host.player, and host.tick()
 * lets host.client catch up before its copies are checked.
 */
package de.synetra.propwash.drone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.content.ContentItems;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.drone.client.DroneServiceScreen;
import de.synetra.propwash.drone.net.DroneStateC2S;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.network.client.ClientNet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

public class DroneTest {

    /** Holding a drone item, the player right-clicks the top of a stone block at the origin; the drone it places. */
    public static QuadcopterEntity place(ExampleHost host, ItemStack stack) {
        // The stone gives the right-click at (0.5, 1, 0.5) a top face to land on. The drone is
        // read back as the first DRONE entity in the level, so a caller that places a second one
        // must filter, as pick does.
        host.level.setBlockAndUpdate(BlockPos.ZERO, Blocks.STONE.defaultBlockState());
        Piloted.hold(host, 0, stack);
        Piloted.use(host, new Vec3(0.5, 1, 0.5));
        return host.level.getEntities(DroneModule.DRONE.get(), e -> true).getFirst();
    }

    /**
     * Only DRONE_BUILD is set, so charge, name and id are left for callers to add.
     */
    public static ItemStack drone(DroneBuild build) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(ContentIds.DRONE));
        stack.set(CoreComponents.DRONE_BUILD.get(), build);
        return stack;
    }

    @Test
    void placedDroneCarriesItsBuildAndPicksUpAsItem() throws Throwable {
        ModClassLoader.run("fabric", DroneTest.class, "placeAndPickUp");
    }

    public static void placeAndPickUp() throws Exception {
        // Build, charge and name must survive the trip from item to entity and back, and the
        // pick-up adds the entity's UUID as DRONE_ID.
        ExampleHost host = Joined.start();
        ItemStack stack = drone(DroneBuild.RACER);
        stack.set(CoreComponents.BATTERY_CHARGE.get(), 0.5F);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Wasp"));
        QuadcopterEntity drone = place(host, stack);
        assertEquals(DroneBuild.RACER, drone.build());
        assertEquals(0.5F, drone.batteryCharge());
        // Placing used up the one-item stack, so the hand stays empty until the pick-up fills it.
        assertTrue(host.player.getMainHandItem().isEmpty());
        host.tick();
        // The game's copy on the client, with the server's data.
        QuadcopterEntity copy = (QuadcopterEntity) host.client.level.getEntity(drone.getId());
        assertEquals(DroneBuild.RACER, copy.build());
        assertEquals(0.5F, copy.batteryCharge());

        // An unsneaking right-click with an empty hand picks the drone up. The server entity is
        // removed at once, the client copy only after the next tick.
        click(host, drone, ItemStack.EMPTY, false);
        assertTrue(drone.isRemoved());
        host.tick();
        assertTrue(copy.isRemoved());
        ItemStack back = host.player.getMainHandItem();
        assertEquals(DroneBuild.RACER, back.get(CoreComponents.DRONE_BUILD.get()));
        assertEquals(drone.getUUID(), back.get(CoreComponents.DRONE_ID.get()));
        assertEquals(0.5F, back.get(CoreComponents.BATTERY_CHARGE.get()));
        assertEquals("Wasp", back.getHoverName().getString());
    }

    @Test
    void pickKeyInCreativePutsTheDroneInTheHotbar() throws Throwable {
        ModClassLoader.run("fabric", DroneTest.class, "pick");
    }

    /** In creative the pick key on a drone selects its stack, without its id, in the hotbar; that stack places one like it. */
    public static void pick() throws Exception {
        ExampleHost host = Joined.start();
        // Creative mode is set through a command run as the joined player.
        Joined.run(host, "/gamemode creative");
        ItemStack stack = drone(DroneBuild.RACER);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Wasp"));
        QuadcopterEntity drone = place(host, stack);
        Piloted.pick(host, drone.getBoundingBox().getCenter());
        ItemStack picked = host.client.player.getMainHandItem();
        assertEquals(1, host.client.player.getInventory().getSelectedSlot());
        assertEquals(DroneBuild.RACER, picked.get(CoreComponents.DRONE_BUILD.get()));
        assertFalse(picked.has(CoreComponents.DRONE_ID.get()));
        host.level.setBlockAndUpdate(new BlockPos(2, 0, 0), Blocks.STONE.defaultBlockState());
        Piloted.use(host, new Vec3(2.5, 1, 0.5));
        // The filter e != drone skips the first drone, so placed is the one made from the picked
        // stack, and it kept the name Wasp.
        QuadcopterEntity placed = host.level.getEntities(DroneModule.DRONE.get(), e -> e != drone).getFirst();
        assertEquals("Wasp", placed.getCustomName().getString());
    }

    /** Holding {@code held}, the player right-clicks the drone where its client sees it, sneaking or not. */
    public static void click(ExampleHost host, QuadcopterEntity drone, ItemStack held, boolean sneaking) {
        // The hit point comes from the client's copy of the drone, where the player sees it.
        // Sneaking is reset afterwards so the next action starts unsneaked.
        Piloted.hold(host, 0, held);
        Piloted.sneak(host, sneaking);
        Piloted.use(host, host.client.level.getEntity(drone.getId()).getBoundingBox().getCenter());
        Piloted.sneak(host, false);
    }

    /** Sneaking with an empty hand, the player right-clicks the drone, which opens its service screen. */
    public static void openService(ExampleHost host, QuadcopterEntity drone) {
        // Slot 8 is emptied and selected so the sneaking click is made with an empty hand.
        Piloted.hold(host, 8, ItemStack.EMPTY);
        Piloted.sneak(host, true);
        Piloted.use(host, drone.getBoundingBox().getCenter());
        Piloted.sneak(host, false);
        assertInstanceOf(DroneServiceScreen.class, host.client.gui.screen());
    }

    @Test
    void rightClicksBindSwapServiceCoatAndRename() throws Throwable {
        ModClassLoader.run("fabric", DroneTest.class, "rightClicks");
    }

    public static void rightClicks() throws Exception {
        ExampleHost host = Joined.start();
        // Each right-click result is checked on the server drone straight after the click, except
        // the service screen's button, which needs a tick to reach the server.
        QuadcopterEntity drone = place(host, drone(DroneBuild.FREESTYLE));
        ItemStack remote = new ItemStack(BuiltInRegistries.ITEM.getValue(ContentIds.REMOTE));
        click(host, drone, remote, false);
        assertEquals(drone.getUUID(), remote.get(CoreComponents.BOUND_DRONE.get()).drone());
        // The bound remote is also put in slot 5, since slot 0 takes the next held items; the
        // rename check at the end reads this same stack object.
        host.player.getInventory().setItem(5, remote);

        drone.setBatteryCharge(0.2F);
        // A sneaking click with a battery at 0.9 swaps it for the drone's pack at 0.2: the drone
        // then reads 0.9 and the hand gets the old pack at 0.2.
        click(host, drone, Batteries.stackOf(BatteryType.B6S_1300, 0.9F), true);
        assertEquals(0.9F, drone.batteryCharge(), 0.01F);
        assertEquals(0.2F, Batteries.charge(host.player.getMainHandItem()), 0.01F);

        // The service screen's "+" tilts the server drone's camera up.
        openService(host, drone);
        // The uptilt is read before and after from build and tune, so only the one-degree step is
        // checked, not an absolute angle.
        float uptilt = CameraMount.uptilt(drone.build(), drone.tune().values());
        Piloted.click(host, "+");
        host.tick();
        assertEquals(uptilt + 1, CameraMount.uptilt(drone.build(), drone.tune().values()), 0.01F);
        // Four props taken up from the inventory in the screen and put on the first prop slot go on
        // the drone; the cursor shows none left.
        host.player.getInventory().setItem(9, ContentItems.stack(PropType.P51_29_3B).copyWithCount(4));
        host.tick();
        var shown = host.client.player.containerMenu;
        // Each click matches the screen element showing the very ItemStack object in the menu
        // slot: first the inventory stack, then the first prop slot.
        Piloted.click(host, e -> e.item() == shown.getSlot(DroneServiceMenu.INV_START).getItem());
        Piloted.click(host, e -> e.item() == shown.getSlot(DroneServiceMenu.PROP_START).getItem());
        assertEquals(PropType.P51_29_3B, drone.build().prop());
        assertTrue(shown.getCarried().isEmpty());
        // Escape closes the screen, and the server's menu with it.
        Piloted.press(host, 41);
        assertEquals(host.player.inventoryMenu, host.player.containerMenu);

        // The spray and the name tag are plain unsneaking clicks; the tag's name is also copied
        // into the bound remote's name.
        click(host, drone, new ItemStack(DroneModule.WATERPROOF_SPRAY.get()), false);
        assertTrue(drone.waterproof());

        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Hornet"));
        click(host, drone, tag, false);
        assertEquals("Hornet", drone.getCustomName().getString());
        assertEquals("Hornet", remote.get(CoreComponents.BOUND_DRONE.get()).name());

        // Goggles carry no binding: one copied onto them is gone after the next tick in the inventory.
        ItemStack goggles = new ItemStack(BuiltInRegistries.ITEM.getValue(ContentIds.GOGGLES_DIGITAL));
        goggles.set(CoreComponents.BOUND_DRONE.get(), remote.get(CoreComponents.BOUND_DRONE.get()));
        host.player.getInventory().setItem(6, goggles);
        host.tick();
        // goggles is the same object put into slot 6, so the check sees what the inventory tick
        // did to it.
        assertFalse(goggles.has(CoreComponents.BOUND_DRONE.get()));
    }

    @Test
    void remoteStartsSessionAndStatePacketsMoveOrReset() throws Throwable {
        ModClassLoader.run("fabric", DroneTest.class, "session");
    }

    /** Uses the remote in the air, ten ticks after the last use so it is not debounced; what it said. */
    public static String use(ExampleHost host, ItemStack remote) {
        // Game time is moved on by REMOTE_DEBOUNCE_TICKS instead of ticking, which clears the
        // debounce window without running the world.
        host.level.setGameTime(host.level.getGameTime() + DronePiloting.REMOTE_DEBOUNCE_TICKS);
        Piloted.hold(host, 0, remote);
        // The stand-in player prints its overlay lines.
        PrintStream out = System.out;
        // System.out is swapped for a buffer only around useInAir and is put back in finally, even
        // if the use throws. The buffer is read with the same UTF-8 it was written with.
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true, StandardCharsets.UTF_8));
        try {
            Piloted.useInAir(host);
        } finally {
            System.setOut(out);
        }
        return said.toString(StandardCharsets.UTF_8);
    }

    static DroneStateC2S state(QuadcopterEntity drone, double x) {
        // The packet changes only x: the drone's id and current resetEpoch address it, y and z are
        // kept, and the other fields are fixed values.
        return new DroneStateC2S(drone.getId(), drone.resetEpoch(), x, drone.getY(), drone.getZ(), 0, 0, 0, 1,
                0, 0, 0, true, 0.9F, 0, false, false, false);
    }

    public static void session() throws Exception {
        // The remote's refusals are walked first: out of range, then no battery, then a use aimed
        // at the floor that starts the session.
        ExampleHost host = Joined.start();
        QuadcopterEntity drone = place(host, drone(DroneBuild.FREESTYLE));
        ItemStack remote = new ItemStack(BuiltInRegistries.ITEM.getValue(ContentIds.REMOTE));
        click(host, drone, remote, false);
        // START_RANGE + 10 on x puts the player ten blocks past the start range from the drone
        // placed at the origin.
        host.player.setPos(RadioLink.START_RANGE + 10, 1, 0.5);
        assertTrue(use(host, remote).contains(Component.translatable("propwash.drone.pilot.too_far").getString()));
        host.player.setPos(0.5, 1, 3);
        // The taken battery's type is kept so a pack of the same kind goes back in at full charge.
        ItemStack battery = drone.takeBattery();
        assertTrue(use(host, remote).contains(Component.translatable("propwash.drone.pilot.no_battery").getString()));
        assertTrue(drone.pilot().isEmpty());
        drone.insertBattery(Batteries.typeOf(battery).orElseThrow(), 1F);
        // Looking at the floor: the stone takes no action, so the click goes on to the remote.
        host.level.setBlockAndUpdate(new BlockPos(0, 0, 3), Blocks.STONE.defaultBlockState());
        // The client player is moved to (0.5, 1, 3) as well, so the use at the stone's top is made
        // from there.
        host.client.player.setPos(0.5, 1, 3);
        // Time moves on again so this use falls outside the debounce window of the last one.
        host.level.setGameTime(host.level.getGameTime() + DronePiloting.REMOTE_DEBOUNCE_TICKS);
        Piloted.use(host, new Vec3(0.5, 1, 3));
        assertEquals(host.player.getUUID(), drone.pilot().orElseThrow());

        // x 0.7 is applied on the next tick. The NaN packet is not: x stays 0.7 and the drone's
        // resetEpoch is 1 afterwards.
        ClientNet.sendToServer(state(drone, 0.7));
        host.tick();
        assertEquals(0.7, drone.getX(), 1e-6);
        ClientNet.sendToServer(state(drone, Double.NaN));
        host.tick();
        assertEquals(0.7, drone.getX(), 1e-6);
        assertEquals(1, drone.resetEpoch());
    }
}
