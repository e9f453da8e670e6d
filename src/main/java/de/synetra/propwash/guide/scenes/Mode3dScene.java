/*
 * Builds the 3D-mode guide scene as one Scene of six steps run in order: unlock, throttle,
 * inverted, punch, takeoff and switch_off. Each step is a lambda that schedules cues on a
 * SceneBuilder.StepBuilder at tick offsets that stay inside the step's length. Cues refer to the
 * two actors by the DRONE and RADIO ids. The drone is spawned only once, in the first step, so
 * each later step starts from the arm state, roll and position the step before it left. PAD,
 * HOVER, HIGH and LOW are the move targets that all the steps share.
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
import de.synetra.propwash.input.StickChannel;

/**
 * Guide scene for 3D mode: unlocking it, negative throttle, inverted
 * hover, punch-out, taking off upside down and switching the mode off.
 */
public final class Mode3dScene {

    public static final String ID = "mode_3d";
    public static final String DRONE = "drone";
    public static final String RADIO = "radio";

    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;
    public static final float DRONE_SCALE = 2.0f;

    /** Resting position of the drone on the ground. */
    public static final ScenePos PAD = new ScenePos(1f, 1.06f, 0.2f);
    /** Everyday 3D hover position. */
    public static final ScenePos HOVER = new ScenePos(1f, 2.1f, 0.2f);
    /** Climb target, the top of the demonstrated flight range. */
    public static final ScenePos HIGH = new ScenePos(1f, 2.7f, 0.2f);
    /** Low target reached when pushing thrust downward. */
    public static final ScenePos LOW = new ScenePos(1f, 1.6f, 0.2f);

    /** Throttle shown on the drone while the stick sits at center. */
    public static final float IDLE = 0.08f;

    /** Duration of a flip turn, in ticks. */
    public static final float FLIP_TICKS = 14f;

    /**
     * Camera placement passed once to camera(...) in create; it is not changed by any step.
     */
    private static final ScenePos VIEW = new ScenePos(1f, 1.9f, 0.8f);
    private static final float VIEW_YAW = 28f;
    private static final float VIEW_PITCH = 9f;
    private static final float VIEW_ZOOM = 1.15f;

    private Mode3dScene() {}

    /**
     * Sets only the stick at index two of sticks(...) to the given throttle, with the other three
     * at zero, at tick at over 6 ticks. The drone's own throttle is a separate cue, so the two
     * values can differ.
     */
    private static void left(SceneBuilder.StepBuilder s, float at, float throttle) {
        s.at(at).sticks(RADIO, 0f, throttle, 0f, 0f, 6f);
    }

