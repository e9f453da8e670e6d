/*
 * Creates a zone by chat command and checks the result three ways: the command list, the client's
 * zone copy and the rendered wireframe. It then edits the zone's gravity rule through the editor
 * screen with key presses and checks that a drone at the player's position resolves the new value
 * on the server. Deleting the zone brings gravity back to 100 and empties the list.
 */
package de.synetra.propwash.zone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.zone.client.ClientZones;
import de.synetra.propwash.zone.client.ZoneEditScreen;
import de.synetra.propwash.zone.client.ZoneEditor;
import de.synetra.propwash.zone.client.ZoneRenderer;

import org.junit.jupiter.api.Test;

class ZoneTest {

    @Test
    void commandAndEditorMakeAZoneThatRulesTheDroneInside() throws Throwable {
        ModClassLoader.run("fabric", ZoneTest.class, "zone");
    }

    public static void zone() throws Exception {
        ExampleHost host = Joined.start();
        Joined.run(host, "/propwash zone create Pit");
        Joined.run(host, "/propwash zone priority 1 5");
        host.tick();
        // The trailing space after "#1" keeps a longer id such as "#10" from matching.
        assertTrue(Joined.run(host, "/propwash zone list").contains("#1 "));
        // The client copy of zone 1 is only there after the tick that follows the commands.
        Zone made = ClientZones.INSTANCE.get(1);
        assertEquals(5, made.priority());
        host.client.renderFrame();
        assertEquals(1, ZoneRenderer.drawn());
        assertEquals(1, host.client.gameRenderer.submitNodeStorage().layer(1).customGeometry.size(), "the wireframe is submitted in the frame");
        // Edited as the zone section's Edit button does: down to the gravity row, one step less, Enter.
        assertTrue(ZoneEditor.start(made) && ZoneEditScreen.openSticky());
        ZoneEditor editor = ZoneEditor.current();
        // The index of the gravity rule's row is how many times the loop below presses its key to
        // move the selection down to that row.
        int row = editor.model().rows().indexOf(new ZoneDraft.Row(ZoneDraft.Kind.RULE, WorldRuleSpecs.GRAVITY_SCALE));
        for (int i = 0; i < row; i++) {
            Piloted.press(host, 81);
        }
        Piloted.press(host, 80);
        // Minus one is the fallback if the draft holds no gravity value.
        int lowered = editor.draft().value(WorldRuleSpecs.GRAVITY_SCALE, -1);
        assertTrue(lowered < 100, "gravity " + lowered);
        Piloted.press(host, 40);
        // This tick lets the committed edit reach the server before the drone checks gravity.
        host.tick();
        QuadcopterEntity drone = new QuadcopterEntity(DroneModule.DRONE.get(), host.level);
        drone.setPos(host.player.position());
        host.level.addFreshEntity(drone);
        assertEquals(lowered, gravity(drone));
        Joined.run(host, "/propwash zone delete 1");
        // Resolving after the delete needs no tick, because it reads the server's zones directly.
        assertEquals(100, gravity(drone));
        assertEquals("No zones in this dimension.\n", Joined.run(host, "/propwash zone list"));
    }

    /**
     * Gravity scale for the drone's position, read from the rules the server resolves there.
     */
    private static int gravity(QuadcopterEntity drone) {
        return ZoneServer.resolve(drone.level(), drone.getX(), drone.getY(), drone.getZ())
                .rules().value(WorldRuleSpecs.GRAVITY_SCALE);
    }
}
