package de.synetra.propwash.input.client.screen.remote;

import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.client.render.RemoteGimbalRenderer;
import de.synetra.propwash.input.MouseAxis;
import de.synetra.propwash.input.MouseDemo;
import de.synetra.propwash.input.MouseSettings;
import de.synetra.propwash.input.MouseSticks;
import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.StickMode;
import de.synetra.propwash.input.StickPositions;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.input.client.StickModes;
import de.synetra.propwash.ui.client.theme.GuiLayerAccess;
import de.synetra.propwash.ui.client.theme.Palette;
import de.synetra.propwash.ui.client.theme.ThemeDraw;
import de.synetra.propwash.ui.client.theme.ThemeText;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Die Vorführung der Maussteuerung: der echte Empfänger mit seinen Knüppeln,
 * daneben ein Mauspad und darunter eine Erklärung zum aktuellen Abschnitt.
 */
public final class MouseDemoView {

	/** Darunter wird nichts gezeichnet. */
	public static final int MIN_WIDTH = 96;
	public static final int MIN_HEIGHT = 72;

	/** Innenabstand zum Rahmen. */
	private static final int PADDING = 4;
	/** So viele Zeilen darf die Erklärung haben. */
	private static final int CAPTION_LINES = 2;
	/** Halbe Breite des Mauspads in Zentimetern. */
	private static final float PAD_HALF_CM = 6.0f;

	/** Der Zustand des Empfängers, jeden Frame neu aufgebaut. */
	private final ItemStackRenderState item = new ItemStackRenderState();

	/** Erst beim ersten Zeichnen erzeugt. */
	private @Nullable ItemStack stack;

	/**
	 * Time counts from construction until restart() is called.
	 */
	private long startNanos = Util.getNanos();

	/** {@code NaN}, solange die Zeit läuft. */
	private float frozenSeconds = Float.NaN;
	/** Der zuletzt berechnete Frame. */
	private MouseDemo.@Nullable Frame lastFrame;
	/** Ob der letzte Aufruf den Empfänger gezeichnet hat. */
	private boolean drawn;
	/** Gezeichnete Bilder. */
	private long frames;

	/** Feste Belegung; {@code null} folgt der aktuellen Einstellung. */
	private @Nullable StickMode mode;

	/** Legt die gezeigte Belegung fest; {@code null} folgt der Einstellung. */
	public void mode(@Nullable StickMode next) {
		mode = next;
	}

	/** Die Belegung, die gerade gezeigt wird. */
	public StickMode mode() {
		return mode != null ? mode : StickModes.current();
	}

	/** Neu anfangen. */
	public void restart() {
		startNanos = Util.getNanos();
	}

	/** Steht still auf {@code seconds} statt zu laufen. */
	public void freezeAt(float seconds) {
		frozenSeconds = seconds;
	}

	/** Wo die Vorführung gerade steht. */
	public float seconds() {
		// A frozen time wins over restart(). freezeAt(Float.NaN) makes the time run again.
		if (!Float.isNaN(frozenSeconds)) {
			return frozenSeconds;
		}
		return (Util.getNanos() - startNanos) / 1_000_000_000f;
	}

	/** Der zuletzt berechnete Frame; {@code null}, solange noch keiner berechnet wurde. */
	public MouseDemo.@Nullable Frame lastFrame() {
		return lastFrame;
	}

	/** Ob der Empfänger beim letzten Aufruf gezeichnet wurde. */
	public boolean drawn() {
		return drawn;
	}

	/** Gezeichnete Bilder. */
	public long frames() {
		return frames;
	}

	/** Ob die Fläche für die Vorführung reicht. */
	public static boolean fits(int width, int height) {
		return width >= MIN_WIDTH && height >= MIN_HEIGHT;
	}

