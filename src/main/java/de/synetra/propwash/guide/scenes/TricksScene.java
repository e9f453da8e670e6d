/*
 * Builds the freestyle-tricks guide scene as seven timed steps. The builder gets its icon, items,
 * view and opening camera first. Then come steps that set up the ground and actors, fly a run of
 * tricks, and end by landing and disarming the drone. Inside each step, s.at(t) sets a cue's start
 * tick within that step, so listing order does not set timing. Each trick follows the same
 * pattern: lower the throttle, animate a turn, then snap the angles back to an equivalent upright
 * attitude with a zero-length turn, so the next trick starts from plain values.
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

/**
 * Scripted showcase of freestyle tricks: flip and roll, the juicy flick, rewind and rubik,
 * power loop and split-s, inverted and trippy spins, the guillotine and a closing combo.
 * Every attitude is an authored {@code turn} cue.
 */
public final class TricksScene {

    public static final String ID = "tricks";
    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";
    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;
    public static final float DRONE_SCALE = 1.6f;
    /** Duration of a full flip, in ticks. */
    public static final float FLIP_TICKS = 12f;
    /** Duration of a half turn, in ticks. */
    public static final float HALF_TICKS = 7f;
    /** Where the pilot stands. */
    public static final ScenePos PILOT_POS = new ScenePos(-2.6f, 1f, 2.6f);
    /** Launch pad of the drone. */
    public static final ScenePos PAD = new ScenePos(-0.8f, 1.06f, 0.8f);
    /** Hover point where most tricks are flown. */
    public static final ScenePos HOVER = new ScenePos(-0.6f, 2.9f, 0.6f);
    /** Higher hover point for the spins. */
    public static final ScenePos HIGH = new ScenePos(-0.4f, 3.6f, 0.4f);
    /** Start point of the power loop. */
    public static final ScenePos LOOP_START = new ScenePos(-2.4f, 2f, 0f);

    /** Top of the guillotine, where the drone tips over. */
    public static final ScenePos GUILLOTINE_TOP = new ScenePos(-1.6f, 4.1f, -0.3f);
    /** Bottom of the guillotine dive. */
    public static final ScenePos GUILLOTINE_BOTTOM = new ScenePos(-1.8f, 1.8f, -0.7f);
    /** Exit point after the guillotine. */
    public static final ScenePos GUILLOTINE_EXIT = new ScenePos(-2.2f, 1.9f, -2.4f);
    /** Duration of the guillotine flip, in ticks. */
    public static final float GUILLOTINE_FLIP_TICKS = 10f;

    public static final float RIGHT = 90f, LEFT = -90f;

    /**
     * Camera target for the opening shot; the combo step returns to it before landing.
     */
    private static final ScenePos OVERVIEW = new ScenePos(0f, 2.6f, 0f);

    private TricksScene() {
    }

