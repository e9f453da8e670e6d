/*
 * Integer bounds for zones, kept as constants in a class that cannot be instantiated.
 */
package de.synetra.propwash.zone;

/** Grenzen für Zonen. */
public final class ZoneLimits {

	public static final int MAX_ZONES = 128;
	public static final int MAX_NAME = 32;
	public static final int MIN_SIZE = 1;
	public static final int MAX_SIZE = 1024;
	public static final int MIN_Y = -4096;
	public static final int MAX_Y = 4096;
	public static final int MAX_COORDINATE = 30_000_000;
	/** Höhere Priorität gewinnt. */
	public static final int MIN_PRIORITY = -99;
	public static final int MAX_PRIORITY = 99;
	/**
	 * Transition times count tenths of a second, as ZoneText.transition shows: 50 means five
	 * seconds, the default 5 half a second.
	 */
	public static final int MAX_TRANSITION_TENTHS = 50;
	public static final int DEFAULT_TRANSITION_TENTHS = 5;
	public static final int MAX_DIMENSION = 128;

	private ZoneLimits() {
	}
}
