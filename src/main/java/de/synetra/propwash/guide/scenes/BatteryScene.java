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

import java.util.List;

/**
 * Guide scene about batteries: landing on an empty pack, swapping it, which packs fit
 * the frame, and charging packs in the battery charger.
 */
public final class BatteryScene {

    public static final String ID = "battery";

    public static final String DRONE = "drone";
    public static final String PILOT = "pilot";
    public static final DroneBuild BUILD = DroneBuild.FREESTYLE;

    /**
     * Item ids from the battery types. PACK is the pack landed on, swapped and charged first.
     */
    public static final String PACK = SceneKit.part(BatteryType.B6S_1300);
    public static final String WEAK_PACK = SceneKit.part(BatteryType.B4S_650);
    public static final String HEAVY_PACK = SceneKit.part(BatteryType.B6S_4000_LION);
    public static final String HV_PACK = SceneKit.part(BatteryType.B1S_300_HV);

    /** Everything the charger gets shown, in the order it is charged. */
    public static final List<BatteryType> CHARGED = List.of(
            BatteryType.B6S_1300, BatteryType.B6S_4000_LION, BatteryType.B1S_300_HV);

    /** Frame centre on the pad. */
    public static final ScenePos DRONE_POS = new ScenePos(0.4F, 1.0F, 0.5F);

    public static final ScenePos PILOT_POS = new ScenePos(-1.1F, 1.0F, 1.7F);
    private static final ScenePos CHARGER_TOP = new ScenePos(1.5F, 1.8F, -0.5F);
    private static final ScenePos OVERVIEW = new ScenePos(0.3F, 1.6F, 0.4F);
    private static final ScenePos LIFTED = new ScenePos(0.0F, 0.75F, 0.0F);
    private static final BlockSpec REDSTONE = BlockSpec.of("minecraft:redstone_block");

    /**
     * Block cell of the charger at y = 1. CHARGER_TOP is the centre of that cell in x and z, 0.8
     * up.
     */
    public static final int CHARGER_X = 1;
    public static final int CHARGER_Z = -1;

    private BatteryScene() {
    }

