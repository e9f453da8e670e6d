/*
 * Builds a four-step guide scene in which a freestyle drone fitted with a gripper lifts two cargo
 * items, carries them to a hopper and drops them in, then lands with a third item hanging beneath
 * it. create() passes each step to SceneBuilder as a lambda that schedules cues at time offsets
 * through s.at(...). Actors are addressed by the string ids declared below, so every spawn, move
 * and despawn of one actor must use the same id. Cargo follows the drone because each cargo target
 * is the drone's target plus HANG, and shifted() builds those offset paths for multi-point moves.
 */
package de.synetra.propwash.guide.scenes;

import de.synetra.propwash.build.AccessoryType;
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

import java.util.List;

/**
 * Scene: Payload - Bergen + Abwurf (block-World verfilmt). Der Greifer
 * muss montiert sein (freestyle).
 */
public final class GripperScene {

	public static final String ID = "gripper";
	public static final String DRONE = "drone";
	public static final String GRIPPER = "gripper";
	public static final String CARGO = "cargo";
	public static final String CARGO_SECOND = "cargo_second";
	public static final String CARGO_LAST = "cargo_last";
	public static final String CARGO_ITEM = "minecraft:iron_ingot";
	public static final String CARGO_SECOND_ITEM = "minecraft:apple";
	public static final String CARGO_LAST_ITEM = "minecraft:gold_ingot";
	public static final BlockSpec HOPPER = BlockSpec.of("minecraft:hopper");

	/**
	 * The drone actor is spawned with this build, so the gripper is part of the model rather than
	 * a separate actor.
	 */
	public static final DroneBuild BUILD = DroneBuild.FREESTYLE.withAccessory(AccessoryType.GRIPPER);
	public static final float DRONE_SCALE = 2f;

	public static final ScenePos DRONE_POS = new ScenePos(0.3f, 1.0f, 0.1f);
	public static final ScenePos ITEM_POS = new ScenePos(-1.0f, 1.7f, 0.7f);
	public static final ScenePos HOVER = new ScenePos(0.3f, 2.0f, 0.1f);
	public static final ScenePos CARGO_POS = new ScenePos(1.25f, 1.0f, 1.05f);
	public static final ScenePos CARGO_SECOND_POS = new ScenePos(1.55f, 1.0f, 1.30f);
	public static final ScenePos OVER_CARGO = new ScenePos(1.4f, 1.45f, 1.17f);
	public static final int HOPPER_X = -2;
	public static final int HOPPER_Z = 1;
	public static final ScenePos OVER_HOPPER = new ScenePos(-1.5f, 2.75f, 1.5f);
	public static final ScenePos INTO_HOPPER = new ScenePos(-1.5f, 2.05f, 1.5f);
	public static final ScenePos LANDING = new ScenePos(0.0f, 1.0f, 0.4f);
	/**
	 * Added to a drone position to place cargo just below it; for example OVER_CARGO (1.4, 1.45,
	 * 1.17) plus HANG gives (1.4, 1.35, 1.17).
	 */
	public static final ScenePos HANG = new ScenePos(0.0f, -0.1f, 0.0f);
	/**
	 * Offset from LANDING where the last cargo rests after landing: (0.25, 1.0, 0.55).
	 */
	public static final ScenePos BESIDE = new ScenePos(0.25f, 0.0f, 0.15f);
	public static final float CARGO_SCALE = 0.55f;

	private static final ScenePos OVERVIEW = new ScenePos(0.0f, 1.6f, 0.2f);
	private static final float OVERVIEW_YAW = 25f;
	private static final float CLOSE_ZOOM = 1.6f;

	private GripperScene() {
	}

