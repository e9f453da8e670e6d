/*
 * Produces timed frames of a scripted controller demo: stick positions, switch and button states,
 * and the on-screen focus, arrow, cue and hold progress for each moment. A caller picks a Target,
 * either directly or through forSwitch or forChannel, then samples frame at any time in seconds.
 * The time wraps by the motion's period, and one private routine per motion fills a fresh Builder
 * in the Mode 2 layout. Builder.build then clamps the sticks, converts them to the requested
 * StickMode and packs everything into an immutable Frame. Calls share no state, so frames can be
 * sampled in any order.
 */
package de.synetra.propwash.input;

import java.util.Locale;

/**
 * A repeating controller demo.
 * <p>
 * Frames are built in the Mode 2 stick layout, then passed through
 * {@link StickMode#fromMode2(float, float, float, float)} to match the
 * requested stick mode.
 */
public final class RemoteDemo {
	/**
	 * Matches the four switch fields in Frame and the four-element switches array in Builder.
	 */
	public static final int SWITCHES = 4;

	public static final int BUTTONS = 3;
	public static final int ARM_SWITCH = 0;
	public static final int MODE_SWITCH = 1;
	public static final int MOMENTARY_BUTTON = 0;
	/**
	 * Index 2 is used both as a button index and, in forSwitch, as a switch index.
	 */
	public static final int TOGGLE_BUTTON = 2;

	/**
	 * These positions also serve as stick values: -1 is bottom or left, 0 is center and 1 is top
	 * or right. The motion routines use them as easing endpoints for sticks as well.
	 */
	public static final float SWITCH_OFF = -1;
	public static final float SWITCH_MID = 0;
	public static final float SWITCH_ON = 1;

	/**
	 * Ends the raise phase of the throttle demo and sets the length of its hold-progress phase.
	 */
	public static final float THROTTLE_HOLD_S = 1.5f;

	/**
	 * The arm switch returns over this long, and the mode switch over twice this long.
	 */
	private static final float FLIP_S = 0.15f;

	public enum Motion {
		/**
		 * Each period is the loop length in seconds; frame wraps the sample time by it.
		 */
		THROTTLE(5.6f), ROLL(3.0f), PITCH(3.0f), YAW(3.0f), CHECK(8.4f),
		TOUR(8.4f), CENTER(4.4f), CENTER_3D(4.8f), EXTREMES(6.4f), REVIEW(6.0f),
		SWITCH(3.2f), SWITCH_MID(3.2f), BUTTON(2.6f), PAD_TOGGLE(2.6f),
		ARM_AND_MODE(8.0f), PAD_ARM_AND_MODE(6.0f);

		private final float period;

		Motion(float period) {
			this.period = period;
		}

		public float period() {
			return period;
		}
	}

	public enum Focus {NONE, LEFT_STICK, RIGHT_STICK, BOTH_STICKS, SWITCH, BUTTON}

	public enum Arrow {NONE, UP, DOWN, RIGHT, CIRCLE, FLIP, PRESS}

	public enum Cue {
		NONE, THROTTLE_UP, THROTTLE_DOWN, THROTTLE_HOLD, DETECTED, STICK_RIGHT, STICK_FORWARD,
		HOLD_BRIEFLY, LET_GO, CHECK_THROTTLE, CHECK_ROLL, CHECK_PITCH, CHECK_YAW,
		TOUR_THROTTLE, TOUR_ROLL, TOUR_PITCH, TOUR_YAW, CENTER, CENTER_3D, CIRCLES, REVIEW_LOW, REVIEW_MID,
		REVIEW_HIGH, FLIP, FLIP_MID, KEEP, PRESS, PRESS_TOGGLE,
		ARM, ARM_PAD, MODE_ACRO, MODE_HORIZON, MODE_ANGLE, MODE_PAD;

