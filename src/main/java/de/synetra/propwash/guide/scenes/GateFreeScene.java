/*
 * Builds the gate_free guide scene as five timed steps: editing a gate, angled poses, resized
 * gates, stepwise rotation, and a freeform gate set into a cave opening that a drone then flies
 * through. CAVE_ROWS describes the opening once and is read three ways. caveRegion turns it into
 * the FreeformRegion cell grid, opening decides which wall blocks caveWall leaves out, and
 * CAVE_POS centres the gate using the region's size. Static fields initialise top to bottom, so
 * CAVE_ROWS must stay above CAVE_REGION, and CAVE_REGION must stay above CAVE_POS.
 */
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
import de.synetra.propwash.race.FreeformRegion;

import java.util.List;

/**
 * Flugschul-Szene gate_free: Tore bearbeiten, schräg stellen, in der Größe ändern, schrittweise
 * drehen und zum Schluss ein Freiform-Tor in eine Höhlenöffnung setzen und durchfliegen.
 */
public final class GateFreeScene {
    public static final String ID = "gate_free";
    public static final String PILOT = "pilot", GATE = "gate", WIDE = "wide", TALL = "tall";
    /** Standplatz des Piloten vor der Szene. */
    public static final ScenePos PILOT_POS = new ScenePos(0.5f, 1, 4.4f);
    private static final ScenePos OVERVIEW = new ScenePos(0, 2.6f, -0.5f);
    public static final ScenePos GATE_POS = new ScenePos(-1.5f, 1, -0.5f),
            WIDE_POS = new ScenePos(2.5f, 1, -2.5f), TALL_POS = new ScenePos(-4.5f, 1, -3f);
    /** Drehwinkel und Maße der gezeigten Tore. */
    public static final float YAW = 180f, DIAGONAL_YAW = 135f, PITCH = 25f, ROLL = 45f,
            WIDE_OPENING = 6f, WIDE_HEIGHT = 1.5f, TALL_OPENING = 1.5f, TALL_HEIGHT = 5f;
    public static final String CAVE_GATE = "cave_gate", DRONE = "drone";
    /** Die Drohne, die zum Schluss durch das Freiform-Tor fliegt. */
    public static final DroneBuild BUILD = DroneBuild.RACER;
    public static final float DRONE_SCALE = 3.4f;
    // Lage und Ausdehnung der Höhlenwand.
    public static final int CAVE_Z = -3, CAVE_DEPTH = 2, CAVE_X0 = -4, CAVE_X1 = 5, CAVE_TOP = 5;
    // Öffnung in der Wand: jede Reihe (von unten) gibt den ersten und letzten offenen x-Wert an.
    public static final int CAVE_MIN_X = -1, CAVE_MIN_Y = 1;
    /**
     * Each row is an inclusive x range, bottom row first at y = CAVE_MIN_Y. Every range must stay
     * within CAVE_MIN_X to CAVE_MIN_X + 3, because caveRegion uses a fixed grid width of 4.
     */
    public static final int[][] CAVE_ROWS = {{-1, 1}, {-1, 2}, {-1, 2}, {0, 1}};
    /**
     * Computed during class initialisation; if caveRegion throws, loading the class fails with an
     * ExceptionInInitializerError.
     */
    public static final FreeformRegion CAVE_REGION = caveRegion();
    // Das Freiform-Tor sitzt mittig in der Höhlenöffnung.
    public static final ScenePos CAVE_POS = new ScenePos(-1f + CAVE_REGION.width() * 0.5f,
            CAVE_MIN_Y + CAVE_REGION.height() * 0.5f, -2.5f);
    public static final int CAVE_VARIANT = 1;
    /** Start und Dauer des Schlussflugs durch das Höhlen-Tor. */
    public static final float FREEFORM_FLY = 156f, FREEFORM_FLY_LENGTH = 36f;
    public static final ScenePos FLY_START = new ScenePos(0.5f, 1.6f, 2.2f);
    public static final java.util.List<ScenePos> FLY_PATH = java.util.List.of(
            new ScenePos(0.5f, 2.3f, 0.4f), new ScenePos(0.5f, 2.5f, -1.6f),
            new ScenePos(0.5f, 2.5f, -3.6f), new ScenePos(0.5f, 2.4f, -4.6f));
    /** Blick auf die Höhlenwand. */
    private static final ScenePos CAVE_VIEW = new ScenePos(0.6f, 2.8f, -2.0f);

    private GateFreeScene() {}

