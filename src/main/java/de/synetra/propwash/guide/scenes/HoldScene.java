/*
 * Builds a five-step guide scene about hold modes. In it the drone rises from a pad and holds
 * altitude, climbs higher, is pushed off and returns to its hold point, drifts under a stone roof
 * that is built block by block, and finally flies back out and lands. Each step lambda schedules
 * cues at time offsets. Each step's moves continue from where the previous step left the drone
 * (HOVER, then HIGH, then CAVE), so the steps must stay in this order.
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
 * Scene: Halteflug - ALT_HOLD, POS_HOLD und die Grenzen (verfilmt).
 */
public final class HoldScene {

	public static final String ID = "hold";
	public static final String DRONE = "drone";
	public static final String PILOT = "pilot";
	public static final DroneBuild BUILD = DroneBuild.FREESTYLE;
	public static final float DRONE_SCALE = 2f;

	public static final ScenePos PAD = new ScenePos(-1.5f, 1.06f, 1.5f);
	public static final ScenePos PILOT_POS = new ScenePos(-3.4f, 1.0f, 3.4f);
	public static final ScenePos HOVER = new ScenePos(-0.5f, 2.8f, 0.5f);
	public static final ScenePos HIGH = new ScenePos(-0.5f, 4.0f, 0.5f);
	public static final ScenePos CAVE = new ScenePos(2.5f, 2.2f, -2.0f);

	private static final ScenePos OVERVIEW = new ScenePos(0f, 2.6f, 0f);

	private HoldScene() {
	}

