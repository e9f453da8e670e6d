/*
 * Builds one guided scene as a fixed timeline of seven steps: sticks, rates, PID, modes, world
 * rules, switches and commands. The radio and the first drone are spawned in the first step and
 * used by every later step. The second drone exists only from the rates step until the modes step
 * despawns it. The steps therefore have to stay in this order. Anchor points on the radio are
 * computed once in create through radioPoint and stickTip, then captured by the step lambdas.
 */
package de.synetra.propwash.guide.scenes;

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
import de.synetra.propwash.input.StickChannel;

/**
 * The configurator walkthrough on one timeline: a radio and a drone, later a
 * second drone beside it. Sticks, rates, PID, flight modes, world rules,
 * switches and commands are shown in turn, each with callouts on the radio
 * or the drones.
 */
public final class ConfiguratorScene {

	/**
	 * Identifier handed to SceneBuilder.scene for this scene.
	 */
	public static final String ID = "configurator";

	/**
	 * Actor ids; spawn, move, turn, arm and every Anchor refer to actors by these strings, so a
	 * renamed id must match in all of them.
	 */
	public static final String DRONE = "drone";
	public static final String SECOND = "second";
	public static final String RADIO = "radio";
	public static final String COMMAND_ITEM = "command";

	public static final DroneBuild BUILD = DroneBuild.FREESTYLE;

	/**
	 * Home position of the first drone; most drone moves are offsets from it via add.
	 */
	public static final ScenePos CENTER = new ScenePos(1.0F, 2.0F, 0.7F);
	public static final ScenePos LEFT_POS = new ScenePos(-0.2F, 2.0F, 0.5F);
	public static final ScenePos RIGHT_POS = new ScenePos(2.2F, 2.0F, 0.5F);
	public static final ScenePos RADIO_POS = new ScenePos(1.0F, 1.0F, 1.7F);
	public static final float RADIO_SCALE = 0.9F;
	public static final float DRONE_SCALE = 2.2F;
	/**
	 * Tilt in degrees, used both by radioPoint and by the radio's turn in the first step, so
	 * computed anchors sit on the drawn radio only while both use this value.
	 */
	public static final float RADIO_TILT = 35.0F;
	/**
	 * Left-stick Y values: HOVER holds altitude, CLIMB is used for the throttle-up demonstration.
	 */
	public static final float HOVER = -0.15F;
	public static final float CLIMB = 0.65F;
	/**
	 * Roll and pitch angles the drone leans to when the right stick is pushed fully.
	 */
	public static final float ROLL_ANGLE = 32.0F;
	public static final float PITCH_ANGLE = -28.0F;

	/**
	 * Camera placements and zooms, reused when later steps move the camera back to the same view.
	 */
	private static final ScenePos SWITCH_VIEW = new ScenePos(1.6F, 1.7F, 0.8F);
	private static final float SWITCH_ZOOM = 1.35F;
	private static final ScenePos STICKS_VIEW = new ScenePos(1.1F, 1.9F, 1.05F);
	private static final float STICKS_YAW = 10.0F;
	private static final float STICKS_PITCH = 28.0F;
	private static final float STICKS_ZOOM = 1.55F;
	private static final float RATES_ZOOM = 1.35F;
	private static final ScenePos RATES_VIEW = new ScenePos(1.0F, 1.8F, 0.9F);

	private ConfiguratorScene() {
	}

	/** A radio-local point (x right, y up, z out of screen), tilted and scaled like the radio. */
	public static ScenePos radioPoint(float x, float y, float z) {
		// Rotates the local point about the x axis by RADIO_TILT, then scales it by RADIO_SCALE.
		// For the right stick tip (0.25, 0.375, 0.33): y becomes (0.375·0.819 + 0.33·0.574)·0.9 ≈
		// 0.447, z becomes (−0.375·0.574 + 0.33·0.819)·0.9 ≈ 0.050, and x becomes 0.225.
		double r = Math.toRadians(RADIO_TILT);
		float cosT = (float) Math.cos(r);
		float sinT = (float) Math.sin(r);
		return new ScenePos(
				x * RADIO_SCALE,
				(y * cosT + z * sinT) * RADIO_SCALE,
				(-y * sinT + z * cosT) * RADIO_SCALE);
	}

