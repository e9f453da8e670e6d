package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PropRepair;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.DronePart;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;

/**
 * Guide scene about prop damage and repair:
 *
 * <ol>
 *   <li>A pilot flies a freestyle drone into a stone wall.</li>
 *   <li>The crash damages the props; the damage is pointed out.</li>
 *   <li>The pilot swaps the props by hand on the drone.</li>
 *   <li>Two worn props are combined at the crafting table.</li>
 *   <li>The drone workbench is shown with a motor and a frame.</li>
 *   <li>The drone flies again.</li>
 * </ol>
 */
public final class RepairScene {

    public static final String ID = "repair";
    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";

    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;

    public static final String PROPS = SceneKit.part(PropType.P51_3B);
    public static final String MOTOR = SceneKit.part(MotorType.M2207_1750);
    public static final String FRAME = SceneKit.part(FrameType.FREESTYLE_5);

    public static final ScenePos PILOT_POS = new ScenePos(-1.9f, 1.0f, 2.2f);
    public static final ScenePos NEAR = new ScenePos(-0.6f, 1.0f, 1.3f);
    public static final ScenePos HOVER = new ScenePos(-1.0f, 2.3f, 0.9f);
    public static final ScenePos IMPACT = new ScenePos(0.72f, 2.1f, -0.5f);
    public static final ScenePos WRECK = new ScenePos(0.35f, 1.0f, 0.1f);

    // Tick within the crash step at which the drone hits the wall.
    public static final float CRASH_AT = 50f;
    /**
     * Used as a tick offset in both the crash step (60) and the damage step (60 + 10 = 70). The
     * swap step uses its own literal ticks.
     */
    public static final float SWAP_AT = 60f;

    // Prop conditions right after the crash, one value per prop.
    public static final float[] AFTER_CRASH = {0.0f, 0.35f, 0.85f, 0.90f};

    public static final int BENCH_X = -2;
    public static final int BENCH_Z = -1;
    public static final int CRAFT_X = 0;
    public static final int CRAFT_Z = 2;

    // The two replaced props are combined into one repaired prop.
    public static final String OLD_PROP_A = "old_prop_a";
    public static final String OLD_PROP_B = "old_prop_b";
    public static final String REPAIRED_PROP = "repaired_prop";
    /**
     * The second and third entries of AFTER_CRASH (0.35 and 0.85) are taken, so these two items
     * show the same conditions as two of the crashed props. The 0.0 prop is not used.
     */
    public static final float[] OLD_PROPS = {AFTER_CRASH[1], AFTER_CRASH[2]};
    /**
     * This is computed once by the real PropRepair.combine rule, so the repaired item always
     * matches what combining 0.35 and 0.85 yields. Editing AFTER_CRASH changes it too.
     */
    public static final float REPAIRED = PropRepair.combine(OLD_PROPS[0], OLD_PROPS[1]);

    /**
     * The combine step uses the literal 92f and not this constant, so the two must be kept equal
     * by hand.
     */
    public static final float MERGE_AT = 92f; // props meet at the craft table

    private static final ScenePos OVERVIEW = new ScenePos(0.0f, 1.8f, 0.4f);
    private static final ScenePos LIFTED = new ScenePos(0.0f, 0.55f, 0.0f);

    private RepairScene() {}

