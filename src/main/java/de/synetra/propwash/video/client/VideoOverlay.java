package de.synetra.propwash.video.client;

import com.mojang.blaze3d.platform.NativeImage;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.osd.client.OsdHud;
import de.synetra.propwash.osd.client.OsdText;
import de.synetra.propwash.video.EffectParams;
import de.synetra.propwash.video.FeedLook;
import de.synetra.propwash.video.ImageArea;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The video-effect HUD layer: the fallback overlay, the link indicator and the goggle-mismatch card.
 *
 * <p>When {@link VideoPass} reports that it needs the overlay fallback, the effects are approximated
 * here with GUI fills and a noise texture. While the goggles {@linkplain GogglesBlackout mismatch} the
 * video system, a "no video" card covers the screen instead.
 */
public final class VideoOverlay {

	/** Upper bound for the number of block clusters drawn per frame. */
	private static final int MAX_CLUSTERS = 14;

	/** The generated noise texture used for the snow overlay. */
	static final Identifier NOISE_TEXTURE = Constants.id("video/snow");

	/** Side length of the noise texture in px. */
	static final int NOISE_SIZE = 512;

	/** Per-channel jitter amplitude baked into the noise texture, in {@code 0..1}. */
	private static final float NOISE_TINT = 0.12F;

	/** Snow cell size in window pixels at a 1080-line window. */
	private static final float SNOW_CELL_PX_AT_1080 = 1.5F;

	/** Per-frame randomness: glitch lines, sparkles, sync rows and the snow offset. */
	private static final Xorshift FRAME_RANDOM = new Xorshift();

	/** Block structure. Seeded from {@link EffectParams#blockSeed}. */
	private static final Xorshift BLOCK_RANDOM = new Xorshift();

	/** Opaque black for the pillarbox and letterbox bars. */
	private static final int BAR_COLOR = 0xFF_00_00_00;

	/** How many times the bars have been drawn. */
	private static long barsDrawn;

	/** Set once the noise texture has been uploaded. */
	private static boolean noiseReady;

	/** Set when {@link #ensureNoiseTexture} failed; stops the retry-and-warn loop. */
	private static boolean noiseFailed;

	private VideoOverlay() {}

	/** Extractor entry point for the overlay layer. */
	static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		GogglesBlackout.Mismatch mismatch = GogglesBlackout.current();
		// This returns before the bars, since the card covers them anyway.
		if (mismatch != null) {
			// The mismatch card covers the whole screen, so nothing else is drawn.
			noVideo(graphics, mismatch);
			return;
		}
		VideoState state = VideoState.INSTANCE;
		ImageArea area = FpvImage.area();

		if (state.active()) {
			EffectParams params = state.params();
			int width = graphics.guiWidth();
			int height = graphics.guiHeight();

			HeadlightOverlay.extract(graphics, width, height);

			if (VideoPass.INSTANCE.overlayFallback()) {
				// Both generators are reseeded every frame, and each effect draws from them in a
				// fixed order. Changing the order or number of draws changes the pattern for a
				// given seed. Blocks use their own generator so that their layout follows only
				// blockSeed.
				FRAME_RANDOM.seed(params.seed, 0x5DEECE66DL);
				BLOCK_RANDOM.seed(params.blockSeed, 0x2545F4914F6CDD1DL);
				if (area.full()) {
					approximate(graphics, params, width, height);
				} else {
					// The effects are limited to the image area; the bars below cover the rest.
					approximateIn(graphics, params, area);
				}
			}
		}