    // Baut das Zellenfeld des Freiform-Tors aus den offenen Reihen der Höhlenöffnung.
    private static FreeformRegion caveRegion() {
        // Width 4 covers x from -1 to 2 relative to CAVE_MIN_X, and there is one grid row per
        // CAVE_ROWS entry.
        int width = 4, height = CAVE_ROWS.length;
        boolean[] filled = new boolean[width * height];
        for (int y = 0; y < height; y++)
            for (int x = CAVE_ROWS[y][0]; x <= CAVE_ROWS[y][1]; x++)
                filled[y * width + (x - CAVE_MIN_X)] = true;
        FreeformRegion region = FreeformRegion.of(CAVE_DEPTH, width, height, 0, 0, filled);
        // FreeformRegion.of reports an unusable grid as null; throwing here keeps the scene from
        // being built without a region.
        if (region == null) throw new IllegalStateException("Höhlenöffnung der Flugschule ungültig");
        return region;
    }

    public static boolean opening(int x, int y) {
        // Maps world y to a row, with y = 1 as row 0. For example, opening(2, 2) reads row 1 {-1,
        // 2} and is true, opening(2, 1) reads row 0 {-1, 1} and is false, and y = 5 gives row 4,
        // past the array, so false.
        int row = y - CAVE_MIN_Y;
        return row >= 0 && row < CAVE_ROWS.length && x >= CAVE_ROWS[row][0] && x <= CAVE_ROWS[row][1];
    }

    // Lässt die Höhlenwand Block für Block fallen, die Öffnung bleibt frei.
    private static void caveWall(SceneBuilder.StepBuilder s, float base) {
        // Two layers at z = -3 and -4, each spanning x -4 to 5 and y 1 to 5 minus the opening.
        for (int depth = 0; depth < CAVE_DEPTH; depth++) {
            for (int y = 1; y <= CAVE_TOP; y++)
                for (int x = CAVE_X0; x <= CAVE_X1; x++) {
                    if (opening(x, y)) continue; // Öffnung: freier Luftraum für den Durchflug
                    // Moss wherever 7x + 3y + depth is divisible by 5, e.g. x = -1, y = 4, depth 0
                    // gives 5. Java's % gives 0 for negative multiples too, so the test also works
                    // for negative x.
                    BlockSpec spec = ((x * 7 + y * 3 + depth) % 5 == 0) ? SceneKit.MOSS : SceneKit.STONE;
                    // Drop time grows by 4 per layer, 2.5 per row and 0.3 per column, so the wall
                    // builds up row by row. With base 4 the first block falls at tick 4 and the
                    // last (depth 1, y 5, x 5) at 4 + 4 + 10 + 2.7 = 20.7.
                    s.at(base + depth * 4f + (y - 1) * 2.5f + (x - CAVE_X0) * 0.3f)
                            .drop(x, y, CAVE_Z - depth, spec, 6);
                }
        }
        s.at(base);
    }

