/*
 * Builds the binding guide as a five-step scene (remote, wear, match, keep, start) on one
 * SceneBuilder chain, where each step schedules cues at tick offsets through s.at(n). The pilot
 * and drone are spawned once in the first step and every later step addresses them by the same
 * actor names, so those steps depend on that spawn and on the order of the chain. Facing and head
 * pitch are computed once from the fixed positions and reused wherever the pilot turns back to the
 * drone. Goggle compatibility is shown by swapping what sits in the pilot's head slot while item
 * icons appear above the drone.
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
 * Guide scene about binding: the remote, the goggles that must match the drone,
 * keeping the link, and the first start.
 * <p>
 * The goggle match is shown with item icons above the drone.
 */
public final class BindScene {

    public static final String ID = "bind";

    /**
     * Actor names that anchors, moves and equips in later steps refer to; each must match the name
     * used when the actor was spawned in the "remote" step.
     */
    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";
    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;

    /** Frame centre on the pad. */
    public static final ScenePos DRONE_POS = new ScenePos(0.9F, 1.0F, -0.1F);

    public static final ScenePos PILOT_POS = new ScenePos(-0.7F, 1.0F, 1.5F);
    /**
     * Icon actor names are local to one step each: they are spawned and despawned within "match"
     * or "keep", so none is left over for the next step.
     */
    private static final String ICON_GOGGLES = "icon_goggles";
    private static final String ICON_WRONG = "icon_wrong";
    private static final String ICON_NO = "icon_no";
    private static final String ICON_BENCH = "icon_bench";
    /**
     * Opening camera target, which "match" returns to and "start" raises by 0.4.
     */
    private static final ScenePos OVERVIEW = new ScenePos(0.1F, 1.7F, 0.6F);

    /**
     * Only static members, so no instances.
     */
    private BindScene() {
    }

    public static Scene create() {
        float facing = SceneKit.pilotYaw(PILOT_POS, DRONE_POS);
        // Aims 0.1 above the frame centre; reused in "match" to bring the head back down after
        // "wear" tilts it to -12.
        float down = SceneKit.headPitch(PILOT_POS, DRONE_POS.add(0, 0.1F, 0));

        Anchor onDrone = Anchor.on(DRONE, 0, 0.14F, 0);
        Anchor overHead = Anchor.on(PILOT, 0, 2.15F, 0);

        // The highlight box below spans ±0.32 around this point horizontally and 0 to 0.30 upward.
        ScenePos droneBox = DRONE_POS;

        return SceneBuilder.scene(ID).icon("propwash:remote")
                .items("propwash:goggles_analog", "propwash:goggles_digital",
                        "propwash:goggles_creative", "propwash:drone").view(2.3F)
                .camera(OVERVIEW, 48, 22, 1.15F)

                // ---- remote: binding the remote to the drone
                .step("remote", 120, s -> {
                    SceneKit.ground(s.at(0), -2, -2, 2, 2,
                            SceneKit.GRASS, SceneKit.GRASS, 1.5F, 10);
                    // The drone is spawned at tick 16, before the pilot at tick 20, so the anchor
                    // onDrone exists before the first callout at tick 34.
                    s.at(16).spawn(DRONE, new ActorSpec.Drone(BUILD, true),
                            DRONE_POS, 200, Cue.Appear.POP, 10);

                    s.at(20).spawn(PILOT, new ActorSpec.Pilot("", "propwash:remote"),
                            PILOT_POS, facing, Cue.Appear.POP, 10);
                    s.at(22).look(PILOT, down, 12);

                    s.at(34).callout("remote", onDrone, Cue.Side.RIGHT, 34);

                    s.at(38).keysAt("bind_remote", overHead, 0, KeyToken.use());

                    // Outlines the drone for 26 ticks, from tick 64 to 90.
                    s.at(64).highlight(droneBox.add(-0.32F, 0, -0.32F),
                            droneBox.add(0.32F, 0.30F, 0.32F), 26);
                    s.at(70).callout("remote_done", Anchor.on(PILOT, 0, 1.1F, 0), Cue.Side.LEFT, 0);
                })

                // ---- wear: putting the goggles on
                .step("wear", 110, s -> {
                    s.at(0).camera(new ScenePos(-0.5F, 2.1F, 1.2F), 40, 14, 1.7F, 22);
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "propwash:goggles_digital");
                    s.at(0).look(PILOT, -12, 12);

                    s.at(8).callout("no_bind", Anchor.on(PILOT, 0, 1.1F, 0), Cue.Side.LEFT, 44);
                    s.at(12).keysAt("wear", overHead, 0, KeyToken.use());

                    // At tick 34 the goggles leave the hand for the head and the remote returns to
                    // the hand, so the pilot holds the remote again.
                    s.at(34).equip(PILOT, Cue.Slot.HEAD, "propwash:goggles_digital");
                    s.at(34).equip(PILOT, Cue.Slot.HAND, "propwash:remote");
                    s.at(58).callout("wear", Anchor.on(PILOT, 0, 1.8F, 0), Cue.Side.LEFT, 0);
                })