	/**
	 * Zeichnet den Empfänger, rechts daneben das Mauspad und darunter die
	 * Erklärung.
	 *
	 * @param live die tatsächlichen Knüppel; ist er gesetzt, ersetzt er die
	 *             vorgeführten Knüppel und das Mauspad bleibt in der Mitte.
	 */
	public void extract(
			GuiGraphicsExtractor g,
			Font font,
			int x0,
			int y0,
			int x1,
			int y1,
			MouseSettings settings,
			boolean invertPitch,
			boolean selfLevel,
			@Nullable StickPositions live
	) {
		// Reset first so every early return reports nothing drawn. lastFrame keeps its earlier
		// value in that case.
		drawn = false;
		if (!fits(x1 - x0, y1 - y0)) {
			return;
		}
		de.synetra.propwash.ui.client.theme.ThemeDraw.previewStage(g, x0, y0, x1, y1);

		Component title = Component.translatable(live != null
				? "propwash.input.mouse.demo.live_title"
				: "propwash.input.mouse.demo.title");
		ThemeText.fitted(g, font, title, x0 + MouseDemoView.PADDING, y0 + MouseDemoView.PADDING,
				x1 - x0 - 2 * MouseDemoView.PADDING, 0xFF969696);
		int width = x1 - x0 - 2 * PADDING;
		// Two 10-pixel caption lines above the bottom padding, raised by 2, which puts the caption
		// at y1 - 22.
		int captionTop = y1 - PADDING - CAPTION_LINES * 10 + 2;
		// Die Bühne liegt zwischen Titel und Erklärung.
		int stageTop = y0 + PADDING + 10;
		int stageBottom = captionTop - 3;
		// Below 30 pixels of stage only the frame and title are drawn, and no new frame is
		// computed.
		if (stageBottom - stageTop < 30) {
			return;
		}

		MouseDemo.Frame frame = MouseDemo.frame(settings, selfLevel, seconds(), invertPitch);
		lastFrame = frame;
		MouseSticks.Output out = frame.sticks();
		// Live-Knüppel haben Vorrang vor der Vorführung.
		StickPositions sticks = live != null ? live : new StickPositions(out.roll(), out.pitch(), out.yaw(), 0f);

		// Das Mauspad rechts, höchstens ein Drittel der Breite und vertikal zentriert.
		int padSize = Math.min((x1 - x0) / 3, stageBottom - stageTop);
		int padX1 = x1 - PADDING;
		int padX0 = padX1 - padSize;
		int padY0 = stageTop + (stageBottom - stageTop - padSize) / 2;

		// Der Empfänger links vom Pad, nur wenn genug Platz bleibt.
		int remoteX1 = padX0 - 4;
		// The receiver is only drawn when more than 40 pixels remain left of the pad.
		if (remoteX1 - x0 > 40) {
			RemoteProjection projection = RemoteProjection.fit(RemoteProjection.Region.WHOLE,
							x0 + PADDING, stageTop, remoteX1, stageBottom)
					.centeredAt((x0 + 1 + remoteX1) * 0.5f, (stageTop + stageBottom) * 0.5f);
			// frames and drawn count only pictures that were actually submitted.
			if (submit(g, sticks, projection, x0 + 1, stageTop, remoteX1, stageBottom)) {
				drawn = true;
				frames++;
			}
		}

		// Im Live-Betrieb bleibt die Maus in der Mitte des Pads.
		float mx = live != null ? 0f : frame.mouseX();
		float my = live != null ? 0f : frame.mouseY();
		boolean moving = live == null && frame.cue().moving();
		mousePad(g, padX0, padY0, padX0 + padSize, padY0 + padSize, mx, my, moving);

		// Die Erklärung zentriert unter der Bühne, höchstens zwei Zeilen.
		Component caption = live != null
				? Component.translatable("propwash.input.mouse.demo.live")
				: caption(frame.cue(), settings, invertPitch, out, mode());
		List<FormattedCharSequence> lines = font.split(caption, width);
		int shown = ThemeText.shownLines(caption, lines.size(), CAPTION_LINES);
		// Fewer lines are centred in the two-line band. One line is moved down by 5.
		int y = captionTop + (CAPTION_LINES - shown) * 10 / 2;
		int color = frame.cue().moving() && live == null ? 0xFFFFBB00 : 0xFFB0B0B0;
		for (int i = 0; i < shown; i++) {
			FormattedCharSequence line = lines.get(i);
			g.text(font, line, (x0 + x1) / 2 - font.width(line) / 2, y + i * 10, color, false);
		}
	}

	/** Die Erklärung zu einem Abschnitt der Vorführung, mit der aktuellen Belegung. */
	public static Component caption(MouseDemo.Cue cue, MouseSettings settings, boolean invertPitch, MouseSticks.Output out) {
		return caption(cue, settings, invertPitch, out, StickModes.current());
	}

	/**
	 * Uses the given mode instead of the current setting.
	 */
	public static Component caption(MouseDemo.Cue cue, MouseSettings settings, boolean invertPitch,
			MouseSticks.Output out, StickMode mode) {
		String base = cue.translationKey();
		return switch (cue) {
			case START -> startCaption(base, settings.xAxis == MouseAxis.YAW, mode);
			case RIGHT -> Component.translatable(settings.xAxis == MouseAxis.YAW
					? base + ".yaw" : base + ".roll");
			case FORWARD -> Component.translatable(invertPitch
					? base + ".inverted" : base + ".normal");
			case STOP_SIDE, STOP_FORWARD -> {
				boolean hold = cue == MouseDemo.Cue.STOP_SIDE ? out.holdX() : out.holdY();
				// holdX applies to the side stop and holdY to the forward stop. hold_return is
				// chosen only for a positive return speed.
				yield Component.translatable(hold
						? settings.returnSpeed > 0f ? base + ".hold_return" : base + ".hold"
						: base + ".rate");
			}
			case STOP_END -> Component.translatable(base,
					InputKeys.label(InputKeys.THROTTLE_UP),
					InputKeys.label(InputKeys.THROTTLE_DOWN),
					InputKeys.label(InputKeys.YAW_LEFT),
					InputKeys.label(InputKeys.YAW_RIGHT),
					Component.translatable(settings.xAxis == MouseAxis.YAW
							? "propwash.input.mouse.demo.roll_word"
							: "propwash.input.mouse.demo.yaw_word"));
			default -> Component.translatable(base);
		};
	}