    public static Scene create() {
        // Callout anchor 0.2 above the drone, shared by most callouts so the labels sit at the
        // same height.
        Anchor onDrone = Anchor.on(DRONE, 0f, 0.2f, 0f);
        return SceneBuilder.scene(ID)
                .icon("minecraft:firework_rocket")
                .items("propwash:drone")
                .view(3.6f)
                .camera(OVERVIEW, 28f, 22f, 1f)
                .step("flip_roll", 170f, s -> {
                    // Lays out a 7 by 7 grass patch from -3 to 3 before anything else appears, so
                    // the actors spawn onto existing ground.
                    SceneKit.ground(s.at(0f), -3, -3, 3, 3, SceneKit.GRASS, SceneKit.GRASS, 0.8f, 10f);
                    // The pilot yaw comes from PILOT_POS and HOVER, so the pilot faces where the
                    // tricks are flown, not the pad.
                    s.at(14f).spawn(PILOT, new ActorSpec.Pilot("propwash:goggles_analog", "propwash:remote"),
                            PILOT_POS, SceneKit.pilotYaw(PILOT_POS, HOVER), Cue.Appear.POP, 10f);
                    s.at(18f).spawn(DRONE, new ActorSpec.Drone(BUILD, true, DRONE_SCALE),
                            PAD, 90f, Cue.Appear.POP, 10f);
                    // Arming and spin-up share tick 26, after the drone's 10-tick pop-in that
                    // began at 18 has finished.
                    s.at(26f).arm(DRONE, true);
                    s.at(26f).throttle(DRONE, 0.5f, 6f);
                    s.at(28f).move(DRONE, 22f, Ease.IN_OUT, HOVER);
                    s.at(30f).camera(HOVER.add(0.2f, -0.6f, -0.2f), 30f, 28f, 1.4f, 24f);
                    s.at(54f).callout("flip", onDrone, Cue.Side.RIGHT, 50f);
                    s.at(60f).throttle(DRONE, 0.3f, 2f);
                    // A flip turns the second angle by -360 over 12 ticks, running from tick 60 to
                    // 72, with the throttle cut to 0.3 during the trick.
                    s.at(60f).turn(DRONE, 90f, -360f, 0f, 12f, Ease.IN_OUT);
                    // At tick 72 the flip ends, and a zero-duration turn replaces -360 with the
                    // same attitude written as 0, so the next cue does not start from a wound-up
                    // angle.
                    s.at(72f).turn(DRONE, 90f, 0f, 0f, 0f);
                    s.at(72f).throttle(DRONE, 0.5f, 4f);
                    s.at(108f).callout("roll", onDrone, Cue.Side.RIGHT, 0f);
                    s.at(114f).throttle(DRONE, 0.3f, 2f);
                    // A roll uses the third angle instead, from 114 to 126, and is reset the same
                    // way at 126.
                    s.at(114f).turn(DRONE, 90f, 0f, 360f, 12f, Ease.IN_OUT);
                    s.at(126f).turn(DRONE, 90f, 0f, 0f, 0f);
                    s.at(126f).throttle(DRONE, 0.5f, 4f);
                })
                // a flick along an arc, ending turned around
                .step("juicy", 150f, s -> {
                    // The flick runs from HOVER to a point 2.2 across and 1.2 back; the move at
                    // tick 10 curves through two waypoints between them.
                    ScenePos from = HOVER, to = HOVER.add(2.2f, 0.1f, -1.2f);
                    // The drone first yaws toward the target heading and tilts -15 so it faces
                    // along the arc.
                    s.at(0f).turn(DRONE, SceneKit.heading(from, to), -15f, 0f, 10f);
                    s.at(0f).camera(new ScenePos(0.5f, 2.4f, 0f), 24f, 28f, 1.4f, 16f);
                    s.at(4f).callout("flick", onDrone, Cue.Side.RIGHT, 52f);
                    s.at(10f).move(DRONE, 40f, Ease.LINEAR, from.add(0.6f, 0.10f, -0.35f), from.add(1.4f, 0.20f, -0.8f), to);
                    float h = SceneKit.heading(from, to);
                    s.at(22f).throttle(DRONE, 0.7f, 2f);
                    // A half flip from 22 to 29 is followed by a half roll from 31 to 38 that
                    // starts while it is still inverted. A pitch of -180 plus a roll of 180 is the
                    // same attitude as heading h+180 level, which the snap at 38 writes directly.
                    s.at(22f).turn(DRONE, h, -180f, 0f, 7f, Ease.IN_OUT);
                    s.at(29f).throttle(DRONE, 0.3f, 2f);
                    s.at(31f).turn(DRONE, h, -180f, 180f, 7f, Ease.IN_OUT);
                    s.at(38f).turn(DRONE, h + 180f, 0f, 0f, 0f);
                    s.at(58f).callout("juicy", onDrone, Cue.Side.LEFT, 0f);
                    s.at(100f).move(DRONE, 36f, Ease.IN_OUT, HOVER);
                    // Move and turn start together, so the drone flies home to HOVER while yawing
                    // back to 90 over 20 of the 36 ticks.
                    s.at(100f).turn(DRONE, 90f, 0f, 0f, 20f);
                })
                // a half roll and back, then the rubik: half flip, roll, half flip
                .step("rewind_rubik", 190f, s -> {
                    s.at(0f).camera(HOVER.add(0.2f, -0.6f, -0.2f), 34f, 28f, 1.55f, 16f);
                    s.at(4f).callout("rewind", onDrone, Cue.Side.RIGHT, 56f);
                    // The rewind is a roll to 180 over 7 ticks, a pause from 19 to 24, then a roll
                    // back to 0 over 7 ticks.
                    s.at(12f).turn(DRONE, 90f, 0f, 180f, 7f, Ease.IN_OUT);
                    s.at(24f).turn(DRONE, 90f, 0f, 0f, 7f, Ease.IN_OUT);
                    s.at(70f).callout("rubik", onDrone, Cue.Side.RIGHT, 0f);
                    // The rubik's cue times are offsets from r. A half flip runs 80 to 87, a full
                    // roll with the second angle held at -180 runs 87 to 99, and a second half
                    // flip runs 99 to 106.
                    float r = 80f;
                    s.at(r).throttle(DRONE, 0.3f, 2f);
                    s.at(r).turn(DRONE, 90f, -180f, 0f, 7f, Ease.IN_OUT);
                    s.at(r + 7f).turn(DRONE, 90f, -180f, 360f, 12f, Ease.IN_OUT);
                    s.at(r + 7f + 12f).turn(DRONE, 90f, -360f, 360f, 7f, Ease.IN_OUT);
                    // r+14+12 is tick 106, where the last half flip ends; -360 and 360 are snapped
                    // to 0 as one attitude.
                    s.at(r + 14f + 12f).turn(DRONE, 90f, 0f, 0f, 0f);
                    s.at(r + 14f + 12f).throttle(DRONE, 0.5f, 4f);
                    // A short settle: the drone rises 0.15 and drops back to HOVER over 8 ticks.
                    s.at(r + 14f + 12f).move(DRONE, 8f, Ease.OUT, HOVER.add(0f, 0.15f, 0f), HOVER);
                })
                // power loop over a small wall, then a split-s
                .step("loops", 200f, s -> {
                    // a small stone-brick wall, dropped in column by column
                    for (int z = -1; z <= 1; z++) {
                        for (int y = 1; y <= 2; y++) {
                            // Start tick is 2 + (z+1)*3 + y, giving columns z=-1 at ticks 3 and 4,
                            // z=0 at 6 and 7, and z=1 at 9 and 10. Each column drops bottom block
                            // first, and the wall is 2 high along x=0.
                            s.at(2f + (z + 1) * 3f + y).drop(0, y, z, SceneKit.STONE_BRICKS, 8f);
                        }
                    }
                    s.at(0f).camera(new ScenePos(0.2f, 2.6f, 0f), 10f, 22f, 1.1f, 20f);
                    s.at(0f).move(DRONE, 24f, Ease.IN_OUT,
                            LOOP_START.add(0.4f, 0.5f, 0f), LOOP_START);
                    s.at(0f).turn(DRONE, 90f, 0f, 0f, 20f);
                    // This anchor is built inline with the same offset as onDrone.
                    s.at(26f).callout("power_loop", Anchor.on(DRONE, 0f, 0.2f, 0f), Cue.Side.ABOVE, 64f);
                    s.at(30f).throttle(DRONE, 0.9f, 4f);
                    // LINEAR so the speed follows the waypoint spacing
                    s.at(30f).move(DRONE, 40f, Ease.LINEAR,
                            new ScenePos(-1.2f, 2.2f, 0f), new ScenePos(-0.6f, 3.2f, 0f),
                            new ScenePos(0.5f, 3.9f, 0f), new ScenePos(1.5f, 3.3f, 0f),
                            new ScenePos(1.9f, 2.4f, 0f), new ScenePos(2.6f, 2.1f, 0f));
                    // The loop's full turn of the second angle, +360 from 36 to 66, sits inside
                    // the 30 to 70 path, so the drone starts pitching after it is already moving
                    // up.
                    s.at(36f).turn(DRONE, 90f, 360f, 0f, 30f, Ease.IN_OUT);
                    s.at(66f).turn(DRONE, 90f, 0f, 0f, 0f);
                    s.at(70f).throttle(DRONE, 0.5f, 4f);
                    s.at(96f).callout("split_s", onDrone, Cue.Side.LEFT, 0f);
                    // The drone climbs to the split-s entry and yaws to -90, facing back the way
                    // the loop came.
                    s.at(96f).move(DRONE, 20f, Ease.IN_OUT, new ScenePos(2.2f, 3.8f, 0f));
                    s.at(96f).turn(DRONE, -90f, 0f, 0f, 14f);
                    s.at(120f).move(DRONE, 30f, Ease.LINEAR,
                            new ScenePos(1.6f, 3.8f, 0f), new ScenePos(1.0f, 3.2f, 0f),
                            new ScenePos(1.3f, 2.5f, 0f), new ScenePos(2.2f, 2.3f, 0f));
                    s.at(120f).turn(DRONE, -90f, 0f, 180f, 7f, Ease.IN_OUT);   // half roll to inverted
                    // The pull-through runs 127 to 145 with roll held at 180. Heading -90, pitch
                    // -180 and roll 180 equal heading 90 level, which the snap at 152 sets.
                    s.at(127f).turn(DRONE, -90f, -180f, 180f, 18f, Ease.IN_OUT);   // pull through
                    s.at(152f).turn(DRONE, 90f, 0f, 0f, 0f);
                    s.at(170f).move(DRONE, 28f, Ease.IN_OUT, HOVER);
                })
                // inverted spins: roll to inverted, yaw in 120 degree steps, roll back
                .step("spins", 190f, s -> {
                    s.at(0f).move(DRONE, 20f, Ease.IN_OUT, HIGH);
                    s.at(0f).camera(new ScenePos(-0.4f, 2.8f, 0.4f), 30f, 24f, 1.2f, 20f);
                    s.at(18f).callout("inverted_spin", onDrone, Cue.Side.RIGHT, 62f);
                    s.at(24f).throttle(DRONE, 0.2f, 2f);
                    s.at(24f).turn(DRONE, 90f, 0f, 180f, 7f, Ease.IN_OUT);
                    for (int i = 1; i <= 3; i++) {
                        // Yaw steps of 120 per 5 ticks, while inverted from tick 31: i=1..3 gives
                        // 210, 330 and 450 at ticks 31, 36 and 41, ending at 46, where the roll
                        // back begins. 450 points the same way as 90.
                        s.at(31f + (i - 1) * 5f).turn(DRONE, 90f + 120f * i, 0f, 180f, 5f, Ease.LINEAR);
                    }
                    // The drone sinks 0.4 with an accelerating ease during the spins, while the
                    // throttle is at 0.2.
                    s.at(31f).move(DRONE, 15f, Ease.IN, HIGH.add(0f, -0.4f, 0f));
                    s.at(46f).turn(DRONE, 90f, 0f, 0f, 7f, Ease.IN_OUT);
                    s.at(53f).throttle(DRONE, 0.6f, 4f);
                    s.at(70f).move(DRONE, 16f, Ease.IN_OUT, HIGH.add(0f, 0.6f, 0f));
                    s.at(90f).callout("trippy", onDrone, Cue.Side.RIGHT, 0f);
                    s.at(96f).throttle(DRONE, 0.15f, 2f);
                    s.at(96f).turn(DRONE, 90f, 0f, 180f, 7f, Ease.IN_OUT);
                    for (int i = 1; i <= 6; i++) {
                        // The trippy spin does six 120 steps from tick 103, up to yaw 810, ending
                        // at 133 just as the roll back starts.
                        s.at(103f + (i - 1) * 5f).turn(DRONE, 90f + 120f * i, 0f, 180f, 5f, Ease.LINEAR);
                    }
                    s.at(103f).move(DRONE, 30f, Ease.IN, new ScenePos(-0.4f, 2.1f, 0.4f));
                    s.at(133f).turn(DRONE, 90f, 0f, 0f, 7f, Ease.IN_OUT);
                    s.at(140f).throttle(DRONE, 0.5f, 4f);
                    s.at(150f).move(DRONE, 30f, Ease.IN_OUT, HOVER);
                })
                // the guillotine: tip over at the top, dive, flip out towards the exit
                .step("new_school", 110f, s -> {
                    // One heading from the dive bottom to the exit is used for every guillotine
                    // turn, so tip-over, dive and flip-out all stay in the same vertical plane.
                    float exit = SceneKit.heading(GUILLOTINE_BOTTOM, GUILLOTINE_EXIT);
                    s.at(0f).camera(new ScenePos(-1.0f, 2.8f, -0.6f), 30f, 18f, 1.0f, 20f);
                    s.at(0f).move(DRONE, 24f, Ease.IN_OUT, GUILLOTINE_TOP);
                    s.at(0f).turn(DRONE, exit, 0f, 0f, 12f);
                    s.at(0f).throttle(DRONE, 0.6f, 4f);
                    s.at(4f).callout("guillotine", Anchor.on(DRONE, 0f, 0.2f, 0f), Cue.Side.RIGHT, 62f);
                    s.at(26f).throttle(DRONE, 0.1f, 2f);
                    // Tipping the second angle to -90 over 5 ticks points the nose down; the dive
                    // then starts at 31, right as the tip ends.
                    s.at(26f).turn(DRONE, exit, -90f, 0f, 5f, Ease.IN_OUT);
                    // Ease.IN makes the 16-tick fall to GUILLOTINE_BOTTOM speed up as it drops.
                    s.at(31f).move(DRONE, 16f, Ease.IN, GUILLOTINE_BOTTOM);
                    // The flip-out runs from -90 past to -360 over 10 ticks, matching
                    // GUILLOTINE_FLIP_TICKS. It ends at 57, where the snap sets the angle to 0.
                    s.at(47f).turn(DRONE, exit, -360f, 0f, 10f, Ease.IN_OUT);
                    s.at(47f).move(DRONE, 18f, Ease.OUT, new ScenePos(-2.0f, 1.7f, -1.5f), GUILLOTINE_EXIT);
                    // Full throttle at 52 lands in the second half of the flip as the drone pulls
                    // out toward the exit.
                    s.at(52f).throttle(DRONE, 0.9f, 2f);
                    s.at(57f).turn(DRONE, exit, 0f, 0f, 0f);
                    s.at(66f).callout("sbang", onDrone, Cue.Side.LEFT, 0f);
                    s.at(66f).throttle(DRONE, 0.5f, 4f);
                    s.at(86f).move(DRONE, 22f, Ease.IN_OUT, HOVER);
                    s.at(86f).turn(DRONE, 90f, 0f, 0f, 16f);
                })
                // flip and roll chained, then land and disarm
                .step("combo", 190f, s -> {
                    s.at(0f).camera(HOVER.add(0.2f, -0.6f, -0.2f), 30f, 28f, 1.4f, 16f);
                    s.at(4f).callout("chain", onDrone, Cue.Side.RIGHT, 60f);
                    // Added early in the listing, but it fires at tick 140, just before the
                    // landing at 150.
                    s.at(140f).camera(OVERVIEW, 28f, 22f, 1f, 30f);
                    s.at(10f).throttle(DRONE, 0.3f, 2f);
                    s.at(10f).turn(DRONE, 90f, -360f, 0f, 12f, Ease.IN_OUT);
                    // The flip-reset and the roll share tick 22, with the reset listed first, so
                    // the roll begins from zero right as the flip completes.
                    s.at(22f).turn(DRONE, 90f, 0f, 0f, 0f);
                    s.at(22f).turn(DRONE, 90f, 0f, 360f, 12f, Ease.IN_OUT);
                    s.at(34f).turn(DRONE, 90f, 0f, 0f, 0f);
                    s.at(34f).throttle(DRONE, 0.5f, 4f);
                    s.at(68f).callout("combo", onDrone, Cue.Side.RIGHT, 56f);
                    s.at(130f).keys("configure", 0f, KeyToken.mapping("key.propwash.configurator"));
                    s.at(132f).callout("tab", onDrone, Cue.Side.RIGHT, 0f);
                    // Landing: the drone descends to PAD over 30 ticks while the throttle eases to
                    // 0.2. The throttle is cut to 0 at 182, just after touchdown at 180, and the
                    // drone is disarmed at 184.
                    s.at(150f).move(DRONE, 30f, Ease.IN_OUT, PAD);
                    s.at(150f).throttle(DRONE, 0.2f, 20f);
                    s.at(182f).throttle(DRONE, 0f, 4f);
                    s.at(184f).arm(DRONE, false);
                })
                .build();
    }
}