                // ---- match: the goggles have to match the drone
                .step("match", 150, s -> {
                    // Icons shown above the drone.
                    ScenePos icon = DRONE_POS.add(0, 0.72F, 0);
                    s.at(0).camera(OVERVIEW, 48, 22, 1.15F, 22);

                    // Undoes the -12 upward look set in "wear".
                    s.at(0).look(PILOT, down, 12);
                    s.at(8).spawn(ICON_GOGGLES, new ActorSpec.Item("propwash:goggles_digital", 1.5F, true),
                            icon, 0, Cue.Appear.POP, 8);
                    s.at(14).callout("system", onDrone, Cue.Side.RIGHT, 34);

                    s.at(50).despawn(ICON_GOGGLES, 8);
                    // Analog goggles replace the digital ones to show a mismatch; the barrier icon
                    // sits 0.56 above the analog icon.
                    s.at(56).equip(PILOT, Cue.Slot.HEAD, "propwash:goggles_analog");
                    s.at(60).spawn(ICON_WRONG, new ActorSpec.Item("propwash:goggles_analog", 1.5F, true),
                            icon, 0, Cue.Appear.POP, 8);
                    s.at(62).spawn(ICON_NO, new ActorSpec.Item("minecraft:barrier", 1.1F, false),
                            icon.add(0, 0.56F, 0), 0, Cue.Appear.POP, 8);
                    s.at(66).callout("mismatch", onDrone, Cue.Side.RIGHT, 34);

                    // Without goggles: flying by line of sight.
                    s.at(102).despawn(ICON_WRONG, 8);
                    s.at(102).despawn(ICON_NO, 8);
                    // An empty item clears the head slot for the line-of-sight callout; tick 142
                    // puts the digital goggles back before this 150-tick step ends, so the next
                    // steps start with a matched pilot.
                    s.at(106).equip(PILOT, Cue.Slot.HEAD, "");

                    s.at(110).callout("los", Anchor.on(PILOT, 0, 1.8F, 0), Cue.Side.LEFT, 30);
                    s.at(142).equip(PILOT, Cue.Slot.HEAD, "propwash:goggles_digital");
                })

                // ---- keep: the drone stays bound after the workbench
                .step("keep", 110, s -> {
                    // Places the workbench icon 0.42 to the negative-x side of the drone and 0.7
                    // up.
                    ScenePos bench = DRONE_POS.add(-0.42F, 0.7F, 0);
                    s.at(4).spawn(ICON_BENCH, new ActorSpec.Item("propwash:drone_workbench", 1.5F, true),
                            bench, 0, Cue.Appear.POP, 8);

                    // Carried off and back.
                    s.at(12).move(DRONE, 18, Ease.IN_OUT, DRONE_POS.add(-0.20F, 0.45F, 0));
                    // Returns exactly to DRONE_POS, which the "start" step uses as the base for
                    // its climb offsets.
                    s.at(34).move(DRONE, 18, Ease.IN_OUT, DRONE_POS);
                    s.at(54).callout("keep", onDrone, Cue.Side.RIGHT, 26);

                    s.at(82).callout("takeover", Anchor.on(PILOT, 0, 1.1F, 0), Cue.Side.LEFT, 0);

                    s.at(98).despawn(ICON_BENCH, 10);
                })

                // ---- launch
                .step("start", 120, s -> {
                    s.at(0).look(PILOT, -6, 12);
                    s.at(4).keysAt("start", overHead, 34, KeyToken.use());

                    // Arm, spool up and climb.
                    s.at(12).arm(DRONE, true);
                    // Spools to 0.12 over 8 ticks, then at tick 22 to 0.55 over 14 ticks while the
                    // climb starts.
                    s.at(12).throttle(DRONE, 0.12F, 8);
                    s.at(22).throttle(DRONE, 0.55F, 14);
                    s.at(22).move(DRONE, 30, Ease.IN_OUT, DRONE_POS.add(0, 1.1F, 0));
                    // The head pitch targets the same point as the climb, 1.1 above the pad, so
                    // the pilot's gaze follows the drone up.
                    s.at(22).look(PILOT, SceneKit.headPitch(PILOT_POS, DRONE_POS.add(0, 1.1F, 0)), 20);

                    s.at(26).camera(OVERVIEW.add(0, 0.4F, 0), 48, 18, 1.1F, 26);
                    s.at(30).callout("fpv", onDrone, Cue.Side.RIGHT, 0);

                    // A short flight over the pad with a turn.
                    s.at(56).move(DRONE, 50, Ease.IN_OUT,
                            DRONE_POS.add(0.25F, 1.35F, -0.20F), DRONE_POS.add(-0.10F, 1.20F, 0.10F));
                    // Runs for 50 ticks, the same length as the move above, so the turn and the
                    // flight path end together.
                    s.at(56).turn(DRONE, 150, 4, -6, 50);
                })
                .build();
    }

}
