/*
 * Builds the fpv_los guide scene as four timed steps on one SceneBuilder chain: fpv, los, hud and
 * stop. Each step lambda schedules cues at tick offsets through s.at(...). The steps hand position
 * on from one to the next: fpv leaves the drone at FAR, los flies it from FAR through LOOP, and
 * hud and stop start from LOOP's last point. The same positions and loop timings drive both the
 * drone's flight and the pilot's gaze, which keeps the two in step.
 */
package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;

import java.util.List;

/**
 * Flugschul-Szene fpv_los: erst Flug mit FPV-Brille, dann Sichtflug ohne Brille,
 * danach HUD-Hinweise und die Landung mit Aussteigen.
 */
public final class FlightViewScene {
    public static final String ID = "fpv_los";
    /** Akteur-Namen. */
    public static final String DRONE = "drone", PILOT = "pilot";
    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;
    /** Standplatz des Piloten. */
    public static final ScenePos PILOT_POS = new ScenePos(2.4f, 1, 2.4f);
    // Startpunkt am Boden, Schwebepunkt und weiter entfernter Zielpunkt des ersten Flugs.
    public static final ScenePos START = new ScenePos(0.3f, 1, 1.0f),
            HOVER = new ScenePos(0.3f, 2.3f, 0.8f),
            FAR = new ScenePos(0.3f, 2.5f, -1.4f);
    /** Wegpunkte der Freestyle-Runde im Sichtflug. */
    public static final List<ScenePos> LOOP = List.of(
            new ScenePos(1.4f, 2.8f, -2.0f), new ScenePos(2.6f, 3.0f, -0.5f),
            new ScenePos(1.7f, 2.7f, 0.9f), new ScenePos(-0.3f, 2.5f, 1.4f),
            new ScenePos(-1.5f, 2.8f, 0.6f), new ScenePos(0.3f, 2.4f, 0.2f));
    /**
     * LOOP_START and LOOP_LENGTH go to both SceneKit.fly and SceneKit.follow in the los step, so
     * changing one moves both drone and gaze; 16 + 150 ends the loop at tick 166, inside that
     * step's 190 ticks.
     */
    public static final float LOOP_START = 16f;
    public static final float LOOP_LENGTH = 150f;

    private FlightViewScene() {}

