/*
 * Builds the video-systems guide scene in four timed steps. The analog and digital drones are
 * spawned in the first step and stay for the rest. Goggles icons float LIFT above each drone.
 * Later the pilot bind-tries analog goggles on the digital drone, gets a barrier icon, and then
 * binds to the analog drone. The last step puts creative goggles on the pilot's head and
 * highlights both drones together.
 */
package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;

/**
 * Scripted intro to video systems: an analog and a digital drone each need their matching
 * goggles. The pilot tries analog goggles on the digital drone, fails, binds to the analog one
 * instead, and finally puts on creative goggles, which work with both.
 */
public final class VideoScene {

    public static final String ID = "video";
    public static final String ANALOG = "analog";
    public static final String DIGITAL = "digital";
    public static final String PILOT = "pilot";
    public static final DroneBuild ANALOG_BUILD = DroneBuild.RACER;
    public static final DroneBuild DIGITAL_BUILD = DroneBuild.FREESTYLE;
    public static final ScenePos ANALOG_POS = new ScenePos(-1.4f, 1f, 0.4f);
    public static final ScenePos DIGITAL_POS = new ScenePos(2.4f, 1f, 0.4f);
    /** Where the pilot stands. */
    public static final ScenePos PILOT_POS = new ScenePos(0.5f, 1f, -1.2f);
    /** Overview camera target between both drones. */
    private static final ScenePos OVERVIEW = new ScenePos(0.5f, 1.7f, 0f);
    /** Height of the goggles icons above their drone. */
    private static final float LIFT = 0.95f;

    private VideoScene() {
    }

