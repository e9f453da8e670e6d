package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.BlockSpec;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;

import java.util.List;

/**
 * Guide scene about the rescue failsafe of a long-range drone:
 *
 * <ol>
 *   <li>The drone is armed on its home pad and the home point is set.</li>
 *   <li>The drone flies away from the pilot.</li>
 *   <li>A wall blocks the way and the failsafe takes over.</li>
 *   <li>The drone climbs, cruises home at altitude and lands on the pad.</li>
 *   <li>The failsafe settings are shown.</li>
 * </ol>
 */
public final class RescueScene {

    public static final String ID = "rescue";
    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";

    public static final DroneBuild BUILD = DroneBuild.LONG_RANGE;

    // Drone parked on the home pad.
    public static final ScenePos HOME = new ScenePos(-2.5f, 1.06f, 2.5f);
    public static final ScenePos PILOT_POS = new ScenePos(-1.3f, 1.0f, 3.4f);
    // Far end of the outbound flight.
    public static final ScenePos FAR = new ScenePos(3.4f, 3.0f, -3.0f);

    // Cruise altitude on the way home, above the trees.
    public static final float ALTITUDE = 6.5f;
    // Scale of the drone actor.
    public static final float DRONE_SCALE = 2.0f;

    private static final BlockSpec PAD = BlockSpec.of("minecraft:lime_carpet");

    // Camera targets for the overview and the higher return view.
    private static final ScenePos OVERVIEW = new ScenePos(0.4f, 2.8f, 0.1f);
    private static final ScenePos HIGH_VIEW = new ScenePos(0.4f, 3.7f, 0.1f);
    private static final float SIDE_YAW = 54f;

    private RescueScene() {}