	public static Scene create() {
		Anchor onDrone = Anchor.on(DRONE, 0f, 0.18f, 0f);

		return SceneBuilder.scene(ID)
				.icon("minecraft:compass")
				.items("propwash:drone", "propwash:remote")
				.view(4.3f).camera(OVERVIEW, 30f, 30f, 1f)

				.step("althold", 160f, s -> {
					SceneKit.ground(s.at(0), -4, -4, 4, 3, SceneKit.GRASS, SceneKit.GRASS, 0.8f, 10f);
					// The pilot is turned toward HOVER, where the drone holds in the first step.
					s.at(16).spawn(PILOT, new ActorSpec.Pilot("propwash:goggles_analog",
							"propwash:remote"), PILOT_POS,
							SceneKit.pilotYaw(PILOT_POS, HOVER), Cue.Appear.POP, 10f);
					s.at(20).spawn(DRONE, new ActorSpec.Drone(BUILD, true, DRONE_SCALE), PAD,
							45f, Cue.Appear.POP, 10f);
					s.at(30).arm(DRONE, true);
					s.at(30).throttle(DRONE, 0.45f, 8f);
					// The rise ends at 62, when the throttle drops to its hold value.
					s.at(32).move(DRONE, 30f, Ease.IN_OUT, HOVER);
					s.at(62).throttle(DRONE, 0.35f, 6f);
					s.at(64).keys("alt_hold", 0f, KeyToken.mapping("key.propwash.drone_alt_hold"));
					s.at(66).callout("baro", onDrone, Cue.Side.RIGHT, 50f);
					// Hoehe haelt der Baro; die Drohne wippt leicht auf und ab.
					s.at(70).move(DRONE, 90f, Ease.LINEAR,
							HOVER.add(0f, 0.18f, 0f), HOVER.add(0f, -0.12f, 0f),
							HOVER.add(0f, 0.1f, 0f), HOVER.add(0f, -0.08f, 0f), HOVER);
					s.at(118).callout("bobbing", onDrone, Cue.Side.RIGHT, 0f);
				})

				.step("climb", 140f, s -> {
					s.at(4).callout("stick_mid", onDrone, Cue.Side.RIGHT, 44f);
					s.at(50).throttle(DRONE, 0.6f, 8f);
					// The climb runs from 52 to 112, and the throttle is eased back at 114 after
					// arrival at HIGH.
					s.at(52).move(DRONE, 60f, Ease.IN_OUT, HIGH);
					s.at(52).callout("climb", onDrone, Cue.Side.RIGHT, 0f);
					s.at(114).throttle(DRONE, 0.35f, 6f);
				})

				.step("poshold", 200f, s -> {
					s.at(0).keys("pos_hold", 0f, KeyToken.mapping("key.propwash.drone_pos_hold"));
					s.at(4).callout("gps", onDrone, Cue.Side.RIGHT, 56f);
					// Ein Stoss -- POS_HOLD zieht denselben Punkt zurueck.
					s.at(60).move(DRONE, 40f, Ease.IN_OUT, HIGH.add(0.6f, 0f, -0.2f));
					s.at(60).turn(DRONE, 45f, 0f, 14f, 12f);
					s.at(62).callout("wind", onDrone, Cue.Side.RIGHT, 60f);
					s.at(100).turn(DRONE, 45f, 0f, -8f, 12f);
					// Zurueck zum Haltepunkt.
					s.at(100).move(DRONE, 70f, Ease.IN_OUT,
							HIGH.add(0.25f, 0.05f, 0.15f),
							HIGH.add(-0.1f, 0f, 0.2f),
							HIGH);
					s.at(170).turn(DRONE, 45f, 0f, 0f, 10f);
					s.at(124).callout("circle", onDrone, Cue.Side.RIGHT, 0f);
				})

				.step("no_gps", 210f, s -> {
					// Saeulen und eine Decke entstehen Block fuer Block.
					for (int y = 1; y <= 3; y++) {
						// Two pillars of three blocks at z -3 and z -1, the second 2 later; for y
						// = 2 the blocks drop at 6 and 8.
						s.at(y * 3f).drop(3, y, -3, SceneKit.STONE_BRICKS, 8f);
						s.at(2f + y * 3f).drop(3, y, -1, SceneKit.STONE_BRICKS, 8f);
					}
					for (int x = 1; x <= 3; x++) {
						for (int z = -3; z <= -1; z++) {
							// A 3 by 3 roof at height 4 drops in a diagonal wave: (1, -3) at 16
							// and (3, -1) at 24, which is when the highlight starts.
							s.at(14f + (x + z + 3) * 2f).drop(x, 4, z, SceneKit.STONE, 8f);
						}
					}
					// The box from (1, 4, -3) to (4, 5, 0) encloses the whole roof layer.
					s.at(24).highlight(new ScenePos(1f, 4f, -3f), new ScenePos(4f, 5f, 0f), 50f);
					// Die Drohne fliegt unter die Decke.
					s.at(30).move(DRONE, 60f, Ease.IN_OUT, CAVE.add(-1.2f, 0.4f, 1f), CAVE);
					s.at(30).turn(DRONE, 135f, 0f, 0f, 20f);
					// Anchored at height 5.05, just above the roof top, over CAVE's x and z.
					s.at(28).callout("roof", Anchor.at(new ScenePos(2.5f, 5.05f, -2f)), Cue.Side.ABOVE, 70f);
					s.at(100).callout("no_gps", onDrone, Cue.Side.LEFT, 0f);
					// Ohne GPS driftet die Drohne.
					s.at(104).move(DRONE, 100f, Ease.LINEAR,
							CAVE.add(0.3f, 0.05f, 0.2f),
							CAVE.add(-0.2f, -0.05f, 0.4f),
							CAVE.add(-0.4f, 0f, 0.1f));
				})

				.step("limits", 150f, s -> {
					// Raus aus der Hoehle, wieder in Sicht.
					s.at(0).move(DRONE, 50f, Ease.IN_OUT, CAVE.add(-1.5f, 0.6f, 1.5f), HOVER);
					s.at(0).turn(DRONE, 45f, 0f, 0f, 20f);
					s.at(8).callout("never_perfect", onDrone, Cue.Side.RIGHT, 70f);
					s.at(80).callout("tuning", onDrone, Cue.Side.RIGHT, 0f);
					s.at(84).keys("configure", 0f, KeyToken.mapping("key.propwash.configurator"));
					// Zurueck zum Pad und landen.
					s.at(110).move(DRONE, 36f, Ease.IN_OUT, PAD);
					s.at(110).throttle(DRONE, 0.2f, 20f);
					s.at(146).throttle(DRONE, 0f, 4f);
					s.at(148).arm(DRONE, false);
				})

				.build();
	}
}
