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
 * The recovery tour: a heavy crash, two ways to get the drone onto its rotors (the flip-upright
 * key while disarmed, turtle mode while armed), flown back into the air, pushed out to signal
 * loss, and ended with the beeper for finding it again.
 *
 * <p>Steps: crash → flip → turtle → air recovery → antenna range → walls → beeper.
 */
public final class RecoveryScene {
    /**
     * Holds only constants and the scene factory; it is never instantiated.
     */
    private RecoveryScene() {}

    public static final String ID = "recovery";

    /** Actor ids for the drone and its pilot. */
    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";
    /** The freestyle build flown throughout. */
    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;

    /** Where the pilot stands; he faces the impact point. */
    public static final ScenePos PILOT_POS = new ScenePos(-1.9f, 1.0f, 2.4f);
    /** The drone spawns and hovers here. */
    public static final ScenePos HOVER = new ScenePos(-1.0f, 2.4f, 1.0f);
    /** Where the drone crashes. */
    public static final ScenePos IMPACT = new ScenePos(0.78f, 2.3f, -0.5f);
    /** Where the wreck comes to rest. */
    public static final ScenePos WRECK = new ScenePos(0.25f, 1.0f, -0.1f);
    /** Behind the pillar, where the walls step ends. */
    public static final ScenePos HIDDEN = new ScenePos(2.4f, 2.0f, -1.7f);
    /** Where the drone is set down for the beeper step. */
    public static final ScenePos LOST = new ScenePos(2.4f, 1.0f, -1.7f);
    /** Where the drone hovers after each recovery. */
    public static final ScenePos AIR_START = WRECK.add(-0.3f, 2.2f, 0.6f);
    /**
     * Worked out from WRECK: AIR_START is (-0.05, 3.2, 0.5) and AIR_LOW is (0.15, 2.6, 0.6), so
     * the air step drops the drone 0.6.
     */
    public static final ScenePos AIR_LOW = AIR_START.add(0.2f, -0.6f, 0.1f);
    /** The scene's default camera focus. */
    private static final ScenePos OVERVIEW = new ScenePos(0.2f, 2.0f, 0.3f);

    /** Signal-strength markers along the range line, best to worst. */
    private static final BlockSpec[] SIGNAL = {
        BlockSpec.of("minecraft:lime_concrete"),
        BlockSpec.of("minecraft:lime_concrete"),
        BlockSpec.of("minecraft:yellow_concrete"),
        BlockSpec.of("minecraft:orange_concrete"),
        BlockSpec.of("minecraft:red_concrete"),
    };

