/*
 * Assembles the course-elements guide scene as five timed steps: slalom, flag, cube, fly and edit.
 * The public constants hold actor keys, element keys, positions, yaws and the flight path, and
 * both create() and the pole/flag/cube factories read them. Each step schedules cues with
 * s.at(tick), with ticks counted from the start of that step. In the fly step, passTime turns path
 * point indices into ticks, so element lighting and callouts move whenever PATH, FLY_START or
 * FLY_LENGTH change.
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

/// The slalom poles, the race flag and the dive cube.
///
/// The player first places the slalom with the course tool, then learns the flag and the
/// cube. A drone then flies past each element while a callout names what is passed, and
/// the last step shows edit mode.
public final class CourseElementsScene {

    public static final String ID = "course_elements";

    public static final String PILOT = "pilot";
    public static final String DRONE = "drone";
    public static final String FLAG = "flag";
    public static final String CUBE = "cube";
    /**
     * Actor keys for the three poles. The slalom loop runs over POLES.length and indexes POLE_POS
     * and POLE_SIDE with the same index, so all three arrays must have the same length.
     */
    public static final String[] POLES = {"pole1", "pole2", "pole3"};

    /// Gate element keys.
    public static final String POLE = "pole";
    /**
     * Element key passed to Gate.element. It is a separate constant from FLAG, which is the actor
     * key used by spawn and light, even though the two strings are equal.
     */
    public static final String FLAG_KEY = "flag";
    public static final String CUBE_KEY = "cube";

    /// Gate sides and cube exits.
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    /**
     * Shares the value 0 with LEFT. Both fill the same int argument of Gate.element, and cube()
     * passes this one.
     */
    public static final int EXIT_FRONT = 0;

    public static final DroneBuild BUILD = DroneBuild.RACER;
    public static final float DRONE_SCALE = 3.4f;

    /// Yaw every pole stands at.
    public static final float POLE_YAW = 90f;
    /**
     * Poles stand 2.5 apart along x, from 3 down to -2, at z 2. The middle pole anchors poleTop
     * and the pilot's turn in the edit step.
     */
    public static final ScenePos[] POLE_POS = {
            new ScenePos(3f, 1f, 2f), new ScenePos(0.5f, 1f, 2f), new ScenePos(-2f, 1f, 2f)};
    /// Side each pole is rotated to, alternating so the path weaves through them.
    public static final int[] POLE_SIDE = {LEFT, RIGHT, LEFT};

    public static final ScenePos FLAG_POS = new ScenePos(-4.2f, 1f, 1.4f);
    public static final float FLAG_YAW = 90f;
    public static final int FLAG_TURN = RIGHT;

    public static final ScenePos CUBE_POS = new ScenePos(2.75f, 1f, -1.75f);
    public static final float CUBE_YAW = 270f;
    /**
     * Passed as both of the last two Gate.element arguments in cube(). Poles and the flag pass 0
     * for these instead.
     */
    public static final float CUBE_OPENING = 2.5f;
    public static final int CUBE_EXIT = EXIT_FRONT;

    public static final ScenePos PILOT_POS = new ScenePos(0.5f, 1f, 5f);
    /**
     * The drone spawns on the ground at y 1. LAUNCH sits directly above it at 2.2, the height the
     * first PATH points keep, and the fly step moves the drone from here to LAUNCH between ticks 4
     * and 14.
     */
    public static final ScenePos START = new ScenePos(5.2f, 1f, 3.3f);
    public static final ScenePos LAUNCH = new ScenePos(5.2f, 2.2f, 3.3f);

    /// Single S flow past the poles, around the flag and down through the cube.
    public static final List<ScenePos> PATH = List.of(
            // Slalom.
            new ScenePos(4f, 2.2f, 3.3f), new ScenePos(3f, 2.2f, 3.3f), new ScenePos(1.75f, 2.2f, 2f),
            new ScenePos(0.5f, 2.2f, 0.7f), new ScenePos(-0.75f, 2.2f, 2f),
            // Around the flag.
            new ScenePos(-2f, 2.2f, 3.3f), new ScenePos(-3.2f, 2.2f, 3.2f),
            new ScenePos(-4.2f, 2.2f, 3f), new ScenePos(-5.3f, 2.2f, 2.5f),
            new ScenePos(-5.8f, 2.2f, 1.4f), new ScenePos(-5.3f, 2.2f, 0.3f),
            new ScenePos(-4.2f, 2.2f, -0.2f), new ScenePos(-2.6f, 2.6f, -0.6f),
            // Climb over the cube, dive through it and exit.
            new ScenePos(-0.6f, 3.8f, -1.3f), new ScenePos(1.4f, 5f, -1.75f),
            new ScenePos(2.75f, 5.3f, -1.75f), new ScenePos(2.75f, 3.6f, -1.75f),
            new ScenePos(2.9f, 2.2f, -1.75f), new ScenePos(3.8f, 2f, -1.75f),
            new ScenePos(5f, 2f, -1.75f));
    /**
     * Matches the end of the 10-tick launch move that starts at tick 4. FLY_START plus FLY_LENGTH
     * gives 234, which leaves 20 ticks of the 254-tick fly step after the path ends.
     */
    public static final float FLY_START = 14f;
    public static final float FLY_LENGTH = 220f;

    /// The over-head shot the slalom step plays from.
    private static final ScenePos OVERVIEW = new ScenePos(0f, 2.4f, 0.6f);

    /**
     * Only static members are used, so no instance is ever created.
     */
    private CourseElementsScene() {
    }

    /**
     * The side argument decides which way the pole is set. The slalom passes POLE_SIDE[i] so the
     * sides alternate left, right, left.
     */
    public static ActorSpec.Gate pole(int side) {
        return ActorSpec.Gate.element(POLE, side, 0f, 0f);
    }

    public static ActorSpec.Gate flag() {
        return ActorSpec.Gate.element(FLAG_KEY, FLAG_TURN, 0f, 0f);
    }

    public static ActorSpec.Gate cube() {
        return ActorSpec.Gate.element(CUBE_KEY, CUBE_EXIT, CUBE_OPENING, CUBE_OPENING);
    }

    /// The tick (1/20 s) at which the fly-by drone reaches path point [point].
    private static float passTime(int point) {
        // Splits FLY_LENGTH evenly over the 20 PATH points, and the +1 makes point 0 arrive one
        // segment after FLY_START because the flight begins at LAUNCH, which is not in PATH. For
        // example, point 5 gives 14 + 220 * 6 / 20 = 80, and point 19 gives 234.
        return FLY_START + FLY_LENGTH * (point + 1) / PATH.size();
    }

    // @formatter:off
    public static Scene create() {
        // Anchor for key hints, floating 2.2 above the pilot. It is used by the place, link and
        // edit prompts.
        final Anchor overHead = Anchor.on(PILOT, 0, 2.2f, 0);
        final Anchor onDrone = Anchor.on(DRONE, 0, 0.16f, 0);
        // Point 3.4 above the middle pole. Both the slalom and edit callouts point here.
        final ScenePos poleTop = POLE_POS[1].add(0, 3.4f, 0);
        final ScenePos flagTop = FLAG_POS.add(0, 4.4f, 0);
        final ScenePos cubeTop = CUBE_POS.add(0, 3.4f, 0);

        return SceneBuilder.scene(ID)
                .icon("propwash:slalom_pole")
                .items("propwash:race_flag", "propwash:dive_cube", "propwash:gate_pole")
                .view(5.6f)
                .camera(OVERVIEW, 20, 40, 1.0f)

                /// Step 1 — the slalom: the poles are placed one after another and linked.
                .step("slalom", 150, s -> {
                    // Grass from x -6 to 6 and z -5 to 5. This covers the whole flight path, which
                    // ranges from x -5.8 to 5.2 and z -1.75 to 3.3.
                    SceneKit.ground(s.at(0), -6, -5, 6, 5, SceneKit.GRASS, SceneKit.GRASS, 0.6f, 10);

                    s.at(16).spawn(PILOT, new ActorSpec.Pilot("", "propwash:slalom_pole"),
                            PILOT_POS, SceneKit.pilotYaw(PILOT_POS, POLE_POS[0]), Cue.Appear.POP, 10);

                    /// The pilot turns to each pole slot just before the pole appears there.
                    for (int i = 0; i < POLES.length; i++) {
                        // Poles appear at ticks 28, 44 and 60. Each turn starts 8 ticks earlier
                        // with a length of 8, so the pilot is facing the slot when its pole pops
                        // in.
                        final float t = 28 + i * 16f;
                        s.at(t - 8).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, POLE_POS[i]), 0, 0, 8);
                        s.at(t).spawn(POLES[i], pole(POLE_SIDE[i]), POLE_POS[i], POLE_YAW, Cue.Appear.POP, 10);
                    }

                    // The place hint lasts from 24 to 84 and covers all three pole spawns. The
                    // course tool is equipped at 84, just before the link hint at 88.
                    s.at(24).keysAt("place", overHead, 60, KeyToken.use());
                    s.at(84).equip(PILOT, Cue.Slot.HAND, "propwash:course_tool");
                    s.at(88).keysAt("link", overHead, 56, KeyToken.use());

                    // Shown at 90, after the last pole, spawned at 60 with a 10-tick pop, has
                    // settled.
                    s.at(90).callout("slalom", Anchor.at(poleTop), Cue.Side.ABOVE, 0);
                })

                /// Step 2 — the flag.
                .step("flag", 130, s -> {
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "propwash:race_flag");
                    s.at(0).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, FLAG_POS), 0, 0, 10);
                    s.at(0).camera(new ScenePos(-4f, 2.6f, 1.4f), 32, 38, 1.35f, 24);

                    // The flag pops at 12, once the 10-tick turn toward it that started at 0 has
                    // finished.
                    s.at(12).spawn(FLAG, flag(), FLAG_POS, FLAG_YAW, Cue.Appear.POP, 10);
                    s.at(18).callout("flag", Anchor.at(flagTop), Cue.Side.RIGHT, 0);
                    // Sneak plus the gate_rotate mapping changes the flag's turn side. The cube
                    // step reuses the same combination for its exit.
                    s.at(56).keys("turn", 60, KeyToken.sneak(), KeyToken.mapping("key.propwash.gate_rotate"));
                })

                /// Step 3 — the cube.
                .step("cube", 130, s -> {
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "propwash:dive_cube");
                    s.at(0).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, CUBE_POS), 0, 0, 10);
                    s.at(0).camera(new ScenePos(2.6f, 2.8f, -1.0f), -28, 34, 1.2f, 24);

                    s.at(12).spawn(CUBE, cube(), CUBE_POS, CUBE_YAW, Cue.Appear.POP, 10);
                    s.at(18).callout("cube", Anchor.at(cubeTop), Cue.Side.LEFT, 0);
                    s.at(56).keys("exit", 60, KeyToken.sneak(), KeyToken.mapping("key.propwash.gate_rotate"));
                })

                /// Step 4 — the drone flies the S-path, and each element lights while it is passed.
                .step("fly", 254, s -> {
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "propwash:remote");
                    s.at(0).equip(PILOT, Cue.Slot.HEAD, "propwash:goggles_analog");
                    s.at(0).camera(OVERVIEW, 20, 44, 1.0f, 20);
                    s.at(0).spawn(DRONE, new ActorSpec.Drone(BUILD, true, DRONE_SCALE),
                            START, 270f, Cue.Appear.POP, 8);

                    s.at(4).arm(DRONE, true);
                    s.at(4).throttle(DRONE, 0.6f, 10);
                    s.at(4).move(DRONE, 10, Ease.IN_OUT, LAUNCH);
                    // The light and callout ticks below come from passTime, which assumes an even
                    // split of FLY_LENGTH over the PATH points. Changing FLY_START, FLY_LENGTH or
                    // PATH here shifts all of them.
                    SceneKit.fly(s, DRONE, LAUNCH, PATH, Ease.LINEAR, FLY_START, FLY_LENGTH, PATH.size() * 4, 26);

                    // Poles light in turn as the drone weaves past them.
                    s.at(FLY_START).light(POLES[0], true);
                    // Lighting hands over from pole to pole at passTime(1) = 36, passTime(3) = 58
                    // and passTime(5) = 80, which are the path points beside each pole.
                    s.at(passTime(1)).light(POLES[0], false);
                    s.at(passTime(1)).light(POLES[1], true);
                    s.at(passTime(3)).light(POLES[1], false);
                    s.at(passTime(3)).light(POLES[2], true);
                    s.at(passTime(5)).light(POLES[2], false);

                    // The flag stays lit from tick 80 to passTime(11) = 146, which covers the
                    // eight points that loop around it.
                    s.at(passTime(5)).light(FLAG, true);
                    s.at(passTime(11)).light(FLAG, false);
                    s.at(passTime(11)).light(CUBE, true);
                    // The cube goes dark halfway between passTime(18) = 223 and passTime(19) =
                    // 234, that is at 228.5, while the drone leaves along the exit points.
                    s.at((passTime(18) + passTime(19)) * 0.5f).light(CUBE, false);

                    // Starts at 18 and runs for 80 - 14 - 4 = 62 ticks, so it ends at 80, exactly
                    // when the flag lights.
                    s.at(18).callout("sides", onDrone, Cue.Side.RIGHT,
                            passTime(5) - FLY_START - 4);
                    // Runs from passTime(6) = 91 for 146 - 91 = 55 ticks, ending when the cube
                    // lights.
                    s.at(passTime(6)).callout("around", onDrone, Cue.Side.RIGHT,
                            passTime(11) - passTime(6));
                    // Runs from passTime(12) = 157 for 223 - 157 = 66 ticks, through the climb and
                    // the dive.
                    s.at(passTime(12)).callout("dive", onDrone, Cue.Side.LEFT,
                            passTime(18) - passTime(12));
                })

                /// Step 5 — edit mode.
                .step("edit", 110, s -> {
                    s.at(0).despawn(DRONE, 10);
                    s.at(0).equip(PILOT, Cue.Slot.HEAD, "");
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "propwash:course_tool");
                    s.at(0).camera(OVERVIEW, 20, 40, 1.0f, 20);

                    // Faces the middle pole, which is where the edit callout at poleTop points.
                    s.at(4).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, POLE_POS[1]), 0, 0, 10);
                    s.at(10).keysAt("edit", overHead, 80, KeyToken.sneak(), KeyToken.use());
                    s.at(16).callout("edit", Anchor.at(poleTop), Cue.Side.ABOVE, 0);
                })

                .build();
    }
// @formatter:on
}