		/**
		 * For example, MODE_ACRO gives "propwash.input.demo.mode_acro"; Locale.ROOT keeps the
		 * lowercasing independent of the default locale.
		 */
		public String translationKey() {
			return "propwash.input.demo." + name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Stick fields hold physical positions in the given mode, not Mode 2 values; hold is NaN when
	 * no hold progress is shown.
	 */
	public record Frame(
			float leftX,
			float leftY,
			float rightX,
			float rightY,
			float switch0, float switch1, float switch2, float switch3,
			float button0, float button1, float button2,
			Focus focus,
			int target,
			Arrow arrow,
			Cue cue,
			StickChannel channel,
			float hold,
			StickMode mode
	) {
		/**
		 * Maps the throttle axis from -1..1 to 0..1; for example, -1 gives 0 and 0 gives 0.5.
		 */
		public float throttle() {
			return (axis(StickChannel.THROTTLE) + 1f) * 0.5f;
		}

		/**
		 * Returns the physical stick value of the given channel in the frame's
		 * stick mode.
		 */
		public float axis(StickChannel stick) {
			// The frame's own mode decides which physical stick carries the channel.
			boolean left = mode.left(stick);
			if (StickMode.vertical(stick)) return left ? leftY : rightY;
			return left ? leftX : rightX;
		}

		public float switchPosition(int index) {
			return switch (index) {
				case 0 -> switch0;
				case 1 -> switch1;
				case 2 -> switch2;
				case 3 -> switch3;
				// Out-of-range indices read as off rather than failing; buttonPress does the same
				// with 0.
				default -> SWITCH_OFF;
			};
		}

		public float buttonPress(int index) {
			return switch (index) {
				case 0 -> button0;
				case 1 -> button1;
				case 2 -> button2;
				default -> 0;
			};
		}

		public boolean holding() {
			return !Float.isNaN(hold);
		}
	}

	public record Target(Motion motion, int index) {
		/**
		 * Negative indices become 0; there is no upper bound, and the Builder setters ignore
		 * indices past their arrays.
		 */
		public Target {
			index = Math.max(0, index);
		}
	}

	private RemoteDemo() {
	}

	/**
	 * On a gamepad, functions that latch demonstrate the toggle button and all others the
	 * momentary button. Otherwise each function maps to a switch motion. Because this switch
	 * expression has no default, every new SwitchFunction constant needs a case here.
	 */
	public static Target forSwitch(SwitchFunction function, boolean gamepad) {
		if (gamepad) {
			return function.latchesOnGamepad()
					? new Target(Motion.PAD_TOGGLE, TOGGLE_BUTTON)
					: new Target(Motion.BUTTON, MOMENTARY_BUTTON);
		}
		return switch (function) {
			case ARM -> new Target(Motion.SWITCH, ARM_SWITCH);
			case ANGLE -> new Target(Motion.SWITCH, MODE_SWITCH);
			case HORIZON, POS_HOLD -> new Target(Motion.SWITCH_MID, MODE_SWITCH);
			case BEEPER, RECORD, ALT_HOLD, BLACKBOX -> new Target(Motion.SWITCH, TOGGLE_BUTTON);
			case RESCUE, LEDS_OFF, MODE_3D, TURTLE -> new Target(Motion.SWITCH, 3);
			case FLIP_OVER, SET_HOME, RESET, CARGO_DROP, VTX_POWER,
			     ACCESSORY_1, ACCESSORY_2, ACCESSORY_3, ACCESSORY_4 ->
					new Target(Motion.BUTTON, MOMENTARY_BUTTON);
			case COMMAND_1, COMMAND_2, COMMAND_3, COMMAND_4, COMMAND_5, COMMAND_6,
			     COMMAND_7, COMMAND_8 -> new Target(Motion.SWITCH, TOGGLE_BUTTON);
		};
	}

	public static Motion forChannel(StickChannel channel) {
		return switch (channel) {
			case ROLL -> Motion.ROLL;
			case PITCH -> Motion.PITCH;
			case YAW -> Motion.YAW;
			case THROTTLE -> Motion.THROTTLE;
		};
	}

	/**
	 * These overloads fill in index 0 and StickMode.DEFAULT.
	 */
	public static Frame frame(Motion motion, float seconds) {
		return frame(new Target(motion, 0), seconds);
	}

	public static Frame frame(Motion motion, float seconds, StickMode mode) {
		return frame(new Target(motion, 0), seconds, mode);
	}

	public static Frame frame(Target target, float seconds) {
		return frame(target, seconds, StickMode.DEFAULT);
	}

	public static Frame frame(Target target, float seconds, StickMode mode) {
		final float period = target.motion().period();
		// Float % keeps the sign of seconds, so negative times become negative here and reset to
		// 0. NaN or infinite input does the same. For example, 7 s on THROTTLE (5.6) gives t =
		// 1.4.
		float t = seconds % period;
		if (t < 0 || !Float.isFinite(t)) t = 0;
		final Builder b = new Builder();

		switch (target.motion()) {
			case THROTTLE -> throttle(b, t);
			case ROLL -> stick(b, t, StickChannel.ROLL);
			case PITCH -> stick(b, t, StickChannel.PITCH);
			case YAW -> stick(b, t, StickChannel.YAW);
			case CHECK -> check(b, t);
			case TOUR -> tour(b, t);
			case CENTER -> center(b, t, false);
			case CENTER_3D -> center(b, t, true);
			case EXTREMES -> extremes(b, t, period);
			case REVIEW -> review(b, t);
			case SWITCH -> flip(b, t, target.index(), SWITCH_ON, Cue.FLIP);
			case SWITCH_MID -> flip(b, t, target.index(), SWITCH_MID, Cue.FLIP_MID);
			case BUTTON -> press(b, t, target.index(), 0.60f, 1.60f, Cue.PRESS);
			case PAD_TOGGLE -> press(b, t, target.index(), 0.60f, 0.85f, Cue.PRESS_TOGGLE);
			case ARM_AND_MODE -> armAndMode(b, t);
			case PAD_ARM_AND_MODE -> padArmAndMode(b, t);
		}

		return b.build(StickMode.orDefault(mode));
	}

	/**
	 * Linear and clamped to 0..1, so t = 0.65 over 0.5..1.1 gives 0.25. An empty or reversed
	 * window becomes a step at to.
	 */
	static float progress(float t, float from, float to) {
		if (to <= from) return t >= to ? 1 : 0;
		return Math.max(0, Math.min(1, (t - from) / (to - from)));
	}

	/**
	 * Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
	 */
	static float smooth(float x) {
		return x * x * (3 - 2 * x);
	}

	/**
	 * For example, t = 0.8 over 0.5..1.1 from -1 to 1 has progress 0.5, smooths to 0.5 and yields
	 * 0.
	 */
	static float ease(float t, float from, float to, float a, float b) {
		return a + (b - a) * smooth(progress(t, from, to));
	}

	/**
	 * Raises the throttle between 0.5 and 1.1 s and lowers it from 1.5 s. It then shows hold
	 * progress from 1.87 to 3.37 s and DETECTED until 4.57 s, and rests at the bottom for the rest
	 * of the 5.6 s period.
	 */
	private static void throttle(Builder b, float t) {
		b.focus = Focus.LEFT_STICK;
		b.channel = StickChannel.THROTTLE;
		final float up = 1.87f;
		final float down = 2.0f;
		final float hold = up + THROTTLE_HOLD_S;

		if (t < THROTTLE_HOLD_S) {
			b.leftY = ease(t, 0.50f, 1.10f, SWITCH_OFF, SWITCH_ON);
			b.arrow = Arrow.UP;
			b.cue = Cue.THROTTLE_UP;
		} else if (t < up) {
			b.leftY = ease(t, THROTTLE_HOLD_S, down, SWITCH_ON, SWITCH_OFF);
			b.arrow = Arrow.DOWN;
			b.cue = Cue.THROTTLE_DOWN;
		} else if (t < hold) {
			// Continues the same lowering ease, so the stick only reaches the bottom at 2.0 s,
			// inside the hold phase.
			b.leftY = ease(t, THROTTLE_HOLD_S, down, SWITCH_ON, SWITCH_OFF);
			b.cue = Cue.THROTTLE_HOLD;
			b.hold = progress(t, up, hold);
		} else if (t < hold + 1.2f) {
			b.leftY = SWITCH_OFF;
			b.cue = Cue.DETECTED;
		} else {
			b.leftY = SWITCH_OFF;
		}
	}

	/**
	 * Deflects from center to full over 0.40 to 0.75 s, holds with progress until 1.35 s, and
	 * shows DETECTED until 1.85 s. It returns to center by 2.20 s and keeps LET_GO until 2.40 s.
	 */
	private static void stick(Builder b, float t, StickChannel channel) {
		b.channel = channel;
		float value;
		if (t < 0.75f) {
			value = ease(t, 0.40f, 0.75f, SWITCH_MID, SWITCH_ON);
			b.arrow = channel == StickChannel.PITCH ? Arrow.UP : Arrow.RIGHT;
			b.cue = channel == StickChannel.PITCH ? Cue.STICK_FORWARD : Cue.STICK_RIGHT;
		} else if (t < 1.35f) {
			value = SWITCH_ON;
			b.cue = Cue.HOLD_BRIEFLY;
			b.hold = progress(t, 0.75f, 1.35f);
		} else if (t < 1.85f) {
			value = SWITCH_ON;
			b.cue = Cue.DETECTED;
		} else {
			value = ease(t, 1.85f, 2.20f, SWITCH_ON, SWITCH_MID);
			b.cue = t < 2.40f ? Cue.LET_GO : Cue.NONE;
		}

		// The throttle is parked at the bottom first, so only the THROTTLE case replaces it,
		// mapping 0..1 onto -1..1; that case leaves focus at NONE.
		b.leftY = SWITCH_OFF;
		switch (channel) {
			case ROLL -> {
				b.rightX = value;
				b.focus = Focus.RIGHT_STICK;
			}
			case PITCH -> {
				b.rightY = value;
				b.focus = Focus.RIGHT_STICK;
			}
			case YAW -> {
				b.leftX = value;
				b.focus = Focus.LEFT_STICK;
			}
			case THROTTLE -> b.leftY = value * 2 - 1;
		}
	}

	private static void tour(Builder b, float t) {
		// Runs the same timeline as check and only swaps each CHECK cue for its TOUR counterpart.
		check(b, t);
		b.cue = switch (b.cue) {
			case CHECK_THROTTLE -> Cue.TOUR_THROTTLE;
			case CHECK_ROLL -> Cue.TOUR_ROLL;
			case CHECK_PITCH -> Cue.TOUR_PITCH;
			case CHECK_YAW -> Cue.TOUR_YAW;
			default -> b.cue;
		};
	}

	/**
	 * Four channel segments: throttle to 2.4 s, roll to 4.0, pitch to 5.6 and yaw to 7.2. In the
	 * remaining time up to 8.4 s, only the low throttle and default hints remain.
	 */
	private static void check(Builder b, float t) {
		b.leftY = SWITCH_OFF;
		if (t < 2.40f) {
			b.channel = StickChannel.THROTTLE;
			b.focus = Focus.LEFT_STICK;
			b.cue = Cue.CHECK_THROTTLE;
			b.leftY = t < 1.20f ? ease(t, 0.30f, 0.90f, SWITCH_OFF, SWITCH_ON)
					: ease(t, 1.50f, 2.10f, SWITCH_ON, SWITCH_OFF);
			b.arrow = t < 1.20f ? Arrow.UP : Arrow.DOWN;
		} else if (t < 4.00f) {
			b.channel = StickChannel.ROLL;
			b.focus = Focus.RIGHT_STICK;
			b.cue = Cue.CHECK_ROLL;
			b.arrow = Arrow.RIGHT;
			b.rightX = t < 3.20f ? ease(t, 2.60f, 2.90f, SWITCH_MID, SWITCH_ON)
					: ease(t, 3.50f, 3.80f, SWITCH_ON, SWITCH_MID);
		} else if (t < 5.60f) {
			b.channel = StickChannel.PITCH;
			b.focus = Focus.RIGHT_STICK;
			b.cue = Cue.CHECK_PITCH;
			b.arrow = Arrow.UP;
			b.rightY = t < 4.80f ? ease(t, 4.20f, 4.50f, SWITCH_MID, SWITCH_ON)
					: ease(t, 5.10f, 5.40f, SWITCH_ON, SWITCH_MID);
		} else if (t < 7.20f) {
			b.channel = StickChannel.YAW;
			b.focus = Focus.LEFT_STICK;
			b.cue = Cue.CHECK_YAW;
			b.arrow = Arrow.RIGHT;
			b.leftX = t < 6.40f ? ease(t, 5.80f, 6.10f, SWITCH_MID, SWITCH_ON)
					: ease(t, 6.70f, 7.00f, SWITCH_ON, SWITCH_MID);
		}
	}

	private static void center(Builder b, float t, boolean threeD) {
		// The sticks start deflected, are released to center, and are restored
		// once the throttle returns to the bottom.
		final float startRightX = 0.70f;
		final float startRightY = -0.55f;
		final float startYaw = -0.45f;
		// The 3D variant takes longer because its throttle overshoots to 0.25 and dips to -0.12
		// before settling at center.
		final float back = threeD ? 4.20f : 3.80f;
		final float release = ease(t, 0.40f, 0.90f, SWITCH_ON, SWITCH_MID);
		final float restore = progress(t, back, back + 0.50f);
		// release falls from 1 to 0 between 0.4 and 0.9 s, and restore rises after back, so the
		// offsets are full, then zero, then full again. At t = 0.65, release is 0.5 and rightX is
		// 0.35.
		final float off = Math.max(release, smooth(restore));
		b.rightX = startRightX * off;
		b.rightY = startRightY * off;
		b.leftX = startYaw * off;
		b.channel = StickChannel.THROTTLE;

		if (t < 0.90f) {
			b.leftY = SWITCH_OFF;
			b.focus = Focus.BOTH_STICKS;
			b.cue = Cue.LET_GO;
		} else if (t < back) {
			if (threeD) {
				if (t < 1.50f) b.leftY = ease(t, 0.90f, 1.50f, SWITCH_OFF, 0.25f);
				else if (t < 1.90f) b.leftY = ease(t, 1.50f, 1.90f, 0.25f, -0.12f);
				else b.leftY = ease(t, 1.90f, 2.30f, -0.12f, SWITCH_MID);
				b.cue = Cue.CENTER_3D;
			} else {
				b.leftY = ease(t, 0.90f, 1.60f, SWITCH_OFF, SWITCH_MID);
				b.cue = Cue.CENTER;
			}
			b.focus = Focus.LEFT_STICK;
			b.arrow = t < 1.60f ? Arrow.UP : Arrow.NONE;
		} else {
			// After back, the throttle eases from center to the bottom over 0.5 s.
			b.leftY = ease(t, back, back + 0.50f, SWITCH_MID, SWITCH_OFF);
		}
	}

	private static void extremes(Builder b, float t, float period) {
		// Two circles per period. With period 6.4, t = 0.8 gives an angle of π/2, so the left
		// stick is at (1, 0) and the right at (-1, 0); the right circle mirrors the left
		// horizontally.
		final double angle = Math.PI * 2 * t / (period * 0.5f);
		b.leftX = (float) Math.sin(angle);
		b.leftY = (float) Math.cos(angle);
		b.rightX = (float) -Math.sin(angle);
		b.rightY = (float) Math.cos(angle);
		b.focus = Focus.BOTH_STICKS;
		b.arrow = Arrow.CIRCLE;
		b.cue = Cue.CIRCLES;
	}

	/**
	 * Left Y and right X share one value that steps low, mid and high. From 4.2 to 4.5 s the ease
	 * still returns high with cue NONE, then the value falls to low by 5.4 s.
	 */
	private static void review(Builder b, float t) {
		final float y;
		if (t < 1.20f) {
			y = SWITCH_OFF;
			b.cue = Cue.REVIEW_LOW;
		} else if (t < 1.50f) {
			y = ease(t, 1.20f, 1.50f, SWITCH_OFF, SWITCH_MID);
			b.cue = Cue.REVIEW_MID;
		} else if (t < 2.70f) {
			y = SWITCH_MID;
			b.cue = Cue.REVIEW_MID;
		} else if (t < 3.00f) {
			y = ease(t, 2.70f, 3.00f, SWITCH_MID, SWITCH_ON);
			b.cue = Cue.REVIEW_HIGH;
		} else if (t < 4.20f) {
			y = SWITCH_ON;
			b.cue = Cue.REVIEW_HIGH;
		} else {
			y = ease(t, 4.50f, 5.40f, SWITCH_ON, SWITCH_OFF);
		}
		b.leftY = y;
		b.rightX = y;
		b.focus = Focus.BOTH_STICKS;
	}

	/**
	 * The switch stays off until 0.70 s, moves to on by 0.85 s and is kept until 2.30 s. It is
	 * back off by 2.45 s.
	 */
	private static void flip(Builder b, float t, int index, float on, Cue whileOn) {
		b.leftY = SWITCH_OFF;
		b.focus = Focus.SWITCH;
		b.target = index;
		final float value;
		if (t < 0.70f) {
			value = SWITCH_OFF;
			b.cue = whileOn;
		} else if (t < 0.85f) {
			value = ease(t, 0.70f, 0.85f, SWITCH_OFF, on);
			b.cue = whileOn;
			b.arrow = Arrow.FLIP;
		} else if (t < 2.30f) {
			value = on;
			b.cue = Cue.KEEP;
		} else {
			value = ease(t, 2.30f, 2.45f, on, SWITCH_OFF);
			b.cue = Cue.NONE;
		}
		b.setSwitch(index, value);
	}

	/**
	 * The press ramps in over 0.08 s and is held until end, then releases over 0.08 s. With start
	 * 0.6, t = 0.64 gives 0.5. Outside these windows the button reads 0.
	 */
	private static void press(Builder b, float t, int index, float start, float end, Cue cue) {
		b.leftY = SWITCH_OFF;
		b.focus = Focus.BUTTON;
		b.target = index;
		b.cue = cue;
		final float value;
		if (t >= start && t < end) {
			value = Math.min(1, (t - start) / 0.08f);
			b.arrow = Arrow.PRESS;
		} else if (t >= end && t < end + 0.08f) {
			value = 1 - (t - end) / 0.08f;
		} else {
			value = 0;
		}
		b.setButton(index, value);
	}

	/**
	 * During the first 3 s, the arm switch turns on at 0.60 to 0.75 s and off at 2.40 to 2.55 s.
	 * After that, the mode switch steps from off to mid to on and back to off, with the flip arrow
	 * shown only while it moves.
	 */
	private static void armAndMode(Builder b, float t) {
		b.leftY = SWITCH_OFF;
		b.focus = Focus.SWITCH;

		if (t < 3.0f) {
			b.target = ARM_SWITCH;
			b.cue = Cue.ARM;
			final float value = t < 0.60f ? SWITCH_OFF
					: t < 2.40f ? ease(t, 0.60f, 0.75f, SWITCH_OFF, SWITCH_ON)
					: ease(t, 2.40f, 2.40f + FLIP_S, SWITCH_ON, SWITCH_OFF);
			if (t >= 0.60f && t < 0.75f) b.arrow = Arrow.FLIP;
			b.setSwitch(ARM_SWITCH, value);
			return;
		}

		b.target = MODE_SWITCH;
		final float value;
		if (t < 3.60f) {
			value = SWITCH_OFF;
			b.cue = Cue.MODE_ACRO;
		} else if (t < 5.00f) {
			value = ease(t, 3.60f, 3.75f, SWITCH_OFF, SWITCH_MID);
			b.cue = Cue.MODE_HORIZON;
		} else if (t < 6.40f) {
			value = ease(t, 5.00f, 5.15f, SWITCH_MID, SWITCH_ON);
			b.cue = Cue.MODE_ANGLE;
		} else {
			value = ease(t, 6.40f, 6.40f + 2 * FLIP_S, SWITCH_ON, SWITCH_OFF);
			b.cue = Cue.MODE_ACRO;
		}
		if (t >= 3.60f && t < 3.75f
				|| t >= 5.00f && t < 5.15f
				|| t >= 6.40f && t < 6.40f + 2 * FLIP_S) b.arrow = Arrow.FLIP;
		b.setSwitch(MODE_SWITCH, value);
	}

	private static void padArmAndMode(Builder b, float t) {
		// The second half shifts time by 3 s so that both presses use the same window within the 6
		// s period; the mode press reuses switch index 1 as a button index.
		if (t < 3.0f) press(b, t, TOGGLE_BUTTON, 0.60f, 0.85f, Cue.ARM_PAD);
		else press(b, t - 3.0f, MODE_SWITCH, 0.60f, 0.85f, Cue.MODE_PAD);
	}

	/**
	 * The defaults describe an idle controller: throttle at the bottom, switches off, buttons
	 * released and hold NaN.
	 */
	private static final class Builder {
		float leftX;
		float leftY = SWITCH_OFF;
		float rightX;
		float rightY;
		final float[] switches = {SWITCH_OFF, SWITCH_OFF, SWITCH_OFF, SWITCH_OFF};
		final float[] buttons = new float[BUTTONS];
		Focus focus = Focus.NONE;
		int target;
		Arrow arrow = Arrow.NONE;
		Cue cue = Cue.NONE;
		StickChannel channel;
		float hold = Float.NaN;

		void setSwitch(int index, float value) {
			if (index >= 0 && index < switches.length) switches[index] = value;
		}

		void setButton(int index, float value) {
			if (index >= 0 && index < buttons.length) buttons[index] = Math.max(0, Math.min(1, value));
		}

		Frame build(StickMode mode) {
			// Values are clamped to -1..1 before the Mode 2 to mode conversion.
			final StickMode.Sticks sticks = mode.fromMode2(
					clamp(leftX), clamp(leftY), clamp(rightX), clamp(rightY));
			Focus shown = focus;
			// Single-stick focus is recomputed from the channel, because the mode may move that
			// channel to the other stick; other focus values and null channels are kept as set.
			if ((shown == Focus.LEFT_STICK || shown == Focus.RIGHT_STICK) && channel != null) {
				shown = mode.left(channel) ? Focus.LEFT_STICK : Focus.RIGHT_STICK;
			}
			return new Frame(
					sticks.leftX(), sticks.leftY(), sticks.rightX(), sticks.rightY(),
					switches[0], switches[1], switches[2], switches[3],
					buttons[0], buttons[1], buttons[2],
					shown, target, arrow, cue, channel, hold, mode);
		}

		private static float clamp(float value) {
			return Math.max(-1, Math.min(1, value));
		}
	}
}
