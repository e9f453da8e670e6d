package de.synetra.propwash.video;

import de.synetra.propwash.build.VideoSystem;

import org.jspecify.annotations.Nullable;

/**
 * Bildformat des Videobildes.
 *
 * {@link #AUTO} wählt nach dem Sender: analog 4:3, sonst breit.
 */
public enum ImageFormat {

	/** Nach dem Sender. */
	AUTO("auto"),

	// Volle Schirmfläche.
	WIDE("wide"),

	/**
	 * 4:3, zentriert mit Balken.
	 */
	FOUR_THREE("four_three");

	/** Seitenverhältnis von 4:3. */
	public static final double FOUR_THREE_ASPECT = 4.0 / 3.0;

	private final String key;

	/**
	 * The key also forms translationKey(), for example "propwash.video.format.four_three".
	 */
	ImageFormat(String key) {
		this.key = key;
	}

	/**
	 * Das tatsächliche Format; {@link #AUTO} wird nach dem Sender aufgelöst.
	 */
	public ImageFormat resolve(@Nullable VideoSystem transmitter) {
		if (this != AUTO) return this;
		// A null transmitter resolves to WIDE; only ANALOG gives 4:3.
		return transmitter == VideoSystem.ANALOG ? FOUR_THREE : WIDE;
	}

	/** Ob das Bild mit Balken eingepasst wird. */
	public boolean boxed() {
		return this == FOUR_THREE;
	}

	public String key() {
		return key;
	}

	public String translationKey() {
		return "propwash.video.format." + key;
	}

}
