package de.synetra.propwash.ui.client.theme;

/**
 * <p>WCAG contrast math for the theme: relative luminance over alpha-blended pairs (a translucent
 * control over its panel). Readable body text reaches 4.5:1, large text 3:1.</p>
 */
public final class Contrast {

	/** Body-text floor (WCAG AA). */
	public static final double READABLE = 4.5;
	/** Large or bold text floor. */
	public static final double LARGE_READABLE = 3.0;

	private Contrast() {
	}

	/** W3C relative luminance of an `0xRRGGBB` color in [0, 1]. */
	public static double luminance(final int rgb) {
		return 0.2126 * channel((rgb >> 16) & 0xFF) + 0.7152 * channel((rgb >> 8) & 0xFF)
				+ 0.0722 * channel(rgb & 0xFF);
	}

	private static double channel(final int value) {
		final double c = value / 255.0;
		// This is the standard sRGB linearization: a linear segment below the threshold, a 2.4
		// power curve above it.
		return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	/** `foreground` alpha-composited over `background` (both colors, straight alpha). */
	public static int over(final int foreground, final int background) {
		final int a = Palette.alpha(foreground);
		// Opaque ink is returned as is. Otherwise it is blended at a/255 over a background forced
		// opaque.
		if (a == 0xFF) {
			return foreground;
		}
		return Palette.mix(background | 0xFF000000, foreground | 0xFF000000, a / 255F);
	}

	/** Contrast ratio of `foreground` (possibly translucent) on `background`, [1, 21]. */
	public static double ratio(final int foreground, final int background) {
		// The background's own alpha is ignored; it is always treated as opaque.
		final int bg = background | 0xFF000000;
		final int fg = over(foreground, bg);
		final double lf = luminance(fg);
		final double lb = luminance(bg);
		// The 0.05 offsets bound the ratio: 1 for equal colors, 21 for black on white (1.05 /
		// 0.05).
		return (Math.max(lf, lb) + 0.05) / (Math.min(lf, lb) + 0.05);
	}

	/** Whether {@code foreground} reaches the {@link #READABLE} floor on {@code background}. */
	public static boolean readable(final int foreground, final int background) {
		return ratio(foreground, background) >= READABLE;
	}

	/** Pick the ink (light or dark) with the higher contrast on the given background. */
	public static int readableOn(final int background) {
		// On a tie the light ink wins.
		return ratio(0xFFE8E8E8, background) >= ratio(0xFF161616, background)
				? 0xFFE8E8E8
				: 0xFF161616;
	}
}
