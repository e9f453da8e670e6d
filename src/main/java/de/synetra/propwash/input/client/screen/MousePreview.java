package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.MouseAxis;
import de.synetra.propwash.input.MouseMode;
import de.synetra.propwash.input.MouseSettings;
import de.synetra.propwash.input.MouseSticks;
import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.client.MouseCapture;
import de.synetra.propwash.input.client.StickModes;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Mouse-mode stick preview: two gimbals showing the sticks the mouse drives, a line
 * naming the mouse mode, and a drag-pad that turns mouse motion into stick motion
 * through {@link MouseSticks}. The owner drives it with {@link #feed} (via
 * {@link #extract}) or replays fixed sticks with {@link #show}.
 */
public final class MousePreview {

	/** The stick engine the drag-pad feeds. */
	private final MouseSticks sticks = new MouseSticks();
	/** The engine's latest output. */
	private MouseSticks.Output output = MouseSticks.Output.CENTER;
	/** When non-null and not dragging, drawn instead of the engine output. */
	private MouseSticks.@Nullable Output shown;
	/** Stick mode override; null falls back to {@link StickModes#current()}. */
	private @Nullable StickMode mode;
	/** The Auto pad's angle/acro toggle. */
	private boolean acro;
	/** Last capture frame already fed; a frame is only folded once. */
	private MouseCapture.Frame consumed = MouseCapture.Frame.EMPTY;
	/**
	 * Zero means no paint has been timed yet, so the next extract gets a dt of 0 and skips the
	 * engine step.
	 */
	private long lastNanos;

	// Drag-pad bounds and capture state, valid after an extract.
	private boolean dragging;
	private int padX0;
	private int padY0;
	private int padX1;
	private int padY1;

	// The Auto-pad's Angle ↔ Acro toggle. -1 marks "not drawn".
	private int chipX0 = -1;
	private int chipY0;
	private int chipX1;
	private int chipY1;

	/** Smallest gimbal size. */
	public static final int GIMBAL_MIN = 28;
	/** Largest gimbal size. */
	public static final int GIMBAL_MAX = 56;
	/** Smallest drag-pad height. */
	public static final int PAD_MIN = 24;
	/** Largest drag-pad height. */
	public static final int PAD_MAX = 40;

	// Layout inside the assigned width: two gimbals side by side, labels + mode line,
	// then the drag-pad across.
	private static final int LABEL_SPACE = 11;
	private static final int GAP = 4;

	/**
	 * Total height of this preview for the given width and height budget — the same
	 * math {@link #extract} draws with.
	 */
	public static int height(int width, int maxHeight) {
		int gimbal = gimbalSize(width, maxHeight);
		// Same sizing as extract. For example, width 200 and maxHeight 100 give gimbal min(94, 50)
		// = 50, pad clamp(24) = 24, and a total of 50 + 22 + 24 + 4 = 100.
		int pad = padHeight(maxHeight - gimbal - LABEL_SPACE - LABEL_SPACE - GAP);
		return gimbal + LABEL_SPACE + LABEL_SPACE + pad + GAP;
	}

	/**
	 * The gimbal size: the smaller of what half the width and what the height left
	 * after labels and the minimum pad allow, clamped between the gimbal limits.
	 */
	private static int gimbalSize(int width, int maxHeight) {
		// Two gimbals share the width, with 12 px kept for the margins around them. For example,
		// width 200 gives 94 per gimbal.
		int byWidth = (width - 12) / 2;
		int byHeight =
			maxHeight - LABEL_SPACE - LABEL_SPACE - GAP - PAD_MIN;
		// The floor wins over the budget, so a small maxHeight is overrun. maxHeight 60 gives
		// gimbal 28, pad 24 and a total of 78.
		return Math.clamp(Math.min(byWidth, byHeight), GIMBAL_MIN, GIMBAL_MAX);
	}

	/** The pad takes its floor when the budget is too small, its cap when there's room. */
	private static int padHeight(int padBudget) {
		return Math.clamp(padBudget, PAD_MIN, PAD_MAX);
	}

	public void reset() {
		// Only the engine, its output, the drag and the timer restart. The acro toggle, stick mode
		// override, shown replay and consumed frame are kept.
		sticks.reset();
		output = MouseSticks.Output.CENTER;
		dragging = false;
		// The next extract then advances with dt 0, so the pause since the last paint is not fed.
		lastNanos = 0L;
	}

	public boolean dragging() {
		return dragging;
	}

	public boolean acro() {
		return acro;
	}

	/** Set the Auto pad's angle/acro toggle. */
	public void setAcro(boolean acro) {
		this.acro = acro;
	}

	/**
	 * Override {@link StickModes#current()} at paint time (null reverts to it).
	 */
	public void mode(@Nullable StickMode next) {
		this.mode = next;
	}

	/**
	 * The engine's sticks as {@link StickPositions}, throttle at zero.
	 */
	public de.synetra.propwash.input.StickPositions sticks() {
		return new de.synetra.propwash.input.StickPositions(
			output.roll(), output.pitch(), output.yaw(), 0.0f);
	}

	/** Whether the point lies on the drag-pad (valid after an {@link #extract}). */
	public boolean overPad(double mx, double my) {
		// The bounds are half-open. Before the first extract they are all zero, so no point is on
		// the pad.
		return mx >= padX0 && mx < padX1 && my >= padY0 && my < padY1;
	}

	/** The pad's center as {@code {x, y}}. */
	public int[] padCenter() {
		return new int[] { (padX0 + padX1) / 2, (padY0 + padY1) / 2 };
	}

	/**
	 * A press on the toggle flips angle/acro; a press on the pad starts a drag. The
	 * capture is discarded up to the current frame, so motion from before the press
	 * never leaks in.
	 */
	public boolean mouseClicked(double mx, double my, int button) {
		// Only button 1 is taken. Every other press returns false so the screen's own dispatch
		// gets it.
		if (button != 1) {
			return false;
		}
		// The toggle lies inside the pad's bounds, so it must be tested before the pad. A chipX0
		// of -1 means the toggle was not drawn on the last paint.
		if (chipX0 >= 0 && mx >= chipX0 && mx < chipX1 && my >= chipY0 && my < chipY1) {
			acro = !acro;
			// A heading seized mid-yaw must not carry into the new layout.
			sticks.reset();
			return true;
		}
		if (overPad(mx, my)) {
			dragging = true;
			// The frame current at the press counts as already fed. Extract compares frames by
			// identity, so only frames captured after the press add motion.
			consumed = MouseCapture.INSTANCE.lastFrame();
			return true;
		}
		return false;
	}

	/** The drag is over. */
	public void mouseReleased() {
		dragging = false;
	}

	/**
	 * Draw the given {@code sticks} instead of the engine output while not dragging.
	 * Call before {@link #extract}; pass null to return to engine-driven display.
	 */
	public void show(MouseSticks.@Nullable Output sticks) {
		shown = sticks;
	}

	/**
	 * Advance the stick engine by one motion sample over {@code dt} seconds.
	 */
	public void feed(float dx, float dy, float dt, MouseSettings pace, boolean invertPitch) {
		// The engine's self-level flag is the inverse of the acro toggle.
		output = sticks.update(dx, dy, dt, pace, !acro, invertPitch);
	}

	/**
	 * Paint into {@code maxHeight}, returning the height used. Self-times the engine
	 * advance from {@link Util#getNanos()}. While dragging, each new capture frame's
	 * motion is fed to the engine; otherwise it is fed no motion.
	 */
	public int extract(
		GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int maxHeight,
		MouseSettings pace, boolean invertPitch, int mouseX, int mouseY
	) {
		long now = Util.getNanos();
		// A long stall is capped so the engine never jumps. For example, a 250 ms gap is fed as
		// 0.1 s.
		float dt = lastNanos == 0L ? 0f : Math.min(0.1f, (now - lastNanos) / 1e9f);
		lastNanos = now;

		MouseCapture.Frame frame = MouseCapture.INSTANCE.lastFrame();
		float mx = 0f;
		float my = 0f;
		// Identity comparison: a frame contributes motion at most once, even when several paints
		// see it.
		if (dragging && frame != consumed) {
			mx = frame.previewX();
			my = frame.previewY();
		}
		// Updated even when not dragging, so frames seen before a drag never count once it starts.
		consumed = frame;

		// When not dragging, the engine is still stepped with zero motion, so it can hold or
		// return on its own.
		if (dt > 0f) {
			feed(mx, my, dt, pace, invertPitch);
		}

		int gimbal = gimbalSize(width, maxHeight);
		int pad = padHeight(maxHeight - gimbal - LABEL_SPACE - LABEL_SPACE - GAP);
		int half = width / 2;
		int leftX = x + (half - gimbal) / 2;
		int rightX = x + half + (half - gimbal) / 2;

		boolean yaw = pace.xAxis == MouseAxis.YAW;
		// A replay never hides a live drag.
		MouseSticks.Output shown = this.shown != null && !dragging ? this.shown : output;
		StickMode stickMode = mode != null ? mode : StickModes.current();
		stick(graphics, stickMode, true, leftX, y, gimbal, shown, yaw);
		stick(graphics, stickMode, false, rightX, y, gimbal, shown, yaw);

		int labelY = y + gimbal + 2;
		Component left = stickLabel(stickMode, true, yaw);
		Component right = stickLabel(stickMode, false, yaw);
		ThemeText.fittedCentered(graphics, font, left, x + half / 2, labelY,
			half - 2, 0xFFB0B0B0);
		ThemeText.fittedCentered(graphics, font, right, x + half + half / 2, labelY,
			half - 2, 0xFFB0B0B0);

		// The mouse mode and whether the sticks are held or return.
		Component mode = modeLine(pace, shown.holdY());
		ThemeText.fittedCentered(graphics, font, mode,
			x + width / 2, labelY + LABEL_SPACE, width, 0xFFFFBB00);

		// This works out to y + gimbal + 26, so the returned height equals height(width,
		// maxHeight).
		int padTop = labelY + LABEL_SPACE + LABEL_SPACE - 2 + GAP;
		drawPad(graphics, font, x, padTop, width, pad, pace, mouseX, mouseY);
		return padTop + pad - y;
	}

	private void drawPad(
		GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
		MouseSettings pace, int mouseX, int mouseY
	) {
		// overPad, padCenter and mouseClicked read these bounds, so they reflect the last paint.
		padX0 = x;
		padY0 = y;
		padX1 = x + width;
		padY1 = y + height;
		boolean hover = overPad(mouseX, mouseY);
		int fill = dragging ? 0xFF1C1C1C : 0xFF121212;
		int edge = dragging ? 0xFFFFBB00 : hover ? 0xFF4C4C4C : 0xFF383838;
		ThemeDraw.framedBox(graphics, x, y, x + width, y + height, fill, edge);
		Component state = Component.translatable(
			dragging ? "propwash.input.mouse.pad.active" : "propwash.input.mouse.pad.idle");

		// The angle ↔ acro toggle sits on the Auto pad's top-right, and the labels steer
		// around it: beside it when they fit, otherwise wrapped below it.
		chipX0 = -1;
		int labelRight = x + width - 4;
		if (pace.mode == MouseMode.AUTO) {
			Component chipLabel = Component.translatable(
				acro ? "propwash.input.mouse.pad.acro" : "propwash.input.mouse.pad.angle");
			int cw = font.width(chipLabel) + 6;
			int chipH = 10;
			// The toggle only appears when it is narrower than half the pad. Otherwise chipX0
			// stays -1 and the labels use the full width.
			if (cw < width / 2) {
				chipX1 = x + width - 2;
				chipX0 = chipX1 - cw;
				chipY0 = y + 2;
				chipY1 = y + 2 + chipH + 1;
				boolean chipHover = mouseX >= chipX0 && mouseX < chipX1
					&& mouseY >= chipY0 && mouseY < chipY1;
				ThemeDraw.framedBox(graphics, chipX0, chipY0, chipX1, chipY1,
					chipHover ? 0xFF434343 : 0xFF353535, 0xFF383838);
				ThemeText.text(graphics, font, chipLabel, chipX0 + 3, chipY0 + 2, 0xFFE8E8E8);
				labelRight = chipX0 - 2;
			}
		}

		Component shortNote = Component.translatable(dragging
			? "propwash.input.mouse.pad.active.short"
			: "propwash.input.mouse.pad.idle.short");
		// Lines are 10 px tall, and one or two fit. For example, a 24 px pad gives 2, and a 40 px
		// pad is capped at 2.
		int instMaxLines = Math.min(2, Math.max(1, (height - 4) / 10));
		// The room under the toggle is (height - 15) / 10 lines. A 24 px pad gives 0, so the
		// below-toggle layout is skipped.
		int belowLines = chipX0 < 0 ? 0 : Math.min(2, (y + height - chipY1 - 2) / 10);
		// Each candidate layout is {top, right edge, line budget}: beside the toggle, then below it.
		int[][] layouts = {
			{ y, labelRight, instMaxLines },
			{ chipX0 < 0 ? y : chipY1, x + width - 4, chipX0 < 0 ? instMaxLines : belowLines }
		};
		List<FormattedCharSequence> instLines = List.of();
		int instTop = y;
		int instRight = labelRight;
		int lineBudget = 0;
		// Prefer the full wording, then the short one, in the first layout it fits.
		search:
		for (Component candidate : new Component[] { state, shortNote }) {
			for (int[] layout : layouts) {
				if (layout[2] >= 1) {
					// The wrap width never drops under 20 px.
					List<FormattedCharSequence> wrapped = font.split(candidate, Math.max(20, layout[1] - (x + 4)));
					if (wrapped.size() <= layout[2]) {
						instLines = wrapped;
						instTop = layout[0];
						instRight = layout[1];
						lineBudget = layout[2];
						break search;
					}
				}
			}
		}
		// If nothing fit, the short note is wrapped beside the toggle anyway. shownLines then
		// decides how many of its lines are drawn.
		if (instLines.isEmpty()) {
			instLines = font.split(shortNote, Math.max(20, labelRight - (x + 4)));
			lineBudget = instMaxLines;
		}
		int instColor = dragging ? 0xFFFFBB00 : 0xFFB0B0B0;
		int instShown = ThemeText.shownLines(shortNote, instLines.size(), lineBudget);
		// Centres the shown lines between instTop and the pad bottom.
		int ty = instTop + (y + height - instTop - instShown * 10) / 2 + 1;
		for (int i = 0; i < instShown; i++) {
			int lx = x + (width - font.width(instLines.get(i))) / 2;
			// Lines shift left to clear the toggle. The x + 4 margin below still wins if both
			// limits conflict.
			lx = Math.min(lx, instRight - font.width(instLines.get(i)));
			graphics.text(font, instLines.get(i), Math.max(x + 4, lx), ty + i * 10, instColor, false);
		}
	}

	/**
	 * The line under the gimbals: the mouse mode's name and whether the sticks are
	 * held or act as rates.
	 */
	static Component modeLine(MouseSettings pace, boolean alwaysHold) {
		Component how = Component.translatable(
			alwaysHold ? "propwash.input.mouse.preview.hold" : "propwash.input.mouse.preview.rate");
		return Component.translatable("propwash.input.mouse.preview.mode",
			Component.translatable(pace.mode.translationKey()), how);
	}

	private void stick(
		GuiGraphicsExtractor graphics, StickMode stickMode, boolean left,
		int x, int y, int size, MouseSticks.Output shown, boolean yaw
	) {
		StickChannel horiz = stickMode.channel(left, false);
		StickChannel vert = stickMode.channel(left, true);
		gimbal(graphics, x, y, size,
			value(horiz, shown), value(vert, shown),
			color(horiz, yaw), color(vert, yaw));
	}

	/** The shown stick value for the channel; throttle sits at the bottom. */
	private static float value(StickChannel channel, MouseSticks.Output sticks) {
		return switch (channel) {
			case ROLL -> sticks.roll();
			case PITCH -> sticks.pitch();
			case YAW -> sticks.yaw();
			// Throttle has no stick value here, so it is drawn at the bottom.
			case THROTTLE -> -1.0f;
		};
	}

	/** Whether mouse motion drives this channel: pitch always, roll or yaw by the X axis setting. */
	private static boolean mouseDriven(StickChannel channel, boolean yaw) {
		return switch (channel) {
			case ROLL -> !yaw;
			case PITCH -> true;
			case YAW -> yaw;
			case THROTTLE -> false;
		};
	}

	/** Bar colour for a channel: none for throttle, a fixed colour for pitch, the
	 * channel colour for a mouse-driven channel and grey otherwise. */
	private static int color(StickChannel channel, boolean yaw) {
		if (channel == StickChannel.THROTTLE) {
			// A colour of 0 tells gimbal to leave the vertical bar out.
			return 0;
		}
		if (channel == StickChannel.PITCH) {
			return 0xFF5BC85B;
		}
		return mouseDriven(channel, yaw) ? InputGui.channelColor(channel) : 0xFF969696;
	}

	/** The label under a gimbal, naming its vertical and horizontal channels and which of them the mouse drives. */
	static Component stickLabel(StickMode stickMode, boolean left, boolean yaw) {
		StickChannel vert = stickMode.channel(left, true);
		StickChannel horiz = stickMode.channel(left, false);
		boolean vertMouse = mouseDriven(vert, yaw);
		boolean horizMouse = mouseDriven(horiz, yaw);
		// Both mouse-driven, only the horizontal, only the vertical, or neither.
		String key = vertMouse && horizMouse ? "propwash.input.mouse.preview.pair_both_mouse"
			: horizMouse ? "propwash.input.mouse.preview.pair_mouse"
			: vertMouse ? "propwash.input.mouse.preview.pair_first_mouse"
				: "propwash.input.mouse.preview.pair";
		return Component.translatable(key,
			Component.translatable(vert.translationKey()),
			Component.translatable(horiz.translationKey()));
	}

	/**
	 * Draw one gimbal: a framed box with a crosshair and a dot at the stick position.
	 * {@code colorX} paints the horizontal reach along the bottom edge and
	 * {@code colorY} the vertical reach up the right edge (up is positive);
	 * {@code colorY == 0} leaves the vertical bar out.
	 */
	static void gimbal(
		GuiGraphicsExtractor graphics, int x, int y, int size, float mx, float my,
		int colorX, int colorY
	) {
		ThemeDraw.framedBox(graphics, x, y, x + size, y + size, 0xFF121212, 0xFF383838);
		int cx = x + size / 2;
		int cy = y + size / 2;
		graphics.fill(x + 3, cy, x + size - 3, cy + 1, 0xFF242424);
		graphics.fill(cx, y + 3, cx + 1, y + size - 3, 0xFF242424);

		// The dot is 7 px wide, so the reach stops 5 px short of the half size. For example, size
		// 28 gives travel 9, and 56 gives 23.
		int travel = size / 2 - 5;
		int px = cx + Math.round(clamp(mx) * travel);
		// Screen y grows downward while positive stick is up.
		int py = cy - Math.round(clamp(my) * travel);
		// Horizontal reach along the bottom edge.
		if (px != cx) {
			// The + 1 includes the dot's own column, so the bar is never one pixel short.
			graphics.fill(Math.min(cx, px), y + size - 3, Math.max(cx, px) + 1, y + size - 1, colorX);
		}
		if (py != cy && colorY != 0) {
			graphics.fill(x + size - 3, Math.min(cy, py), x + size - 1, Math.max(cy, py) + 1, colorY);
		}
		graphics.fill(px - 3, py - 3, px + 4, py + 4, Palette.withAlpha(0xFF0B0B0B, 192));
		graphics.fill(px - 2, py - 2, px + 3, py + 3, 0xFFFFBB00);
	}

	private static float clamp(float v) {
		// NaN centres the dot. Any other value is held to [-1, 1].
		return Float.isNaN(v) ? 0f : Math.max(-1f, Math.min(1f, v));
	}
}