	/** The tip of the left or right stick, relative to the radio. */
	public static ScenePos stickTip(boolean left) {
		// Both tips share height and depth and differ only in the sign of x.
		return radioPoint(left ? -0.25F : 0.25F, 0.375F, 0.33F);
	}

	/** Moves all four stick axes at once, over 5 ticks. */
	private static void sticks(SceneBuilder.StepBuilder s, float at,
							   float leftX, float leftY, float rightX, float rightY) {
		// Argument order is left X, left Y, right X, right Y; left Y carries throttle (HOVER or
		// CLIMB).
		s.at(at).sticks(RADIO, leftX, leftY, rightX, rightY, 5.0F);
	}

	/** A settling wobble: alternating roll angles, decaying to level in 6-tick steps. */
	private static void wobble(SceneBuilder.StepBuilder s, String drone, float at) {
		// Six 6-tick roll turns starting at at, at+6 … at+30, so the drone is level again at
		// at+36.
		float[] x = {-14.0F, 9.0F, -6.0F, 4.0F, -2.0F, 0.0F};
		for (int i = 0; i < x.length; i++) {
			s.at(at + i * 6.0F).turn(drone, 0.0F, 0.0F, x[i], 6.0F);
		}
	}

	public static Scene create() {
		// Anchors 0.22 above each drone's origin, used for callouts about the drone's motion.
		Anchor onDrone = Anchor.on(DRONE, 0.0F, 0.22F, 0.0F);
		Anchor onSecond = Anchor.on(SECOND, 0.0F, 0.22F, 0.0F);

		ScenePos leftTip = stickTip(true);
		ScenePos rightTip = stickTip(false);
		// Fixed anchors at the stick tips, unlike the onStick anchors below, which are tied to one
		// stick channel. Roll and pitch use the right tip, yaw and throttle the left.
		Anchor leftStick = Anchor.on(RADIO, leftTip.x(), leftTip.y(), leftTip.z());
		Anchor rightStick = Anchor.on(RADIO, rightTip.x(), rightTip.y(), rightTip.z());
		Anchor rollStick = Anchor.onStick(RADIO, StickChannel.ROLL, rightTip);
		Anchor pitchStick = Anchor.onStick(RADIO, StickChannel.PITCH, rightTip);
		Anchor yawStick = Anchor.onStick(RADIO, StickChannel.YAW, leftTip);
		Anchor thrStick = Anchor.onStick(RADIO, StickChannel.THROTTLE, leftTip);

		// Point 0.9 up the radio's local y axis, used for callouts about radio settings and as the
		// base for the clock position.
		ScenePos hornTip = radioPoint(0.0F, 0.9F, 0.0F);
		Anchor toRadioTop = Anchor.on(RADIO, hornTip.x(), hornTip.y(), hornTip.z());

		return SceneBuilder.scene(ID)
				.icon(SceneKit.part(StackType.STACK_30))
				.items(SceneKit.stacks())
				.items("propwash:remote", "propwash:drone")
				.view(DRONE_SCALE)
				.camera(STICKS_VIEW, STICKS_YAW, STICKS_PITCH, STICKS_ZOOM)

				// ---- 1. The sticks ----
				.step("sticks", 204.0F, s -> {
					// Lays out the grass ground under the whole scene at the very start.
					SceneKit.ground(s.at(0.0F), -5, -5, 6, 5, SceneKit.GRASS, SceneKit.GRASS, 0.5F, 10.0F);

					s.at(12.0F).spawn(RADIO,
							new ActorSpec.Remote(RADIO_SCALE), RADIO_POS,
							0.0F, Cue.Appear.POP, 10.0F);
					// A zero-length turn snaps the radio to RADIO_TILT as it appears, matching the
					// tilt radioPoint assumes.
					s.at(12.0F).turn(RADIO, 0.0F, RADIO_TILT, 0.0F, 0.0F);

					s.at(14.0F).spawn(DRONE,
							new ActorSpec.Drone(BUILD, true, DRONE_SCALE), CENTER,
							0.0F, Cue.Appear.POP, 10.0F);
					// The drone is armed, spun up to throttle 0.45 and given hover sticks
					// together, so it hovers instead of sitting idle.
					s.at(14.0F).arm(DRONE, true);
					s.at(14.0F).throttle(DRONE, 0.45F, 10.0F);
					s.at(14.0F).sticks(RADIO, 0.0F, HOVER, 0.0F, 0.0F, 10.0F);

					// Which pair of axes each stick carries.
					s.at(26.0F).callout("left", leftStick, Cue.Side.LEFT, 34.0F);
					s.at(26.0F).callout("right", rightStick, Cue.Side.RIGHT, 34.0F);

					// Roll demonstration: the stick moves at 62, the drone leans at 63 and slides
					// at 64, and it recenters at 80 and levels at 81.
					sticks(s, 62.0F, 0.0F, HOVER, 1.0F, 0.0F);
					s.at(63.0F).turn(DRONE, 0.0F, 0.0F, ROLL_ANGLE, 7.0F);
					s.at(64.0F).move(DRONE, 24.0F, Ease.IN_OUT,
							CENTER.add(0.35F, 0.0F, 0.0F));
					sticks(s, 80.0F, 0.0F, HOVER, 0.0F, 0.0F);
					s.at(81.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 9.0F);
					s.at(62.0F).callout("roll", onDrone, Cue.Side.LEFT, 32.0F);
					s.at(62.0F).callout("stick_roll", rollStick, Cue.Side.RIGHT, 32.0F);

					sticks(s, 96.0F, 0.0F, HOVER, 0.0F, 1.0F);
					s.at(97.0F).turn(DRONE, 0.0F, PITCH_ANGLE, 0.0F, 7.0F);
					s.at(98.0F).move(DRONE, 24.0F, Ease.IN_OUT,
							CENTER.add(0.35F, 0.0F, -0.35F));
					sticks(s, 114.0F, 0.0F, HOVER, 0.0F, 0.0F);
					s.at(115.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 9.0F);
					s.at(96.0F).callout("pitch", onDrone, Cue.Side.LEFT, 32.0F);
					s.at(96.0F).callout("stick_pitch", pitchStick, Cue.Side.RIGHT, 32.0F);

					sticks(s, 130.0F, 1.0F, HOVER, 0.0F, 0.0F);
					// Yaw demonstration: the drone turns 70 on the first turn axis over 16 ticks,
					// then back to 0 once the stick is pushed the other way.
					s.at(132.0F).turn(DRONE, 70.0F, 0.0F, 0.0F, 16.0F);
					sticks(s, 148.0F, -1.0F, HOVER, 0.0F, 0.0F);
					s.at(150.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 14.0F);
					sticks(s, 162.0F, 0.0F, HOVER, 0.0F, 0.0F);
					s.at(130.0F).callout("yaw", onDrone, Cue.Side.RIGHT, 36.0F);
					s.at(130.0F).callout("stick_yaw", yawStick, Cue.Side.LEFT, 36.0F);

					// Climb demonstration: CLIMB on the left stick, throttle 0.75 and a rise of
					// 0.45, then back to hover throttle at 188.
					sticks(s, 168.0F, 0.0F, CLIMB, 0.0F, 0.0F);
					s.at(170.0F).throttle(DRONE, 0.75F, 8.0F);
					s.at(170.0F).move(DRONE, 18.0F, Ease.IN_OUT,
							CENTER.add(0.35F, 0.45F, -0.35F));
					sticks(s, 188.0F, 0.0F, HOVER, 0.0F, 0.0F);
					s.at(188.0F).throttle(DRONE, 0.45F, 8.0F);
					s.at(168.0F).callout("throttle", onDrone, Cue.Side.RIGHT, 36.0F);
					s.at(168.0F).callout("stick_throttle", thrStick, Cue.Side.LEFT, 36.0F);
				})

				// ---- 2. Rates: same input, two responses ----
				.step("rates", 160.0F, s -> {
					s.at(0.0F).camera(RATES_VIEW, 12.0F, 30.0F, RATES_ZOOM, 18.0F);

					// The first drone moves left while the second appears at RIGHT_POS, armed and
					// at hover throttle.
					s.at(0.0F).move(DRONE, 16.0F, Ease.IN_OUT, LEFT_POS);
					s.at(0.0F).spawn(SECOND,
							new ActorSpec.Drone(BUILD, true, DRONE_SCALE), RIGHT_POS,
							0.0F, Cue.Appear.POP, 10.0F);
					s.at(0.0F).arm(SECOND, true);
					s.at(0.0F).throttle(SECOND, 0.45F, 10.0F);

					s.at(16.0F).callout("low", onDrone, Cue.Side.LEFT, 0.0F);
					s.at(16.0F).callout("high", onSecond, Cue.Side.RIGHT, 0.0F);
					s.at(20.0F).callout("input", rollStick, Cue.Side.RIGHT, 0.0F);

					// Two rounds of the same full-roll input; the second drone turns twice as far.
					for (int r = 0; r < 2; r++) {
						// Rounds start at 30 and 94. Each 40-tick roll ends at t+44, and a full
						// turn ends at the starting attitude, so the zero-length reset at t+46
						// puts the angle back to 0 for the next round. The second round resets at
						// 140, inside the 160-tick step.
						float t = 30.0F + r * 64.0F;
						sticks(s, t, 0.0F, HOVER, 1.0F, 0.0F);
						s.at(t + 4.0F).turn(DRONE, 0.0F, 0.0F, 360.0F, 40.0F, Ease.LINEAR);
						s.at(t + 4.0F).turn(SECOND, 0.0F, 0.0F, 720.0F, 40.0F, Ease.LINEAR);
						sticks(s, t + 42.0F, 0.0F, HOVER, 0.0F, 0.0F);
						s.at(t + 46.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 0.0F);
						s.at(t + 46.0F).turn(SECOND, 0.0F, 0.0F, 0.0F, 0.0F);
					}

					// Shows the configurator key binding once both rounds are over.
					s.at(104.0F).keys("rates", 0.0F,
							KeyToken.mapping("key.propwash.configurator"));
				})

				// ---- 3. PID ----
				.step("pid", 150.0F, s -> {
					s.at(0.0F).camera(RATES_VIEW, 12.0F, 30.0F, RATES_ZOOM, 24.0F);

					s.at(8.0F).callout("wobble", onDrone, Cue.Side.LEFT, 80.0F);
					s.at(8.0F).callout("smooth", onSecond, Cue.Side.RIGHT, 80.0F);

					// Two rounds of roll inputs; the first drone wobbles back,
					// the second settles smoothly.
					for (int r = 0; r < 2; r++) {
						// Rounds start at 16 and 80. Both drones roll to 30 at t+2; from t+12 the
						// second levels in 10 ticks while the first wobbles until t+48, which is
						// 64 and 128.
						float t = 16.0F + r * 64.0F;
						sticks(s, t, 0.0F, HOVER, 1.0F, 0.0F);
						sticks(s, t + 10.0F, 0.0F, HOVER, -1.0F, 0.0F);
						sticks(s, t + 20.0F, 0.0F, HOVER, 0.0F, 0.0F);
						s.at(t + 2.0F).turn(DRONE, 0.0F, 0.0F, 30.0F, 8.0F);
						s.at(t + 2.0F).turn(SECOND, 0.0F, 0.0F, 30.0F, 8.0F);
						s.at(t + 12.0F).turn(SECOND, 0.0F, 0.0F, 0.0F, 10.0F);
						wobble(s, DRONE, t + 12.0F);
					}

					s.at(96.0F).callout("derived", onSecond, Cue.Side.RIGHT, 0.0F);
				})

				// ---- 4. Modes ----
				.step("modes", 190.0F, s -> {
					s.at(0.0F).camera(STICKS_VIEW, STICKS_YAW, STICKS_PITCH, STICKS_ZOOM, 24.0F);
					// Only the first drone is used from here on; onSecond is not used after this
					// step.
					s.at(0.0F).despawn(SECOND, 10.0F);
					s.at(0.0F).move(DRONE, 16.0F, Ease.IN_OUT, CENTER);

					// Angle: roll out, then back to level.
					s.at(16.0F).callout("angle", onDrone, Cue.Side.RIGHT, 70.0F);
					sticks(s, 24.0F, 0.0F, HOVER, 1.0F, 0.0F);
					s.at(26.0F).turn(DRONE, 0.0F, 0.0F, 30.0F, 10.0F);
					s.at(26.0F).move(DRONE, 30.0F, Ease.IN_OUT,
							CENTER.add(0.35F, 0.0F, 0.0F));
					sticks(s, 44.0F, 0.0F, HOVER, 0.0F, 0.0F);
					s.at(46.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 14.0F);
					// Returns the drone to CENTER before the mode key appears and the acro
					// demonstration starts.
					s.at(88.0F).move(DRONE, 16.0F, Ease.IN_OUT, CENTER);

					// The flight mode key.
					s.at(90.0F).keys("mode", 30.0F,
							KeyToken.mapping("key.propwash.drone_flight_mode"));

					// Acro: roll input, the drone keeps drifting.
					s.at(104.0F).callout("acro", onDrone, Cue.Side.RIGHT, 0.0F);
					sticks(s, 112.0F, 0.0F, HOVER, 1.0F, 0.0F);
					s.at(114.0F).turn(DRONE, 0.0F, 0.0F, 45.0F, 12.0F);
					sticks(s, 126.0F, 0.0F, HOVER, 0.0F, 0.0F);
					// Ease.IN drift lasts until 152, just before the opposite roll at 156 levels
					// the drone.
					s.at(118.0F).move(DRONE, 34.0F, Ease.IN,
							CENTER.add(0.45F, -0.10F, 0.0F));

					// Opposite roll brings it back to level.
					sticks(s, 156.0F, 0.0F, HOVER, -1.0F, 0.0F);
					s.at(158.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 12.0F);
					sticks(s, 170.0F, 0.0F, HOVER, 0.0F, 0.0F);
				})

				// ---- 5. World rules ----
				.step("world_rules", 150.0F, s -> {
					// Sideways point a gust pushes the drone to.
					ScenePos ge = CENTER.add(0.6F, 0.05F, 0.0F);

					s.at(0.0F).camera(RATES_VIEW, 12.0F, 30.0F, RATES_ZOOM, 24.0F);
					s.at(0.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 10.0F);
					s.at(0.0F).move(DRONE, 20.0F, Ease.IN_OUT, CENTER);
					s.at(0.0F).sticks(RADIO, 0.0F, HOVER, 0.0F, 0.0F, 8.0F);
					s.at(20.0F).callout("world_rules", onDrone, Cue.Side.RIGHT, 0.0F);

					// Two gusts push it sideways; each time it recovers.
					for (int g = 0; g < 2; g++) {
						// Gusts at 36 and 84. Each tilts the drone to −14, pushes it to ge,
						// counter-tilts at t+20, returns it at t+22 and levels it at t+38,
						// finishing by 130.
						float t = 36.0F + g * 48.0F;
						s.at(t).turn(DRONE, 0.0F, 0.0F, -14.0F, 8.0F);
						s.at(t).move(DRONE, 20.0F, Ease.IN_OUT, ge);
						s.at(t + 20.0F).turn(DRONE, 0.0F, 0.0F, 8.0F, 8.0F);
						s.at(t + 22.0F).move(DRONE, 20.0F, Ease.IN_OUT, CENTER);
						s.at(t + 38.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 8.0F);
					}
					s.at(36.0F).callout("wind", toRadioTop, Cue.Side.LEFT, 0.0F);

					s.at(110.0F).keys("world_rules", 0.0F,
							KeyToken.mapping("key.propwash.configurator"));
				})

				// ---- 6. Switches ----
				.step("switches", 150.0F, s -> {
					// Passed as the extra point to the drone's move below.
					ScenePos tail = new ScenePos(2.6F, 1.0F, -0.4F);

					s.at(0.0F).camera(SWITCH_VIEW, 10.0F, 28.0F, SWITCH_ZOOM, 30.0F);
					s.at(0.0F).move(DRONE, 30.0F, Ease.IN_OUT, CENTER.add(0.8F, -0.8F, -0.2F), tail);
					s.at(0.0F).turn(DRONE, 0.0F, 0.0F, 0.0F, 10.0F);
					s.at(0.0F).sticks(RADIO, 0.0F, -0.6F, 0.0F, 0.0F, 20.0F);

					// Throttle to the floor, then disarm.
					s.at(20.0F).throttle(DRONE, 0.05F, 10.0F);
					s.at(20.0F).sticks(RADIO, 0.0F, -1.0F, 0.0F, 0.0F, 10.0F);
					s.at(30.0F).arm(DRONE, false);

					s.at(12.0F).callout("switches", toRadioTop, Cue.Side.LEFT, 50.0F);
					s.at(64.0F).callout("assign", toRadioTop, Cue.Side.LEFT, 0.0F);
					s.at(34.0F).callout("guard", onDrone, Cue.Side.RIGHT, 0.0F);
					s.at(40.0F).keys("open", 0.0F,
							KeyToken.mapping("key.propwash.configurator"));
				})

				// ---- 7. Commands ----
				.step("commands", 150.0F, s -> {
					// Clock position: above and to the right of the horn tip, offset from
					// RADIO_POS.
					ScenePos clock = RADIO_POS.add(hornTip.x() + 0.55F,
							hornTip.y() + 0.2F, hornTip.z());
					// Anchors on the clock item's origin; the item is spawned at 10, before the
					// first callout that uses this anchor at 12.
					Anchor onClock = Anchor.on(COMMAND_ITEM, 0.0F, 0.0F, 0.0F);

					s.at(0.0F).camera(SWITCH_VIEW, 10.0F, 28.0F, SWITCH_ZOOM, 20.0F);
					s.at(10.0F).spawn(COMMAND_ITEM,
							new ActorSpec.Item("minecraft:clock", 0.7F, true), clock,
							0.0F, Cue.Appear.POP, 10.0F);

					s.at(12.0F).callout("command_on", onClock, Cue.Side.RIGHT, 56.0F);
					s.at(70.0F).callout("command_off", onClock, Cue.Side.RIGHT, 0.0F);
					s.at(24.0F).callout("command_rights", onDrone, Cue.Side.LEFT, 0.0F);

					s.at(96.0F).keys("commands", 0.0F,
							KeyToken.mapping("key.propwash.configurator"));
					// Removes the clock at 136, so its 10-tick exit ends as the 150-tick step
					// ends.
					s.at(136.0F).despawn(COMMAND_ITEM, 10.0F);
				})
				.build();
	}
}
