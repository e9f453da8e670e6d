/*
 * Places a battery charger beside the player and drives it by right-clicks. charge checks that a
 * dead pack is refused, one of two packs is taken, and the empty-hand screen shows bay 0 charging
 * after 200 ticks; tooltip checks that a frame's tooltip in the charger's screen grows from a
 * summary with the shift hint to its full sections while shift is held.
 */
package de.synetra.propwash.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.content.client.BatteryChargerScreen;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ChargerTest {

    @Test
    void chargerTakesPackIntoBayAndChargesIt() throws Throwable {
        ModClassLoader.run("fabric", ChargerTest.class, "charge");
    }

    public static void charge() throws Exception {
        ExampleHost host = Joined.start();
        BlockPos pos = new BlockPos(1, 0, 0);
        host.level.setBlockAndUpdate(pos, ContentBlocks.BATTERY_CHARGER.block().get().defaultBlockState());
        // Right-clicked with a dead pack the charger refuses it, with two good packs it takes one.
        ItemStack dead = PartCondition.with(Batteries.stackOf(BatteryType.B4S_650, 0.1F), 0F);
        Piloted.hold(host, 0, dead);
        Piloted.use(host, Vec3.atCenterOf(pos));
        // A count of 1 means nothing was taken from the held stack.
        assertEquals(1, dead.getCount());
        ItemStack packs = Batteries.stackOf(BatteryType.B4S_650, 0.1F).copyWithCount(2);
        Piloted.hold(host, 1, packs);
        Piloted.use(host, Vec3.atCenterOf(pos));
        // Two packs become one: the charger takes a single pack.
        assertEquals(1, packs.getCount());
        // With an empty hand the right-click opens its screen, which follows the charging.
        Piloted.hold(host, 2, ItemStack.EMPTY);
        Piloted.use(host, Vec3.atCenterOf(pos));
        var screen = assertInstanceOf(BatteryChargerScreen.class, host.client.gui.screen());
        // 200 ticks give the charge time to rise above its starting 0.1.
        for (int i = 0; i < 200; i++) host.tick();
        assertTrue(Batteries.charge(screen.getMenu().battery(0)) > 0.1F);
        // The bay state is read from the client's level, so the block update must have reached the
        // client.
        assertEquals(BayState.CHARGING, host.client.level.getBlockState(pos).getValue(BatteryChargerBlock.bay(0)));
    }

    @Test
    void partTooltipShowsHelpLinesWhileShiftIsHeld() throws Throwable {
        ModClassLoader.run("fabric", ChargerTest.class, "tooltip");
    }

    /** Points at {@code stack} in the open screen; the texts then drawn, one a line. */
    static String hovered(ExampleHost host, ItemStack stack) {
        // Finds the element drawing this very stack instance, compared by identity, not equality.
        Piloted.point(host, e -> e.item() == stack);
        // Every drawn text ends with a newline, so line counts can be compared by splitting.
        return host.client.extractGui().entries().stream().map(e -> e.text() + "\n").reduce("", String::concat);
    }

    public static void tooltip() throws Exception {
        ExampleHost host = Joined.start();
        BlockPos pos = new BlockPos(1, 0, 0);
        host.level.setBlockAndUpdate(pos, ContentBlocks.BATTERY_CHARGER.block().get().defaultBlockState());
        // Slot 9 is the first inventory slot past the hotbar's 0 to 8.
        host.player.getInventory().setItem(9, ContentItems.stack(FrameType.FREESTYLE_5));
        Piloted.use(host, Vec3.atCenterOf(pos));
        // The frame's tooltip in the charger's screen: its help's summary and the shift hint, with shift its sections.
        ItemStack frame = host.client.player.getInventory().getItem(9);
        String hint = Component.translatable(ItemHelp.SHIFT_KEY).getString();
        String brief = hovered(host, frame);
        assertTrue(brief.contains(hint), brief);
        Piloted.sneak(host, true);
        String full = hovered(host, frame);
        // With shift held, neither the hint nor the ItemHelp.PREFIX text may show.
        assertFalse(full.contains(hint) || full.contains(ItemHelp.PREFIX), full);
        // The use section's heading must be a line of its own, and the full tooltip at least three
        // lines longer than the brief one.
        assertTrue(full.contains(Component.translatable(ItemHelp.SECTION_USE).getString() + "\n")
                && full.split("\n").length > brief.split("\n").length + 2, full);
    }
}