    public static Scene create() {
        Anchor onDrone = Anchor.on(DRONE, 0, 0.16f, 0), // knapp über der Drohne
                onHead = Anchor.on(PILOT, 0, 1.95f, 0);  // Kopf des Piloten
        // Über dem Kopf des Piloten, für die Tastenzeile beim Aussteigen.
        Anchor overHead = Anchor.on(PILOT, 0, 2.2f, 0);
        // farEnd is where the los loop leaves the drone, (0.3, 2.4, 0.2); the hud step offsets it
        // by (0, 0.2, -0.2) to (0.3, 2.6, 0.0) for both the drone move and the pilot's gaze.
        de.synetra.propwash.guide.scene.ScenePos farEnd = LOOP.getLast(), // exakt die Schleifen-Zielpose
                overlook = new ScenePos(0.3f, 2.0f, 0.3f); // Übersicht
        float overlookYaw = -26f, chaseYaw = -14f;
        return SceneBuilder.scene(ID)
                .icon("propwash:goggles_digital")
                .items("propwash:remote", "propwash:goggles_analog", "propwash:goggles_creative", "propwash:drone")
                .view(2.7f)
                .camera(overlook, overlookYaw, 26, 1.0f)
                .step("fpv", 150, s -> {
                    // Lichtung mit einem kleinen Baum.
                    SceneKit.ground(s.at(0), -3, -3, 3, 3,
                            SceneKit.GRASS, SceneKit.GRASS, 1f, 10);
                    s.at(12).drop(-2, 1, -2, SceneKit.OAK_LOG, 8);
                    s.at(14).drop(-2, 2, -2, SceneKit.OAK_LOG, 8);
                    // Leaves pop in a diagonal wave one layer above the two logs at (-2, -2): dx +
                    // dz runs from -6 to -2, so the offset 16 + (dx + dz + 6) goes from tick 16 at
                    // corner (-3, -3) to tick 20 at (-1, -1).
                    for (int dx = -3; dx <= -1; dx++)
                        for (int dz = -3; dz <= -1; dz++)
                            s.at(16 + (dx + dz + 6)).pop(dx, 3, dz, SceneKit.OAK_LEAVES, 8);
                    s.at(24).pop(-2, 4, -2, SceneKit.OAK_LEAVES, 8);
                    // The pilot faces START and already pitches its head toward HOVER, so the gaze
                    // is set before the drone spawns at 16 and climbs there.
                    s.at(14).spawn(PILOT, new ActorSpec.Pilot("propwash:goggles_digital", "propwash:remote"),
                            PILOT_POS, SceneKit.pilotYaw(PILOT_POS, START), Cue.Appear.POP, 10);
                    s.at(14).look(PILOT, SceneKit.headPitch(PILOT_POS, HOVER), 10);
                    s.at(16).spawn(DRONE, new ActorSpec.Drone(BUILD, true), START, 0, Cue.Appear.POP, 10);
                    s.at(26).callout("fpv", onHead, Cue.Side.ABOVE, 24);
                    // Scharfschalten, Schub geben und auf den Schwebepunkt steigen.
                    s.at(32).arm(DRONE, true);
                    s.at(32).throttle(DRONE, 0.55f, 12);
                    s.at(36).move(DRONE, 20, Ease.IN_OUT, HOVER);
                    s.at(50).camera(HOVER.add(0, 0.3f, -0.6f), chaseYaw, 12, 2.8f, 16);
                    // Leicht drehen und zum entfernten Punkt fliegen, die Kamera folgt.
                    s.at(62).turn(DRONE, 0, -18, 0, 10);
                    // Move and camera share start 66 and length 56, so the chase view reaches FAR
                    // at tick 122 together with the drone, keeping the same (0, 0.3, -0.6) offset
                    // used at HOVER.
                    s.at(66).move(DRONE, 56, Ease.IN_OUT, FAR);
                    s.at(66).camera(FAR.add(0, 0.3f, -0.6f), chaseYaw, 12, 2.8f, 56);
                    s.at(70).callout("osd", onDrone, Cue.Side.RIGHT, 0);
                    // Sets the drone's heading back to 0 after the -18 turn, so los starts from an
                    // unrotated drone.
                    s.at(112).turn(DRONE, 0, 0, 0, 12);
                })
                .step("los", 190, s -> {
                    s.at(0).camera(overlook, overlookYaw, 26, 1.0f, 20);
                    s.at(0).equip(PILOT, Cue.Slot.HEAD, ""); // die Brille wird abgenommen
                    s.at(18).callout("switch", onHead, Cue.Side.ABOVE, 40);
                    // The loop begins at FAR, where fpv left the drone, so nothing jumps between
                    // the two steps.
                    SceneKit.fly(s, DRONE, FAR, LOOP, Ease.IN_OUT, LOOP_START, LOOP_LENGTH, 30, 16);
                    // Der Pilot folgt der Drohne mit dem Blick.
                    SceneKit.follow(s, PILOT, PILOT_POS, FAR, LOOP, Ease.IN_OUT, LOOP_START, LOOP_LENGTH, 30);
                    s.at(64).callout("follow", onHead, Cue.Side.ABOVE, 0);
                    // A box 0.8 wide, 2 high and 0.8 deep around the pilot's stand, shown for 40
                    // ticks.
                    s.at(62).highlight(PILOT_POS.add(-0.4f, 0, -0.4f), PILOT_POS.add(0.4f, 2, 0.4f), 40);
                })
                .step("hud", 110, s -> {
                    s.at(0).camera(new ScenePos(1.3f, 2.2f, 1.3f), -26, 16, 1.5f, 20);
                    s.at(0).move(DRONE, 30, Ease.IN_OUT, farEnd.add(0, 0.2f, -0.2f));
                    s.at(0).look(PILOT, SceneKit.headPitch(PILOT_POS, farEnd.add(0, 0.2f, -0.2f)), 20);
                    s.at(6).callout("hud", Anchor.on(PILOT, 0, 1.2f, 0), Cue.Side.LEFT, 0);
                    s.at(40).callout("locked", onDrone, Cue.Side.RIGHT, 0);
                })
                .step("stop", 110, s -> {
                    // Landung neben dem Startpunkt, danach Aussteigen.
                    ScenePos landing = new ScenePos(0.3f, 1.0f, 0.9f);
                    s.at(0).camera(overlook.add(0.4f, 0, 0.4f), -26, 24, 1.1f, 20);
                    s.at(0).move(DRONE, 34, Ease.IN_OUT, landing);
                    s.at(0).turn(DRONE, 0, 0, 0, 20);
                    s.at(0).look(PILOT, SceneKit.headPitch(PILOT_POS, landing), 30);
                    // Throttle ramps down from tick 20 to 34, the tick the 34-tick move ends, and
                    // disarming waits until 36.
                    s.at(20).throttle(DRONE, 0.08f, 14);
                    s.at(36).arm(DRONE, false);
                    s.at(38).callout("stop", onDrone, Cue.Side.RIGHT, 0);
                    // Both key prompts appear at 42, after the drone is disarmed.
                    s.at(42).keysAt("stop", overHead, 0, KeyToken.mapping("key.propwash.drone_exit"));
                    s.at(42).keys("stop_click", 0, KeyToken.use());
                })
                .build();
    }
}
