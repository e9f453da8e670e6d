package de.synetra.propwash.zone;

import java.util.Locale;

/** Grundform einer Zone. */
public enum ZoneShape {
	BOX,
	/** Angezeigt mit Durchmesser und Höhe. */
	CYLINDER;

	/**
	 * The key comes from the constant name, so renaming a constant changes both its lookup key and
	 * its translation key.
	 */
	private final String key = name().toLowerCase(Locale.ROOT);

	public String key() {
		return key;
	}

	/** Übersetzungsschlüssel der Form. */
	public String translationKey() {
		return "propwash.zone.shape." + key;
	}

	/** Unbekannte Schlüssel ergeben {@link #BOX}. */
	public static ZoneShape byKey(final String key) {
		for (ZoneShape shape : values()) {
			if (shape.key.equals(key)) {
				return shape;
			}
		}
		// A null key also ends up here, because the equals call is made on the constant's key.
		return BOX;
	}
}
