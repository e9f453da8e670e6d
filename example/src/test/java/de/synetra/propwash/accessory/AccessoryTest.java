/*
 * Tests an addon's accessory end to end: a Fabric main entry point registers a part and its
 * behaviour, the joined host starts, and a drone built with that accessory is placed. action
 * drives the remote and a key press through the client and collects the behaviour's onAction
 * calls, while storage checks that the service screen's button opens the accessory screen for a
 * behaviour with slots. Each JUnit method only names its public static body for ModClassLoader.run
 * with the Fabric platform.
 */
package de.synetra.propwash.accessory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.JsonParser;

import de.synetra.propwash.accessory.client.AccessoryScreen;
import de.synetra.propwash.accessory.net.AccessoryActionC2S;
import de.synetra.propwash.api.PropwashApi;
import de.synetra.propwash.api.accessory.AccessoryAction;
import de.synetra.propwash.api.accessory.AccessoryBehavior;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.DroneTest;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.example.ExampleHost;
import de.synetra.propwash.example.Joined;
import de.synetra.propwash.example.ModClassLoader;
import de.synetra.propwash.example.Piloted;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.network.client.ClientNet;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class AccessoryTest {

    @Test
    void actionOfThePilotReachesTheMountedBehaviour() throws Throwable {
        ModClassLoader.run("fabric", AccessoryTest.class, "action");
    }

    /** Starts with an addon's accessory of this behaviour (registered by the addon's entry point) on a placed drone. */
    static ExampleHost startWithAddon(AccessoryBehavior behavior) throws Exception {
        // The same id names the part and its behaviour, so PartIndex can find the accessory type
        // by it below.
        Identifier id = Identifier.fromNamespaceAndPath("addon", "claw");
        // Added ahead of Joined.start, so the part and behaviour are registered by the time the
        // drone is built; the lambda captures id and behavior.
        FabricLoaderImpl.INSTANCE.addEntrypoint("main", (ModInitializer) () -> {
            PropwashApi.parts().register(PropwashApi.parts().fromJson(PartKind.ACCESSORY, id, JsonParser.parseString(
                    "{\"format\":1,\"mass_g\":25,\"slot\":\"bottom\",\"size_mm\":[40,30,40]}").getAsJsonObject()));
            PropwashApi.accessories().register(id, behavior);
        });
        ExampleHost host = Joined.start();
        // orElseThrow fails the test if the addon's part was not indexed as an AccessoryType.
        DroneTest.place(host, DroneTest.drone(DroneBuild.FREESTYLE.withAccessory(PartIndex.byId(AccessoryType.class, id).orElseThrow())));
        return host;
    }

    public static void action() throws Exception {
        // Each onAction call is recorded as "accessory number pressed", so one comparison checks
        // id, number and state together.
        List<String> actions = new ArrayList<>();
        ExampleHost host = startWithAddon(new AccessoryBehavior() {
            @Override
            public void onAction(AccessoryAction action) {
                actions.add(action.accessory() + " " + action.number() + " " + action.pressed());
            }
        });
        // getFirst takes the drone placed by startWithAddon, the only one expected in the level.
        QuadcopterEntity drone = host.level.getEntities(DroneModule.DRONE.get(), e -> true).getFirst();
        ItemStack remote = new ItemStack(BuiltInRegistries.ITEM.getValue(ContentIds.REMOTE));
        // The remote is clicked on the drone and then used; the following tick brings the pilot
        // session up on the client.
        DroneTest.click(host, drone, remote, false);
        DroneTest.use(host, remote);
        // The game adds the drone's copy to the client's level, where the pilot session starts.
        host.tick();
        // The default ACCESSORY_2 key is pressed with its key code as scancode and no modifiers;
        // the expected action number 2 comes from this binding.
        int key = KeyDefaults.ACCESSORY_2.key();
        host.client.keyboardHandler.keyPress(host.client.getWindow().handle(), KeyboardHandler.PRESS, new KeyEvent(key, key, 0));
        host.tick();
        // An action of another reset epoch is dropped.
        ClientNet.sendToServer(new AccessoryActionC2S(drone.getId(), drone.resetEpoch() + 1, 3, true));
        host.tick();
        // Exactly one entry: the key press yields "addon:claw 2 true", while the packet with
        // number 3 and the epoch one ahead never reaches onAction.
        assertEquals(List.of("addon:claw 2 true"), actions);
    }

    @Test
    void storageScreenOpensFromTheServiceScreen() throws Throwable {
        ModClassLoader.run("fabric", AccessoryTest.class, "storage");
    }

    public static void storage() throws Exception {
        ExampleHost host = startWithAddon(new AccessoryBehavior() {
            @Override
            public int slots() {
                // Storage slots are the only thing this behaviour overrides.
                return 2;
            }
        });
        DroneTest.openService(host, host.level.getEntities(DroneModule.DRONE.get(), e -> true).getFirst());
        // The button is found by its translated label, so the click follows the language in use.
        Piloted.click(host, Component.translatable("propwash.accessory.service.button").getString());
        assertInstanceOf(AccessoryScreen.class, host.client.gui.screen());
    }
}
