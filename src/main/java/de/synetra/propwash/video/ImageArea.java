package de.synetra.propwash.video;

/**
 * Der Bereich des Schirms, den das Videobild einnimmt, samt Schirmgröße.
 */
public record ImageArea(int x, int y, int width, int height, int screenWidth, int screenHeight) {
	public ImageArea {
		// Every ImageArea has positive sizes and lies wholly within the screen.
		if (width < 1 || height < 1 || screenWidth < 1 || screenHeight < 1
				|| x < 0 || y < 0 || x + width > screenWidth || y + height > screenHeight) {
			throw new IllegalArgumentException("Bildbereich " + x + "," + y + " "
					+ width + "x" + height + " passt nicht in " + screenWidth + "x" + screenHeight);
		}
	}

	/** Das Bild füllt den ganzen Schirm. */
	public static ImageArea full(int screenWidth, int screenHeight) {
		// Sizes are raised to at least 1 so the constructor's check cannot throw.
		int w = Math.max(1, screenWidth);
		int h = Math.max(1, screenHeight);
		return new ImageArea(0, 0, w, h, w, h);
	}

	/** Bereich für das aufgelöste Format: volle Fläche oder ein zentriertes 4:3-Bild. */
	public static ImageArea of(ImageFormat resolved, int screenWidth, int screenHeight) {
		int w = Math.max(1, screenWidth);
		int h = Math.max(1, screenHeight);
		// AUTO must be resolved first, because boxed() is false for it.
		if (!resolved.boxed()) return new ImageArea(0, 0, w, h, w, h);
		double aspect = ImageFormat.FOUR_THREE_ASPECT;
		// Example: on 1920x1080 the 4:3 width is 1440, so x = 240 with pillars on both sides.
		if (w >= h * aspect) {
			int width = fit(w, h * aspect);
			return new ImageArea((w - width) / 2, 0, width, h, w, h);
		}
		// Schirm schmaler als 4:3: Balken oben und unten.
		int height = fit(h, w / aspect);
		return new ImageArea(0, (h - height) / 2, w, height, w, h);
	}

	/** Ganzzahlige Länge mit gleich breiten Rändern beiderseits, mindestens 1. */
	private static int fit(int whole, double exact) {
		// One rounded margin is used for both sides, so both bars match. Example: whole 1921 and
		// exact 1440 give margin 241 and width 1439.
		long margin = Math.max(0L, Math.round((whole - exact) * 0.5));
		return (int) Math.max(1L, whole - 2L * margin);
	}

	// Das Bild füllt den Schirm.
	public boolean full() {
		return width == screenWidth && height == screenHeight;
	}

	/** Balken links und rechts. */
	public boolean pillarboxed() {
		return width < screenWidth;
	}

	public boolean letterboxed() {
		return height < screenHeight;
	}

	/** Seitenverhältnis des Bildes. */
	public double aspect() {
		return width / (double) height;
	}

	/**
	 * Bildbreite über der Schirmhöhe.
	 */
	public double spanAspect() {
		return width / (double) screenHeight;
	}

	/** Anteil der Bildbreite an der Schirmbreite. */
	public double widthShare() {
		return width / (double) screenWidth;
	}

	public double heightShare() {
		return height / (double) screenHeight;
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}

	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < right() && py < bottom();
	}

	/**
	 * Horizontaler Tangens am Bildrand zu dem am Schirmrand.
	 */
	public double imageTangentX(double screenTangentX) {
		// Equal widths return the input unchanged instead of multiplying by 1.0.
		return width == screenWidth ? screenTangentX : screenTangentX * widthShare();
	}

	/**
	 * Vertikaler Tangens, wenn das Bild in der Breite des Bildbereichs auf die Schirmproportionen gestreckt wird.
	 */
	public double wideTangentY(double screenTangentX, double screenTangentY) {
		// The image width's tangent is rescaled by the screen's height-to-width ratio.
		return full() ? screenTangentY : imageTangentX(screenTangentX) * screenHeight / (double) screenWidth;
	}

	/**
	 * Vertikaler Tangens am Bildrand zu dem am Schirmrand.
	 */
	public double imageTangentY(double screenTangentY) {
		return height == screenHeight ? screenTangentY : screenTangentY * heightShare();
	}
}
