package de.synetra.propwash.apiimpl.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.client.WorkbenchContext;
import de.synetra.propwash.api.client.WorkbenchExtension;
import de.synetra.propwash.build.PartAvailability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Verzeichnis der angemeldeten Werkbank-Erweiterungen von Addons.
 */
public final class WorkbenchExtensions {
	private static final List<WorkbenchExtension> EXTENSIONS =
			new ArrayList<>();

	private WorkbenchExtensions() {
	}

	/** Meldet eine Erweiterung an; sortiert wird nach Reihenfolge, dann nach Kennung. */
	public static synchronized void register(WorkbenchExtension extension) {
		Objects.requireNonNull(extension, "extension");
		// Ids are checked against the whole list on each registration, so a duplicate throws
		// before anything is added.
		for (var existing : EXTENSIONS) {
			if (existing.id().equals(extension.id())) {
				// Jede Kennung darf nur einmal angemeldet werden.
				throw new IllegalArgumentException("Werkbank-Erweiterung doppelt angemeldet: "
						+ extension.id());
			}
		}
		EXTENSIONS.add(extension);
		// Sorting again after each add keeps the order independent of registration order. Equal
		// order values fall back to the id's string form.
		EXTENSIONS.sort(Comparator.comparingInt(WorkbenchExtension::order)
				.thenComparing(e -> e.id().toString()));
	}

	/**
	 * Alle angemeldeten Erweiterungen; bei aktiver Filterung nur die, deren
	 * Kennung auf diesem Server aktiv ist.
	 */
	public static synchronized List<WorkbenchExtension> all() {
		if (!PartAvailability.filtering()) {
			// Callers get an immutable snapshot, so they can iterate without holding the lock.
			return List.copyOf(EXTENSIONS);
		}
		List<WorkbenchExtension> active = new ArrayList<>();
		for (var e : EXTENSIONS) {
			if (PartAvailability.active(e.id())) {
				active.add(e);
			}
		}
		return List.copyOf(active);
	}

	/**
	 * Initialisiert alle Erweiterungen; eine fehlschlagende Erweiterung hält die
	 * anderen nicht auf.
	 */
	public static void initAll(WorkbenchContext context) {
		// init runs on a snapshot, outside the lock. Filtered-out extensions are never
		// initialized. Errors that are not RuntimeExceptions still propagate.
		for (var extension : all()) {
			try {
				extension.init(context);
			} catch (RuntimeException e) {
				Constants.LOG.error("Werkbank-Erweiterung {} ist beim Aufbau fehlgeschlagen", extension.id(), e);
			}
		}
	}
}
