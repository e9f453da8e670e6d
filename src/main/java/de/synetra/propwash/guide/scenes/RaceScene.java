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
 * Guide scene for racing: placing gates, linking them into a course, flying a lap, stacking
 * gates and mounting them on a wall and a ceiling.
 */
public final class RaceScene {

    public static final String ID = "race";

    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";

    public static final String[] GATES = {"gate1", "gate2", "gate3"};
    /** Drone build flown in the scene. */
    public static final DroneBuild BUILD = DroneBuild.RACER;

    // ---- gates ----

    /** Gate spacing along x. */
    public static final float GATE_SPACING = 4f;
    /**
     * Shared by the gate positions and the gate waypoints, so the drone crosses each gate in its
     * own plane.
     */
    public static final float COURSE_Z = -0.5f;
    /** Gate positions, one per gate, along the course line. */
    public static final ScenePos[] GATE_POS = {
            new ScenePos(-3.5f, 1f, COURSE_Z),
            new ScenePos(0.5f, 1f, COURSE_Z),
            new ScenePos(4.5f, 1f, COURSE_Z)
    };
    /** Gate facing; all three face the same way. */
    public static final float[] GATE_YAW = {270, 270, 270};
    /**
     * Parallel to GATES, like the other per-gate arrays. Every one must hold exactly three
     * entries, because the loops index them 0 to 2.
     */
    public static final String[] GATE_SIZE = {"small", "medium", "small"};
    /** Item the pilot holds while placing each gate. */
    public static final String[] GATE_ITEM = {
            "propwash:gate_small", "propwash:gate_medium", "propwash:gate_small"};
    /** Gate height and width per gate. */
    public static final float[] GATE_HEIGHT = {3f, 4f, 3f};
    public static final float[] GATE_WIDTH = {3f, 4f, 3f};

    // ---- pilot and launch ----

    public static final ScenePos PILOT_POS = new ScenePos(0.5f, 1f, 4.4f);
    /** Where the drone is spawned. */
    public static final ScenePos START = new ScenePos(-4.4f, 1f, 3f);
    /** Climb-out point where the {@link #LAP} flight starts. */
    public static final ScenePos LAUNCH = new ScenePos(-4.4f, 2.4f, 2.4f);

    // ---- the lap ----

    /** 14 waypoints: through the three gates, back around, and through gate1 again. */
    public static final List<ScenePos> LAP = List.of(
            new ScenePos(-5.2f, 2.5f, 0.8f), //  1  approach
            new ScenePos(-3.5f, 2.5f, COURSE_Z), //  2  GATE 1
            new ScenePos(-1.5f, 2.8f, -0.55f), //  3  between gate1 and gate2
            new ScenePos(0.5f, 3f, COURSE_Z), //  4  GATE 2
            new ScenePos(2.5f, 2.8f, -0.45f), //  5  between gate2 and gate3
            new ScenePos(4.5f, 2.5f, COURSE_Z), //  6  GATE 3
            new ScenePos(5.7f, 2.5f, 1.0f), //  7  turn back
            new ScenePos(4.6f, 2.4f, 2.8f), //  8  return leg
            new ScenePos(2.0f, 2.4f, 3.3f), //  9  return leg
            new ScenePos(-1.5f, 2.4f, 3.3f), // 10  return leg
            new ScenePos(-4.3f, 2.4f, 2.6f), // 11  return leg
            new ScenePos(-5.2f, 2.5f, 0.8f), // 12  approach again
            new ScenePos(-3.5f, 2.6f, COURSE_Z), // 13  GATE 1, second pass
            new ScenePos(-2f, 2.6f, COURSE_Z) // 14  exit
    );
    /** Number of lap legs flown when the drone passes gate1, gate2, gate3 and gate1 again.
     *  Shared by the gate lights and the callouts.
     */
    public static final int[] PASS_INDEX = {2, 4, 6, 13};
    /**
     * Matches the 16-tick climb to LAUNCH at the start of the fly step, so the lap begins as the
     * drone arrives there.
     */
    public static final float LAP_START = 16f;
    /** Length of one lap leg. */
    public static final float SEGMENT = 14f;
    public static final float DRONE_SCALE = 3.4f;

