package de.synetra.propwash.example;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.content.DroneAssembly;
import de.synetra.propwash.content.WorkbenchTest;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.DronePiloting;
import de.synetra.propwash.drone.PilotMode;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.interact.DroneStrikes;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;

/** Jobs that run through the mod's mixins; MixinJobsTest loads each inside the Mixin class loader. */
public final class MixinScenarios {
    private static ExampleHost host;

    /** One Fabric start with a joined player, shared by the jobs in this loader. */
    private static synchronized ExampleHost host() throws Exception {
        if (host == null) {
            host = ExampleHost.start(false);
            host.join("Pilot");
        }
        return host;
    }

    /** Whether the pilot's own drone hurts them: without the world rule, then with it. */
    public static final class PilotDamage implements Callable<String> {
        @Override
        public String call() throws Exception {
            ExampleHost host = host();
            ServerPlayer player = host.player;
            QuadcopterEntity drone = DroneModule.DRONE.get().create(host.level, EntitySpawnReason.SPAWN_ITEM_USE);
            drone.snapTo(player.getX() + 1, player.getY(), player.getZ(), 0, 0);
            host.level.addFreshEntity(drone);
            DronePiloting.StartResult started = DronePiloting.tryStart(player, drone, PilotMode.LINE_OF_SIGHT);
            DamageSource strike = DroneStrikes.damageSource(host.level, drone, player).orElseThrow();
            boolean hurt = player.hurtServer(host.level, strike, 1.0f);
            WorldRules.set(host.server, WorldRuleSpecs.INVULNERABLE_PILOTS, 1);
            return started + " " + hurt + " " + player.hurtServer(host.level, strike, 1.0f);
        }
    }

    /** The key an old options file saved under a renamed mapping, as loaded. */
    public static final class RenamedKey implements Callable<String> {
        @Override
        public String call() throws Exception {
            Minecraft client = host().client;
            String old = KeyDefaults.RENAMED.keySet().iterator().next();
            Files.writeString(client.gameDirectory.toPath().resolve("options.txt"),
                    KeyDefaults.OPTION_PREFIX + old + ":key.keyboard.k\n");
            client.options.load();
            return Arrays.stream(client.options.keyMappings)
                    .filter(mapping -> mapping.getName().equals(KeyDefaults.RENAMED.get(old)))
                    .findFirst().orElseThrow().saveString();
        }
    }

    /** The footer of the workbench's build details, too tall for the screen, before and after a wheel notch over them. */
    public static final class TooltipWheel implements Callable<String> {
        @Override
        public String call() throws Exception {
            ExampleHost host = host();
            WorkbenchTest.open(host);
            WorkbenchTest.shiftIn(host, DroneAssembly.preset(DroneBuild.RACER));
            Piloted.point(host, e -> e.text().equals("Dry weight"));
            String before = host.client.extractGui().texts().getLast();
            host.client.mouseHandler.onScroll(host.client.getWindow().handle(), 0, -1);
            String after = host.client.extractGui().texts().getLast();
            Piloted.press(host, 41); // Escape closes the bench, for the other jobs on this host
            return before + ", " + after;
        }
    }
}