    public static Scene create() {
        Anchor onDrone = Anchor.on(DRONE, 0, 0.16F, 0);
        Anchor overHead = Anchor.on(PILOT, 0, 2.15F, 0);

        // Pilot yaw and head pitch toward the drone and the charger.
        float toDrone = SceneKit.pilotYaw(PILOT_POS, DRONE_POS);
        float toCharger = SceneKit.pilotYaw(PILOT_POS, CHARGER_TOP);
        float down = SceneKit.headPitch(PILOT_POS, DRONE_POS);

        // Horizontal direction used to place packs on either side of the drone.
        ScenePos right = new ScenePos(0.77F, 0, -0.64F);

        // Step lengths in ticks. The tick passed to at() is counted from the start of its step.
        return SceneBuilder.scene(ID).icon(PACK).items(SceneKit.batteries())
                .items("propwash:battery_charger", "propwash:drone").view(2.3F)
                .camera(OVERVIEW, 40, 28, 1.0F)

                // ---- land: the pack runs empty
                .step("land", 110, s -> {
                    SceneKit.ground(s.at(0), -2, -2, 2, 2,
                            SceneKit.GRAY_CONCRETE, SceneKit.POLISHED_DEEPSLATE, 1.5F, 10);
                    // Uses the literal cell (1, 1, -1), which must stay equal to CHARGER_X, 1,
                    // CHARGER_Z because the fit step removes the block at those constants.
                    s.at(18).drop(1, 1, -1, SceneKit.charger("south", "idle"), 10);

                    s.at(18).spawn(PILOT, new ActorSpec.Pilot("propwash:goggles_digital", "propwash:remote"),
                            PILOT_POS, toDrone, Cue.Appear.POP, 10);
                    // Starts 1.4 above the pad already armed and at 0.45 throttle. The move at 20
                    // takes 30 ticks, so it touches down at tick 50, the same tick the motors
                    // disarm.
                    s.at(16).spawn(DRONE, new ActorSpec.Drone(BUILD, true),
                            DRONE_POS.add(0, 1.4F, 0), 40, Cue.Appear.INSTANT, 0);
                    s.at(16).arm(DRONE, true);
                    s.at(16).throttle(DRONE, 0.45F, 0);
                    s.at(20).move(DRONE, 30, Ease.IN_OUT, DRONE_POS);
                    s.at(20).look(PILOT, down, 30);

                    // Throttle eases to 0.1 over 14 ticks, ending at tick 50 with the landing.
                    s.at(36).throttle(DRONE, 0.1F, 14);
                    s.at(50).arm(DRONE, false);

                    s.at(30).callout("empty", onDrone, Cue.Side.RIGHT, 0);
                    s.at(54).keys("stop", 0, KeyToken.mapping("key.propwash.drone_exit"));
                })

                // ---- menu: taking the pack out
                .step("menu", 120, s -> {
                    s.at(0).equip(PILOT, Cue.Slot.HAND, "");
                    s.at(0).crouch(PILOT, true);
                    s.at(6).keysAt("menu", overHead, 0, KeyToken.sneak(), KeyToken.mouse("right"));
                    s.at(10).callout("menu", onDrone, Cue.Side.RIGHT, 48);

                    // The battery lifts by LIFTED over 16 ticks (34 to 50). The loose pack item
                    // then appears at that lifted spot, 0.1 higher, so it seems to take over from
                    // the detached part.
                    s.at(34).detach(DRONE, DronePart.BATTERY, LIFTED, 16);
                    s.at(50).spawn("old_pack", new ActorSpec.Item(PACK, 1.2F, false),
                            DRONE_POS.add(LIFTED).add(0, 0.1F, 0), 40, Cue.Appear.INSTANT, 0);
                    // Flies to the pilot's chest height from tick 52 to 70. The despawn at 68
                    // fades it out just before it arrives.
                    s.at(52).move("old_pack", 18, Ease.IN, PILOT_POS.add(0, 1.2F, 0));
                    s.at(68).despawn("old_pack", 4);

                    s.at(62).callout("none", onDrone, Cue.Side.RIGHT, 0);
                })

                // ---- swap: putting a fresh pack in
                .step("swap", 110, s -> {
                    s.at(0).equip(PILOT, Cue.Slot.HAND, PACK);
                    s.at(4).keysAt("swap", overHead, 0, KeyToken.sneak(), KeyToken.use());

                    s.at(8).callout("quick", Anchor.on(PILOT, 0, 1.1F, 0), Cue.Side.LEFT, 0);

                    s.at(26).equip(PILOT, Cue.Slot.HAND, "");
                    // The hand is emptied on the same tick so the pack is never both held and
                    // going in.
                    s.at(26).attach(DRONE, DronePart.BATTERY, LIFTED, 18, 0);
                    s.at(48).callout("charge", onDrone, Cue.Side.RIGHT, 0);
                })

                // ---- fit: the frame decides which packs fit
                .step("fit", 210, s -> {
                    // Pack spots on either side of the drone.
                    ScenePos weakAt = DRONE_POS.add(right.scale(-0.55F)).add(0, 0.42F, 0);
                    // With right ≈ (0.77, 0, -0.64), about unit length, the two spots sit 0.55 to
                    // either side and 0.42 up. Heavy is ≈ (0.82, 1.42, 0.15) and weak is ≈ (-0.02,
                    // 1.42, 0.85).
                    ScenePos heavyAt = DRONE_POS.add(right.scale(0.55F)).add(0, 0.42F, 0);
                    // Where the heavy pack is pressed against the frame.
                    ScenePos pressed = DRONE_POS.add(right.scale(0.04F)).add(0, 0.5F, 0);

                    s.at(0).crouch(PILOT, false);
                    // Clears the charger dropped in the land step so it is out of the close-up.
                    // The charger step drops it again at tick 0.
                    s.at(0).remove(CHARGER_X, 1, CHARGER_Z, 8);

                    s.at(0).look(PILOT, SceneKit.headPitch(PILOT_POS, DRONE_POS.add(0, 0.3F, 0)), 16);
                    s.at(0).camera(DRONE_POS.add(right.scale(0.3F)).add(0, 0.3F, 0), 40, 16, 3.0F, 20);
                    s.at(8).callout("ok", Anchor.on(DRONE, 0, 0.08F, 0), Cue.Side.LEFT, 26);

                    s.at(26).spawn("fit_weak", new ActorSpec.Item(WEAK_PACK, 0.9F, true), weakAt, 0, Cue.Appear.POP, 8);
                    s.at(36).callout("weak", Anchor.on("fit_weak", 0, 0.08F, 0), Cue.Side.LEFT, 0);

                    s.at(46).spawn("fit_heavy", new ActorSpec.Item(HEAVY_PACK, 0.9F, false), heavyAt, 0, Cue.Appear.POP, 8);
                    s.at(50).callout("heavy", Anchor.on("fit_heavy", 0, 0.08F, 0), Cue.Side.RIGHT, 34);

                    // The heavy pack is pushed against the frame and refused: the frame
                    // is outlined and a barrier appears above it.
                    s.at(64).move("fit_heavy", 20, Ease.IN_OUT, pressed);
                    // Same box as FRAME_MIN and FRAME_MAX. Keep both in line.
                    s.at(84).highlight(DRONE_POS.add(-0.21F, -0.01F, -0.21F), DRONE_POS.add(0.21F, 0.11F, 0.21F), 66);
                    s.at(84).spawn("no", new ActorSpec.Item("minecraft:barrier", 0.45F, false),
                            DRONE_POS.add(0, 0.24F, 0), 40, Cue.Appear.POP, 6);
                    s.at(86).callout("frame", Anchor.on(DRONE, 0, 0.04F, 0), Cue.Side.RIGHT, 64);

                    s.at(124).move("fit_heavy", 18, Ease.OUT, heavyAt);
                    s.at(150).despawn("no", 8);
                    s.at(150).callout("rule", Anchor.on("fit_heavy", 0, 0.08F, 0), Cue.Side.RIGHT, 0);

                    s.at(196).despawn("fit_weak", 12);
                    s.at(196).despawn("fit_heavy", 12);
                })

                // ---- charger: charging three packs
                .step("charger", 176, s -> {
                    s.at(0).drop(CHARGER_X, 1, CHARGER_Z, SceneKit.charger("south", "idle"), 10);

                    s.at(0).camera(new ScenePos(0.9F, 1.7F, 0), 34, 24, 1.3F, 22);
                    s.at(0).turn(PILOT, toCharger, 0, 0, 16);
                    s.at(0).look(PILOT, SceneKit.headPitch(PILOT_POS, CHARGER_TOP), 16);

                    s.at(4).equip(PILOT, Cue.Slot.HAND, PACK);
                    s.at(12).keysAt("insert", Anchor.at(CHARGER_TOP.add(0, 0.2F, 0)), 28, KeyToken.use());

                    // Each insert lasts 20 ticks, so the bay count goes up when the pack vanishes:
                    // 18+20=40, 50+20=70 (LION_IN), 62+20=82 (HV_IN).
                    insert(s, "empty_pack", PACK, 18);
                    s.at(40).block(CHARGER_X, 1, CHARGER_Z, charger("charging", 1));
                    s.at(40).highlightBlock(CHARGER_X, 1, CHARGER_Z, 40);
                    s.at(42).callout("charging", Anchor.at(CHARGER_TOP), Cue.Side.ABOVE, 40);

                    s.at(44).equip(PILOT, Cue.Slot.HAND, HEAVY_PACK);
                    insert(s, "lion_pack", HEAVY_PACK, 50);
                    s.at(70).block(CHARGER_X, 1, CHARGER_Z, charger("charging", 2));

                    s.at(56).equip(PILOT, Cue.Slot.HAND, HV_PACK);
                    insert(s, "hv_pack", HV_PACK, 62);
                    s.at(82).block(CHARGER_X, 1, CHARGER_Z, charger("charging", 3));

                    // The charged packs shown side by side above the charger.
                    for (int i = 0; i < SHOWN.size(); i++) {
                        // Spaced 0.5 apart, centred on the charger: i = 0, 1, 2 gives x = 1.0,
                        // 1.5, 2.0, 0.45 above CHARGER_TOP.
                        ScenePos shown = CHARGER_TOP.add(-0.5F + 0.5F * i, 0.45F, 0);
                        // Indexes CHARGED with the index of SHOWN, so CHARGED must have at least
                        // as many entries as SHOWN, in the same order. The spawns are 2 ticks
                        // apart (86, 88, 90).
                        s.at(86 + 2 * i).spawn(SHOWN.get(i), new ActorSpec.Item(SceneKit.part(CHARGED.get(i)), 1.1F, false),
                                shown, 0, Cue.Appear.POP, 6);
                        s.at(132).despawn(SHOWN.get(i), 8);
                    }

                    s.at(86).highlightBlock(CHARGER_X, 1, CHARGER_Z, 46);
                    // Anchored on the middle pack, which has spawned at 88, before this callout at
                    // 90.
                    s.at(90).callout("chemistry", Anchor.on(SHOWN.get(1), 0, 0.12F, 0), Cue.Side.ABOVE, 42);

                    // The cell east of the charger (x = 2), beside CHARGER_X.
                    s.at(104).pop(2, 1, CHARGER_Z, REDSTONE, 10);
                    s.at(110).callout("redstone", Anchor.at(new ScenePos(3.0F, 1.5F, -1.0F)), Cue.Side.RIGHT, 0);
                    s.at(136).block(CHARGER_X, 1, CHARGER_Z, charger("done", 3));
                    s.at(136).highlightBlock(CHARGER_X, 1, CHARGER_Z, 0);
                    s.at(138).callout("done", Anchor.at(CHARGER_TOP), Cue.Side.ABOVE, 0);
                })
                .build();
    }