    /** Time in the fly step at which the drone makes the given gate pass. */
    public static float passTime(int pass) {
        // pass must be 0 to 3. Example: pass 0 gives 16 + 14 × 2 = 44, and pass 3 gives 16 + 14 ×
        // 13 = 198. This holds only while each leg takes exactly SEGMENT ticks, as lapLength
        // assumes.
        return LAP_START + SEGMENT * PASS_INDEX[pass];
    }

    // ---- stacking ----

    /** Offset below a gate's top used for callout anchors. */
    private static final float BEAM_HALF = 0.25f;

    /**
     * Callout anchor just below the top of a gate.
     */
    private static ScenePos gateTop(int i) {
        // Example for gate2: 1 + 4 - 0.25 gives an anchor at (0.5, 4.75, -0.5).
        return GATE_POS[i].add(0, GATE_HEIGHT[i] - BEAM_HALF, 0);
    }

    /** Gates stacked on top of gate2. */
    public static final String[] LADDER = {"ladder2", "ladder3"};
    public static final String DOUBLE = "double2";
    /**
     * Must equal the height of a "small" gate, the same 3 as GATE_HEIGHT for gate1 and gate3.
     */
    public static final float SMALL_HEIGHT = 3f;
    /**
     * A stacked gate starts this far below the top of the gate beneath it, so the two top and
     * bottom bars overlap.
     */
    public static final float SHARED_BAR = 0.5f;

    /** Each stacked gate sits on the one below, sharing its top bar. */
    public static final ScenePos[] LADDER_POS = {
            GATE_POS[1].add(0, GATE_HEIGHT[1] - SHARED_BAR, 0),
            GATE_POS[1].add(0, GATE_HEIGHT[1] - SHARED_BAR + SMALL_HEIGHT - SHARED_BAR, 0)
    };
    public static final float[] LADDER_YAW = {90f, 270f};
    /** Gate stacked on top of gate3. */
    public static final ScenePos DOUBLE_POS =
            GATE_POS[2].add(0, GATE_HEIGHT[2] - SHARED_BAR, 0);
    public static final float DOUBLE_YAW = 270f;

    /** Spawn times of the two ladder gates and the double in the stack step. */
    public static final float[] STACK_TIME = {28f, 58f, 96f};

    /**
     * Callout anchor near the top of the upper ladder gate.
     */
    public static ScenePos ladderTop() {
        // Example: LADDER_POS[1] sits at y = 1 + 4 - 0.5 + 3 - 0.5 = 7, so this anchor is at y =
        // 9.75.
        return LADDER_POS[1].add(0, SMALL_HEIGHT - BEAM_HALF, 0);
    }

    private static void box(SceneBuilder.StepBuilder s, int gate, float length) {
        ScenePos p = GATE_POS[gate];
        // Gates at 90 or 270 degrees spread their width along z and are 0.6 deep along x. Other
        // yaws spread the width along x.
        boolean alongZ = GATE_YAW[gate] == 90f || GATE_YAW[gate] == 270f;
        float half = GATE_WIDTH[gate] / 2f;
        float sx = alongZ ? 0.3f : half;
        float sz = alongZ ? half : 0.3f;
        // Example for gate1: half = 1.5, so the box spans (-3.8, 1, -2) to (-3.2, 4, 1).
        s.highlight(p.add(-sx, 0, -sz), p.add(sx, GATE_HEIGHT[gate], sz), length);
    }

    // ---- wall and ceiling mounting ----

    /** Wall built in the mount step. */
    public static final int WALL_Z = -4, WALL_X0 = -5, WALL_X1 = 4, WALL_TOP = 6;
    /** Ceiling the hanging gate is fitted to. */
    public static final int CEILING_X0 = 1, CEILING_X1 = 4, CEILING_Z1 = -1;
    public static final String SIDE_GATE = "side_gate";
    public static final String DIVE_GATE = "dive_gate";
    public static final String HANGING_GATE = "hanging_gate";
    public static final String DIVER = "diver";