    public static Scene create() {
        // Anchors for the bind key hints above the pilot's head and the callouts just above each
        // drone.
        Anchor overHead = Anchor.on(PILOT, 0f, 2.15f, 0f);
        Anchor onAnalog = Anchor.on(ANALOG, 0f, 0.12f, 0f);
        Anchor onDigital = Anchor.on(DIGITAL, 0f, 0.12f, 0f);
        // The icon points are computed once, so the barrier appears exactly where the digital
        // goggles icon stood.
        ScenePos analogIcon = ANALOG_POS.add(0f, LIFT, 0f);
        ScenePos digitalIcon = DIGITAL_POS.add(0f, LIFT, 0f);
        return SceneBuilder.scene(ID)
                .icon(SceneKit.part(VideoType.ANALOG_NANO))
                .items(SceneKit.videos())
                .items("propwash:goggles_analog", "propwash:goggles_digital", "propwash:goggles_creative")
                .view(2.2f)
                .camera(OVERVIEW, 18f, 22f, 1f)
                .step("analog", 130f, s -> {
                    // Ground spans x -3 to 4 and z -2 to 2, covering both drones at x -1.4 and 2.4
                    // and the pilot.
                    SceneKit.ground(s.at(0f), -3, -2, 4, 2, SceneKit.GRASS, SceneKit.GRASS, 1.2f, 10f);
                    s.at(14f).spawn(ANALOG, new ActorSpec.Drone(ANALOG_BUILD, true),
                            ANALOG_POS, 160f, Cue.Appear.POP, 10f);
                    // Drone yaws of 160 and 200 mirror each other around 180, turning both drones
                    // toward the middle.
                    s.at(18f).spawn(DIGITAL, new ActorSpec.Drone(DIGITAL_BUILD, true),
                            DIGITAL_POS, 200f, Cue.Appear.POP, 10f);
                    // the pilot starts without goggles
                    s.at(20f).spawn(PILOT, new ActorSpec.Pilot("", "propwash:remote"),
                            PILOT_POS, 0f, Cue.Appear.POP, 10f);
                    // The camera moves toward the analog drone, offset 1.1 to its right, before
                    // its goggles icon pops in at 30.
                    s.at(24f).camera(ANALOG_POS.add(1.1f, 0.9f, 0f), 18f, 18f, 1.3f, 20f);
                    // the matching goggles float above the analog drone
                    s.at(30f).spawn("analog_goggles",
                            new ActorSpec.Item("propwash:goggles_analog", 1.6f, true), analogIcon, 0f, Cue.Appear.POP, 8f);
                    s.at(34f).callout("analog", onAnalog, Cue.Side.BELOW, 0f);
                    s.at(60f).callout("analog_goggles", Anchor.on("analog_goggles", 0f, 0.2f, 0f), Cue.Side.LEFT, 0f);
                })
                .step("digital", 130f, s -> {
                    // The camera mirrors the analog shot, with an offset of -1.1 from the digital
                    // drone.
                    s.at(0f).camera(DIGITAL_POS.add(-1.1f, 0.9f, 0f), 18f, 18f, 1.3f, 24f);
                    s.at(10f).spawn("digital_goggles",
                            new ActorSpec.Item("propwash:goggles_digital", 1.6f, true), digitalIcon, 0f, Cue.Appear.POP, 8f);
                    s.at(14f).callout("digital", onDigital, Cue.Side.BELOW, 0f);
                    s.at(44f).callout("digital_goggles", Anchor.on("digital_goggles", 0f, 0.2f, 0f), Cue.Side.RIGHT, 0f);
                })
                .step("mismatch", 140f, s -> {
                    s.at(0f).camera(OVERVIEW, 18f, 22f, 1f, 24f);
                    // Both icons clear at tick 0, so the mismatch demo starts with the goggles
                    // only in the pilot's hand.
                    s.at(0f).despawn("analog_goggles", 8f);
                    s.at(0f).despawn("digital_goggles", 8f);
                    // analog goggles in hand, facing the digital drone
                    s.at(8f).equip(PILOT, Cue.Slot.HAND, "propwash:goggles_analog");
                    // Yaw and head pitch are both derived from the two positions and turn together
                    // over 12 ticks.
                    s.at(8f).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, DIGITAL_POS), 0f, 0f, 12f);
                    s.at(8f).look(PILOT, SceneKit.headPitch(PILOT_POS, DIGITAL_POS), 12f);
                    // binding fails: a barrier appears over the digital drone
                    s.at(20f).keysAt("bind", overHead, 44f, KeyToken.use());
                    s.at(30f).spawn("no", new ActorSpec.Item("minecraft:barrier", 1.1f, false), digitalIcon, 0f, Cue.Appear.POP, 8f);
                    s.at(32f).callout("mismatch", onDigital, Cue.Side.BELOW, 44f);
                    s.at(74f).despawn("no", 8f);
                    // turn to the analog drone and bind there
                    s.at(76f).turn(PILOT, SceneKit.pilotYaw(PILOT_POS, ANALOG_POS), 0f, 0f, 14f);
                    s.at(76f).look(PILOT, SceneKit.headPitch(PILOT_POS, ANALOG_POS), 14f);
                    s.at(90f).keysAt("bind_ok", overHead, 0f, KeyToken.use());
                    // The highlight box spans ±0.32 around the analog drone and 0.3 up from its
                    // base.
                    s.at(96f).highlight(ANALOG_POS.add(-0.32f, 0f, -0.32f), ANALOG_POS.add(0.32f, 0.3f, 0.32f), 26f);
                    s.at(98f).callout("match", onAnalog, Cue.Side.BELOW, 0f);
                })
                .step("creative", 130f, s -> {
                    // The remote goes back in hand, and the pilot's yaw and look reset to 0 before
                    // the creative goggles appear.
                    s.at(0f).equip(PILOT, Cue.Slot.HAND, "propwash:remote");
                    s.at(0f).turn(PILOT, 0f, 0f, 0f, 12f);
                    s.at(0f).look(PILOT, 0f, 12f);
                    ScenePos middle = new ScenePos(-0.4f, 1.8f, 1f);
                    s.at(6f).spawn("creative_goggles",
                            new ActorSpec.Item("propwash:goggles_creative", 1.8f, true), middle, 0f, Cue.Appear.POP, 10f);
                    // The pilot equips the goggles to the head 4 ticks after the floating item
                    // pops in.
                    s.at(10f).equip(PILOT, Cue.Slot.HEAD, "propwash:goggles_creative");
                    s.at(12f).callout("creative", Anchor.on(PILOT, 0f, 1.95f, 0f), Cue.Side.ABOVE, 0f);
                    // creative goggles work with both drones
                    s.at(16f).highlight(ANALOG_POS.add(-0.32f, 0f, -0.32f), ANALOG_POS.add(0.32f, 0.3f, 0.32f), 30f);
                    s.at(16f).highlight(DIGITAL_POS.add(-0.32f, 0f, -0.32f), DIGITAL_POS.add(0.32f, 0.3f, 0.32f), 30f);
                    s.at(50f).callout("creative_only", onDigital, Cue.Side.BELOW, 0f);
                    // The leftover item rises 0.15 over 30 ticks while the configurator key hint
                    // appears at 70.
                    s.at(60f).move("creative_goggles", 30f, Ease.IN_OUT, middle.add(0f, 0.15f, 0f));
                    s.at(70f).keys("configurator", 0f, KeyToken.mapping("key.propwash.configurator"));
                })
                .build();
    }
}