	public static Scene create() {
		Anchor belly = Anchor.on(DRONE, 0f, 0.04f, -0.08f);
		Anchor onDrone = Anchor.on(DRONE, 0f, 0.12f, 0f);
		Anchor onItem = Anchor.on(GRIPPER, 0f, 0.2f, 0f);
		Anchor onCargo = Anchor.on(CARGO, 0f, 0.05f, 0f);

		// The path ends at OVER_CARGO, which the cargo targets at time 100 are built from.
		List<ScenePos> toCargo = List.of(
				new ScenePos(0.9f, 2.1f, 0.6f),
				new ScenePos(1.3f, 1.8f, 1.0f),
				OVER_CARGO);
		// The path ends at OVER_HOPPER, the point where the auto step spawns the last cargo.
		List<ScenePos> toHopper = List.of(
				new ScenePos(0.6f, 2.4f, 1.7f),
				new ScenePos(-0.6f, 2.7f, 1.8f),
				OVER_HOPPER);

		return SceneBuilder.scene(ID)
				.icon(SceneKit.part(AccessoryType.GRIPPER))
				.items(SceneKit.part(AccessoryType.GRIPPER))
				.view(2.6f).camera(OVERVIEW, OVERVIEW_YAW, 24f, 1f)

				.step("mount", 120f, s -> {
					SceneKit.ground(s.at(0), -3, -3, 3, 3, SceneKit.GRASS, SceneKit.GRASS, 1f, 10f);
					s.at(12).spawn(DRONE, new ActorSpec.Drone(BUILD, true, DRONE_SCALE),
							DRONE_POS, 200f, Cue.Appear.POP, 10f);
					s.at(16).camera(DRONE_POS.add(-0.3f, 0.5f, 0.2f), 25f, 12f, CLOSE_ZOOM, 22f);
					s.at(22).spawn(GRIPPER, new ActorSpec.Item(SceneKit.part(AccessoryType.GRIPPER), 1.5f, true),
							ITEM_POS, 0f, Cue.Appear.POP, 8f);
					s.at(30).callout("mount", belly, Cue.Side.RIGHT, 0f);
					s.at(62).callout("capacity", onItem, Cue.Side.LEFT, 0f);
				})

				.step("pickup", 180f, s -> {
					s.at(0).camera(OVERVIEW, OVERVIEW_YAW, 24f, 1f, 20f);
					s.at(0).despawn(GRIPPER, 8f);
					s.at(4).spawn(CARGO, new ActorSpec.Item(CARGO_ITEM, CARGO_SCALE, false),
							CARGO_POS, 30f, Cue.Appear.DROP, 10f);
					s.at(8).spawn(CARGO_SECOND, new ActorSpec.Item(CARGO_SECOND_ITEM, CARGO_SCALE, false),
							CARGO_SECOND_POS, 75f, Cue.Appear.DROP, 10f);
					s.at(20).arm(DRONE, true);
					s.at(20).throttle(DRONE, 0.55f, 12f);
					// This move runs from 24 to 44, and 44 is the value passed to fly on the next
					// line.
					s.at(24).move(DRONE, 20f, Ease.IN_OUT, HOVER);
					SceneKit.fly(s, DRONE, HOVER, toCargo, Ease.IN_OUT, 44f, 40f, 10, 12f);
					s.at(70).camera(OVER_CARGO.add(-0.2f, 0.2f, 0f), 35f, 18f, CLOSE_ZOOM, 24f);
					s.at(86).callout("low", onDrone, Cue.Side.RIGHT, 0f);
					// The second item gets an extra (0.05, -0.02, 0.05) so the two items hang side
					// by side instead of overlapping.
					s.at(100).move(CARGO, 10f, Ease.OUT, OVER_CARGO.add(HANG));
					s.at(100).move(CARGO_SECOND, 10f, Ease.OUT,
							OVER_CARGO.add(HANG).add(0.05f, -0.02f, 0.05f));
					// The drone and both items share start, duration and ease, and each item
					// target is the drone target plus HANG, so they rise together.
					s.at(112).move(DRONE, 20f, Ease.IN_OUT, OVER_CARGO.add(0f, 0.5f, 0f));
					s.at(112).move(CARGO, 20f, Ease.IN_OUT, OVER_CARGO.add(0f, 0.5f, 0f).add(HANG));
					s.at(112).move(CARGO_SECOND, 20f, Ease.IN_OUT,
							OVER_CARGO.add(0f, 0.5f, 0f).add(HANG).add(0.05f, -0.02f, 0.05f));
					s.at(120).callout("heavier", onCargo, Cue.Side.LEFT, 0f);
				})

				.step("drop", 160f, s -> {
					// This must equal the point where the pickup step left the drone, or the drone
					// jumps at the start of this step.
					ScenePos start = OVER_CARGO.add(0f, 0.5f, 0f);
					// Block column (-2, 1) has its center at x -1.5, z 1.5, matching OVER_HOPPER
					// and INTO_HOPPER.
					s.at(0).pop(HOPPER_X, 1, HOPPER_Z, HOPPER, 10f);
					s.at(10).camera(OVER_HOPPER.add(0.5f, -0.3f, 0f), 15f, 20f, 1.4f, 40f);
					SceneKit.fly(s, DRONE, start, toHopper, Ease.IN_OUT, 10f, 50f, 12, 14f);
					// The items use the same start and length (10, 50) as the fly call and follow
					// the same waypoints, offset by HANG, so they stay under the drone.
					s.at(10).move(CARGO, 50f, Ease.IN_OUT, shifted(toHopper, HANG));
					s.at(10).move(CARGO_SECOND, 50f, Ease.IN_OUT,
							shifted(toHopper, HANG.add(0.05f, -0.02f, 0.05f)));
					s.at(66).keysAt("drop", Anchor.on(DRONE, 0f, 0.45f, 0f), 40f,
							KeyToken.mapping("key.propwash.drone_cargo_drop"));
					// The falls are staggered by 2; each despawn starts when its fall ends (76 +
					// 12 = 88 before 90, and 78 + 12 = 90 before 92).
					s.at(76).move(CARGO, 12f, Ease.IN, INTO_HOPPER);
					s.at(78).move(CARGO_SECOND, 12f, Ease.IN,
							INTO_HOPPER.add(0.05f, 0f, 0.05f));
					s.at(90).despawn(CARGO, 6f);
					s.at(92).despawn(CARGO_SECOND, 6f);
					s.at(106).callout("switch", onDrone, Cue.Side.LEFT, 0f);
				})

				.step("auto", 150f, s -> {
					// The item spawns at OVER_HOPPER plus HANG, under the drone's final position
					// from the drop step, so it appears already held.
					s.at(0).spawn(CARGO_LAST, new ActorSpec.Item(CARGO_LAST_ITEM, CARGO_SCALE, false),
							OVER_HOPPER.add(HANG), 0f, Cue.Appear.POP, 8f);
					s.at(10).move(DRONE, 40f, Ease.IN_OUT,
							LANDING.add(0f, 0.6f, 0f), LANDING);
					// The item starts HANG below the drone but ends at LANDING plus BESIDE, so it
					// comes to rest next to the landed drone.
					s.at(10).move(CARGO_LAST, 40f, Ease.IN_OUT,
							LANDING.add(0f, 0.6f, 0f).add(HANG), LANDING.add(BESIDE));
					s.at(10).turn(DRONE, 0f, 0f, 0f, 20f);
					s.at(10).camera(LANDING.add(0f, 0.4f, 0f), 25f, 22f, CLOSE_ZOOM, 30f);
					// The descent ends at 50, so the motors idle down first and disarming at 52
					// follows touchdown.
					s.at(36).throttle(DRONE, 0.08f, 12f);
					s.at(52).arm(DRONE, false);
					s.at(56).callout("land", Anchor.on(CARGO_LAST, 0f, 0.05f, 0f), Cue.Side.RIGHT, 0f);
					s.at(96).callout("crash", onDrone, Cue.Side.LEFT, 0f);
				})

				.build();
	}

	/**
	 * Returns a new array with the offset added to each point, in path order, as varargs for a
	 * multi-point move; an empty path gives an empty array.
	 */
	static ScenePos[] shifted(List<ScenePos> path, ScenePos offset) {
		ScenePos[] out = new ScenePos[path.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = path.get(i).add(offset);
		}
		return out;
	}
}