    /** Point on the wall the pilot turns to when mounting gates there. */
    public static final ScenePos WALL_POINT = new ScenePos(-2.5f, 3.5f, -3f);
    public static final ScenePos SIDE_POS = new ScenePos(-2.5f, 1.5f, -1f);
    /** Wall-mounted gate the diver flies through. */
    public static final ScenePos DIVE_POS = new ScenePos(-2.5f, 4.5f, -3f);
    public static final float WALL_YAW = 0f;
    /** Ceiling point the pilot turns to; the hanging gate sits below it. */
    public static final ScenePos HANG_POINT = new ScenePos(2.5f, 6f, -1.5f);
    public static final ScenePos HANGING_POS = new ScenePos(2.5f, 2f, -1.5f);
    public static final float HANGING_YAW = 0f;

    /** Start and path of the dive through the dive gate. */
    public static final ScenePos DIVE_START = new ScenePos(-2.5f, 8.2f, 1.4f);
    public static final List<ScenePos> DIVE_PATH = List.of(
            new ScenePos(-2.5f, 7.4f, 0f),
            new ScenePos(-2.5f, 6f, -0.9f),
            new ScenePos(-2.5f, 4.5f, -1f),
            new ScenePos(-2.5f, 3f, -0.7f),
            new ScenePos(-2.5f, 2.2f, 0.6f),
            new ScenePos(-2.5f, 2.2f, 2.4f));
    /** Start time and length of the dive in the mount step. */
    public static final float DIVE_START_TIME = 150f;
    public static final float DIVE_LENGTH = 50f;

    // ---- camera ----

    private static final ScenePos OVERVIEW = new ScenePos(0.5f, 2.2f, 0.4f);
    private static final ScenePos WALL_VIEW = new ScenePos(-0.3f, 3.6f, -1.2f);
    private static final ScenePos LAP_VIEW = new ScenePos(0.5f, 2.7f, -0.5f);

    private RaceScene() {
    }