    /**
     * Builds a new Scene on each call; the positions and SIGNAL array it reads are shared.
     */
    public static Scene create() {
        Anchor onDrone = Anchor.on(DRONE, 0f, 0.18f, 0f);
        // Heading from the hover point to the impact.
        final float crashYaw = SceneKit.heading(HOVER, IMPACT);
        // Top of the pillar, for the walls callout.
        final ScenePos pillarTop = new ScenePos(1.5f, 4.05f, -0.5f);

        return SceneBuilder.scene(ID)
                .icon("propwash:drone")
                .items("propwash:remote")
                .view(2.8f)
                .camera(OVERVIEW, 34f, 26f, 1.0f)
                .step("crash", 120, s -> {
                    SceneKit.ground(s.at(0), -3, -3, 3, 3, SceneKit.GRASS, SceneKit.GRASS, 1.0f, 10.0f);
                    // The pillar the drone crashes into.
                    for (int y = 1; y <= 3; y++) {
                        // Layers y 1 to 3 of one column at x 1, z -1 drop at 13, 16 and 19, bottom
                        // first.
                        s.at(10.0f + y * 3.0f).drop(1, y, -1, SceneKit.STONE_BRICKS, 8.0f);
                    }
                    s.at(14)
                            .spawn(PILOT, new ActorSpec.Pilot("propwash:goggles_analog", "propwash:remote"),
                                    PILOT_POS, SceneKit.pilotYaw(PILOT_POS, IMPACT), Cue.Appear.POP, 10);
                    s.at(18)
                            .spawn(DRONE, new ActorSpec.Drone(BUILD, true), HOVER, crashYaw, Cue.Appear.POP, 8);
                    // Armed and hovering.
                    s.at(18).arm(DRONE, true);
                    s.at(18).throttle(DRONE, 0.6f, 6);
                    // Tilt forward, then fly into the pillar.
                    s.at(28).turn(DRONE, crashYaw, -22f, 0f, 8);
                    // IMPACT's x of 0.78 stops short of the pillar column, which the walls
                    // highlight spans from x 1 to 2.
                    s.at(30).move(DRONE, 22f, Ease.IN, IMPACT);
                    // Disarm on impact; the drone tumbles down to the wreck spot.
                    s.at(52).arm(DRONE, false);
                    // Duration 0 cuts the throttle at the same moment as the disarm.
                    s.at(52).throttle(DRONE, 0f, 0);
                    s.at(52)
                            .move(DRONE, 20f, Ease.IN, IMPACT.add(-0.35f, -0.2f, 0.2f), WRECK);
                    // crashYaw + 40 becomes the wreck's heading; every later turn on the ground
                    // reuses it, so change them together.
                    s.at(52).turn(DRONE, crashYaw + 40f, 25f, 180f, 18);
                    // Starts at 70, where the 18-long tumble from 52 ends; pitch levels out while
                    // the roll stays at 180, upside down.
                    s.at(70).turn(DRONE, crashYaw + 40f, 0f, 180f, 6);
                    s.at(56)
                            .highlight(IMPACT.add(-0.1f, -0.3f, -0.3f), IMPACT.add(0.22f, 0.3f, 0.3f), 14);
                    s.at(62).callout("crash", onDrone, Cue.Side.RIGHT, 0);
                    s.at(0).camera(new ScenePos(0.1f, 1.9f, 0.2f), 34f, 24f, 1.3f, 40);
                })
                .step("flip", 160, s -> {
                    s.at(0).camera(new ScenePos(0.1f, 1.6f, 0f), 40f, 22f, 1.7f, 24);
                    // Flip-upright key, then the drone hops back onto its props.
                    s.at(6)
                            .keysAt(
                                    "flip",
                                    Anchor.on(DRONE, 0f, 0.55f, 0f),
                                    44,
                                    KeyToken.mapping("key.propwash.drone_flip_upright"));
                    s.at(8).callout("flip", onDrone, Cue.Side.RIGHT, 60);
                    s.at(24).move(DRONE, 10f, Ease.OUT, WRECK.add(0f, 0.4f, 0f));
                    s.at(34).move(DRONE, 10f, Ease.IN, WRECK);
                    // Rolls from 180 to 360 during the hop (24 to 44), ending upright.
                    s.at(24).turn(DRONE, crashYaw + 40f, 0, 360f, 18.0f);
                    // 0 and 360 are the same orientation, so this zero-length turn resets the roll
                    // without a visible jump.
                    s.at(44).turn(DRONE, crashYaw + 40f, 0, 0, 0.0f);
                    // Arm and climb back into the air.
                    s.at(76)
                            .keysAt(
                                    "arm",
                                    Anchor.on(DRONE, 0f, 0.55f, 0f),
                                    40,
                                    KeyToken.mapping("key.propwash.drone_arm"));
                    s.at(76).callout("arm", onDrone, Cue.Side.RIGHT, 0);
                    s.at(100).arm(DRONE, true);
                    s.at(100).throttle(DRONE, 0.55f, 12);
                    s.at(110).move(DRONE, 30f, Ease.IN_OUT, AIR_START);
                })
                .step("turtle", 200, s -> {
                    // The flip step left the drone armed at AIR_START; these calls bring it back
                    // upside down at WRECK before the turtle demo.
                    s.at(0).camera(WRECK.add(0f, 0.25f, 0f), -130f, 24f, 1.7f, 24);
                    // Reset: the drone lands upside down at the wreck.
                    s.at(0).arm(DRONE, false);
                    s.at(0).throttle(DRONE, 0f, 0);
                    s.at(0).move(DRONE, 16f, Ease.IN, WRECK);
                    s.at(0).turn(DRONE, crashYaw + 40f, 0, 180f, 16.0f);
                    s.at(20)
                            .keys(
                                    "turtle",
                                    34f,
                                    KeyToken.mapping("key.propwash.drone_turtle"),
                                    KeyToken.mapping("key.propwash.drone_arm"));
                    s.at(22).callout("turtle", onDrone, Cue.Side.RIGHT, 36);
                    // Arm in turtle mode and roll it over.
                    s.at(54).arm(DRONE, true);
                    s.at(60)
                            .keys(
                                    "turtle_stick",
                                    40f,
                                    KeyToken.mapping("key.propwash.kb_roll_right"));
                    s.at(62).callout("turtle_stick", onDrone, Cue.Side.RIGHT, 40);
                    // Spin the props to roll the drone upright, then disarm.
                    s.at(66).throttle(DRONE, 0.35f, 4);
                    s.at(66).move(DRONE, 14f, Ease.OUT, WRECK.add(0.12f, 0.22f, 0f));
                    // Roll goes 180 to 90 over 66 to 80 while the drone lifts, then 90 to 0 as it
                    // settles 0.25 to the side.
                    s.at(66).turn(DRONE, crashYaw + 40f, 0, 90f, 14.0f);
                    s.at(80).throttle(DRONE, 0f, 2);
                    s.at(80).move(DRONE, 10f, Ease.IN, WRECK.add(0.25f, 0f, 0f));
                    s.at(80).turn(DRONE, crashYaw + 40f, 0, 0, 10.0f);
                    s.at(104).arm(DRONE, false);
                    s.at(106).callout("turtle_rule", onDrone, Cue.Side.RIGHT, 50);
                    // Back into the air for the next step.
                    s.at(160).arm(DRONE, true);
                    s.at(160).throttle(DRONE, 0.55f, 12);
                    // The 30-long climb ends at 196, inside the step's length of 200; the flip and
                    // air steps likewise finish their last move before their step ends.
                    s.at(166).move(DRONE, 30f, Ease.IN_OUT, AIR_START);
                })
                .step("air", 150, s -> {
                    s.at(0).camera(AIR_LOW.add(0f, -0.7f, 0f), 30f, 12f, 1.15f, 24);
                    // Disarm in flight.
                    s.at(10).arm(DRONE, false);
                    s.at(10).throttle(DRONE, 0f, 0);
                    // The drone falls, tumbling.
                    s.at(10).move(DRONE, 26f, Ease.IN, AIR_LOW);
                    s.at(10).turn(DRONE, crashYaw + 40f, 30f, 140f, 26.0f);
                    s.at(16).callout("air_off", onDrone, Cue.Side.RIGHT, 30);
                    s.at(40)
                            .keysAt(
                                    "arm",
                                    Anchor.on(DRONE, 0f, 0.55f, 0f),
                                    50,
                                    KeyToken.mapping("key.propwash.drone_arm"));
                    s.at(44).callout("air_arm", onDrone, Cue.Side.RIGHT, 0);
                    s.at(52).arm(DRONE, true);
                    s.at(52).throttle(DRONE, 0.6f, 6);
                    s.at(52).turn(DRONE, crashYaw + 40f, 0f, 0f, 12.0f);
                    s.at(56).move(DRONE, 40f, Ease.OUT, AIR_START.add(0.3f, 0.15f, 0f));
                })
                .step("range", 170, s -> {
                    s.at(0).camera(OVERVIEW.add(0.3f, 0f, 0.6f), 20f, 30f, 1.0f, 24);
                    // Signal markers, one per beat, best to worst along the line.
                    for (int i = 0; i < SIGNAL.length; i++) {
                        // Five markers at 4, 8, 12, 16 and 20, placed at x -1 to 3 along z 2, so
                        // they line up under the flight path at z 2.5.
                        s.at(4 + i * 4).pop(i - 1, 0, 2, SIGNAL[i], 8);
                    }
                    final ScenePos startLine = new ScenePos(-0.5f, 2.2f, 2.5f);
                    // startLine is also the first point passed to fly below, so the scripted path
                    // starts where this move ends.
                    s.at(0).move(DRONE, 24f, Ease.IN_OUT, startLine);
                    s.at(0).turn(DRONE, 90f, 0, 0, 20.0f);
                    SceneKit.fly(s, DRONE,
                            startLine,
                            List.of(new ScenePos(1.5f, 2.3f, 2.5f), new ScenePos(3.5f, 2.4f, 2.5f)),
                            Ease.IN_OUT,
                            30,
                            110,
                            12,
                            12f);
                    s.at(34).callout("full", Anchor.at(new ScenePos(0f, 1.1f, 2.5f)), Cue.Side.BELOW, 0);
                    // Callouts as the signal fades and is lost.
                    s.at(74).callout("fade", Anchor.at(new ScenePos(2.5f, 1.1f, 2.5f)), Cue.Side.ABOVE, 0);
                    s.at(126).callout("lost", onDrone, Cue.Side.RIGHT, 0);
                })
                .step("walls", 140, s -> {
                    s.at(0).camera(OVERVIEW, 34f, 26f, 1.0f, 24);
                    // Fly around behind the pillar.
                    SceneKit.fly(s, DRONE, new ScenePos(3.5f, 2.4f, 2.5f),
                            List.of(new ScenePos(3.2f, 2.2f, 0.4f), HIDDEN),
                            Ease.IN_OUT,
                            0,
                            50,
                            10,
                            12f);
                    s.at(50).turn(DRONE, 0f, 0, 0, 10.0f);
                    // Highlight the pillar that blocks the signal.
                    s.at(40).highlight(new ScenePos(1.0f, 1.0f, -1.0f), new ScenePos(2.0f, 4.0f, 0.0f), 40);
                    // pillarTop sits at y 4.05, just above the top layer, centred on the column at
                    // (1.5, -0.5).
                    s.at(42).callout("walls", Anchor.at(pillarTop), Cue.Side.ABOVE, 0);
                    s.at(60).callout("video", onDrone, Cue.Side.RIGHT, 0);
                })
                .step("beeper", 150, s -> {
                    // LOST has the same x and z as HIDDEN and is 1.0 lower, so this is a straight
                    // descent.
                    s.at(0).move(DRONE, 30f, Ease.IN_OUT, LOST);
                    // Set down and disarm.
                    s.at(20).throttle(DRONE, 0f, 10);
                    s.at(30).arm(DRONE, false);
                    // Scheduled at 20, so the camera moves during the descent rather than before
                    // it.
                    s.at(20).camera(new ScenePos(1.0f, 1.8f, -0.2f), 60f, 30f, 1.5f, 30);
                    s.at(36).keys("beeper", 0f, KeyToken.mapping("key.propwash.beeper"));
                    s.at(40).callout("beeper", onDrone, Cue.Side.RIGHT, 0);
                    // Pulse a highlight around the lost drone.
                    for (int i = 0; i < 8; i++) {
                        float d = 0.28f;
                        // With d = 0.28 the box is 0.56 wide and deep and 0.3 tall, centred on
                        // LOST in x and z.
                        s.at(44 + i * 12).highlight(LOST.add(-d, 0f, -d), LOST.add(d, 0.3f, d), 8);
                    }
                })
                .build();
    }
}
