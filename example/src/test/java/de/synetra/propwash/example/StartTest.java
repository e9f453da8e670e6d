/*
 * Runs jobs in a fresh class loader for a given mod loader through ModClassLoader.run, which calls
 * the named public static method of this class with the extra arguments. One job checks what a
 * start registers and that a player gets in and sees the mod's creative tab. The others make the
 * client differ from the server, by its parts manifest or by missing NeoForge handlers, and expect
 * the join to be refused.
 */
package de.synetra.propwash.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.Constants;
import de.synetra.propwash.content.ContentTab;
import de.synetra.propwash.network.JoinInfoPayload;
import de.synetra.propwash.network.PartsManifestPayload;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.server.ServerRulesS2C;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** Each start runs in its own loader class loader, as the example does. */
class StartTest {

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void startRegistersTheModLetsTheClientInAndListsItsCreativeTab(String loader) throws Throwable {
        // The loader name is passed on as the job's argument, so registers knows which host to
        // start.
        ModClassLoader.run(loader, StartTest.class, "registers", loader);
    }

    public static void registers(String loader) throws Exception {
        // Only "neoforge" selects the NeoForge host; "fabric" falls through to false.
        ExampleHost host = ExampleHost.start(loader.equals("neoforge"));
        assertTrue(BuiltInRegistries.ITEM.containsKey(Constants.id("drone")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(Constants.id("drone")));
        // Blocks are checked by namespace only: any one block under the mod's id passes.
        assertTrue(BuiltInRegistries.BLOCK.keySet().stream().anyMatch(id -> id.getNamespace().equals(Constants.MOD_ID)));
        assertNotNull(host.server.getCommands().getDispatcher().getRoot().getChild("propwash"));
        assertTrue(host.join("Player"));
        // The type's id is the failure message, so a failing run names the payload type the player
        // cannot be sent.
        for (var type : PropwashNet.s2cTypes()) {
            assertTrue(PropwashNet.canSend(host.player, type), type.id().toString());
        }
        // In creative mode, E opens the creative inventory on the mod's tab, which lists its 62 stacks.
        host.command("/gamemode creative");
        host.tick();
        // Piloted.press runs a tick after the key, so the screen is open by the next line.
        Piloted.press(host, 8);
        assertInstanceOf(CreativeModeInventoryScreen.class, host.client.gui.screen());
        assertEquals(62, ContentTab.MAIN.get().getDisplayItems().size());
        // Only entries of kind "item" are kept, by their shown names. containsAll passes whatever
        // their order, and with other stacks drawn besides the five presets.
        List<String> shown = host.client.extractGui().entries().stream().filter(e -> e.kind().equals("item"))
                .map(e -> e.item().getHoverName().getString()).toList();
        assertTrue(shown.containsAll(List.of("Whoop 65", "Cinewhoop 3\"", "Freestyle 5\"", "Race 5\"", "Long Range 7\"")), shown.toString());
    }

    @Test
    void joinCheckRefusesAClientWithOtherParts() throws Throwable {
        ModClassLoader.run("fabric", StartTest.class, "refusesOtherParts");
    }

    public static void refusesOtherParts() throws Exception {
        ExampleHost host = ExampleHost.start(false);
        // The client answers the server's manifest with one of another parts set.
        ClientConfigurationNetworking.unregisterGlobalReceiver(PartsManifestPayload.TYPE.id());
        ClientConfigurationNetworking.registerGlobalReceiver(PartsManifestPayload.TYPE, (payload, context) ->
                context.responseSender().sendPacket(new PartsManifestPayload("other", List.of())));
        // join returns false because the server refuses the mismatched manifest.
        assertFalse(host.join("Player"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"configuration", "play"})
    void neoForgeRefusesAClientWithoutTheModsChannels(String phase) throws Throwable {
        ModClassLoader.run("neoforge", StartTest.class, "refusesWithoutChannels", phase);
    }

    public static void refusesWithoutChannels(String phase) throws Exception {
        ExampleHost host = ExampleHost.start(true);
        if (phase.equals("configuration")) {
            // The client has no handler for the mod's configuration payloads, as one without the mod.
            NetworkRegistry.CLIENTBOUND_CONFIGURATION.setHandler(JoinInfoPayload.TYPE, null);
            NetworkRegistry.CLIENTBOUND_CONFIGURATION.setHandler(PartsManifestPayload.TYPE, null);
        } else {
            // The client lacks one play channel only, as an older build of the mod.
            NetworkRegistry.CLIENTBOUND_PLAY.setHandler(ServerRulesS2C.TYPE, null);
        }
        // Both phases must end the same way: join returns false.
        assertFalse(host.join("Player"));
    }
}
