/*
 * Checks the on-screen display three ways, each test running its method by name in a fabric class
 * loader. A flight with the full preset draws its texts, including a craft name given with a name
 * tag. Dragging an element in the configurator's OSD tab moves it by whole cells and saves the new
 * place to the json file. A layout exported through the client API applies back, and malformed
 * json is refused.
 */
package de.synetra.propwash.osd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.api.client.OsdLayoutSpec;
import de.synetra.propwash.api.client.PropwashClientApi;
import de.synetra.propwash.drone.DroneTest;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.osd.client.OsdClient;
import de.synetra.propwash.osd.client.OsdConfigTab;
import de.synetra.propwash.ui.client.ConfiguratorScreen;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class OsdTest {

    @Test
    void osdDrawsItsElementsForAFlight() throws Throwable {
        ModClassLoader.run("fabric", OsdTest.class, "flight");
    }

    public static void flight() throws Exception {
        ExampleHost host = Joined.start();
        // The flown drone is fetched again from host.level by its id and cast, so its entity can
        // take the name tag.
        QuadcopterEntity drone = (QuadcopterEntity) host.level.getEntity(Piloted.fly(host, host.player.getY() + 2).getId());
        // Flight stopped with the exit key, the drone fallen onto a floor put under it at the player's
        // feet (ten ticks, also past the remote's debounce), named with a name tag there, the remote
        // taken back and used again: the full preset shows the craft name.
        OsdClient.CONFIG.get().applyPreset(OsdPreset.FULL);
        // The stone goes at the player's feet in the x=0, z=0 column, so the drone lands there.
        host.level.setBlockAndUpdate(BlockPos.containing(0, host.player.getY(), 0), Blocks.STONE.defaultBlockState());
        Piloted.press(host, 28); // Y, the exit key
        for (int i = 0; i < 10; i++) host.tick();
        ItemStack remote = host.player.getMainHandItem();
        ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Kestrel"));
        // The name tag is used on the landed drone.
        DroneTest.click(host, drone, tag, false);
        // The remote stack, saved before the name tag was made, goes back in hand so it can be
        // used again.
        Piloted.hold(host, 1, remote);
        Piloted.useInAir(host);
        // Three frames let the display draw before its texts are read.
        for (int i = 0; i < 3; i++) Piloted.frame(host);
        var texts = host.client.extractGui().texts();
        // containsAll ignores order and any other text; the tag says "Kestrel", but the display is
        // expected to show "KESTREL".
        assertTrue(texts.containsAll(java.util.List.of("25.2V", "Acro", "FLY 00:00", "KESTREL")), texts.toString());
    }

    @Test
    void editorMovesAnElementAndSavesOsdJson() throws Throwable {
        ModClassLoader.run("fabric", OsdTest.class, "editor");
    }

    public static void editor() throws Exception {
        ExampleHost host = Joined.start();
        assertTrue(ConfiguratorScreen.openTab(null, "osd"));
        // One GUI pass runs before the preview grid is read, since the drag points come from its
        // geometry.
        host.client.extractGui();
        ConfiguratorScreen screen = ConfiguratorScreen.active();
        OsdConfigTab tab = (OsdConfigTab) screen.activeTab();
        OsdGrid grid = tab.previewGrid();
        OsdElement element = OsdElement.LINK_QUALITY;
        int col = tab.working().slot(element).col, row = tab.working().slot(element).row;
        // The grab point is the element's own anchor: its column's anchor for its alignment, and
        // its row's top.
        float x = grid.anchorX(col, element.align()), y = grid.cellTop(row);
        tab.beginDrag(element, x, y);
        // The pointer moves three cell widths right and two cell heights down, so a slot at column
        // 2, row 4 is expected at column 5, row 6.
        tab.dragTo(x + grid.cellWidth() * 3, y + grid.cellHeight() * 2);
        tab.endDrag();
        // Only saving moves the working layout into the stored config and its file; the asserts
        // below read the stored copy.
        screen.saveAndClose();
        assertEquals(col + 3, OsdClient.CONFIG.get().slot(element).col);
        assertEquals(row + 2, OsdClient.CONFIG.get().slot(element).row);
        String json = Files.readString(OsdClient.CONFIG.path());
        // The file is expected to hold the column as "col": with one space, then the new number.
        assertTrue(json.contains("\"col\": " + (col + 3)), json);
    }

    @Test
    void layoutExportedThroughTheApiImportsBack() throws Throwable {
        ModClassLoader.run("fabric", OsdTest.class, "api");
    }

    public static void api() throws Exception {
        Joined.start();
        // The export is taken before the move, so applying it must undo the move.
        OsdLayoutSpec exported = PropwashClientApi.osd().current();
        OsdClient.CONFIG.get().move(OsdElement.LINK_QUALITY, 5, 5);
        assertTrue(PropwashClientApi.osd().apply(exported));
        // The element is back at its base column after the apply, which needs the exported layout
        // to hold it there.
        assertEquals(OsdElement.LINK_QUALITY.baseCol(), OsdClient.CONFIG.get().slot(OsdElement.LINK_QUALITY).col);
        // A spec with format 1 but broken json makes apply return false; the test expects no
        // exception.
        assertFalse(PropwashClientApi.osd().apply(new OsdLayoutSpec(1, "{not json")));
    }
}