    public static Scene create() {
        final Anchor ON_DRONE = Anchor.on(DRONE, 0.0f, 0.18f, 0.0f);
        final Anchor LF_PROP = Anchor.on(DRONE, -0.2f, 0.12f, -0.2f);
        final Anchor RF_PROP = Anchor.on(DRONE, 0.2f, 0.12f, -0.2f);
        final Anchor TABLET = Anchor.on(PILOT, 0.0f, 2.15f, 0.0f);

        // Points on top of the workbench and the crafting table.
        final ScenePos BENCH_TOP = new ScenePos(BENCH_X + 0.5f, 2.0f, BENCH_Z + 0.5f);
        final ScenePos CRAFT_TOP = new ScenePos(CRAFT_X + 0.5f, 2.0f, CRAFT_Z + 0.5f);
        // The merge point floats 0.45 above the table top so the items do not clip into the block.
        final ScenePos MERGE_POINT = CRAFT_TOP.add(0.0f, 0.45f, 0.0f);
        // The drone spawns facing this heading and dives along it, so the spawn yaw, the dive turn
        // and the flight path all line up.
        final float crashHeading = SceneKit.heading(HOVER, IMPACT);
        // The wreck ends up rotated 35 degrees off the flight line, so it looks knocked askew.
        final float wreckYaw = crashHeading + 35f;

        // clang-format off
        final Scene scene = SceneBuilder.scene(ID)
                .icon(PROPS)
                .items(SceneKit.parts(PropType.values()))
                .items("propwash:drone", "propwash:drone_workbench")
                .view(2.8f)
                .camera(OVERVIEW, 34f, 26f, 1f)

                // ---- 1. Flight -------------------------------------
                .step("crash", 120f, s -> {
                    SceneKit.ground(s.at(0f), -3, -3, 3, 3,
                            SceneKit.GRASS, SceneKit.GRASS, 1f, 10f);
                    // A short rock wall to fly into.
                    for (int y = 1; y <= 3; y++) {
                        // Rows of the wall appear at ticks 13, 16 and 19. The blocks fill x 1..2,
                        // y 1..4 and z -1..0, so IMPACT (x 0.72, y 2.1, z -0.5) lies just in front
                        // of the wall face.
                        s.at(10f + y * 3f).drop(1, y, -1, SceneKit.STONE_BRICKS, 8f);
                    }

                    s.at(14f).spawn(PILOT, new ActorSpec.Pilot("propwash:goggles_digital", "propwash:remote"),
                            PILOT_POS, SceneKit.pilotYaw(PILOT_POS, IMPACT), Cue.Appear.POP, 10f);

                    s.at(18f).spawn(DRONE, new ActorSpec.Drone(BUILD, true), HOVER, crashHeading, Cue.Appear.POP, 8f);
                    s.at(18f).arm(DRONE, true);
                    s.at(18f).throttle(DRONE, 0.6f, 6f);

                    // Dive into the wall.
                    s.at(26f).turn(DRONE, crashHeading, -22f, 0f, 8f);
                    // This starts at 28 and runs 22 ticks, so the drone reaches IMPACT exactly at
                    // CRASH_AT (50).
                    s.at(28f).move(DRONE, 22f, Ease.IN, IMPACT);

                    // ---- 2. Impact ----------------------------------
                    s.at(CRASH_AT).propConditions(DRONE, AFTER_CRASH);
                    // Full stop: motors off.
                    s.at(CRASH_AT).arm(DRONE, false);
                    // Disarming and zero throttle land on the impact tick together with the
                    // damage, so the props stop spinning the moment they break.
                    s.at(CRASH_AT).throttle(DRONE, 0.0f, 0f);
                    // The wreck is thrown back from the wall and tumbles
                    // down to the ground.
                    s.at(CRASH_AT).move(DRONE, 20f, Ease.IN, IMPACT.add(-0.3f, -0.2f, 0.2f), WRECK);
                    // The tumble (16 ticks) ends at 66. The levelling turn at 68 runs 8 ticks and
                    // finishes at 76, well inside the 120-tick step.
                    s.at(CRASH_AT).turn(DRONE, wreckYaw, 20f, 35f, 16f);
                    // Settles level on the ground.
                    s.at(CRASH_AT + 18f).turn(DRONE, wreckYaw, 0f, 0f, 8f);
                    // Highlight where the drone hit the wall.
                    s.at(CRASH_AT + 4f).highlight(
                            IMPACT.add(-0.1f, -0.3f, -0.3f),
                            IMPACT.add(0.22f, 0.3f, 0.3f), 14f);
                    s.at(SWAP_AT).callout("crash", ON_DRONE, Cue.Side.RIGHT, 0f);
                    s.at(0f).camera(new ScenePos(0.1f, 1.9f, 0.2f), 34f, 24f, 1.3f, 40f);
                })

                // ---- 3. The damage ---------------------------------
                .step("damage", 130f, s -> {
                    s.at(0f).camera(WRECK.add(0f, 0.35f, 0f), 20f, 38f, 2.4f, 26f);
                    // Highlight the wreck.
                    s.at(8f).highlight(WRECK.add(-0.45f, 0.0f, -0.45f),
                            WRECK.add(0.45f, 0.3f, 0.45f), 40f);
                    s.at(10f).callout("broken", LF_PROP, Cue.Side.LEFT, 56f);
                    s.at(SWAP_AT + 10f).callout("worn", RF_PROP, Cue.Side.RIGHT, 0f);
                })

                // ---- 4. How props age ------------------------------
                .step("material", 140f, s -> {
                    s.at(0f).camera(WRECK.add(0f, 0.35f, 0f), 20f, 38f, 2.4f, 20f);
                    s.at(8f).callout("bend", RF_PROP, Cue.Side.RIGHT, 40f);
                    s.at(50f).callout("crack", LF_PROP, Cue.Side.LEFT, 40f);
                    s.at(92f).callout("shatter", ON_DRONE, Cue.Side.RIGHT, 0f);
                })

                // ---- 5. The warning --------------------------------
                .step("warning", 110f, s -> {
                    s.at(0f).camera(WRECK.add(0f, 0.3f, 0f), 40f, 30f, 1.8f, 20f);
                    s.at(6f).callout("osd", ON_DRONE, Cue.Side.RIGHT, 50f);
                    s.at(58f).callout("tooltip", ON_DRONE, Cue.Side.RIGHT, 0f);
                })

                // ---- 6. The swap: hands on ---------------------------
                .step("swap", 150f, s -> {
                    s.at(0f).camera(new ScenePos(-0.1f, 1.5f, 0.7f), 34f, 26f, 1.6f, 24f);
                    s.at(0f).move(PILOT, 26f, Ease.IN_OUT, NEAR);
                    // Face the wreck from the new position.
                    s.at(0f).turn(PILOT, SceneKit.pilotYaw(NEAR, WRECK), 0f, 0f, 20f);
                    s.at(20f).look(PILOT, SceneKit.headPitch(NEAR, WRECK), 14f);
                    s.at(26f).equip(PILOT, Cue.Slot.HAND, PROPS);
                    // Crouch and use the drone to open the menu.
                    s.at(30f).crouch(PILOT, true);
                    s.at(32f).keysAt("swap", TABLET, 0f, KeyToken.sneak(), KeyToken.use());
                    s.at(34f).callout("menu", ON_DRONE, Cue.Side.RIGHT, 24f);
                    // The props come off, get fresh conditions and go
                    // back on.
                    s.at(60f).detach(DRONE, DronePart.PROPS, LIFTED, 14f);
                    // Conditions reset on the same tick the props reattach. The detach (60 + 14)
                    // has ended at 74, so fresh props never appear while they are lifted off.
                    s.at(76f).propConditions(DRONE, 1f, 1f, 1f, 1f);
                    s.at(76f).attach(DRONE, DronePart.PROPS, LIFTED, 24f, 3f);
                    s.at(80f).callout("swap", ON_DRONE, Cue.Side.RIGHT, 0f);
                    // Stand up again at the end.
                    s.at(130f).crouch(PILOT, false);
                })

                // ---- 7. Two damaged props, one strong one -----------
                .step("combine", 150f, s -> {
                    // Empty hand, then the crafting table drops in.
                    s.at(0f).equip(PILOT, Cue.Slot.HAND, "");
                    s.at(0f).camera(new ScenePos(0.3f, 2.0f, 2.0f), 34f, 38f, 2.0f, 24f);
                    // The yaw is taken from NEAR because the pilot moved there in the swap step.
                    s.at(0f).turn(PILOT, SceneKit.pilotYaw(NEAR, CRAFT_TOP), 0f, 0f, 16f);
                    s.at(8f).drop(CRAFT_X, 1, CRAFT_Z, SceneKit.CRAFTING_TABLE, 10f);

                    // ---- 8. The damaged props --------------------------
                    // Two worn props, each with its own condition.
                    s.at(20f).spawn(OLD_PROP_A, new ActorSpec.Item(PROPS, 1.8f, true),
                            MERGE_POINT.add(-0.45f, 0f, 0f), 0f, Cue.Appear.POP, 8f);
                    s.at(20f).itemCondition(OLD_PROP_A, OLD_PROPS[0]);
                    s.at(24f).spawn(OLD_PROP_B, new ActorSpec.Item(PROPS, 1.8f, true),
                            MERGE_POINT.add(0.45f, 0f, 0f), 0f, Cue.Appear.POP, 8f);
                    s.at(24f).itemCondition(OLD_PROP_B, OLD_PROPS[1]);
                    s.at(26f).highlightBlock(CRAFT_X, 1, CRAFT_Z, 30f);
                    // The anchor sits 0.02 above the table top so the callout points at the
                    // surface rather than inside the block.
                    s.at(30f).callout("pair", Anchor.at(CRAFT_TOP.add(0f, 0.02f, 0f)), Cue.Side.LEFT, 56f);

                    // ---- 9. Combined at the crafting table -------------
                    s.at(78f).move(OLD_PROP_A, 14f, Ease.IN, MERGE_POINT);
                    s.at(78f).move(OLD_PROP_B, 14f, Ease.IN, MERGE_POINT);
                    s.at(92f).despawn(OLD_PROP_A, 4f);
                    s.at(92f).despawn(OLD_PROP_B, 4f);
                    s.at(92f).spawn(REPAIRED_PROP, new ActorSpec.Item(PROPS, 2.0f, true),
                            MERGE_POINT, 0f, Cue.Appear.POP, 8f);
                    s.at(92f).itemCondition(REPAIRED_PROP, REPAIRED);
                    s.at(96f).callout("sum", Anchor.at(CRAFT_TOP.add(0f, 0.02f, 0f)), Cue.Side.RIGHT, 0f);
                    s.at(144f).despawn(REPAIRED_PROP, 6f);
                    // Starting at 144 with 6 ticks, the table and the item are gone exactly at the
                    // 150-tick end of the step.
                    s.at(144f).remove(CRAFT_X, 1, CRAFT_Z, 6f);
                })

                // ---- 10. Down to parts ------------------------------
                .step("bench", 140f, s -> {
                    s.at(0f).equip(PILOT, Cue.Slot.HAND, "");
                    s.at(0f).camera(new ScenePos(-1.3f, 1.8f, -0.3f), 34f, 26f, 1.5f, 24f);
                    s.at(8f).drop(BENCH_X, 1, BENCH_Z, SceneKit.WORKBENCH_BLOCK, 10f);

                    // A motor and a frame on the workbench.
                    s.at(20f).spawn("motor", new ActorSpec.Item(MOTOR, 1.1f, true),
                            BENCH_TOP.add(-0.3f, 0.35f, 0.0f), 0f, Cue.Appear.POP, 8f);
                    s.at(26f).spawn("frame", new ActorSpec.Item(FRAME, 1.1f, true),
                            BENCH_TOP.add(0.3f, 0.35f, 0.0f), 0f, Cue.Appear.POP, 8f);
                    // The highlight starts between the two spawns (20 and 26).
                    s.at(24f).highlightBlock(BENCH_X, 1, BENCH_Z, 30f);
                    s.at(30f).callout("bench", Anchor.at(BENCH_TOP.add(0f, 0.02f, 0f)),
                            Cue.Side.ABOVE, 56f);
                    s.at(88f).callout("recycle", Anchor.at(BENCH_TOP.add(0f, 0.02f, 0f)),
                            Cue.Side.RIGHT, 0f);
                    // 126 + 10 ends at 136, inside the 140-tick step.
                    s.at(126f).despawn("motor", 10f);
                    s.at(126f).despawn("frame", 10f);
                })

                // ---- 11. Good as new ----------------------------------
                // clang-format on
                .step("fly", 120f, s -> {
                    s.at(0f).camera(OVERVIEW, 30f, 24f, 1.2f, 24f);
                    // Remote in hand; the repaired drone takes off again.
                    s.at(0f).equip(PILOT, Cue.Slot.HAND, "propwash:remote");
                    // WRECK raised by 1 is roughly where the drone hovers after its move to WRECK
                    // + (0, 1.1, 0.2).
                    s.at(0f).look(PILOT, SceneKit.headPitch(
                            NEAR, WRECK.add(0, 1, 0)), 20f);
                    // Re-arming is needed because the drone was disarmed at the crash and stays
                    // disarmed until here.
                    s.at(10f).arm(DRONE, true);
                    s.at(10f).throttle(DRONE, 0.55f, 10f);
                    s.at(18f).move(DRONE, 30f, Ease.IN_OUT, WRECK.add(0f, 1.1f, 0.2f));
                    s.at(30f).callout("fly", ON_DRONE, Cue.Side.RIGHT, 40f);
                    s.at(74f).callout("creative", ON_DRONE, Cue.Side.RIGHT, 0f);
                })
                .build();

        return scene;
    }
}