    public static Scene create() {
        // Point slightly above the drone's origin, used for callouts about the drone itself.
        Anchor onDrone = Anchor.on(DRONE, 0f, 0.19999999f, 0f);
        ScenePos tip = ConfiguratorScene.stickTip(true);
        Anchor leftStick = Anchor.onStick(RADIO, StickChannel.THROTTLE, tip);
        ScenePos top = ConfiguratorScene.radioPoint(0f, 0.9f, 0f);
        // radioPoint gives a position, and its coordinates are turned into an anchor that is
        // attached to the radio.
        Anchor radioTop = Anchor.on(RADIO, top.x(), top.y(), top.z());

        return SceneBuilder.scene(ID)
                .icon("propwash:remote").items("propwash:remote", "propwash:drone")
                .view(2.6f).camera(VIEW, VIEW_YAW, VIEW_PITCH, VIEW_ZOOM)

                .step("unlock", 160f, s -> {
                    SceneKit.ground(s.at(0f), -4, -4, 5, 4, SceneKit.GRASS, SceneKit.GRASS, 0.5f, 10f);
                    s.at(12f).spawn(RADIO, new ActorSpec.Remote(0.9f),
                            ConfiguratorScene.RADIO_POS, 0f, Cue.Appear.POP, 10f);
                    s.at(12f).turn(RADIO, 0f, 35f, 0f, 0f);
                    // Sets the stick pose at once (duration 0), with the second value at -1,
                    // before any stick cue in later steps moves it.
                    s.at(12f).sticks(RADIO, 0f, -1f, 0f, 0f, 0f);
                    s.at(14f).spawn(DRONE, new ActorSpec.Drone(BUILD, true, DRONE_SCALE), PAD, 0f, Cue.Appear.POP, 10f);
                    s.at(24f).keys("configure", 0f, KeyToken.mapping("key.propwash.configurator"));
                    s.at(26f).callout("unlock", radioTop, Cue.Side.ABOVE, 64f);
                    // The unlock callout starts at 26 and lasts 64 ticks, so it ends at 90, before
                    // this key prompt at 94.
                    s.at(94f).keys("mode_key", 0f, KeyToken.mapping("key.propwash.drone_mode_3d"));
                    s.at(96f).callout("bind", radioTop, Cue.Side.ABOVE, 0f);
                })

                .step("throttle", 220f, s -> {
                    // Centres the stick at the start of the step, while the drone shows the small
                    // positive IDLE throttle once it is armed.
                    left(s, 0f, 0f);
                    s.at(4f).arm(DRONE, true);
                    s.at(4f).throttle(DRONE, IDLE, 6f);
                    s.at(8f).callout("center", leftStick, Cue.Side.LEFT, 48f);
                    left(s, 58f, 0.6f);
                    s.at(58f).throttle(DRONE, 0.6f, 6f);
                    // The climb ends at 60 + 40 = 100, before the stick reverses at 110.
                    s.at(60f).move(DRONE, 40f, Ease.IN_OUT, HIGH);
                    s.at(60f).callout("up", leftStick, Cue.Side.LEFT, 46f);
                    left(s, 110f, -0.6f);
                    // Negative throttle pulls the drone down to LOW, reached at 114 + 34 = 148.
                    s.at(110f).throttle(DRONE, -0.6f, 8f);
                    s.at(114f).move(DRONE, 34f, Ease.IN, LOW);
                    s.at(112f).callout("down", leftStick, Cue.Side.LEFT, 54f);
                    s.at(126f).callout("weak", onDrone, Cue.Side.RIGHT, 54f);
                    // The stick shows 0.25 while the drone shows 0.45. The move to HOVER finishes
                    // at 212, inside the 220-tick step.
                    left(s, 170f, 0.25f);
                    s.at(170f).throttle(DRONE, 0.45f, 6f);
                    s.at(172f).move(DRONE, 40f, Ease.IN_OUT, HOVER);
                    s.at(176f).callout("hover", leftStick, Cue.Side.LEFT, 0f);
                })

                .step("inverted", 200f, s -> {
                    s.at(0f).sticks(RADIO, 0f, 0f, 1f, 0f, 4f);
                    s.at(0f).throttle(DRONE, IDLE, 4f);
                    // Rolls to 180 over FLIP_TICKS, so the drone is upside down from tick 18
                    // onward.
                    s.at(4f).turn(DRONE, 0f, 0f, 180f, FLIP_TICKS);
                    s.at(2f).callout("flip", onDrone, Cue.Side.RIGHT, 40f);

                    // While inverted, a negative stick position holds the drone up, and the drone
                    // shows -0.45.
                    left(s, 20f, -0.3f);
                    s.at(20f).throttle(DRONE, -0.45f, 6f);
                    s.at(44f).callout("hover_inverted", leftStick, Cue.Side.LEFT, 70f);
                    // Passes through a point slightly above HOVER and one slightly below it, then
                    // settles at HOVER by tick 110, for a small bob.
                    s.at(50f).move(DRONE, 60f, Ease.LINEAR,
                            HOVER.add(0f, 0.06f, 0f),
                            HOVER.add(0f, -0.04f, 0f),
                            HOVER);

                    s.at(118f).callout("controls", onDrone, Cue.Side.RIGHT, 0f);
                    // Tilts the first angle to 35 while keeping the 180 roll, then returns to
                    // level at 150.
                    s.at(120f).turn(DRONE, 35f, 0f, 180f, 20f);
                    s.at(150f).turn(DRONE, 0f, 0f, 180f, 20f);
                })

                .step("punch", 180f, s -> {
                    s.at(0f).sticks(RADIO, 0f, 0f, -1f, 0f, 4f);
                    s.at(0f).throttle(DRONE, IDLE, 4f);
                    // Rolls from 180 back to 0, which puts the drone upright before the punch.
                    s.at(4f).turn(DRONE, 0f, 0f, 0f, FLIP_TICKS);

                    left(s, 20f, 0.6f);
                    s.at(20f).throttle(DRONE, 0.6f, 6f);
                    s.at(22f).move(DRONE, 34f, Ease.IN_OUT, HIGH);

                    // Full negative throttle drops the drone from HIGH (reached at 56) to LOW by
                    // 84, just before the recovery at 86.
                    left(s, 64f, -1f);
                    s.at(64f).throttle(DRONE, -1f, 4f);
                    s.at(66f).move(DRONE, 18f, Ease.IN, LOW);
                    s.at(64f).callout("punch", onDrone, Cue.Side.RIGHT, 56f);

                    left(s, 86f, 0.25f);
                    s.at(86f).throttle(DRONE, 0.45f, 6f);
                    s.at(88f).move(DRONE, 40f, Ease.IN_OUT, HOVER);
                    s.at(122f).callout("save", leftStick, Cue.Side.LEFT, 0f);
                })

                .step("takeoff", 230f, s -> {
                    // Disarms and zeroes the throttle, then drops the drone to 0.1 above PAD by
                    // tick 18.
                    s.at(0f).throttle(DRONE, 0f, 2f);
                    s.at(0f).arm(DRONE, false);
                    left(s, 0f, 0f);
                    s.at(0f).move(DRONE, 18f, Ease.IN, PAD.add(0, 0.1f, 0));
                    // The tumble to 150 takes 14 ticks and ends at 14. The follow-up turn from 16
                    // settles at a roll of 180 by 22, before the upside_down callout at 24.
                    s.at(0f).turn(DRONE, 20f, 30f, 150f, FLIP_TICKS);

                    s.at(16f).turn(DRONE, 20f, 0f, 180f, 6f);
                    s.at(24f).callout("upside_down", onDrone, Cue.Side.RIGHT, 50f);

                    s.at(78f).keysAt("arm", Anchor.on(DRONE, 0f, 0.6f, 0f), 36f, KeyToken.mapping("key.propwash.drone_arm"));
                    s.at(78f).callout("arm_center", leftStick, Cue.Side.LEFT, 46f);
                    s.at(104f).arm(DRONE, true);
                    // Because the drone is upside down, the idle throttle is negated.
                    s.at(104f).throttle(DRONE, -IDLE, 4f);
                    // Negative stick lifts the inverted drone to HOVER by 170, and it keeps its
                    // 180 roll.
                    left(s, 128f, -0.7f);
                    s.at(128f).throttle(DRONE, -0.7f, 6f);
                    s.at(130f).move(DRONE, 40f, Ease.IN_OUT, HOVER);
                    s.at(130f).callout("lift", onDrone, Cue.Side.RIGHT, 0f);
                    s.at(130f).turn(DRONE, 0f, 0f, 180f, 20f);

                    s.at(186f).sticks(RADIO, 0f, 0f, 1f, 0f, 4f);
                    s.at(186f).throttle(DRONE, IDLE, 4f);
                    // A roll from 180 to 360 over 14 ticks ends at 204, just before the stick
                    // returns to 0.25 at 206.
                    s.at(190f).turn(DRONE, 0f, 0f, 360f, FLIP_TICKS);
                    s.at(206f).sticks(RADIO, 0f, 0.25f, 0f, 0f, 4f);
                    s.at(206f).throttle(DRONE, 0.45f, 6f);
                })

                .step("switch_off", 160f, s -> {
                    // Snaps the roll from the 360 left by takeoff to 0 with no duration. This is
                    // the same orientation as before, so no visible spin is produced.
                    s.at(0f).turn(DRONE, 0f, 0f, 0f, 0f);
                    s.at(6f).keys("mode_off", 0f, KeyToken.mapping("key.propwash.drone_mode_3d"));
                    left(s, 8f, 0f);
                    // After the mode key, the stick is centred while the drone shows 0.55 and
                    // climbs to HIGH by 12 + 46 = 58.
                    s.at(8f).throttle(DRONE, 0.55f, 6f);
                    s.at(12f).move(DRONE, 46f, Ease.IN_OUT, HIGH);
                    s.at(8f).callout("off", leftStick, Cue.Side.LEFT, 60f);
                    s.at(70f).callout("rescue", onDrone, Cue.Side.RIGHT, 0f);
                    s.at(100f).callout("rule", radioTop, Cue.Side.ABOVE, 0f);
                })

                .build();
    }
}
