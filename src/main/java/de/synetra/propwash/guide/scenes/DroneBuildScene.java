/*
 * Assembles the drone-build guide scene as eight timed steps: bench, frame, motors, video, stats,
 * done, place and fly. The DRONE actor is spawned once, in the frame step, and later steps attach
 * parts to it, move it, arm it and fly it without spawning it again. Constants fix the item ids,
 * block positions and key ticks, and each step schedules cues with s.at(tick) relative to its own
 * start. Callouts on the drone go through onDrone, which scales their offsets by 1.25.
 */
package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.BlockSpec;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.DronePart;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;

/// A freestyle drone assembled part by part on the workbench.
///
/// The bench is built, then frame, stack, motors, props, video system and battery attach
/// one after another, followed by the battery rule. The same drone is then placed on the
/// landing spot, bound to the remote, armed, flown a short loop, landed and exited.
public final class DroneBuildScene {

    public static final String ID = "drone_build";

    // --- Identifiers ----------------------------------------------------------------------

    public static final String WORKBENCH = "propwash:drone_workbench";
    public static final String CHARGER = "propwash:battery_charger";
    /**
     * Item the pilot holds when the place step begins. It is also listed in the scene's items.
     */
    public static final String DRONE_ITEM = "propwash:drone";
    public static final String REMOTE = "propwash:remote";
    public static final String GOGGLES = "propwash:goggles_analog";
    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;
    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";

    /// The two battery items shown in the battery rule step.
    public static final String HEAVY_PACK = SceneKit.part(BatteryType.B6S_4000_LION);
    /**
     * Both battery items are built with SceneKit.part. In the stats step the heavy pack gets the
     * error callout and the weak pack gets the warning.
     */
    public static final String WEAK_PACK = SceneKit.part(BatteryType.B4S_650);

    /// Actor keys of the battery rule step.
    private static final String HEAVY = "heavy_pack";
    private static final String WEAK = "weak_pack";
    /**
     * Barrier item actor that floats over the heavy pack from tick 52 until RULE_AT.
     */
    private static final String NO = "no";

    // --- The bench -------------------------------------------------------------------------

    private static final BlockSpec RIM = BlockSpec.of("minecraft:polished_deepslate");
    private static final BlockSpec PLATE = SceneKit.GRAY_CONCRETE;
    private static final BlockSpec BENCH = BlockSpec.of(WORKBENCH);
    /**
     * The charger block state used when the charger drops in the video step.
     */
    private static final BlockSpec CHARGING = SceneKit.charger("south", "charging");
    /**
     * Top face of the workbench dropped at block (0,1,0): block centre in x and z, height 2. The
     * drone spawns here, and the stats packs are placed relative to it.
     */
    private static final ScenePos BENCH_TOP = new ScenePos(0.5f, 2f, 0.5f);

    /**
     * The spot the drone moves to in the place step. The fly step lifts it from here by
     * HOVER_HEIGHT and brings it back.
     */
    public static final ScenePos LANDING = new ScenePos(1.4f, 1f, 2.3f);
    public static final float HOVER_HEIGHT = 0.9f;
    private static final ScenePos PILOT_POS = new ScenePos(-1.3f, 1f, 2.2f);
    /**
     * The charger drops at block (1,1,-1). Its callout anchor adds 0.5 in x and z to reach the
     * block centre.
     */
    public static final int CHARGER_X = 1;
    public static final int CHARGER_Z = -1;

    // --- Timeline (ticks, 1/20 s) ----------------------------------------------------------

    public static final float CHARGER_DROP = 46;
    /**
     * The tick in the motors step when the motors callout appears, part of the way through the
     * 40-tick attach that starts at 0.
     */
    public static final float MOTORS_LANDED = 42;
    public static final float PROPS_START = 50;
    /**
     * The props attach starts at PROPS_START and their callout appears at PROPS_LANDED, 38 ticks
     * later.
     */
    public static final float PROPS_LANDED = 88;

    public static final float DRONE_SCALE = 2.0f;
    /**
     * Zoom shared by the close bench shots in the frame, motors, video and done steps.
     */
    private static final float BUILD_ZOOM = 2.6f;

    /**
     * In the stats step, this is the tick when the barrier leaves and the rule callout appears
     * over the heavy pack.
     */
    public static final float RULE_AT = 104;

    private DroneBuildScene() {
    }

