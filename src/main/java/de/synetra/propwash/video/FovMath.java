package de.synetra.propwash.video;

import de.synetra.propwash.api.part.VideoDefinition;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;

/**
 * Umrechnung zwischen horizontalem und vertikalem Blickwinkel.
 *
 * <pre>vertikal = 2 · atan(tan(horizontal / 2) / aspect)</pre>
 * mit aspect = Breite/Höhe.
 */
public final class FovMath {

	// Grenzen für den horizontalen Kamerablickwinkel.
	public static final int MIN_HORIZONTAL_DEGREES = 60;
	public static final int MAX_HORIZONTAL_DEGREES = 160;

	/** Standardwinkel für analoge Systeme. */
	public static final int DEFAULT_ANALOG_DEGREES = 120;

	/** Standardwinkel für digitale Systeme. */
	public static final int DEFAULT_DIGITAL_DEGREES = 130;

	/** Standardwinkel für den Kreativmodus. */
	public static final int DEFAULT_CREATIVE_DEGREES = 120;

	private FovMath() {}

	// {@code aspect} = Breite / Höhe des Schirmbildes.
	public static float verticalFromHorizontal(double horizontalDegrees, double aspect) {
		// The 1..179 clamp keeps tan finite and positive.
		double horizontal = Math.toRadians(Math.min(Math.max(horizontalDegrees, 1), 179));
		double ratio = aspect > 1.0e-3 && Double.isFinite(aspect) ? aspect : 16.0 / 9.0;
		// Example: 120 degrees at 16:9 gives tan(60 deg) / 1.778 = 0.974, so about 88.5 degrees
		// vertical.
		double vertical = 2.0 * Math.atan(Math.tan(horizontal / 2.0) / ratio);
		return (float) Math.toDegrees(vertical);
	}

	/** Wie {@link #verticalFromHorizontal(double, double)}, mit der Bildbreite über der Schirmhöhe als Seitenverhältnis. */
	public static float verticalFromHorizontal(double horizontalDegrees, ImageArea area) {
		// The horizontal angle covers the image width while the vertical angle covers the whole
		// screen height at the same pixel scale. This keeps the vertical angle correct when the
		// image is boxed.
		return verticalFromHorizontal(horizontalDegrees, area.spanAspect());
	}

	/** Vertikaler Winkel eines Streifens, der den Anteil {@code heightShare} der Höhe einnimmt. */
	public static float verticalWithin(double verticalDegrees, double heightShare) {
		// A share that is not strictly between 0 and 1, or NaN, returns the angle unchanged.
		// Example: 90 degrees with share 0.5 gives 2·atan(0.5), about 53.1 degrees.
		if (!Double.isFinite(verticalDegrees) || !(heightShare > 0.0) || !(heightShare < 1.0)) return (float) verticalDegrees;
		double half = Math.toRadians(Math.min(Math.max(verticalDegrees, 1), 179)) / 2.0;
		return (float) Math.toDegrees(2.0 * Math.atan(Math.tan(half) * heightShare));
	}

	// Horizontaler Winkel zu einem vertikalen.
	public static float horizontalFromVertical(double verticalDegrees, double aspect) {
		double vertical = Math.toRadians(Math.min(Math.max(verticalDegrees, 1), 179));
		double ratio = aspect > 1.0e-3 && Double.isFinite(aspect) ? aspect : 16.0 / 9.0;
		return (float) Math.toDegrees(2.0 * Math.atan(Math.tan(vertical / 2.0) * ratio));
	}

	/** Standard-Blickwinkel eines Videosystems. */
	public static int defaultHorizontalDegrees(VideoSystem system) {
		// A missing system is treated as analog.
		if (system == null) return DEFAULT_ANALOG_DEGREES;
		return switch (system) {
			case ANALOG -> DEFAULT_ANALOG_DEGREES;
			case DIGITAL -> DEFAULT_DIGITAL_DEGREES;
			case CREATIVE -> DEFAULT_CREATIVE_DEGREES;
		};
	}

	/** Der angegebene horizontale Winkel der Kamera, sonst der Standard ihres Videosystems. */
	public static double declaredHorizontalDegrees(VideoDefinition video) {
		if (video == null) return DEFAULT_ANALOG_DEGREES;
		return video.cameraFovDeg().orElse(defaultHorizontalDegrees(VideoSystem.of(video.link())));
	}

	/** Der angegebene Winkel, begrenzt auf den erlaubten Bereich. */
	public static double cameraHorizontalDegrees(VideoDefinition video) {
		double fov = declaredHorizontalDegrees(video);
		// A non-finite declared angle becomes 120. Anything else is clamped to 60..160.
		return Double.isFinite(fov) ? Math.min(Math.max(fov, MIN_HORIZONTAL_DEGREES), MAX_HORIZONTAL_DEGREES) : DEFAULT_ANALOG_DEGREES;
	}

	/** Horizontaler Kamerawinkel eines Videoteils. */
	public static double cameraHorizontalDegrees(VideoType video) {
		return video == null ? DEFAULT_ANALOG_DEGREES : cameraHorizontalDegrees(video.definition());
	}

	/** Ob das Videoteil selbst einen Kamerawinkel angibt. */
	public static boolean fromModule(VideoType video) {
		// Unlike cameraHorizontalDegrees this expects definition() of a non-null video to be
		// non-null.
		return video != null && video.definition().cameraFovDeg().isPresent();
	}

}
