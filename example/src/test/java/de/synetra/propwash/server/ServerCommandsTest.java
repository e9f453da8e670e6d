package de.synetra.propwash.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.relay.client.RelayClient;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.nio.file.Files;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.server.permissions.PermissionSet;

import org.junit.jupiter.api.Test;

class ServerCommandsTest {

    @Test
    void commandsAnswerAndRefuseWithoutPermission() throws Throwable {
        ModClassLoader.run("fabric", ServerCommandsTest.class, "commands");
    }

    public static void commands() throws Exception {
        ExampleHost host = Joined.start();
        // The player the client joins with under its user's name hosts the integrated server.
        assertTrue(ServerRules.isHost(host.player));
        String range = Joined.run(host, "/propwash range");
        assertTrue(range.contains("Player is not flying a drone; range: Unlimited"), range);
        assertEquals("No one is flying a drone.\n", Joined.run(host, "/propwash pilots"));
        Joined.run(host, "/propwash rules preset arcade");
        host.tick();
        assertEquals(0, ClientWorldRules.INSTANCE.get(WorldRuleSpecs.BATTERY_SCALE));
        assertTrue(Joined.run(host, "/propwash rules").contains("Arcade"));
        assertTrue(Joined.run(host, "/propwash rules preset nope").contains("Unknown: nope"));
        var guest = host.player.createCommandSourceStack().withPermission(PermissionSet.NO_PERMISSIONS);
        String refused = Joined.run(host, guest, "/propwash pilots") + Joined.run(host, guest, "/propwash reload");
        assertTrue(!refused.contains("No one") && !refused.contains("reloaded"), refused);
    }

    @Test
    void reloadReadsAndRewritesServerJson() throws Throwable {
        ModClassLoader.run("fabric", ServerCommandsTest.class, "reload");
    }

    public static void reload() throws Exception {
        ExampleHost host = Joined.start();
        var path = ServerRulesConfig.CONFIG.path();
        Files.writeString(path, "{\"maxPilotDistance\": 50}");
        assertTrue(Joined.run(host, "/propwash reload").contains("Config reloaded"));
        assertEquals(50, ServerRulesConfig.get().maxPilotDistance);
        assertTrue(Files.readString(path).contains("\"maxDroneSpeed\""));
        // A wrong-typed value is a broken file: set aside, defaults in force.
        Files.writeString(path, "{\"maxPilotDistance\": \"far\"}");
        assertTrue(Joined.run(host, "/propwash reload").contains("Config reloaded"));
        assertEquals(ServerRulesConfig.DEFAULT_MAX_PILOT_DISTANCE, ServerRulesConfig.get().maxPilotDistance);
        assertTrue(Files.exists(path.resolveSibling("server.json.broken")));
        // Without unlimited range, the range follows the view distance the client reported (its 12, the server's 10).
        Files.writeString(path, "{\"allowUnlimitedRange\": false}");
        Joined.run(host, "/propwash reload");
        String range = Joined.run(host, "/propwash range");
        assertTrue(range.contains("range: 144 blocks"), range);
    }

    @Test
    void worldRuleEditByAnOperatorIsAppliedAndSynced() throws Throwable {
        ModClassLoader.run("fabric", ServerCommandsTest.class, "edit");
    }

    public static void edit() throws Exception {
        // An operator who does not host the world: /gamerule lets them edit the world rules.
        ExampleHost host = ExampleHost.start(false);
        assertTrue(host.join("Operator"));
        assertFalse(ServerRules.isHost(host.player));
        host.tick();
        assertTrue(ClientWorldRules.INSTANCE.editable());
        // In the configurator's world rules tab, 5000 typed into the gravity slider shows the editor's
        // hint over the row's description; Return clamps it and Save sends the edit.
        Piloted.press(host, 14); // K, the configurator's key
        Piloted.click(host, "Tricks");
        Piloted.press(host, 77); // End: the sidebar shows its last tabs
        Piloted.click(host, "World rules");
        Piloted.click(host, "Gravity scale");
        Piloted.press(host, 40); // Return opens the slider's entry
        for (char c : "5000".toCharArray()) {
            host.client.keyboardHandler.charTyped(host.client.getWindow().handle(), new CharacterEvent(c, 0));
        }
        String drawn = host.client.extractGui().texts().toString();
        assertTrue(drawn.contains("Will be set to 1000"), drawn);
        Piloted.press(host, 40);
        Piloted.click(host, "Save");
        host.tick();
        assertEquals(1000, WorldRules.get(host.server, WorldRuleSpecs.GRAVITY_SCALE));
        assertEquals(1000, ClientWorldRules.INSTANCE.get(WorldRuleSpecs.GRAVITY_SCALE));
        String set = Joined.run(host, "/gamerule propwash:signal_repeaters 0");
        assertTrue(set.contains("Gamerule propwash:signal_repeaters is now set to: 0"), set);
        host.tick();
        assertEquals(0, RelayClient.relayLimit());
    }
}