    /// Anchor on the drone; offsets are scaled by 1.25.
    private static Anchor onDrone(float dx, float dy, float dz) {
        // Scales all three offsets by the same factor, so onDrone(0, 0.14f, 0) anchors 0.175 above
        // the drone.
        float k = 1.25f;
        return Anchor.on(DRONE, dx * k, dy * k, dz * k);
    }

    // @formatter:off
    public static Scene create() {
        return SceneBuilder.scene(ID)
                .icon(WORKBENCH)
                .items(DRONE_ITEM)
                .anyPart()
                .view(3.3f)
                .camera(new ScenePos(0.5f, 1.1f, 0.5f), 38, 30, 1.35f)

                /// The bench: the plate drops in, then the workbench on top of it.
                .step("bench", 90, s -> {
                    // Drops a 5 by 5 plate with a deepslate rim on the outer ring. The delay
                    // ((x+2)+(z+2)) * 1.5 sweeps the drops diagonally, from tick 0 at (-2,-2) to
                    // tick 12 at (2,2).
                    for (int x = -2; x <= 2; x++) {
                        for (int z = -2; z <= 2; z++) {
                            final boolean rim = Math.abs(x) == 2 || Math.abs(z) == 2;
                            s.at((x + 2 + (z + 2)) * 1.5f).drop(x, 0, z, rim ? RIM : PLATE, 10);
                        }
                    }
                    // The workbench drops at 22, after the last plate tile at 12 has finished its
                    // 10-tick drop.
                    s.at(22).drop(0, 1, 0, BENCH, 10);
                    s.at(36).highlightBlock(0, 1, 0, 0);
                    s.at(38).callout("bench", Anchor.at(1, 1 + 0.95f, 1), Cue.Side.RIGHT, 0);
                    s.at(54).keys("open", 0, KeyToken.use());
                })

                /// Parts attach in order, one beat each.
                .step("frame", 100, s -> {
                    // Appears instantly at BENCH_TOP so that the frame can attach to it at tick 6.
                    s.at(0).spawn(DRONE, new ActorSpec.Drone(BUILD, false, DRONE_SCALE),
                            BENCH_TOP, 0, Cue.Appear.INSTANT, 0);
                    s.at(0).camera(new ScenePos(0.5f, 2.0f, 0.5f), 30, 44, BUILD_ZOOM, 26);

                    s.at(6).attach(DRONE, DronePart.FRAME, new ScenePos(-1.1f, 0.6f, 0.4f), 22, 0);
                    s.at(26).callout("frame", onDrone(-0.05f, 0.03f, 0.05f), Cue.Side.LEFT, 30);

                    // The stack attaches at 50, after the frame callout that started at 26 with a
                    // duration of 30 has run out at 56, and its own callout follows at 66.
                    s.at(50).attach(DRONE, DronePart.STACK, new ScenePos(0, 0.7f, 0), 16, 0);
                    s.at(66).callout("stack", onDrone(0, 0.08f, 0), Cue.Side.RIGHT, 0);
                })

                .step("motors", 136, s -> {
                    s.at(0).attach(DRONE, DronePart.MOTORS, new ScenePos(0.8f, 0.4f, 0.8f), 40, 6);
                    s.at(MOTORS_LANDED).callout("motors", onDrone(0.16f, 0.05f, 0.16f), Cue.Side.RIGHT, 34);

                    s.at(PROPS_START).attach(DRONE, DronePart.PROPS, new ScenePos(0, 0.6f, 0), 36, 5);
                    s.at(PROPS_LANDED).callout("props", onDrone(-0.18f, 0.07f, 0.18f), Cue.Side.LEFT, 0);

                    // Cues are scheduled by their tick, not their order in the code, so this
                    // camera move starts at 30 while the motors are still attaching.
                    s.at(30).camera(new ScenePos(0.5f, 2.0f, 0.5f), 52, 46, BUILD_ZOOM, 60);
                })

                /// The video system, then the battery and the charger it must match.
                .step("video", 100, s -> {
                    s.at(0).attach(DRONE, DronePart.VIDEO, new ScenePos(0, 0.3f, -0.9f), 20, 0);
                    s.at(16).callout("video", onDrone(0, 0.05f, -0.14f), Cue.Side.RIGHT, 36);
                    s.at(0).camera(new ScenePos(0.5f, 2.0f, 0.5f), 14, 40, BUILD_ZOOM, 24);

                    s.at(46).attach(DRONE, DronePart.BATTERY, new ScenePos(0, 0.8f, 0), 18, 0);
                    // CHARGER_DROP equals the 46 used for the battery attach, so the charger and
                    // the battery arrive together. Their callouts and the highlight follow at 62.
                    s.at(CHARGER_DROP).drop(CHARGER_X, 1, CHARGER_Z, CHARGING, 10);
                    s.at(62).callout("battery", onDrone(0, 0.1f, 0), Cue.Side.LEFT, 0);
                    s.at(62).callout("charger", Anchor.at(CHARGER_X + 0.5f, 1 + 0.55f, CHARGER_Z + 0.5f), Cue.Side.ABOVE, 0);
                    s.at(62).highlightBlock(CHARGER_X, 1, CHARGER_Z, 0);

                    s.at(46).camera(new ScenePos(0.9f, 1.8f, 0.2f), 30, 34, 1.7f, 20);
                })

                /// The battery rule: a pack that is too heavy is an error, a weak one a warning.
                .step("stats", 170, s -> {
                    // The packs sit on either side of the bench along this direction.
                    final ScenePos right = new ScenePos(0.866f, 0, -0.5f);
                    // The direction vector has length 1 (0.866² + 0.5² ≈ 1). The heavy pack sits
                    // 0.85 along it and 0.5 above the bench top, at about (1.24, 2.5, 0.08), and
                    // the weak pack mirrors it at -0.85.
                    final ScenePos heavy = BENCH_TOP.add(right.scale(0.85f)).add(0, 0.5f, 0);
                    final ScenePos weak = BENCH_TOP.add(right.scale(-0.85f)).add(0, 0.5f, 0);

                    s.at(0).camera(new ScenePos(0.5f, 2.3f, 0.5f), 30, 24, 2.1f, 22);
                    s.at(4).callout("stats", onDrone(0, 0.14f, 0), Cue.Side.ABOVE, 40);

                    s.at(46).spawn(HEAVY, new ActorSpec.Item(HEAVY_PACK, 1.3f, true), heavy, 0, Cue.Appear.POP, 8);
                    // The barrier sits 0.22 above the heavy pack and appears together with the
                    // error callout at 52.
                    s.at(52).spawn(NO, new ActorSpec.Item("minecraft:barrier", 0.8f, false), heavy.add(0, 0.22f, 0), 0, Cue.Appear.POP, 8);
                    s.at(52).callout("error", Anchor.on(HEAVY, 0, 0.1f, 0), Cue.Side.RIGHT, 52);

                    // The weak pack pops in at 80, after the error callout that started at 52 with
                    // a duration of 52 has ended.
                    s.at(80).spawn(WEAK, new ActorSpec.Item(WEAK_PACK, 1.3f, true), weak, 0, Cue.Appear.POP, 8);
                    s.at(84).callout("warning", Anchor.on(WEAK, 0, 0.1f, 0), Cue.Side.LEFT, 0);

                    s.at(RULE_AT).despawn(NO, 8);
                    s.at(RULE_AT).callout("rule", Anchor.on(HEAVY, 0, 0.1f, 0), Cue.Side.RIGHT, 0);

                    // Both packs leave at 158, giving their 10-tick despawn room before the step
                    // ends at 170.
                    s.at(158).despawn(HEAVY, 10);
                    s.at(158).despawn(WEAK, 10);
                })

                /// The finished drone, shown from around the bench, then taken.
                .step("done", 110, s -> {
                    s.at(0).camera(new ScenePos(0.5f, 2.0f, 0.5f), 30, 34, BUILD_ZOOM, 20);
                    // A second camera move starts at 20, once the first 20-tick move ends, and
                    // turns around the bench over 90 ticks.
                    s.at(20).camera(new ScenePos(0.5f, 2.0f, 0.5f), 110, 34, BUILD_ZOOM, 90);
                    // Box from just inside the bench top edges (0.02 to 0.98) up to 2.34, framing
                    // the finished drone.
                    s.at(4).highlight(new ScenePos(0.02f, 2f, 0.02f),
                            new ScenePos(0.98f, 2.34f, 0.98f), 50);
                    s.at(6).callout("done", onDrone(0, 0.14f, 0), Cue.Side.ABOVE, 0);

                    s.at(56).keys("take", 0, KeyToken.mouse("left"));
                })

                /// The drone is placed on the landing spot and bound to the remote.
                .step("place", 120, s -> {
                    s.at(0).camera(new ScenePos(0.9f, 1.5f, 0.9f), 38, 26, 1.25f, 26);
                    // The pilot spawns holding DRONE_ITEM and faces the landing spot. Tick 12
                    // empties the hand while the drone moves over, so the item appears to be
                    // placed.
                    s.at(0).spawn(PILOT, new ActorSpec.Pilot(GOGGLES, DRONE_ITEM),
                            PILOT_POS, SceneKit.pilotYaw(PILOT_POS, LANDING),
                            Cue.Appear.POP, 10);

                    // Moves the drone from the bench over 24 ticks through a raised waypoint to
                    // LANDING.
                    s.at(12).move(DRONE, 24, Ease.IN_OUT, new ScenePos(0.9f, 2.45f, 1.4f), LANDING);
                    s.at(12).equip(PILOT, Cue.Slot.HAND, "");
                    s.at(12).keys("place", 36, KeyToken.use());

                    s.at(52).equip(PILOT, Cue.Slot.HAND, REMOTE);
                    s.at(52).look(PILOT, 28, 12);

                    s.at(56).callout("bind", onDrone(0, 0.08f, 0), Cue.Side.LEFT, 0);
                    // The bind hint floats 2.25 above the pilot, just after the remote is equipped
                    // at 52.
                    s.at(60).keysAt("bind", Anchor.on(PILOT, 0, 2.25f, 0), 0, KeyToken.use());
                })

                /// Arm, lift off, fly a short loop, land, disarm and exit.
                .step("fly", 170, s -> {
                    final ScenePos hover = LANDING.add(0, HOVER_HEIGHT, 0);
                    // Camera looks at the point midway between pilot and landing spot.
                    final ScenePos middle = new ScenePos((PILOT_POS.x() + LANDING.x()) * 0.5f, 1.75f,
                            (PILOT_POS.z() + LANDING.z()) * 0.5f);
                    s.at(0).camera(middle, 8, 16, 1.45f, 24);
                    s.at(0).look(PILOT, 4, 16);

                    ScenePos hands = SceneKit.handsOffset(PILOT_POS, LANDING);
                    // Anchored at the offset SceneKit.handsOffset computes from the pilot and
                    // landing positions.
                    s.at(2).callout("fly", Anchor.on(PILOT, hands.x(), hands.y(), hands.z()), Cue.Side.LEFT, 44);
                    s.at(2).keys("fly", 40, KeyToken.use());

                    // Arms the drone at 4 and idles at low throttle. Throttle rises to 0.6 at 12,
                    // just before the lift to hover at 14.
                    s.at(4).arm(DRONE, true);
                    s.at(4).throttle(DRONE, 0.08f, 6);
                    s.at(12).throttle(DRONE, 0.6f, 8);
                    s.at(14).move(DRONE, 24, Ease.IN_OUT, hover);
                    s.at(14).look(PILOT, -12, 24);

                    final ScenePos engageAir = LANDING.add(0.7f, 1.3f, -0.9f);
                    final ScenePos returnReversed = LANDING.add(-0.5f, 1.4f, -1.3f);
                    // From tick 50 to 96 the drone loops through two air points and back to hover.
                    // Yaw turns at 50 and returns to 0 at 72, within the loop.
                    s.at(50).move(DRONE, 46, Ease.IN_OUT, engageAir, returnReversed, hover);
                    s.at(50).turn(DRONE, 120, 6, 10, 22);

                    s.at(72).turn(DRONE, 0, 0, 0, 24);

                    // Descend and land.
                    s.at(100).throttle(DRONE, 0.3f, 12);
                    // The landing runs from 100 to 126. Throttle reaches 0 at 126, the drone
                    // disarms at 132, and the exit hint follows at 134.
                    s.at(100).move(DRONE, 26, Ease.IN_OUT, LANDING);
                    s.at(100).look(PILOT, 8, 26);

                    s.at(126).throttle(DRONE, 0, 6);
                    s.at(132).arm(DRONE, false);

                    s.at(124).callout("exit", onDrone(0, 0.12f, 0), Cue.Side.RIGHT, 0);
                    s.at(134).keys("exit", 0, KeyToken.mapping("key.propwash.drone_exit"));
                })

                .build();
    }
// @formatter:on
}