    public static Scene create() {
        final Anchor ON_DRONE = Anchor.on(DRONE, 0f, 0.18f, 0f);

        // Climb target above the far point, the point above home, and
        // the waypoints out and back.
        final ScenePos CLIMBED = new ScenePos(FAR.x(), ALTITUDE, FAR.z());
        final ScenePos ABOVE_HOME = new ScenePos(HOME.x(), ALTITUDE, HOME.z());
        final List<ScenePos> AWAY = List.of(
                new ScenePos(-1.4f, 2.6f, 1.3f),
                new ScenePos(0.8f, 3.1f, -1.2f),
                FAR);
        final List<ScenePos> CRUISE =
                List.of(new ScenePos(0.6f, ALTITUDE + 0.1f, -0.3f), ABOVE_HOME);

        // clang-format off
        final Scene scene = SceneBuilder.scene(ID)
                .icon("minecraft:recovery_compass")
                .items("propwash:drone")
                .view(4.3f)
                .camera(OVERVIEW, 30f, 30f, 1f)

                // ---- 1. Home base ---------------------------------
                .step("home", 120f, s -> {
                    SceneKit.ground(s.at(0f), -4, -4, 4, 3, SceneKit.GRASS, SceneKit.GRASS, 0.8f, 10f);
                    // Home pad, a tree trunk and its leaves.
                    s.at(14f).pop(-3, 1, 2, PAD, 8f);
                    for (int y = 1; y <= 3; y++) {
                        s.at(12f + y * 2f).drop(1, y, -2, SceneKit.OAK_LOG, 8f);
                    }
                    for (int x = 0; x <= 2; x++) {
                        for (int z = -3; z <= -1; z++) {
                            // x + z + 3 runs from 0 to 4 here, so leaves appear diagonally over
                            // ticks 20 to 24.
                            s.at(20f + (x + z + 3) * 1.0f).pop(x, 4, z, SceneKit.OAK_LEAVES, 8f);
                        }
                    }
                    s.at(26f).pop(1, 5, -2, SceneKit.OAK_LEAVES, 8f);

                    s.at(18f).spawn(PILOT, new ActorSpec.Pilot("propwash:goggles_digital", "propwash:remote"),
                            PILOT_POS, SceneKit.pilotYaw(PILOT_POS, FAR), Cue.Appear.POP, 10f);
                    // Drone parked on the pad.
                    s.at(22f).spawn(DRONE, new ActorSpec.Drone(BUILD, true, DRONE_SCALE), HOME, 45f, Cue.Appear.POP, 10f);

                    s.at(0f).camera(new ScenePos(-1.8f, 1.9f, 2.0f), 30f, 30f, 1.7f, 30f);
                    // The key hint runs from 34 to 74 and covers the arming at 44.
                    s.at(34f).keys("arm", 40f, KeyToken.mapping("key.propwash.drone_arm"));
                    s.at(44f).arm(DRONE, true);
                    s.at(44f).throttle(DRONE, 0.15f, 8f);
                    // Outline the pad.
                    s.at(46f).highlight(new ScenePos(-3.0f, 1.0f, 2.0f), new ScenePos(-2.0f, 1.35f, 3.0f), 60f);
                    s.at(48f).callout("home", Anchor.at(HOME.add(0f, 0.02f, 0f)), Cue.Side.LEFT, 0f);

                    // Set the home point.
                    s.at(78f).keys("set_home", 0f, KeyToken.mapping("key.propwash.set_home"));
                })

                // ---- 2. Flying away --------------------------------
                .step("away", 120f, s -> {
                    s.at(0f).camera(OVERVIEW, 30f, 30f, 1.15f, 30f);
                    s.at(0f).throttle(DRONE, 0.6f, 10f);
                    // The flight starts from HOME because the drone is still on the pad after the
                    // home step.
                    SceneKit.fly(s, DRONE, HOME, AWAY, Ease.IN_OUT, 4f, 86f, 18, 18f);
                    s.at(24f).callout("away", ON_DRONE, Cue.Side.RIGHT, 50f);
                    s.at(76f).callout("rescue_key", ON_DRONE, Cue.Side.RIGHT, 0f);
                    s.at(76f).keys("rescue", 0f, KeyToken.mapping("key.propwash.rescue"));
                })

                // ---- 3. Blocked: now the failsafe moves -------------
                .step("failsafe", 110f, s -> {
                    // With PILOT_POS (-1.3, 3.4) and FAR (3.4, -3.0), this gives (1.05, 2.4, 0.2).
                    ScenePos between = new ScenePos(
                            (PILOT_POS.x() + FAR.x()) * 0.5f,
                            2.4f,
                            (PILOT_POS.z() + FAR.z()) * 0.5f);
                    // The camera sits midway between pilot and far point.
                    s.at(0f).camera(between, SIDE_YAW, 24f, 1.3f, 24f);

                    // A stone wall between pilot and drone.
                    for (int x = -1; x <= 1; x++) {
                        for (int y = 1; y <= 3; y++) {
                            // Ticks are 2, 4, 6 for x = -1; 5, 7, 9 for x = 0; and 8, 10, 12 for x
                            // = 1. The last block is in place before the outline at 14.
                            s.at((x + 1) * 3f + y * 2f)
                                    .pop(x, y, 0, SceneKit.STONE_BRICKS, 8f);
                        }
                    }
                    // Outline the wall.
                    s.at(14f).highlight(
                            new ScenePos(-1f, 1f, 0f), new ScenePos(2f, 4f, 1f), 40f);

                    s.at(16f).callout("blocked", Anchor.at(new ScenePos(0.5f, 4.1f, 0.5f)), Cue.Side.ABOVE, 0f);
                    s.at(44f).callout("failsafe", ON_DRONE, Cue.Side.RIGHT, 0f);
                    // A small drift off FAR and back over ticks 20 to 80 keeps the drone holding
                    // position while blocked.
                    s.at(20f).move(DRONE, 60f, Ease.IN_OUT, FAR.add(0.1f, 0.15f, 0.1f), FAR);
                })

                // ---- 4. Above the trees, home again -----------------
                .step("return", 190f, s -> {
                    s.at(0f).camera(HIGH_VIEW, 30f, 30f, 1.15f, 30f);
                    // Camera beats along the way home.
                    s.at(40f).camera(new ScenePos(1.0f, 3.8f, -0.8f), 30f, 30f, 1.2f, 30f);
                    s.at(72f).camera(new ScenePos(-0.4f, 3.6f, 0.9f), 30f, 30f, 1.2f, 36f);
                    // Closer view of the landing pad.
                    s.at(110f).camera(new ScenePos(-1.6f, 3.8f, 1.8f), 30f, 30f, 1.45f, 24f);
                    // The climb: the drone turns home and rises over the
                    // trees.
                    s.at(0f).move(DRONE, 40f, Ease.IN_OUT, CLIMBED);
                    // The heading is measured from FAR because the drone is still there when it
                    // turns.
                    s.at(0f).turn(DRONE, SceneKit.heading(FAR, HOME), 0f, 0f, 24f);
                    s.at(4f).callout("climb", ON_DRONE, Cue.Side.RIGHT, 38f);
                    s.at(8f).callout("pad", Anchor.at(HOME.add(0f, 0.02f, 0f)), Cue.Side.RIGHT, 0f);

                    // Cruise home at altitude.
                    SceneKit.fly(s, DRONE, CLIMBED, CRUISE, Ease.IN_OUT, 44f, 90f, 18, 16f);
                    s.at(46f).callout("cruise", ON_DRONE, Cue.Side.RIGHT, 86f);
                    s.at(70f).callout("alone", Anchor.on(PILOT, 0f, 1.9f, 0f), Cue.Side.LEFT, 60f);
                    // Home, landing apron, throttle down.
                    s.at(134f).camera(new ScenePos(-1.6f, 2.6f, 1.8f), 30f, 30f, 1.45f, 40f);
                    // This goes from ABOVE_HOME straight down over 40 ticks to 176. The throttle
                    // is cut at 176 and the drone disarmed at 178, after touchdown.
                    s.at(136f).move(DRONE, 40f, Ease.IN_OUT, HOME);
                    s.at(136f).throttle(DRONE, 0.3f, 20f);
                    s.at(138f).callout("land", ON_DRONE, Cue.Side.RIGHT, 0f);
                    s.at(176f).throttle(DRONE, 0.0f, 6f);
                    s.at(178f).arm(DRONE, false);
                })

                // ---- 5. Settings: alternative failsafe modes ---------
                .step("settings", 120f, s -> {
                    s.at(4f).callout("override", ON_DRONE, Cue.Side.RIGHT, 56f);
                    s.at(62f).callout("settings", ON_DRONE, Cue.Side.RIGHT, 0f);
                    s.at(66f).keys("configure", 0f, KeyToken.mapping("key.propwash.configurator"));
                })
                .build();
        // clang-format on

        return scene;
    }
}