    /** Spawn the pack at the pilot, move it into the charger, and despawn it. */
    private static void insert(SceneBuilder.StepBuilder s, String actor, String item, float at) {
        s.at(at).equip(PILOT, Cue.Slot.HAND, "");
        s.at(at).spawn(actor, new ActorSpec.Item(item, 1.2F, false),
                PILOT_POS.add(0, 1.3F, 0), 0, Cue.Appear.INSTANT, 0);
        // Passes over a point above the pad before dropping 0.15 onto the charger top.
        s.at(at).move(actor, 20, Ease.IN_OUT,
                new ScenePos(0.3F, 2.7F, 0.4F), CHARGER_TOP.add(0, 0.15F, 0));
        // Despawns at the end of the 20-tick move, which is the tick the callers use to bump the
        // bay count.
        s.at(at + 20).despawn(actor, 4);
    }

    /**
     * The charger in the shown state, with the first {@code packs} bays charging - and,
     * once done, those bays full rather than charging.
     */
    public static BlockSpec charger(String state, int packs) {
        // Only "done" turns the bays to "full". Any other state leaves them "charging".
        String bay = "done".equals(state) ? "full" : "charging";
        BlockSpec spec = BlockSpec.of("propwash:battery_charger")
                .with("facing", "south")
                .with("state", state);
        for (int i = 0; i < packs; i++) {
            // The modulo binds before the concatenation, so packs 1 to 3 set bay_1, bay_2 and
            // bay_3.
            spec = spec.with("bay_" + (i + 1) % 4, bay);
        }
        return spec;
    }

