package de.synetra.propwash.video;

/**
 * Fischaugen-Optik mit einstellbarer Kennlinie.
 *
 * Ein Schirmpunkt im Abstand {@code r = focal · map(θ, bend)} von der Bildmitte zeigt
 * den Strahl unter dem Winkel {@code θ} zur optischen Achse. Die Krümmung {@code bend}
 * folgt aus der Stärke:
 *
 * <ul>
 *   <li>{@code bend = 1} (Stärke 0 %): {@code map = tan(θ)}, also flach.</li>
 *   <li>{@code bend = 0} (Stärke 80 %): {@code map = θ}, winkeltreu.</li>
 *   <li>{@code bend < 0} (darüber): {@code map = tanh(aθ)/a}, der Rand wird gestaucht.</li>
 * </ul>
 *
 * Der Abdeckungskreis reicht höchstens bis {@link #MAX_FIELD_DEG}; das Quellbild wird so
 * weit gerendert ({@link #tanX}, {@link #tanY}), dass es diesen Kreis innerhalb des Bildes deckt.
 */
public record FisheyeLens(
		double horizontalDeg, double strength, double bend,
		double imageWidth, double imageHeight, double windowWidth, double windowHeight,
		double focal, double cornerRad, double circleRad,
		double tanX, double tanY) {

	// Größter Winkel zur optischen Achse, bis zu dem der Abdeckungskreis reicht.
	public static final double MAX_FIELD_DEG = 80.0;

	public static final double EDGE_PX = 1.5;

	// Stärke in Prozent für Regler und Text.
	public static final int DEFAULT_PERCENT = 80;
	public static final int MAX_PERCENT = 100;
	public static final int PERCENT_STEP = 5;
	public static final double DEFAULT_STRENGTH = DEFAULT_PERCENT / 100.0;

	// Grenzen für den horizontalen Blickwinkel.
	private static final double MIN_HORIZONTAL_DEG = 1.0;
	private static final double MAX_HORIZONTAL_DEG = 179.0;

	// Unterhalb dieser Krümmung gilt die Kennlinie als linear.
	private static final double LINEAR_BEND = 1.0e-12;

	/**
	 * Uses the default strength of 0.8, which gives bend 0, the equidistant curve.
	 */
	public static FisheyeLens of(double horizontalDeg, ImageArea area) {
		return of(horizontalDeg, DEFAULT_STRENGTH, area);
	}

	public static FisheyeLens of(double horizontalDeg, double strength, ImageArea area) {
		return of(horizontalDeg, strength, area.width(), area.height(), area.screenWidth(), area.screenHeight());
	}

	/** Optik mit der Standardstärke. */
	public static FisheyeLens of(double horizontalDeg, double imageWidth, double imageHeight, double windowWidth, double windowHeight) {
		return of(horizontalDeg, DEFAULT_STRENGTH, imageWidth, imageHeight, windowWidth, windowHeight);
	}

	public static FisheyeLens of(double horizontalDeg, double strength, double imageWidth, double imageHeight, double windowWidth, double windowHeight) {
		// A non-finite angle falls back to 120 degrees. The 1..179 clamp keeps the half angle
		// below 90 degrees, so map() stays finite and focal stays positive.
		double h = Double.isFinite(horizontalDeg)
				? Math.min(Math.max(horizontalDeg, MIN_HORIZONTAL_DEG), MAX_HORIZONTAL_DEG)
				: FovMath.DEFAULT_ANALOG_DEGREES;
		double s = clampStrength(strength);
		double bend = bend(s);
		// Image sides are at least 1, so later divisions by the half sides and radii cannot divide
		// by zero.
		double w = Math.max(1.0, imageWidth);
		double iH = Math.max(1.0, imageHeight);
		// The window is never smaller than the image, so the source render always has room for the
		// image.
		double wW = Math.max(w, windowWidth);   // nie kleiner als das Bild
		double wH = Math.max(iH, windowHeight);
		double halfW = w * 0.5;
		double halfH = iH * 0.5;

		// Brennweite so, dass der halbe horizontale Winkel genau auf den halben Bildrand fällt.
		double focal = halfW / map(Math.toRadians(h * 0.5), bend);

		// Winkel der Bildecke; der Abdeckungskreis reicht höchstens bis MAX_FIELD_DEG.
		double cornerRadius = Math.hypot(halfW, halfH);
		// With bend below 0 the corner may lie beyond tanh's limit, and unmap then returns
		// infinity. The cap on the next line turns that into 80 degrees, but cornerRad keeps the
		// infinity.
		double corner = unmap(cornerRadius / focal, bend);
		double circle = Math.min(corner, Math.toRadians(MAX_FIELD_DEG));
		double circleRadius = focal * map(circle, bend);
		// Tangens je Schirmpixel am Kreisrand: so weit muss das Quellbild in jeder Achse reichen.
		double reach = Math.tan(circle) / circleRadius;
		// The circle can be clipped by the image, so each axis only needs to reach the nearer of
		// the circle edge and the image edge. In the example needX is about 2.25 and needY about
		// 1.265.
		double needX = reach * Math.min(circleRadius, halfW);
		double needY = reach * Math.min(circleRadius, halfH);
		// Die knappere Achse bestimmt den Quellwinkel, die andere folgt dem Fensterseitenverhältnis.
		double aspect = wW / wH;
		// tanY satisfies whichever axis is tighter, and tanX = tanY·aspect then satisfies the
		// other. With a 16:9 window both give 1.265 in the example.
		double tanY = Math.max(needY, needX / aspect);

		return new FisheyeLens(h, s, bend, w, iH, wW, wH, focal, corner, circle, tanY * aspect, tanY);
	}

	/** Begrenzt die Stärke auf 0..1; ungültige Werte ergeben die Standardstärke. */
	public static double clampStrength(double strength) {
		// NaN and infinities become 0.8, not 0. Finite values clamp to 0..1.
		return Double.isFinite(strength) ? Math.min(Math.max(strength, 0.0), 1.0) : DEFAULT_STRENGTH;
	}

	/** Kennlinien-Krümmung: flach bei 0 %, winkeltreu bei der Standardstärke, gestaucht darüber. */
	public static double bend(double strength) {
		// Worked values: strength 0 gives 1, strength 0.8 gives 0, strength 1.0 gives -0.25.
		return 1.0 - clampStrength(strength) / DEFAULT_STRENGTH;
	}

	/** {@code r/f} für einen Strahl unter dem Winkel {@code theta}. */
	public static double map(double theta, double bend) {
		// The other branches divide by the square root of bend, so bends near zero must take the
		// linear case.
		if (Math.abs(bend) < LINEAR_BEND) {
			return theta;
		} else if (bend > 0.0) {
			double b = Math.sqrt(bend);
			// With bend 1 this is tan(theta), a flat lens. With b < 1 the pole moves beyond 90
			// degrees, to theta = pi/(2b).
			return Math.tan(b * theta) / b;
		} else {
			double a = Math.sqrt(-bend);
			// tanh saturates, so r/f stays below 1/a. At strength 1.0 (a = 0.5) no screen point
			// lies beyond 2·focal.
			return Math.tanh(a * theta) / a;
		}
	}

	/** Umkehrung von {@link #map}: der Winkel zum Abstand {@code r/f}; unendlich, wenn ihn kein Strahl erreicht. */
	public static double unmap(double radius, double bend) {
		if (Math.abs(bend) < LINEAR_BEND) {
			return radius;
		} else if (bend > 0.0) {
			double b = Math.sqrt(bend);
			// atan(b·r)/b inverts tan(b·theta)/b only while b·theta stays below pi/2.
			return Math.atan(b * radius) / b;
		} else {
			double a = Math.sqrt(-bend);
			double x = a * radius;
			// atanh is only defined below 1. The negated test also sends NaN to infinity. Example:
			// with bend -0.25, any r/f of 2 or more is unreachable.
			if (!(x < 1.0)) return Double.POSITIVE_INFINITY;
			return 0.5 * Math.log((1.0 + x) / (1.0 - x)) / a;
		}
	}

	/** Ableitung von {@link #map} nach {@code theta}. */
	public static double derivative(double theta, double bend) {
		if (Math.abs(bend) < LINEAR_BEND) {
			return 1.0;
		} else if (bend > 0.0) {
			// The derivative of tan(b·theta)/b is 1/cos²(b·theta); the factor b cancels.
			double c = Math.cos(Math.sqrt(bend) * theta);
			return 1.0 / (c * c);
		} else {
			double t = Math.tanh(Math.sqrt(-bend) * theta);
			// Likewise the derivative of tanh(a·theta)/a is 1 - tanh²(a·theta).
			return 1.0 - t * t;
		}
	}

	/** Ganzzahlige Stärke in Prozent für Text und Regler. */
	public int percent() {
		// Rounding absorbs float error, so 0.8 shows as 80.
		return (int) Math.round(strength * 100.0);
	}

	/** Vertikaler Blickwinkel, mit dem das Quellbild gerendert wird. */
	public double renderVerticalDeg() {
		return Math.toDegrees(2.0 * Math.atan(tanY));
	}

	public double renderHorizontalDeg() {
		return Math.toDegrees(2.0 * Math.atan(tanX));
	}

	// Tangens des halben horizontalen Winkels einer flachen Optik.
	public double flatTangent() {
		return Math.tan(Math.toRadians(horizontalDeg) * 0.5);
	}

	/** Brennweite einer flachen Optik mit demselben horizontalen Winkel. */
	public double flatFocal() {
		// Example: at 120 degrees and width 1920 this gives 960 / tan(60 deg) = 554.3.
		// centreMagnification() at bend 0 is then 916.7 / 554.3, about 1.65.
		return imageWidth * 0.5 / flatTangent();
	}

	/** Vergrößerung in der Bildmitte gegenüber einer flachen Optik. */
	public double centreMagnification() {
		return focal / flatFocal();
	}

	/** Pixel des Quellbildes je Einheit Tangens. */
	public double sourceScale() {
		// tanX maps to half the window width, so this is the source's pixels per unit tangent.
		return windowWidth * 0.5 / tanX;
	}

	// Wie stark das Quellbild in der Bildmitte hochskaliert wird.
	public double centreUpscale() {
		return focal / sourceScale();
	}

	// Quellpixel je Schirmpixel in radialer Richtung beim Winkel theta.
	public double radialFootprint(double theta) {
		double t = Math.tan(theta);
		// Source pixels change by sourceScale·(1 + tan²) per radian, since d tan/d theta = 1 +
		// tan². Screen pixels change by focal·map'(theta) per radian.
		return sourceScale() * (1.0 + t * t) / (focal * derivative(theta, bend));
	}

	/** Quellpixel je Schirmpixel quer zur radialen Richtung beim Winkel theta. */
	public double tangentialFootprint(double theta) {
		// At the centre both tan(theta) and map(theta) approach theta, so their ratio is taken as
		// 1 to avoid 0/0.
		if (theta < 1.0e-9) return sourceScale() / focal;
		return sourceScale() * Math.tan(theta) / (map(theta, bend) * focal);
	}

	/** Ob der Abdeckungskreis bis in die Bildecken reicht. */
	public boolean fullImage() {
		// circleRad is min(cornerRad, 80 deg), so equality means full coverage; the tolerance
		// absorbs rounding. An infinite cornerRad always gives false.
		return circleRad >= cornerRad - 1.0e-12;
	}

	/**
	 * Radius des Abdeckungskreises in Schirmpixeln.
	 */
	public double circleRadius() {
		return focal * map(circleRad, bend);
	}

	/** Vertikaler Blickwinkel einer flachen Optik mit der Brennweite der Bildmitte. */
	public double centreEquivalentVerticalDeg() {
		return Math.toDegrees(2.0 * Math.atan(windowHeight * 0.5 / focal));
	}

	/** Ob der Schirmpunkt (relativ zur Bildmitte) im Abdeckungskreis liegt. */
	public boolean covers(double dx, double dy) {
		return Math.hypot(dx, dy) <= circleRadius();
	}

	/**
	 * Tangenten des Strahls zum Schirmpunkt {@code (dx, dy)} relativ zur Bildmitte; {@code false}, wenn der Winkel 90 Grad erreicht.
	 */
	public boolean tangentAt(double dx, double dy, double[] out) {
		double r = Math.hypot(dx, dy);
		double theta = unmap(r / focal, bend);
		// The negated test also rejects the infinity from unmap and any NaN.
		if (!(theta < Math.PI * 0.5)) return false;
		// At the centre tan(theta)/r approaches 1/focal, because tan(theta) ≈ theta ≈ r/focal.
		double scale = r < 1.0e-12 ? 1.0 / focal : Math.tan(theta) / r;
		out[0] = dx * scale;
		out[1] = dy * scale;
		return true;
	}

	/** Position im Quellbild relativ zu dessen Mitte; {@code false}, wenn sie außerhalb liegt. */
	public boolean sourceAt(double dx, double dy, double[] out) {
		if (!tangentAt(dx, dy, out)) return false;
		double scale = sourceScale();
		out[0] *= scale;
		out[1] *= scale;
		// The small slack keeps points that land exactly on the window edge despite rounding.
		return Math.abs(out[0]) <= windowWidth * 0.5 + 1.0e-6
				&& Math.abs(out[1]) <= windowHeight * 0.5 + 1.0e-6;
	}

	/**
	 * Projiziert einen Punkt in Kamerakoordinaten auf den Schirm, relativ zur Bildmitte.
	 * Liefert {@code false} für Punkte ab 90 Grad zur optischen Achse.
	 */
	public boolean project(double x, double y, double depth, double[] out) {
		double lateral = Math.hypot(x, y);
		// Points on the axis at or behind the camera have no usable direction.
		if (!(depth > 0.0) && lateral < 1.0e-12) return false;
		double theta = Math.atan2(lateral, depth);
		// Points on the axis in front map to the centre; this branch also avoids dividing by
		// lateral.
		if (lateral < 1.0e-12) {
			out[0] = 0.0;
			out[1] = 0.0;
			return true;
		}
		double r = focal * map(theta, bend) / lateral;
		out[0] = x * r;
		out[1] = y * r;
		// Points at 90 degrees or more still fill out but report false.
		return theta < Math.PI * 0.5;
	}

	public static double verticalDeg(double horizontalDeg, double aspect) {
		return verticalDeg(horizontalDeg, aspect, DEFAULT_STRENGTH);
	}

	public static double diagonalDeg(double horizontalDeg, double aspect) {
		return diagonalDeg(horizontalDeg, aspect, DEFAULT_STRENGTH);
	}

	/** Vertikaler Blickwinkel eines Schirms mit dem gegebenen Seitenverhältnis. */
	public static double verticalDeg(double horizontalDeg, double aspect, double strength) {
		// An aspect that is tiny, negative or non-finite falls back to 16:9.
		double ratio = aspect > 1.0e-3 && Double.isFinite(aspect) ? aspect : 16.0 / 9.0;
		return spanDeg(horizontalDeg, 1.0 / ratio, strength);
	}

	/** Diagonaler Blickwinkel eines Schirms mit dem gegebenen Seitenverhältnis. */
	public static double diagonalDeg(double horizontalDeg, double aspect, double strength) {
		double ratio = aspect > 1.0e-3 && Double.isFinite(aspect) ? aspect : 16.0 / 9.0;
		// The diagonal is sqrt(1 + 1/ratio²) times the width. For 16:9 that is about 1.147.
		return spanDeg(horizontalDeg, Math.sqrt(1.0 + 1.0 / (ratio * ratio)), strength);
	}

	private static double spanDeg(double horizontalDeg, double share, double strength) {
		double bend = bend(strength);
		// On the equidistant curve angles scale directly with screen distance. Every span is
		// capped at 160 degrees, twice MAX_FIELD_DEG.
		if (Math.abs(bend) < LINEAR_BEND) return Math.min(horizontalDeg * share, MAX_FIELD_DEG * 2.0);
		double radius = map(Math.toRadians(horizontalDeg * 0.5), bend) * share;
		// unmap may return infinity for bend < 0; the cap then yields 160 degrees.
		return Math.min(2.0 * Math.toDegrees(unmap(radius, bend)), MAX_FIELD_DEG * 2.0);
	}
}