		// The bars come after the effects, so they cover any overshoot from rounding the area up
		// in approximateIn.
		if (!area.full()) {
			bars(graphics, area);
		}
	}

	/**
	 * Runs the effect approximation inside the image area. The area is given in pixels while the
	 * graphics draw in GUI scale, so position and size are divided by the GUI scale.
	 */
	private static void approximateIn(GuiGraphicsExtractor graphics, EffectParams params, ImageArea area) {
		float scale = FpvImage.guiScale();
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.translate(area.x() / scale, area.y() / scale);
			// Rounding up makes the effects reach the last partial GUI pixel of the area.
			approximate(graphics, params, (int) Math.ceil(area.width() / scale), (int) Math.ceil(area.height() / scale));
		} finally {
			pose.popMatrix();
		}
	}

	/**
	 * The "no video" card shown while the goggles' system cannot receive the connected video
	 * transmitter. Analog goggles show snow behind the text, others a black screen.
	 */
	private static void noVideo(GuiGraphicsExtractor graphics, GogglesBlackout.Mismatch mismatch) {
		int width = graphics.guiWidth();
		int height = graphics.guiHeight();
		Font font = Minecraft.getInstance().font;
		float scale = OsdText.scale(graphics, 1.0F);
		float line = OsdText.height(scale) + 3.0F * scale;
		float middle = height / 2.0F;
		if (mismatch.goggles() == VideoSystem.ANALOG) {
			VideoConfig config = VideoSettings.get();
			graphics.fill(0, 0, width, height, ARGB.color(255, 60, 60, 60));
			// Seeded from the clock, so the snow changes at a fixed cadence (slower with reduced flicker).
			// The tick count wraps at 2^24, so every seed stays exactly representable as a float.
			FRAME_RANDOM.seed((float) (Math.floor(Util.getMillis() / (config.reduceFlicker ? 33.0 : 16.0)) % 16777216.0), 0x5DEECE66DL);
			snow(graphics, 1.0F, config.reduceFlicker ? 0.65F : 1.0F, 0.9F, width, height);
			// Darker band behind the text for readability.
			graphics.fill(0, Math.round(middle - line * 3.0F), width, Math.round(middle + line * 3.25F), ARGB.color(190, 0, 0, 0));
		} else {
			graphics.fill(0, 0, width, height, ARGB.color(255, 0, 0, 0));
		}
		String headline = Component.translatable("propwash.video.no_signal").getString();
		String systems = Component.translatable("propwash.video.mismatch",
			systemName(mismatch.goggles()), systemName(mismatch.video())).getString();
		String hint = Component.translatable("propwash.video.mismatch.hint").getString();
		// Every line shrinks to fit the window width.
		OsdText.drawCentered(graphics, font, headline, width / 2.0F, middle - line * 2.0F,
			fitted(font, headline, OsdText.scale(graphics, 2.0F), width), OsdText.color());
		OsdText.drawCentered(graphics, font, systems, width / 2.0F, middle + line * 0.5F,
			fitted(font, systems, scale, width), OsdText.color());
		OsdText.drawCentered(graphics, font, hint, width / 2.0F, middle + line * 1.75F,
			fitted(font, hint, scale, width), OsdText.color());
		GogglesBlackout.drawn();
	}

	/** The line scaled down to 94 % of the width, if it would not fit at `scale`. */
	private static float fitted(Font font, String text, float scale, int width) {
		float needed = OsdText.width(font, text, scale);
		float room = width * 0.94F;
		// The needed <= 0 check keeps an empty line from dividing by zero. Example: width 400
		// gives room 376, and a 500-wide line is drawn at 0.752 of the scale.
		return needed <= room || needed <= 0.0F ? scale : scale * room / needed;
	}

	private static Component systemName(VideoSystem system) {
		return Component.translatable("propwash.video.system."
			+ system.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Blackens the screen outside the image area. The area is in pixel space while the graphics draw
	 * in GUI scale, hence the scaling at the top.
	 */
	static void bars(GuiGraphicsExtractor graphics, ImageArea area) {
		float scale = FpvImage.guiScale();
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// After scaling by 1 / guiScale, the fills take the area's pixel coordinates directly.
			pose.scale(1.0F / scale, 1.0F / scale);
			int w = area.screenWidth();
			int h = area.screenHeight();
			if (area.pillarboxed()) {
				graphics.fill(0, 0, area.x(), h, BAR_COLOR);
				graphics.fill(area.right(), 0, w, h, BAR_COLOR);
			}
			if (area.letterboxed()) {
				graphics.fill(0, 0, w, area.y(), BAR_COLOR);
				graphics.fill(0, area.bottom(), w, h, BAR_COLOR);
			}
			// Counts every call, including calls where the area is neither pillarboxed nor
			// letterboxed.
			barsDrawn++;
		} finally {
			pose.popMatrix();
		}
	}

	/** How many times the bars have been drawn. */
	public static long barsDrawn() {
		return barsDrawn;
	}

	/** Extractor entry point for the card layer. */
	static void extractCard(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		VideoState state = VideoState.INSTANCE;
		if (!state.active()) {
			return;
		}
		EffectParams params = state.params();
		int width = graphics.guiWidth();
		int height = graphics.guiHeight();
		Font font = Minecraft.getInstance().font;
		float scale = OsdText.scale(graphics, 1.0F);
		float line = OsdText.height(scale) + 3.0F * scale;

		Component headline = headline(state, params);
		if (headline != null) {
			// Headline at double size, the hint below it at normal size.
			float big = OsdText.scale(graphics, 2.0F);
			OsdText.drawCentered(graphics, font, headline.getString(), width / 2.0F, height / 2.0F - line * 2.0F,
				big, OsdText.color());
			Component subline = subline(state);
			if (subline != null) {
				OsdText.drawCentered(graphics, font, subline.getString(), width / 2.0F, height / 2.0F + line * 0.5F,
					scale, OsdText.color());
			}
		}

		if (showsLinkIndicator(state, params)) {
			linkIndicator(graphics, font, state.signalQuality(), width, height / 2.0F + line * 2.0F, scale);
		}
	}

	/** Whether a connected link currently shows signal loss ({@link EffectParams#noSignal} at least 0.5). */
	static boolean signalLossShown(VideoState state, EffectParams params) {
		// Signal loss counts only for a connected link.
		return state.status() == VideoState.LinkStatus.CONNECTED && params.noSignal >= 0.5F;
	}

	/** Whether the link indicator is drawn: on signal loss, unless the OSD already shows the video signal. */
	static boolean showsLinkIndicator(VideoState state, EffectParams params) {
		return signalLossShown(state, params)
			&& !OsdHud.showsVideoSignal();
	}

	/**
	 * The link quality as four rising bars followed by a percentage label, centred horizontally. Unlit
	 * bars are grey, except the first one, which shows the warning colour.
	 */
	private static void linkIndicator(GuiGraphicsExtractor graphics, Font font, float quality, int width, float top,
									 float scale) {
		int percent = Math.round(Math.min(Math.max(quality, 0.0F), 1.0F) * 100.0F);
		String label = Component.translatable("propwash.video.link", percent).getString();

		int bars = 4;
		float barWidth = 2.0F * scale;
		float barGap = 1.0F * scale;
		float iconWidth = bars * barWidth + (bars - 1) * barGap;
		float gap = 4.0F * scale;
		float textWidth = OsdText.width(font, label, scale);
		float total = iconWidth + gap + textWidth;
		float x0 = width / 2.0F - total / 2.0F;

		float glyph = OsdText.height(scale);
		// Uses the unclamped quality, so out-of-range values light all four bars or none. Example:
		// 0.6 lights round(2.4) = 2 bars and is labelled 60 %.
		int lit = Math.round(quality * bars);
		// Dark outline behind each bar.
		int shade = 0xC0_00_00_00;
		for (int i = 0; i < bars; i++) {
			// Bar heights rise in quarters of the glyph height: 1/4, 2/4, 3/4 and 4/4.
			float barHeight = glyph * (i + 1) / bars;
			int bx0 = Math.round(x0 + i * (barWidth + barGap));
			int bx1 = Math.round(x0 + i * (barWidth + barGap) + barWidth);
			int by1 = Math.round(top + glyph);
			int by0 = Math.round(top + glyph - barHeight);
			// The first bar shows the warning colour only when no bar is lit.
			int color = i < lit ? OsdText.color() : i == 0 ? OsdText.warningColor() : 0xFF_7A_7A_7A;
			// The outline is at least 1 px wide, even at small scales.
			int outline = Math.max(1, Math.round(scale * 0.5F));
			graphics.fill(bx0 - outline, by0 - outline, bx1 + outline, by1 + outline, shade);
			graphics.fill(bx0, by0, bx1, by1, color);
		}
		OsdText.draw(graphics, font, label, x0 + iconWidth + gap, top, scale,
			lit > 0 ? OsdText.color() : OsdText.warningColor());
	}

	/** Approximates the video effects with GUI fills and the noise texture. */
	private static void approximate(GuiGraphicsExtractor graphics, EffectParams p, int width, int height) {
		if (p.blackout()) {
			graphics.fill(0, 0, width, height, 0xFF_00_00_00);
			return;
		}

		// blockPx is given for a 1080-line picture and scales with the height.
		float scale = height / 1080.0F;
		int mode = Math.round(p.mode);

		// Picture degradation first, then snow, then the analog sync and screen effects on top.
		if (mode == FeedLook.DIGITAL.shaderMode()) {
			digital(graphics, p, width, height, scale);
		}
		if (mode == FeedLook.ANALOG.shaderMode()) {
			analogColourLoss(graphics, p, width, height);
			analogGlitches(graphics, p, width, height);
		}
		snow(graphics, p.noise, p.noiseContrast, 1.0F, width, height);
		if (mode == FeedLook.ANALOG.shaderMode()) {
			analogSync(graphics, p, width, height);
			analogScreen(graphics, p, width, height);
		}

		// Reduced brightness darkens everything drawn so far.
		if (p.brightness < 0.999F) {
			graphics.fill(0, 0, width, height, ARGB.color(Math.round((1.0F - p.brightness) * 255.0F), 0, 0, 0));
		}

		// No-signal is drawn last, so it also covers the brightness darkening.
		feedStatic(graphics, p, width, height);
	}

	/** Analog dropouts: one to three bright, shifted lines with a dark shadow, plus short sparkle streaks. */
	private static void analogGlitches(GuiGraphicsExtractor graphics, EffectParams p, int width, int height) {
		if (p.glitch > 0.0F) {
			int lines = 1 + FRAME_RANDOM.nextInt(3);
			for (int i = 0; i < lines; i++) {
				int y = FRAME_RANDOM.nextInt(Math.max(1, height));
				// The shift is at most ±8 % of the width at full glitch. A positive shift starts
				// the line further right, and a negative one ends it further left.
				int shift = Math.round((FRAME_RANDOM.nextFloat() - 0.5F) * 0.16F * p.glitch * width);
				int alpha = Math.round(p.glitch * 150.0F);
				graphics.fill(Math.max(0, shift), y, Math.min(width, width + shift), y + 1, ARGB.color(alpha, 235, 235, 235));
				graphics.fill(0, y + 1, width, y + 2, ARGB.color(alpha / 2, 0, 0, 0));
			}
		}
		if (p.sparkle > 0.0F) {
			int streaks = Math.round(p.sparkle * 24.0F);
			for (int i = 0; i < streaks; i++) {
				int x = FRAME_RANDOM.nextInt(width);
				int y = FRAME_RANDOM.nextInt(height);
				// About one streak in four is dark instead of white.
				int shade = FRAME_RANDOM.nextInt(4) == 0 ? 0x10_10_10 : 0xFF_FF_FF;
				graphics.fill(x, y, x + 2 + FRAME_RANDOM.nextInt(5), y + 1, 0xCC000000 | shade);
			}
		}
	}

	/** Analog chroma loss: a grey wash plus three grey bands drifting with {@code bandPhase}. */
	private static void analogColourLoss(GuiGraphicsExtractor graphics, EffectParams p, int width, int height) {
		float wash = Math.min(Math.max(p.desaturation, 0.0F), 1.0F) * 0.14F;
		if (wash > 0.004F) {
			graphics.fill(0, 0, width, height, ARGB.color(Math.round(wash * 255.0F), 0x80, 0x80, 0x80));
		}
		// Near full desaturation the wash dominates, so the bands are skipped.
		if (p.chromaBands <= 0.0F || p.desaturation >= 0.98F) {
			return;
		}
		int bands = 3;
		for (int i = 0; i < bands; i++) {
			// The centre stays within 0..1. Each band has its own speed (1.3, 2.0, 2.7) and phase
			// offset, so the bands drift apart.
			float centre = (float) (0.5 + 0.5 * Math.sin(p.bandPhase * (1.3 + i * 0.7) + i * 2.1));
			int y = Math.round(centre * height);
			// Example: height 480 and chromaBands 0.5 give 0.09 × 480 ≈ 43 px on each side of the
			// centre.
			int half = Math.max(2, Math.round(height * (0.04F + 0.1F * p.chromaBands)));
			int alpha = Math.round(p.chromaBands * 0.30F * 255.0F);
			graphics.fillGradient(0, y - half, width, y, 0x00808080, ARGB.color(alpha, 0x80, 0x80, 0x80));
			graphics.fillGradient(0, y, width, y + half, ARGB.color(alpha, 0x80, 0x80, 0x80), 0x00808080);
		}
	}

	/**
	 * Sync disturbance: ragged grey rows pushed in from the left or right edge between
	 * {@code shiftTop} and {@code shiftBottom}, tapered at both ends and with occasional gaps, plus a
	 * rolling dark bar.
	 */
	private static void analogSync(GuiGraphicsExtractor graphics, EffectParams p, int width, int height) {
		if (p.syncShift != 0.0F) {
			int y0 = Math.round(p.shiftTop * height);
			int y1 = Math.round(p.shiftBottom * height);
			int span = Math.max(1, y1 - y0);
			// At least 1 px tall. For example, 1080 px gives 4 px rows.
			int row = Math.max(1, height / 240);
			float drift = FRAME_RANDOM.nextFloat() * 10.0F;
			float groupSeed = FRAME_RANDOM.nextFloat() * 100.0F;
			for (int y = y0; y < y1; y += row) {
				float rel = (float) (y - y0) / span;
				// Ramps from 0 to 1 over the first 14 % of the span and back to 0 over the last 14
				// %. The second call has swapped edges, which inverts the curve.
				float taper = smooth(0.0F, 0.14F, rel) * smooth(1.0F, 0.86F, rel);
				int group = (y - y0) / Math.max(1, row * 14);
				// Rows are grouped in 14s. About a quarter of the groups are left blank, but only
				// when the span is taller than an eighth of the height.
				boolean gap = span > height / 8 && hash(group, groupSeed) < 0.24F;
				if (!gap) {
					float ragged = (float) Math.sin(y * 0.09F + drift) * 0.25F
						+ (FRAME_RANDOM.nextFloat() - 0.5F) * 0.3F;
					// Example: syncShift 0.1, width 480, full taper and no raggedness give 48 px.
					int blank = Math.round(Math.abs(p.syncShift) * width * (0.3F + 0.7F * taper) * (1.0F + ragged));
					if (blank > 0) {
						int grey = 44 + FRAME_RANDOM.nextInt(24);
						int fill = ARGB.color(224, grey, grey, grey);
						// A lighter smear follows the shifted edge.
						int smear = ARGB.color(112, 150, 150, 150);
						int smearWidth = Math.max(1, blank / 3);
						// The sign of syncShift picks the edge the rows come in from.
						if (p.syncShift > 0.0F) {
							graphics.fill(0, y, blank, y + row, fill);
							graphics.fill(blank, y, blank + smearWidth, y + row, smear);
						} else {
							graphics.fill(width - blank, y, width, y + row, fill);
							graphics.fill(width - blank - smearWidth, y, width - blank, y + row, smear);
						}
					}
				}
			}
		}
		if (p.roll != 0.0F) {
			// The fractional part of the roll moves the bar from the bottom to the top.
			float r = p.roll - (float) Math.floor(p.roll);
			int bar = Math.max(2, height / 14);
			int y = Math.round((1.0F - r) * height);
			graphics.fill(0, y - bar / 2, width, y + bar / 2, 0xE0000000);
		}
	}

	/** The vignette: dark gradients at top and bottom and fading strips at both sides. */
	private static void analogScreen(GuiGraphicsExtractor graphics, EffectParams p, int width, int height) {
		if (p.vignette <= 0.0F) {
			return;
		}
		// The alpha is capped at 0.8, which is reached at vignette 0.5.
		int alpha = Math.round(Math.min(p.vignette * 1.6F, 0.8F) * 255.0F);
		int edge = Math.max(4, height / 5);
		graphics.fillGradient(0, 0, width, edge, ARGB.color(alpha, 0, 0, 0), 0x00000000);
		graphics.fillGradient(0, height - edge, width, height, 0x00000000, ARGB.color(alpha, 0, 0, 0));
		// Side strips, darkest at the edge, together one twelfth of the width.
		int strips = 8;
		// Example: width 480 gives 40 / 8 = 5 px per strip.
		int stripWidth = Math.max(1, (width / 12) / strips);
		for (int i = 0; i < strips; i++) {
			// The alpha falls from 8/9 to 1/9 of `alpha` towards the centre, never reaching zero.
			int stripAlpha = alpha * (strips - i) / (strips + 1);
			int color = ARGB.color(stripAlpha, 0, 0, 0);
			graphics.fill(i * stripWidth, 0, (i + 1) * stripWidth, height, color);
			graphics.fill(width - (i + 1) * stripWidth, 0, width - i * stripWidth, height, color);
		}
	}

	/** The no-signal state: either black, or snow over a grey veil. */
	private static void feedStatic(GuiGraphicsExtractor graphics, EffectParams p, int width, int height) {
		if (p.noSignal <= 0.0F) {
			return;
		}
		// Treated as a switch: above 0.5 the picture fades to black instead of showing snow.
		if (p.noSignalBlack > 0.5F) {
			graphics.fill(0, 0, width, height, ARGB.color(Math.round(p.noSignal * 255.0F), 0, 0, 0));
			return;
		}
		graphics.fill(0, 0, width, height, ARGB.color(Math.round(p.noSignal * 200.0F), 0x3C, 0x3C, 0x3C));
		snow(graphics, p.noSignal, p.noiseContrast, 0.9F, width, height);
	}

	/** Digital degradation: a grey veil for reduced resolution and clusters of grey compression blocks. */
	private static void digital(GuiGraphicsExtractor graphics, EffectParams p, int width, int height, float scale) {
		if (p.resolution < 0.999F) {
			int alpha = Math.round((1.0F - p.resolution) * 0.25F * 255.0F);
			graphics.fill(0, 0, width, height, ARGB.color(alpha, 0x5A, 0x5A, 0x5A));
		}
		if (p.blockiness <= 0.0F) {
			return;
		}
		// Blocks are at least 2 px.
		int size = Math.max(2, Math.round(p.blockPx * scale));
		int columns = Math.max(1, width / size);
		int rows = Math.max(1, height / size);
		// Between 1 and MAX_CLUSTERS clusters. For example, blockiness 0.5 gives 7.
		int clusters = Math.min(MAX_CLUSTERS, Math.max(1, Math.round(p.blockiness * MAX_CLUSTERS)));
		for (int i = 0; i < clusters; i++) {
			// Either a wide band or a small cluster of blocks.
			boolean band = BLOCK_RANDOM.nextInt(3) == 0;
			int cw = band ? 4 + BLOCK_RANDOM.nextInt(Math.max(1, columns / 2)) : 2 + BLOCK_RANDOM.nextInt(5);
			int ch = band ? 1 + BLOCK_RANDOM.nextInt(2) : 1 + BLOCK_RANDOM.nextInt(3);
			// Keeps the cluster inside the grid when it fits. If it is wider than the grid, it
			// starts at 0.
			int cx = BLOCK_RANDOM.nextInt(Math.max(1, columns - cw + 1));
			int cy = BLOCK_RANDOM.nextInt(Math.max(1, rows - ch + 1));
			// One base grey per cluster, varied slightly per block.
			int base = 70 + BLOCK_RANDOM.nextInt(60);
			for (int by = 0; by < ch; by++) {
				for (int bx = 0; bx < cw; bx++) {
					// The skip check still takes one draw, so the sequence stays the same
					// whichever blocks are skipped.
					if (BLOCK_RANDOM.nextInt(7) == 0) {
						continue; // leave gaps in the cluster
					}
					int x0 = (cx + bx) * size;
					int y0 = (cy + by) * size;
					// The shade is the base ±8, kept within 0..255.
					int shade = Math.clamp(base + BLOCK_RANDOM.nextInt(17) - 8, 0, 255);
					graphics.fill(x0, y0, x0 + size, y0 + size, ARGB.color(0x90, shade, shade, shade));
					// A lighter line across the middle of the block.
					int light = Math.min(255, shade + 30);
					graphics.fill(x0, y0 + size / 2, x0 + size, y0 + size / 2 + 1, ARGB.color(0x50, light, light, light));
				}
			}
		}
	}

	private static float smooth(float edge0, float edge1, float x) {
		// The two edges must differ.
		float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/** Hashes an integer and a seed to a value in {@code [0, 1)}. */
	private static float hash(int a, float seed) {
		// Multiplication binds tighter than ^, so this is (a·K1) ^ (bits·K2). The int bits are
		// widened to long, with sign extension, before the multiply.
		long h = (long) a * 0x9E3779B97F4A7C15L ^ Float.floatToIntBits(seed) * 0xC2B2AE3D27D4EB4FL;
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 32;
		// The top 24 bits times 2^-24 fit a float exactly, so the result is below 1. The same
		// holds in nextFloat.
		return (h >>> 40) * 0x1.0p-24F;
	}

	/**
	 * Draws snow from the noise texture at a random offset, scaled so one texel covers about
	 * {@value #SNOW_CELL_PX_AT_1080} window pixels at 1080 lines. Below full contrast, a flat grey base
	 * is drawn first.
	 */
	private static void snow(GuiGraphicsExtractor graphics, float amount, float contrast, float brightness, int width, int height) {
		float a = Math.min(amount, 1.0F);
		if (a <= 0.0F || width <= 0 || height <= 0 || !ensureNoiseTexture()) {
			return;
		}
		float c = Math.min(Math.max(contrast, 0.0F), 1.0F);
		int level = Math.round(brightness * 255.0F);
		// The flat grey base and the texture layer together cover exactly `a` of the picture: the
		// base leaves 1 - flat = (1 - a) / (1 - a·c), and the texture at alpha a·c leaves (1 -
		// a·c) of that, so 1 - a remains. For example, a = 0.5 and c = 0.5 give flat ≈ 0.33 and a
		// texture alpha of 0.25. The c >= 0.999 branch avoids dividing by zero when a = c = 1.
		float flat = c >= 0.999F ? 0.0F : 1.0F - (1.0F - a) / (1.0F - a * c);
		if (flat > 0.0F) {
			int grey = Math.round(level * 0.5F);
			graphics.fill(0, 0, width, height, ARGB.color(Math.round(flat * 255.0F), grey, grey, grey));
		}
		int windowHeight = Minecraft.getInstance().getWindow().getHeight();
		// This is window pixels per GUI pixel. For a 1080-line window with a GUI height of 270, it
		// is 4. The cell is then 1.5 px, so 4 / 1.5 ≈ 2.67 texels per GUI pixel, and a 480-wide
		// GUI samples about 1280 texels.
		float guiScale = windowHeight > 0 ? (float) windowHeight / graphics.guiHeight() : 1.0F;
		float cellPx = Math.max(1.0F, SNOW_CELL_PX_AT_1080 * windowHeight / 1080.0F);
		// At least 0.25 texels per GUI pixel, so the snow never gets coarser than one texel per
		// four GUI pixels.
		float texelsPerGuiPixel = Math.max(0.25F, guiScale / cellPx);
		int sourceWidth = Math.max(1, Math.round(width * texelsPerGuiPixel));
		int sourceHeight = Math.max(1, Math.round(height * texelsPerGuiPixel));
		float u = FRAME_RANDOM.nextInt(NOISE_SIZE);
		float v = FRAME_RANDOM.nextInt(NOISE_SIZE);
		int color = ARGB.color(Math.round(a * c * 255.0F), level, level, level);
		graphics.blit(RenderPipelines.GUI_TEXTURED, NOISE_TEXTURE, 0, 0, u, v, width, height, sourceWidth, sourceHeight, NOISE_SIZE, NOISE_SIZE, color);
	}

	/**
	 * Generates and registers the noise texture once.
	 *
	 * @return whether the texture is available
	 */
	static boolean ensureNoiseTexture() {
		if (noiseReady) {
			return true;
		}
		if (noiseFailed) {
			return false;
		}
		try {
			// The texture is built only once. It is deterministic, 512 × 512, and opaque.
			DynamicTexture texture = new DynamicTexture(() -> "propwash video snow", NOISE_SIZE, NOISE_SIZE, false);
			NativeImage pixels = texture.getPixels();
			Xorshift random = new Xorshift();
			random.seed(1.0F, 0x534E4F57L); // ASCII "SNOW": a fixed seed gives the same texture every time
			for (int y = 0; y < NOISE_SIZE; y++) {
				for (int x = 0; x < NOISE_SIZE; x++) {
					// One brightness per texel, each channel slightly jittered around it.
					float value = random.nextFloat();
					int red = channel(value, random.nextFloat());
					int green = channel(value, random.nextFloat());
					int blue = channel(value, random.nextFloat());
					pixels.setPixel(x, y, ARGB.color(0xFF, red, green, blue));
				}
			}
			texture.upload();
			Minecraft.getInstance().getTextureManager().register(NOISE_TEXTURE, texture);
			noiseReady = true;
		} catch (RuntimeException exception) {
			// After a failure, the texture is never tried again, and snow draws nothing.
			noiseFailed = true;
			Constants.LOG.warn("Video-Effekt: Rauschtextur für das Ersatz-Overlay nicht anlegbar ({})", exception.toString());
		}
		return noiseReady;
	}

	/** One noise channel: the value jittered by the tint, scaled by {@value #NOISE_TINT}. */
	private static int channel(float value, float tint) {
		// Shifts each channel by up to ±0.06. For example, value 0.5 with tint 1.0 gives 0.56,
		// which is 143.
		float channel = value + (tint - 0.5F) * NOISE_TINT;
		return Math.round(Math.min(Math.max(channel, 0.0F), 1.0F) * 255.0F);
	}

	/** The card's headline, or {@code null} for a state that shows none. */
	private static @Nullable Component headline(VideoState state, EffectParams params) {
		// The switch has no default, so every status must be listed, here and in subline.
		return switch (state.status()) {
			case CONNECTED, INACTIVE -> null;
			case NO_GOGGLES -> Component.translatable("propwash.video.no_goggles");
			case WRONG_SYSTEM -> Component.translatable("propwash.video.no_signal");
		};
	}

	private static @Nullable Component subline(VideoState state) {
		return switch (state.status()) {
			case NO_GOGGLES -> Component.translatable("propwash.video.no_goggles.hint");
			case WRONG_SYSTEM -> Component.translatable("propwash.video.wrong_system.hint");
			case CONNECTED, INACTIVE -> null;
		};
	}

	/** A small xorshift64 generator with a salted, seedable state. */
	private static final class Xorshift {

		private long state = 1L;

		void seed(float seed, long salt) {
			// The cast to long drops the fractional part, so seeds that differ only after the
			// decimal point give the same sequence. The salt keeps streams with equal seeds apart.
			long h = (long) seed * 7146057691288625177L ^ salt ^ 0x9E3779B97F4A7C15L;
			h ^= h >>> 33;
			h *= -49064778989728563L;
			h ^= h >>> 33;
			// An all-zero xorshift state never changes again, so zero is replaced by 1.
			state = h != 0L ? h : 1L;
		}

		int nextInt(int bound) {
			// A bound of 0 or 1 returns 0 without advancing the state, so the draws after it are
			// not shifted.
			if (bound <= 1) {
				return 0;
			}
			// Only the top 31 bits are used, so the result is never negative and is below `bound`.
			return (int) ((nextBits() >>> 33) % bound);
		}

		float nextFloat() {
			return (nextBits() >>> 40) * 0x1.0p-24F;
		}

		private long nextBits() {
			long x = state;
			x ^= x << 13;
			x ^= x >>> 7;
			x ^= x << 17;
			state = x;
			return x;
		}
	}
}