    /**
     * Actor names the fit step uses as literals. Keep them equal.
     */
    public static final String HEAVY = "fit_heavy";
    public static final String WEAK = "fit_weak";
    public static final String NO = "no";

    /**
     * Tick values within the fit step, copied from the literals there. Changing one side alone
     * puts them out of step.
     */
    public static final float HEAVY_AT = 46;
    public static final float PUSH_AT = 64;
    /** The outline around the frame and the marker above it rise here. */
    public static final float REFUSED_AT = 84;
    /** When the refused pack moves back off the frame. */
    public static final float BOUNCE_AT = 124;

    /** When the rule is put into words, with the bounced pack on screen. */
    public static final float RULE_AT = BOUNCE_AT + 26;

    /** Length of the fitting step. */
    public static final float FIT_LENGTH = 210;

    /**
     * 50 and 62 (the insert starts) plus the 20-tick insert.
     */
    public static final float LION_IN = 70;
    public static final float HV_IN = 82;

    /** When the charged packs start to be shown above the charger. */
    public static final float CHEMISTRY_AT = LION_IN + 16;

    /** The area of the frame. */
    public static final ScenePos FRAME_MIN = DRONE_POS.add(-0.21F, -0.01F, -0.21F);
    /**
     * Same box as the fit step's highlight: 0.42 wide, from 0.01 below to 0.11 above DRONE_POS.
     */
    public static final ScenePos FRAME_MAX = DRONE_POS.add(0.21F, 0.11F, 0.21F);

    /** Actor names of the packs shown above the charger, in charge order. */
    public static final List<String> SHOWN = List.of("show_lipo", "show_lion", "show_hv");

}