    public static Scene create() {
        // Shared by the callouts that follow the drone in the start, fly and lap steps.
        Anchor puppeteer = Anchor.on(DRONE, 0, 0.16f, 0);
        Anchor pilotEye = Anchor.on(PILOT, 0, 2.2f, 0);

        // Each lap leg gets SEGMENT ticks, so 14 waypoints × 14 = 196 ticks, and the fly step runs
        // 16 + 196 + 16 = 228. Adding or removing waypoints changes this length, and PASS_INDEX
        // must be moved to match.
        float lapLength = SEGMENT * LAP.size();
        return SceneBuilder.scene(ID)
                .icon("propwash:gate_small")
                .items("propwash:gate_medium", "propwash:gate_large", "propwash:course_tool")
                .view(5.3f)
                .camera(OVERVIEW, 24f, 46f, 1f)

                // ================= 1. PLACE — the gates go in one by one =================
                .step("place", 140f, s -> {
                    SceneKit.ground(s.at(0), -5, -5, 5, 4, SceneKit.GRASS, SceneKit.GRASS, 0.6f, 10f);

                    s.at(18).spawn(PILOT, new ActorSpec.Pilot("", "propwash:gate_small"),
                            PILOT_POS, SceneKit.pilotYaw(PILOT_POS, GATE_POS[0]),
                            Cue.Appear.POP, 10);
                    for (int i = 0; i < 3; i++) {
                        // Gates spawn at 30, 52 and 74. The pilot turns and swaps items 8 ticks
                        // earlier, so he faces each gate while holding its item.
                        float t = 30 + i * 22f;
                        s.at(t - 8).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, GATE_POS[i]), 0, 0, 8);
                        s.at(t - 8).equip(PILOT, Cue.Slot.HAND, GATE_ITEM[i]);
                        s.at(t).spawn(GATES[i], new ActorSpec.Gate(GATE_SIZE[i]),
                                GATE_POS[i], GATE_YAW[i], Cue.Appear.POP, 10);
                    }
                    // 24 + 76 = 100, which covers all three placements.
                    s.at(24).keysAt("place", pilotEye, 76f, KeyToken.use());

                    // Lasts until 90, just before the "sizes" callout at 92.
                    s.at(34).callout("place", Anchor.at(gateTop(0)), Cue.Side.LEFT, 56);
                    s.at(92).callout("sizes", Anchor.at(gateTop(1)), Cue.Side.ABOVE, 0);
                })

                // ================= 2. COURSE — the gates are linked in order =================
                .step("course", 150f, s -> {
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "propwash:course_tool");
                    s.at(6).keysAt("link", pilotEye, 0, KeyToken.use());
                    // one beat per gate: turn to it, highlight it, name it
                    for (int i = 0; i < 3; i++) {
                        // Beats start at 10, 46 and 82. Each highlight runs from t + 10 for 26
                        // ticks, ending exactly when the next beat begins.
                        float t = 10 + i * 36f;
                        s.at(t).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, GATE_POS[i]), 0, 0, 10);
                        box(s.at(t + 10), i, 26);
                        s.at(t + 12).callout(GATES[i], Anchor.at(gateTop(i)),
                                i == 2 ? Cue.Side.RIGHT : Cue.Side.ABOVE, 0);
                    }
                })

                // ================= 3. START — the drone is armed =================
                .step("start", 120f, s -> {
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "propwash:remote");
                    s.at(0).equip(PILOT, Cue.Slot.HEAD, "propwash:goggles_analog");
                    s.at(0).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, START), 0, 0, 12);
                    s.at(4).spawn(DRONE, new ActorSpec.Drone(BUILD, true, DRONE_SCALE),
                            START, 0, Cue.Appear.POP, 10);
                    s.at(0).camera(new ScenePos(-3.6f, 1.9f, 1.4f), 30f, 30f, 1.7f, 24);

                    // the first gate pulses while waiting for the start
                    for (int k = 0; k < 6; k++) {
                        // The light is on at 24 + 10k and off at 29 + 10k. The last pulse ends at
                        // 79.
                        s.at(24 + k * 10).light(GATES[0], true);
                        s.at(29 + k * 10).light(GATES[0], false);
                    }
                    s.at(22).callout("pulse", Anchor.at(gateTop(0)), Cue.Side.ABOVE, 0);

                    s.at(50).keys("arm", 50f, KeyToken.mapping("key.propwash.drone_arm"));
                    s.at(54).callout("ready", puppeteer, Cue.Side.RIGHT, 0);

                    s.at(80).arm(DRONE, true);
                    s.at(80).throttle(DRONE, 0.15f, 10f);
                    // Left on at the end of the step, so the first pass in the fly step is what
                    // turns it off.
                    s.at(84).light(GATES[0], true);
                })

                // ================= 4. FLY — the lap =================
                .step("fly", LAP_START + lapLength + 16f, s -> {
                    s.at(0).camera(LAP_VIEW, -32f, 24f, 1.6f, 40);
                    s.at(0).throttle(DRONE, 0.7f, 12f);
                    s.at(0).move(DRONE, 16, Ease.IN_OUT, LAUNCH);
                    SceneKit.fly(s, DRONE, LAUNCH, LAP, Ease.LINEAR,
                            LAP_START, lapLength, LAP.size() * 3, 22f);

                    // the light moves on to the next gate as the drone passes each one
                    s.at(passTime(0)).light(GATES[0], false);
                    s.at(passTime(0)).light(GATES[1], true);
                    s.at(passTime(1)).light(GATES[1], false);
                    s.at(passTime(1)).light(GATES[2], true);
                    s.at(passTime(2)).light(GATES[2], false);
                    s.at(passTime(2)).light(GATES[0], true);
                    s.at(passTime(3)).light(GATES[0], false);
                    s.at(passTime(3)).light(GATES[1], true);

                    // Shown for 42 ticks, from 4 to 46, which is when the "green" and "white"
                    // callouts appear.
                    s.at(4).callout("clock", Anchor.at(gateTop(0)), Cue.Side.ABOVE, passTime(0) - 2);
                    s.at(passTime(0) + 2).callout("green", Anchor.at(gateTop(1)), Cue.Side.LEFT, 42);
                    s.at(passTime(0) + 2).callout("white", Anchor.at(gateTop(2)), Cue.Side.RIGHT, 42);
                    // passTime(1) + 4 = 76.
                    s.at(passTime(1) + 4).callout("next", puppeteer, Cue.Side.RIGHT, 50);
                })

                // ================= 5. LAP — the drone settles after the lap =================
                .step("lap", 120f, s -> {
                    // The settle point is 0.8 behind the exit waypoint, at (-2, 2.7, -1.3).
                    ScenePos end = LAP.getLast();
                    s.at(0).move(DRONE, 30, Ease.OUT, end.add(0, 0.1f, -0.8f));
                    s.at(0).turn(DRONE, 0, 0, 0, 20f);
                    s.at(0).throttle(DRONE, 0.45f, 20f);
                    s.at(0).camera(new ScenePos(-2.4f, 2.4f, -0.4f), 30, 32, 1.6f, 30);
                    s.at(4).callout("lap", puppeteer, Cue.Side.RIGHT, 0);
                    s.at(40).keys("reset", 0, KeyToken.mapping("key.propwash.reset"));
                })

                // ================= 6. STACK — gates are stacked on the course gates =================
                .step("stack", 180f, s -> {
                    s.at(0).despawn(DRONE, 10f);
                    s.at(0).equip(PILOT, Cue.Slot.HEAD, "");
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "propwash:gate_small");
                    s.at(0).camera(new ScenePos(1.5f, 4.6f, 0.4f), 24f, 18f, 0.85f, 30);
                    s.at(4).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, GATE_POS[1]), 0, 0, 10);
                    s.at(8).keysAt("stack", pilotEye, 110, KeyToken.use());

                    // the ladder on top of gate2
                    for (int i = 0; i < LADDER.length; i++) {
                        s.at(STACK_TIME[i]).spawn(LADDER[i], new ActorSpec.Gate("small"),
                                LADDER_POS[i], LADDER_YAW[i], Cue.Appear.DROP, 10);
                    }
                    // Shown 12 ticks after the second ladder gate, at 70.
                    s.at(STACK_TIME[1] + 12).callout("ladder", Anchor.at(ladderTop()),
                            Cue.Side.LEFT, 0);

                    // the double on top of gate3
                    s.at(STACK_TIME[2] - 12).turn(
                            PILOT, SceneKit.pilotYaw(PILOT_POS, GATE_POS[2]), 0, 0, 10);
                    s.at(STACK_TIME[2]).spawn(DOUBLE, new ActorSpec.Gate("small"),
                            DOUBLE_POS, DOUBLE_YAW, Cue.Appear.DROP, 10);
                    // Uses the same formula as ladderTop, since the double is a small gate: 3.5 +
                    // 3 - 0.25 = 6.25.
                    s.at(STACK_TIME[2] + 12).callout("double", Anchor.at(
                            DOUBLE_POS.add(0, SMALL_HEIGHT - BEAM_HALF, 0)), Cue.Side.RIGHT, 0);
                })

                // ================= 7. MOUNT — gates on the wall and the ceiling =================
                .step("mount", 230f, s -> {
                    // clear the course and the stacked gates
                    for (int i = 0; i < 3; i++) s.at(0).despawn(GATES[i], 10);
                    for (String ladder : LADDER) s.at(0).despawn(ladder, 10);
                    s.at(0).despawn(DOUBLE, 10);

                    s.at(0).camera(WALL_VIEW, 18f, 22f, 0.95f, 30);

                    // the wall rises layer by layer, then the ceiling goes on
                    for (int y = 1; y <= 6; y++) {
                        // Six wall layers go up at 4, 7, …, 19, each 3 ticks apart. The ceiling
                        // follows at 24 at the top height of 6.
                        s.at(4f + (y - 1) * 3f).floor(-5, -4, 4, -4, y,
                                SceneKit.STONE_BRICKS, 0.3f, 8);
                    }
                    s.at(24).floor(1, -3, 4, -1, 6, SceneKit.STONE_BRICKS, 0.4f, 8);

                    // the side gate on the wall
                    s.at(30).equip(PILOT, Cue.Slot.HAND, "propwash:gate_medium");
                    s.at(30).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, WALL_POINT),
                            0, 0, 10);
                    s.at(34).keysAt("wall", pilotEye, 30, KeyToken.use());
                    s.at(44).spawn(SIDE_GATE, new ActorSpec.Gate(
                            "medium", "wall_side", false), SIDE_POS, WALL_YAW, Cue.Appear.POP, 10);
                    s.at(48).callout("side", Anchor.at(SIDE_POS.add(0, 3.75f, 1.6f)),
                        Cue.Side.ABOVE, 22);

                    s.at(62).keys("mount", 36, KeyToken.sneak(), KeyToken.mapping("key.propwash.gate_rotate"));
                    // The side gate is removed 2 ticks before the dive gate pops in at 74, so the
                    // swap reads as one gate being rotated.
                    s.at(72).despawn(SIDE_GATE, 6);

                    // the same gate rotated into the dive orientation
                    s.at(74).spawn(DIVE_GATE, new ActorSpec.Gate(
                            "medium", "wall_dive", false), DIVE_POS, WALL_YAW, Cue.Appear.POP, 10);
                    s.at(78).callout("dive", Anchor.at(DIVE_POS.add(0, 0.25f, 3.6f)),
                            Cue.Side.RIGHT, 30);

                    s.at(100).keys("rotate", 30, KeyToken.mapping("key.propwash.gate_rotate"));
                    s.at(102).callout("flip", Anchor.at(DIVE_POS.add(0, 0.25f, 3.6f)),
                            Cue.Side.RIGHT, 26);

                    // the hanging gate under the ceiling
                    s.at(112).equip(PILOT, Cue.Slot.HAND, "propwash:gate_small");
                    s.at(112).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, HANG_POINT), 0, 0, 10);
                    s.at(116).keysAt("ceiling", pilotEye, 26, KeyToken.use());
                    s.at(124).spawn(HANGING_GATE, new ActorSpec.Gate(
                            "small", "hanging", false), HANGING_POS, HANGING_YAW, Cue.Appear.POP, 10);
                    s.at(128).callout("hanging", Anchor.at(HANGING_POS.add(0, 2.75f, 0)),
                            Cue.Side.RIGHT, 30);

                    // a second drone dives through the dive gate
                    s.at(140).equip(PILOT, Cue.Slot.HAND, "propwash:remote");
                    // Spawned 10 ticks before DIVE_START_TIME and armed at 146, so it is already
                    // powered when the path starts at 150.
                    s.at(140).spawn(DIVER, new ActorSpec.Drone(
                            BUILD, true, DRONE_SCALE), DIVE_START, 0, Cue.Appear.POP, 8);
                    s.at(144).keys("flight_mode", 28,
                            KeyToken.mapping("key.propwash.drone_flight_mode"));
                    s.at(146).arm(DIVER, true);
                    s.at(146).throttle(DIVER, 0.4f, 4);
                    s.at(146).light(DIVE_GATE, true);
                    // The dive runs from 150 to 200, which fits inside the 230-tick step.
                    SceneKit.fly(s, DIVER, DIVE_START, DIVE_PATH, Ease.IN_OUT,
                            DIVE_START_TIME, DIVE_LENGTH, DIVE_PATH.size() * 3, 40);
                    // Uses the same 0.16 offset as the puppeteer anchor on the first drone.
                    s.at(152).callout("diving", Anchor.on(DIVER, 0, 0.16f, 0),
                            Cue.Side.RIGHT, 0);
                    // The dive gate stays lit from 146 until 177.5, partway through the dive.
                    s.at(177.5f).light(DIVE_GATE, false);
                })

                .build();
    }
}
