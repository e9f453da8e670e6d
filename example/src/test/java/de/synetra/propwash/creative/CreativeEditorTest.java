/*
 * Runs a creative-mode editing session under the Fabric loader. A held drone with the CREATIVE_FC
 * stack is opened in the configurator's creative editor tab, its draft is changed, copied out as a
 * share code and pasted back, then saved. The draft's spec is followed from the tab to the held
 * stack on the server and to the client's main-hand copy. A last save made after the player leaves
 * creative mode must leave the stack unchanged.
 */
package de.synetra.propwash.creative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.creative.client.CreativeEditorTab;
import de.synetra.propwash.drone.DroneTest;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.ui.client.ConfiguratorScreen;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class CreativeEditorTest {

    @Test
    void editorEditsHeldCreativeDroneAndShareCodeRoundTrips() throws Throwable {
        // JUnit only hands off here: ModClassLoader.run gets the loader, this class and the name
        // of the public static method to call.
        ModClassLoader.run("fabric", CreativeEditorTest.class, "edit");
    }

    public static void edit() throws Exception {
        ExampleHost host = Joined.start();
        host.player.setGameMode(GameType.CREATIVE);
        host.tick();
        DroneBuild f = DroneBuild.FREESTYLE;
        // FREESTYLE is copied part for part with only the stack swapped for CREATIVE_FC.
        ItemStack held = DroneTest.drone(new DroneBuild(f.frame(), StackType.CREATIVE_FC, f.motor(), f.prop(), f.video(), f.battery()));
        Piloted.hold(host, 0, held);

        // The tab is opened by its ID with a null first argument, then found among the active
        // screen's tabs by type.
        ConfiguratorScreen.openTab(null, CreativeEditorTab.ID);
        CreativeEditorTab tab = ConfiguratorScreen.active().tabs().stream()
                .filter(CreativeEditorTab.class::isInstance).map(CreativeEditorTab.class::cast).findFirst().orElseThrow();
        tab.draft().set(CreativeParam.FRAME_MASS, 200);
        tab.draft().basePart(PartKind.PROP, PropType.P3_3B.key());
        CreativeSpec spec = tab.draft().spec();
        // Only the prop was set as a base part, so the spec holds exactly one base entry.
        assertEquals(1, spec.base().size());
        String code = tab.shareCode();
        tab.draft().resetAll();
        assertTrue(tab.paste(code));
        assertEquals(spec, tab.draft().spec());
        // A code cut off while copying is refused, not read in part.
        for (int cut = CreativeShareCode.PREFIX.length(); cut < code.length(); cut++) {
            assertEquals(Optional.empty(), CreativeShareCode.decode(code.substring(0, cut)), "cut at " + cut);
        }
        tab.save();
        host.tick();
        DroneBuild edited = held.get(CoreComponents.DRONE_BUILD.get());
        assertEquals(spec, edited.creative());
        // The FRAME_MASS of 200 set on the draft comes out as the built flight's frame mass in
        // grams.
        assertEquals(200, edited.flight().frame().massGrams(), 1e-9);
        assertEquals(spec, host.client.player.getMainHandItem().get(CoreComponents.DRONE_BUILD.get()).creative());

        // The server itself refuses the edit of a player out of creative mode.
        host.player.setGameMode(GameType.SURVIVAL);
        // 300 is saved while in survival, and after the tick the spec still equals the earlier
        // one.
        tab.draft().set(CreativeParam.FRAME_MASS, 300);
        tab.save();
        host.tick();
        assertEquals(spec, held.get(CoreComponents.DRONE_BUILD.get()).creative());
    }
}
