package de.synetra.propwash.creative;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.guide.scene.ActorSpec;
import de.synetra.propwash.guide.scene.Anchor;
import de.synetra.propwash.guide.scene.Cue;
import de.synetra.propwash.guide.scene.Ease;
import de.synetra.propwash.guide.scene.KeyToken;
import de.synetra.propwash.guide.scene.Scene;
import de.synetra.propwash.guide.scene.SceneBuilder;
import de.synetra.propwash.guide.scene.ScenePos;
import de.synetra.propwash.guide.scenes.SceneKit;

/**
 * The creative drone guide scene: the creative controller, a whoop and a freestyle quad both built with the creative
 * flight controller, the configurator, templates and a short flight.
 */
public final class CreativeScene {
 /** The scene id. */
 public static final String ID = "creative_drone";

 // Actor ids.
 public static final String CONTROLLER = "controller";
 public static final String WHOOP = "whoop";
 public static final String FREESTYLE = "freestyle";
 public static final String CREATIVE_FC = SceneKit.part(StackType.CREATIVE_FC);

 // The preset builds with their stack swapped for the creative flight controller.
 public static final DroneBuild WHOOP_BUILD = withController(DroneBuild.WHOOP);
 public static final DroneBuild FREESTYLE_BUILD = withController(DroneBuild.FREESTYLE);

 // Stand positions of the actors.
 public static final ScenePos WHOOP_POS = new ScenePos(-0.7f, 1f, 0f);
 public static final ScenePos FREESTYLE_POS = new ScenePos(0.8f, 1f, 0f);
 /**
  * The controller stands 0.7 above the drones and sits between them.
  */
 public static final ScenePos CONTROLLER_POS = new ScenePos(0.05f, 1.7f, 0f);
 // Overview camera target between the actors.
 private static final ScenePos OVERVIEW = new ScenePos(0.05f, 1.3f, 0f);

 private CreativeScene() { }

 /**
 * Copies {@code build} with its stack replaced by the creative flight controller.
 */
 private static DroneBuild withController(DroneBuild build) {
  // Only the stack changes. The argument order is frame, stack, motor, prop, video, battery.
  return new DroneBuild(build.frame(), StackType.CREATIVE_FC, build.motor(), build.prop(), build.video(), build.battery());
 }

 /** Builds the {@code creative_drone} scene. */
 public static Scene create() {
  // Callout anchors slightly above each actor.
  Anchor onController = Anchor.on(CONTROLLER, 0f, 0.25f, 0f);
  // Each callout sits at a different height above its actor: 0.25 for the controller, 0.15 for the
  // freestyle quad and 0.1 for the whoop.
  Anchor onFreestyle = Anchor.on(FREESTYLE, 0f, 0.15f, 0f);
  Anchor onWhoop = Anchor.on(WHOOP, 0f, 0.1f, 0f);

  return SceneBuilder.scene(ID)
   .icon(CREATIVE_FC).items(CREATIVE_FC)
   .view(1.6f)
   .camera(OVERVIEW, 20f, 24f, 1f)

   .step("controller", 130f, s -> {
    SceneKit.ground(s.at(0f), -2, -1, 2, 1, SceneKit.GRASS, SceneKit.GRASS, 1.2f, 10f);
    s.at(10f).spawn(CONTROLLER, new ActorSpec.Item(CREATIVE_FC, 1.8f, true), CONTROLLER_POS, 0f, Cue.Appear.POP, 10f);

    s.at(16f).callout("controller", onController, Cue.Side.ABOVE, 0f);

    s.at(30f).spawn(WHOOP, new ActorSpec.Drone(WHOOP_BUILD, true), WHOOP_POS, 160f, Cue.Appear.POP, 10f);
    s.at(36f).spawn(FREESTYLE, new ActorSpec.Drone(FREESTYLE_BUILD, true), FREESTYLE_POS, 200f, Cue.Appear.POP, 10f);
    // Both highlight boxes start at their actor's stand position and run over the same span. The
    // freestyle box is larger: 0.3 wide and 0.2 high, against 0.2 and 0.15 for the whoop.
    s.at(44f).highlight(WHOOP_POS.add(-0.2f, 0f, -0.2f), WHOOP_POS.add(0.2f, 0.15f, 0.2f), 70f);
    s.at(44f).highlight(FREESTYLE_POS.add(-0.3f, 0f, -0.3f), FREESTYLE_POS.add(0.3f, 0.2f, 0.3f), 70f);
    s.at(50f).callout("every_frame", onWhoop, Cue.Side.BELOW, 0f);
    s.at(80f).callout("creative_only", onController, Cue.Side.RIGHT, 0f);
   })

   .step("editor", 140f, s -> {
    s.at(0f).camera(FREESTYLE_POS.add(-0.2f, 0.35f, 0f), 20f, 22f, 1.9f, 22f);
    // The controller moves over to the freestyle quad.
    s.at(0f).move(CONTROLLER, 20f, Ease.IN_OUT, CONTROLLER_POS, FREESTYLE_POS.add(-0.15f, 0.6f, 0f));
    s.at(20f).keysAt("configurator", Anchor.at(FREESTYLE_POS.add(-0.75f, 0.15f, 0f)), 0f,
     KeyToken.mapping("key.propwash.configurator"));
    s.at(24f).callout("editor", onFreestyle, Cue.Side.BELOW, 0f);
    s.at(60f).callout("values", Anchor.on(CONTROLLER, 0f, 0.2f, 0f), Cue.Side.ABOVE, 0f);
   })

   .step("templates", 130f, s -> {
    // The camera returns to OVERVIEW, the target the scene opened with.
    s.at(0f).camera(OVERVIEW, 20f, 22f, 1f, 22f);
    s.at(6f).callout("templates", onWhoop, Cue.Side.BELOW, 0f);
    s.at(40f).callout("share", onController, Cue.Side.ABOVE, 0f);
   })

   .step("flight", 150f, s -> {
    // The controller leaves; the freestyle quad arms and lifts off.
    s.at(0f).despawn(CONTROLLER, 8f);
    s.at(0f).camera(FREESTYLE_POS.add(-0.4f, 0.5f, 0f), 20f, 20f, 1.5f, 24f);
    // Arming and throttling start together at 10, before the lift move begins at 16.
    s.at(10f).arm(FREESTYLE, true);
    s.at(10f).throttle(FREESTYLE, 0.6f, 10f);
    s.at(16f).move(FREESTYLE, 50f, Ease.IN_OUT, FREESTYLE_POS.add(0f, 0.4f, 0f), FREESTYLE_POS.add(-0.3f, 0.7f, -0.1f));
    s.at(20f).callout("physics", Anchor.on(FREESTYLE, 0f, 0.15f, 0f), Cue.Side.RIGHT, 0f);
    s.at(76f).callout("survival", onWhoop, Cue.Side.BELOW, 0f);
   })

   .build();
 }
}
