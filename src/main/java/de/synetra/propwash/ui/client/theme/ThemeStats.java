package de.synetra.propwash.ui.client.theme;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Passive theme counters: themed and vanilla paints per widget kind, rendered frames per themed
 * screen, and optional taps recording tooltip geometry and cut labels.
 *
 * <p>The per-kind counters are one-element {@code long} arrays so a map value can be incremented in
 * place.
 */
public final class ThemeStats {
	/** The widget kinds that are counted. */
	public enum Kind {
		BUTTON,
		CYCLE,
		SLIDER,
		CHECKBOX,
		EDIT_BOX,
		TOOLTIP
	}

	/**
	 * Both maps are filled for every Kind in the static block, so get() returns an array for any
	 * non-null kind.
	 */
	private static final Map<Kind, long[]> THEMED = new EnumMap<>(Kind.class);
	private static final Map<Kind, long[]> VANILLA = new EnumMap<>(Kind.class);
	private static final Map<Class<?>, Long> FRAMES = new HashMap<>();
	/** full → shown labels recorded while the cut tap is armed. */
	private static @Nullable Map<String, String> cuts;
	private static boolean tooltipTracked;
	/** x, y, width, height of the last tooltip recorded while tracked. */
	private static int @Nullable [] tooltip;

	static {
		for (Kind kind : Kind.values()) {
			THEMED.put(kind, new long[1]);
			VANILLA.put(kind, new long[1]);
		}
	}

	private ThemeStats() {
	}

	public static void themed(Kind kind) {
		THEMED.get(kind)[0] += 1;
	}

	public static void vanilla(Kind kind) {
		VANILLA.get(kind)[0] += 1;
	}

	public static long themedCount(Kind kind) {
		return THEMED.get(kind)[0];
	}

	public static long vanillaCount(Kind kind) {
		return VANILLA.get(kind)[0];
	}

	public static long themedTotal() {
		long sum = 0;
		for (long[] count : THEMED.values()) {
			sum += count[0];
		}
		return sum;
	}

	public static long vanillaTotal() {
		long sum = 0;
		for (long[] count : VANILLA.values()) {
			sum += count[0];
		}
		return sum;
	}

	/** Counts one render of a themed screen, keyed by its class. */
	public static void frame(ThemedScreen screen) {
		// The first render of a class stores 1. Counts are keyed by concrete class, so subclasses
		// are counted separately.
		FRAMES.merge(screen.getClass(), 1L, Long::sum);
	}

	public static long frames(Class<?> screenClass) {
		return FRAMES.getOrDefault(screenClass, 0L);
	}

	/** Arm or disarm the tooltip tap; either way the held value is cleared. */
	public static void trackTooltip(boolean enabled) {
		tooltipTracked = enabled;
		// Clearing the value on arm and disarm stops geometry from an earlier session from being
		// taken later.
		tooltip = null;
	}

	/** Record a painted tooltip's geometry while tracked (last write wins). */
	public static void tooltip(int x, int y, int width, int height) {
		if (tooltipTracked) {
			// A fresh array per record, so an array already handed out by takeTooltip() is never
			// overwritten.
			tooltip = new int[] { x, y, width, height };
		}
	}

	/** Take-and-clear the recorded tooltip geometry (null when none was recorded). */
	public static int @Nullable [] takeTooltip() {
		int[] placed = tooltip;
		tooltip = null;
		return placed;
	}

	/** Arm the cut tap with a fresh map, or disarm it and drop the held map. */
	public static void trackCuts(boolean enabled) {
		// LinkedHashMap keeps the order in which labels were first cut. Cutting the same full
		// label again replaces its shown text but keeps its position.
		cuts = enabled ? new LinkedHashMap<>() : null;
	}

	/** Record one cut label while the cut tap is armed. */
	public static void cut(String full, String shown) {
		Map<String, String> tracked = cuts;
		if (tracked != null) {
			tracked.put(full, shown);
		}
	}

	/** Take-and-clear the recorded cuts (empty when untracked or nothing cut). */
	public static Map<String, String> takeCuts() {
		Map<String, String> tracked = cuts;
		if (tracked == null) {
			// Returns an immutable empty map when untracked. When armed, the tap stays armed with
			// a fresh map, and the caller keeps the old one.
			return Map.of();
		}
		cuts = new LinkedHashMap<>();
		return tracked;
	}
}
