package de.synetra.propwash.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.api.event.PropwashEvents;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PaintSlot;
import de.synetra.propwash.build.PaintSwatch;
import de.synetra.propwash.content.client.DroneWorkbenchScreen;
import de.synetra.propwash.content.paint.PaintItems;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.FlightTune;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

public class WorkbenchTest {

    @Test
    void workbenchTakesApartAssemblesRecyclesAndPaints() throws Throwable {
        ModClassLoader.run("fabric", WorkbenchTest.class, "bench");
    }

    @Test
    void workbenchScreenOpensOnNeoForge() throws Throwable {
        ModClassLoader.run("neoforge", WorkbenchTest.class, "neoForgeOpens");
    }

    public static void neoForgeOpens() throws Exception {
        ExampleHost host = ExampleHost.start(true);
        assertTrue(host.join("Player"));
        host.tick();
        open(host);
    }

    /** Shift-clicks {@code stack}, given into the first inventory row, in the bench's screen. */
    public static void shiftIn(ExampleHost host, ItemStack stack) {
        host.player.getInventory().setItem(9, stack);
        host.tick();
        shiftClick(host, DroneWorkbenchMenu.INV_START);
    }

    /** Shift-clicks, in the screen, what the slot {@code slot} of the client's menu shows. */
    static void shiftClick(ExampleHost host, int slot) {
        var shown = host.client.player.containerMenu.getSlot(slot).getItem();
        Piloted.sneak(host, true);
        Piloted.click(host, e -> e.item() == shown);
        Piloted.sneak(host, false);
    }

    static boolean has(ExampleHost host, Predicate<ItemStack> test) {
        return host.player.getInventory().getNonEquipmentItems().stream().anyMatch(test);
    }

    /** Places a workbench beside the player, who opens its screen with a right-click of the empty hand; the server's menu. */
    public static DroneWorkbenchMenu open(ExampleHost host) {
        BlockPos pos = new BlockPos(1, 0, 0);
        host.level.setBlockAndUpdate(pos, ContentBlocks.DRONE_WORKBENCH.block().get().defaultBlockState());
        Piloted.use(host, Vec3.atCenterOf(pos));
        assertInstanceOf(DroneWorkbenchScreen.class, host.client.gui.screen());
        return (DroneWorkbenchMenu) host.player.containerMenu;
    }

    public static void bench() throws Exception {
        ExampleHost host = Joined.start();
        DroneWorkbenchMenu menu = open(host);

        // Taken apart, the drone's name, charge and tune go to its parts and come back together.
        ItemStack racer = DroneAssembly.preset(DroneBuild.RACER);
        racer.set(DataComponents.CUSTOM_NAME, Component.literal("Wasp"));
        racer.set(CoreComponents.BATTERY_CHARGE.get(), 0.4F);
        racer.set(CoreComponents.FLIGHT_TUNE.get(), new FlightTune(Map.of("camera.uptiltDeg", 25F, "rate.roll", 0.8F)));
        shiftIn(host, racer.copy());
        assertEquals(FrameType.RACE_5, DroneAssembly.part(menu.frame()).orElseThrow());
        host.tick();
        assertEquals(FrameType.RACE_5, DroneAssembly.part(((DroneWorkbenchMenu) host.client.player.containerMenu).frame()).orElseThrow());
        assertTrue(ItemStack.isSameItemSameComponents(racer, menu.resultPreview()));

        // Shift-clicked out, the built drone still reaches the assembly listeners.
        List<ItemStack> assembled = new ArrayList<>();
        PropwashEvents.DRONE_ASSEMBLED.register((pilot, setup, data) -> assembled.add(setup));
        shiftClick(host, DroneWorkbenchMenu.RESULT_SLOT);
        assertTrue(menu.partsEmpty());
        assertTrue(has(host, s -> DroneBuild.RACER.equals(s.get(CoreComponents.DRONE_BUILD.get()))));
        assertEquals(1, assembled.size());
        assertEquals(DroneBuild.RACER, assembled.getFirst().get(CoreComponents.DRONE_BUILD.get()));

        // Recycled from the first free slot, the yield lands in that slot and stays.
        host.player.getInventory().setItem(0, PartCondition.with(ContentItems.stack(FrameType.RACE_5), 0F));
        host.tick();
        shiftClick(host, DroneWorkbenchMenu.HOTBAR_START);
        assertTrue(has(host, s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().equals("carbon_plate")));

        // A survival paint job is paid with the game's dyes from the inventory.
        ItemStack dye = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("red_dye")), 2);
        host.player.getInventory().setItem(20, dye);
        shiftIn(host, ContentItems.stack(FrameType.RACE_5));
        // The paint screen's red swatch colours the frame, its Apply button pays for it.
        host.tick();
        Piloted.click(host, "Paint");
        int rgb = PaintSwatch.byDye("red").orElseThrow().rgb();
        Piloted.click(host, e -> e.kind().equals("fill") && e.color() == (0xFF000000 | rgb));
        Piloted.click(host, "Apply");
        host.tick();
        DronePaint red = DronePaint.DEFAULT.with(PaintSlot.FRAME, rgb);
        assertEquals(red, PaintItems.paint(menu.frame()));
        assertEquals(1, dye.getCount());
        Piloted.press(host, 41); // back from the paint screen to the bench's

        // A drone is not taken apart onto parts still lying in the bench.
        ItemStack drone = DroneAssembly.preset(DroneBuild.RACER);
        shiftIn(host, drone);
        assertEquals(1, drone.getCount());

        // Escape closes the screen and the server's menu, which gives the painted frame back.
        Piloted.press(host, 41);
        assertTrue(menu.partsEmpty());
        assertTrue(has(host, s -> red.equals(PaintItems.paint(s))));
    }
}