	/**
	 * Die Erklärung zum Start. Liegen Nicken und die Querachse der Maus auf
	 * verschiedenen Knüppeln, nennt sie beide Seiten.
	 */
	static Component startCaption(String base, boolean yaw, StickMode mode) {
		StickChannel side = yaw ? StickChannel.YAW : StickChannel.ROLL;
		boolean pitchLeft = mode.left(StickChannel.PITCH);
		// When both sit on the same stick, a single caption is used, with ".left" only when that
		// stick is the left one.
		if (pitchLeft == mode.left(side)) {
			return Component.translatable(pitchLeft ? base + ".left" : base);
		}
		Component word = Component.translatable(yaw
				? "propwash.input.mouse.demo.yaw_word"
				: "propwash.input.mouse.demo.roll_word");
		return Component.translatable(base + ".split",
				sideWord(pitchLeft), word, sideWord(!pitchLeft));
	}

	private static Component sideWord(boolean left) {
		return Component.translatable(left
				? "propwash.input.mouse.demo.side.left"
				: "propwash.input.mouse.demo.side.right");
	}

	private boolean submit(GuiGraphicsExtractor g, StickPositions sticks, RemoteProjection projection,
						   int x0, int y0, int x1, int y1) {
		// Only extractors that implement GuiLayerAccess take the picture-in-picture state.
		// Otherwise drawn stays false.
		if (!(g instanceof GuiLayerAccess access)) {
			return false;
		}
		ItemStack remote = stack();
		if (remote.isEmpty()) {
			return false;
		}
		// Die Knüppel nach der gezeigten Belegung stellen.
		RemoteGimbalRenderer.Pose pose = RemoteGimbalRenderer.Pose.of(sticks, mode());
		Minecraft minecraft = Minecraft.getInstance();
		RemoteGimbalRenderer.extractPosed(remote, pose, () -> minecraft.getItemModelResolver()
				.updateForTopItem(this.item, remote, ItemDisplayContext.NONE, minecraft.level, null, 0));
		access.propwash$renderState().addPicturesInPictureState(new RemoteDemoRenderState(
				this.item, projection, x0, y0, x1, y1, access.propwash$scissor()));
		return true;
	}

	private ItemStack stack() {
		if (stack == null) {
			// Ohne registriertes Empfängeritem bleibt der Stack leer.
			stack = DroneModule.REMOTE.isBound() ? new ItemStack(DroneModule.REMOTE.get()) : ItemStack.EMPTY;
		}
		return stack;
	}

	/**
	 * Ein kleines Mauspad mit einer Maus, die um {@code cmX}/{@code cmY}
	 * Zentimeter aus der Mitte verschoben ist.
	 */
	static void mousePad(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, float cmX, float cmY, boolean moving) {
		ThemeDraw.framedBox(g, x0, y0, x1, y1, Palette.withAlpha(0xFF121212, 224), 0xFF383838);
		// Mittelkreuz.
		int cx = (x0 + x1) / 2;
		int cy = (y0 + y1) / 2;
		g.fill(x0 + 3, cy, x1 - 3, cy + 1, Palette.withAlpha(0xFF242424, 144));
		g.fill(cx, y0 + 3, cx + 1, y1 - 3, Palette.withAlpha(0xFF242424, 144));

		// Die Mausgröße folgt dem Pad; der Maßstab lässt sie bei voller
		// Auslenkung im Pad.
		int size = x1 - x0;
		// The mouse is at least 6 pixels wide and 1.5 times as tall.
		int bodyW = Math.max(6, size / 6);
		int bodyH = Math.round(bodyW * 1.5f);
		// Maps PAD_HALF_CM onto the half pad minus half the body height and a 2-pixel margin. For
		// a pad of 60: body 10x15, (30 - 7.5 - 2) / 6 ≈ 3.42 px/cm. At 6 cm the body edge stays 2
		// pixels inside the pad.
		float pixelsPerCm = (size / 2f - bodyH / 2f - 2f) / PAD_HALF_CM;
		int mx = cx + Math.round(cmX * pixelsPerCm);
		// Screen y grows downward, so a positive cmY moves the mouse up.
		int my = cy - Math.round(cmY * pixelsPerCm);
		int bx0 = mx - bodyW / 2;
		int by0 = my - bodyH / 2;
		int edge = moving ? 0xFFFFBB00 : 0xFFB0B0B0;
		// Two overlapping fills form a body with cut-off corners.
		g.fill(bx0 + 1, by0, bx0 + bodyW - 1, by0 + bodyH, edge);
		g.fill(bx0, by0 + 1, bx0 + bodyW, by0 + bodyH - 1, edge);
		g.fill(bx0 + 1, by0 + 1, bx0 + bodyW - 1, by0 + bodyH - 1, 0xFF353535);
		// Tastentrennung, Mittelsteg und Mausrad.
		int split = by0 + bodyH * 2 / 5;
		g.fill(bx0 + 1, split, bx0 + bodyW - 1, split + 1, edge);
		g.fill(mx, by0 + 1, mx + 1, split, edge);
		g.fill(mx - 1, by0 + 2, mx + 1, by0 + 2 + Math.max(2, bodyH / 6), 0xFFFFBB00);
	}

}
