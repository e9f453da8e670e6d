package de.synetra.propwash.apiimpl.client;

import de.synetra.propwash.api.build.ImportResult;
import de.synetra.propwash.api.build.ImportStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Offene Einbau-Anfragen, die auf das Ergebnis des Servers warten.
 *
 * <p>Jede Anfrage bekommt eine Kennung und einen {@link CompletableFuture}; der
 * erste Abschluss gilt. Das Zeitlimit wird in <b>Ticks</b> gezählt, nicht in Zeit.
 * Ein Verbindungsabbruch beendet über {@link #failAll} alle wartenden.
 */
public final class PendingImports {
	/** Standard-Zeitlimit in Ticks. */
	public static final int TIMEOUT_TICKS = 200;
	/** Wartende Anfragen nach Kennung, in Reihenfolge des Öffnens. */
	private final Map<Integer, Pending> pending = new LinkedHashMap<>();
	/**
	 * Always at least 1, as the constructor enforces.
	 */
	private final int timeoutTicks;
	/** Nächste Kennung; läuft nach {@link Integer#MAX_VALUE} wieder bei 1 los. */
	private int nextId = 1;
	/** Tickzähler für das Zeitlimit. */
	private long now;

	/** Mit dem Standard-Zeitlimit {@link #TIMEOUT_TICKS}. */
	public PendingImports() {
		this(TIMEOUT_TICKS);
	}

	/** Mit eigenem Zeitlimit in Ticks, mindestens einem. */
	public PendingImports(int timeoutTicks) {
		if (timeoutTicks < 1) {
			throw new IllegalArgumentException("Zeitlimit muss mindestens einen Tick betragen");
		}
		this.timeoutTicks = timeoutTicks;
	}

	/** Öffnet eine neue Anfrage und liefert ihre Kennung und ihren Future. */
	public synchronized Ticket open() {
		int id = nextId;
		// Ids run from 1 to Integer.MAX_VALUE and then wrap to 1. Zero and negative ids are never
		// issued.
		nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;
		CompletableFuture<ImportResult> future = new CompletableFuture<>();
		// The creation tick is the tick count at open time; entries opened before the first tick
		// have 0.
		Pending previous = pending.put(id, new Pending(future, now));
		// This happens only after the ids wrap while an old request is still open.
		if (previous != null) {
			// Eine noch offene Anfrage mit derselben Kennung wird mit BUSY beendet.
			previous.future().complete(ImportResult.of(ImportStatus.BUSY));
		}
		return new Ticket(id, future);
	}

	/**
	 * Schließt die Anfrage mit dieser Kennung ab.
	 *
	 * @return {@code true}, wenn ein wartender Auftrag diese Kennung trug
	 */
	public boolean complete(int id, ImportResult result) {
		Pending done;
		synchronized (this) {
			done = pending.remove(id);
		}
		// The entry is removed under the lock, but completion runs outside it, so dependent
		// callbacks never hold this lock.
		return done != null && done.future().complete(result);
	}

	/** Zählt einen Tick weiter und beendet abgelaufene Anfragen mit NO_TARGET. */
	public void tick() {
		// Die Futures werden außerhalb der Sperre abgeschlossen.
		List<Pending> expired = new ArrayList<>();
		synchronized (this) {
			now++;
			Iterator<Pending> it = pending.values().iterator();
			while (it.hasNext()) {
				Pending entry = it.next();
				// Example: created at tick 5 with a limit of 200, the entry expires on the tick
				// where now reaches 205.
				if (now - entry.created() >= timeoutTicks) {
					expired.add(entry);
					it.remove();
				}
			}
		}
		for (Pending entry : expired) {
			entry.future().complete(ImportResult.of(ImportStatus.NO_TARGET));
		}
	}

	/**
	 * Beendet alle offenen Anfragen mit dem angegebenen Status.
	 */
	public void failAll(ImportStatus status) {
		List<Pending> open;
		synchronized (this) {
			// The entries are copied and cleared in one locked step, so a concurrent complete
			// cannot take the same entry twice.
			open = new ArrayList<>(pending.values());
			pending.clear();
		}
		for (Pending entry : open) {
			entry.future().complete(ImportResult.of(status));
		}
	}

	/** Anzahl offener Anfragen. */
	public synchronized int size() {
		return pending.size();
	}

	/** Kennung und Future einer neuen Anfrage. */
	public record Ticket(int id, CompletableFuture<ImportResult> future) {
	}

	private record Pending(CompletableFuture<ImportResult> future, long created) {
	}
}
