package de.synetra.propwash.api.registry;

import de.synetra.propwash.api.part.PartKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Die Reiter des eigenen Addon-Tabs – einer je Bauteilart, dazu
 * {@link #PRESETS} und {@link #ENTRIES}.
 */
public enum TabSection {
	/**
	 * Declaration order is the default order returned by defaults() and appended by complete().
	 */
	PRESETS(null),
	FRAMES(PartKind.FRAME),
	STACKS(PartKind.STACK),
	MOTORS(PartKind.MOTOR),
	PROPS(PartKind.PROP),
	VIDEO(PartKind.VIDEO),
	BATTERIES(PartKind.BATTERY),
	ACCESSORIES(PartKind.ACCESSORY),
	/** Über {@link CreativeEntries} gemeldete Einträge. */
	ENTRIES(null);

	private final @Nullable PartKind kind;

	TabSection(@Nullable PartKind kind) {
		this.kind = kind;
	}

	/** Die Bauteilart dieses Reiters; {@link #PRESETS} und {@link #ENTRIES}
	 *  tragen keine. */
	public Optional<PartKind> kind() {
		return Optional.ofNullable(this.kind);
	}

	/** Der Reiter für eine Bauteilart. */
	public static Optional<TabSection> of(PartKind kind) {
		for (TabSection section : values()) {
			// The null check keeps PRESETS and ENTRIES from ever matching, so of(null) returns
			// empty.
			if (section.kind != null && section.kind == kind) {
				return Optional.of(section);
			}
		}
		return Optional.empty();
	}

	/** Die Standardreihenfolge. */
	public static List<TabSection> defaults() {
		return List.of(values());
	}

	/**
	 * Ergänzt eine Wunschreihenfolge um alle übergangenen Reiter: die gewählten
	 * kommen zuerst, der Rest folgt in der Standardreihenfolge.
	 */
	public static List<TabSection> complete(List<TabSection> wanted) {
		Set<TabSection> order = new LinkedHashSet<>();
		for (TabSection section : wanted) {
			// A null entry in wanted throws; duplicates in wanted collapse to their first
			// position.
			order.add(Objects.requireNonNull(section, "section"));
		}
		// The set keeps the position of sections already added, so wanted [MOTORS, FRAMES] yields
		// MOTORS, FRAMES, PRESETS, STACKS, PROPS, and so on.
		order.addAll(Arrays.asList(values()));
		return List.copyOf(new ArrayList<>(order));
	}
}