    public static Scene create() {
        Anchor overHead = Anchor.on(PILOT, 0, 2.2f, 0);
        ScenePos gateTop = GATE_POS.add(0, 4.6f, 0); // über dem Tor

        return SceneBuilder.scene(ID)
                .icon("propwash:gate_medium")
                .items("propwash:gate_small", "propwash:gate_large", "propwash:course_tool", "propwash:freeform_gate")
                .view(5.3f)
                .camera(OVERVIEW, 26, 34, 1.0f)
                // Etappe 1 – Tor bearbeiten.
                .step("edit", 170, s -> {
                    SceneKit.ground(s.at(0), -6, -5, 6, 5, SceneKit.GRASS, SceneKit.GRASS, 0.6f, 10);
                    s.at(16).spawn(PILOT, new ActorSpec.Pilot("", "propwash:gate_medium"), PILOT_POS,
                            SceneKit.pilotYaw(PILOT_POS, GATE_POS), Cue.Appear.POP, 10);
                    s.at(24).spawn(GATE, new ActorSpec.Gate("medium"), GATE_POS, YAW, Cue.Appear.POP, 10);
                    // The first prompt runs from tick 40 to 100 and the second from 106 to 164,
                    // both ending inside the step's 170 ticks.
                    s.at(40).keysAt("edit", overHead, 60, KeyToken.sneak(), KeyToken.use());
                    s.at(106).keysAt("mouse", overHead, 58, KeyToken.mapping("key.propwash.gate_edit_cursor"));
                    s.at(46).callout("edit", Anchor.at(gateTop), Cue.Side.ABOVE, 0);
                })
                // Etappe 2 – diagonal, geneigt und als Raute.
                .step("angles", 150, s -> {
                    // Each turn gives yaw, pitch and roll together. The tilted pose therefore
                    // keeps the diagonal yaw, and the diamond pose sets pitch back to 0 while
                    // adding the roll.
                    s.at(4).turn(GATE, DIAGONAL_YAW, 0, 0, 18);
                    s.at(8).callout("diagonal", Anchor.at(gateTop), Cue.Side.LEFT, 36);
                    s.at(50).turn(GATE, DIAGONAL_YAW, PITCH, 0, 18);
                    s.at(54).callout("tilted", Anchor.at(gateTop), Cue.Side.LEFT, 36);
                    s.at(96).turn(GATE, DIAGONAL_YAW, 0, ROLL, 18);
                    s.at(100).callout("diamond", Anchor.at(GATE_POS.add(0, 6.2f, 0)), Cue.Side.LEFT, 0);
                })
                // Etappe 3 – breites und hohes Tor.
                .step("size", 120, s -> {
                    // Each callout follows its gate's spawn by 8 ticks, so WIDE and TALL are
                    // introduced one after the other.
                    s.at(4).spawn(WIDE, new ActorSpec.Gate("medium", "standing", false, WIDE_OPENING, WIDE_HEIGHT), WIDE_POS, 180, Cue.Appear.POP, 10);
                    s.at(26).spawn(TALL, new ActorSpec.Gate("small", "standing", false, TALL_OPENING, TALL_HEIGHT), TALL_POS, 180, Cue.Appear.POP, 10);
                    s.at(12).callout("wide", Anchor.at(WIDE_POS.add(0, 2.7f, 0)), Cue.Side.RIGHT, 0);
                    s.at(34).callout("tall", Anchor.at(TALL_POS.add(0, 6.2f, 0)), Cue.Side.LEFT, 0);
                })
                // Etappe 4 – Tor schrittweise drehen.
                .step("step", 120, s -> {
                    s.at(4).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, WIDE_POS), 0, 0, 10);
                    s.at(10).keys("step", 80, KeyToken.mapping("key.propwash.gate_rotate"));
                    // Turns WIDE from its spawn yaw of 180 to 225, a single 45-degree step, after
                    // the rotate key prompt starts at 10.
                    s.at(18).turn(WIDE, 225, 0, 0, 10);
                    s.at(20).callout("step", Anchor.at(WIDE_POS.add(0, 2.7f, 0)), Cue.Side.RIGHT, 0);
                })
                // Etappe 5 – Freiform-Tor in der Höhlenöffnung, danach der Durchflug.
                .step("freeform", 210, s -> {
                    ScenePos caveTop = new ScenePos(0.5f, 5.6f, -2.4f);
                    // Removes the three earlier gates so that only the cave wall and the freeform
                    // gate remain in the last step.
                    s.at(0).despawn(GATE, 8);
                    s.at(0).despawn(WIDE, 8);
                    s.at(0).despawn(TALL, 8);
                    s.at(0).camera(CAVE_VIEW, 24, 18, 1.05f, 24);
                    // The wall is complete by tick 20.7, before the pilot takes the freeform gate
                    // at 30 and places it at 48.
                    caveWall(s, 4);
                    s.at(30).equip(PILOT, Cue.Slot.HAND, "propwash:freeform_gate");
                    s.at(30).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, CAVE_POS), 0, 0, 10);
                    s.at(38).keysAt("freeform", overHead, 40, KeyToken.use());
                    // The gate gets the encoded cave region, which is built from the same
                    // CAVE_ROWS that opening leaves out of the wall, so gate cells and wall gap
                    // line up.
                    s.at(48).spawn(CAVE_GATE, ActorSpec.Gate.freeform(CAVE_REGION.encode(), CAVE_VARIANT), CAVE_POS, 0,
                            Cue.Appear.POP, 10);
                    s.at(54).callout("freeform_edge", Anchor.at(caveTop), Cue.Side.ABOVE, 56);
                    s.at(112).keys("freeform_flip", 34, KeyToken.mapping("key.propwash.gate_rotate"));
                    s.at(114).callout("freeform_arrows", Anchor.at(new ScenePos(0.5f, 2.5f, -1.4f)), Cue.Side.RIGHT, 32);
                    // The pilot swaps the gate item for the remote on the tick the drone spawns,
                    // facing yaw 180 toward the wall.
                    s.at(146).equip(PILOT, Cue.Slot.HAND, "propwash:remote");
                    s.at(146).spawn(DRONE, new ActorSpec.Drone(BUILD, true, DRONE_SCALE), FLY_START, 180, Cue.Appear.POP, 8);
                    // Arming, throttle and the gate light all happen at 152, before the flight
                    // starts at FREEFORM_FLY = 156. The 36-tick flight ends at 192, inside the
                    // step's 210 ticks.
                    s.at(152).arm(DRONE, true);
                    s.at(152).throttle(DRONE, 0.6f, 4);
                    s.at(152).light(CAVE_GATE, true);
                    // FLY_PATH has four points, so the computed argument is 12. The path keeps x =
                    // 0.5 and y near 2.4 to 2.5 while passing z = -3 and -4, the two wall layers,
                    // through cells that are open in the row for y = 2.
                    SceneKit.fly(s, DRONE, FLY_START, FLY_PATH, Ease.IN_OUT, FREEFORM_FLY, FREEFORM_FLY_LENGTH,
                            FLY_PATH.size() * 3, 30);
                    s.at(158).callout("freeform_size", Anchor.at(caveTop), Cue.Side.ABOVE, 0);
                })
                .build();
    }
}
