package de.synetra.propwash.video;

/**
 * Vergleicht in Stichproben Bildzeilen vor und nach dem Scheinwerfer-Effekt und plant,
 * wann die nächste Prüfung fällig ist.
 */
public final class HeadlightCheck {

	public static final int BYTES_PER_PIXEL = 4;

	// Zeilen je Prüfband.
	public static final int BAND_ROWS = 4;
	// Pixel, deren hellster Kanal darunter liegt, zählen nicht.
	public static final int MIN_LEVEL = 4;
	// Rauschschwelle: erst eine größere Abweichung gilt als dunkler oder heller.
	public static final int TOLERANCE = 2;
	// Mindestzahl zählender Pixel für ein Urteil.
	public static final int MIN_ELIGIBLE = 64;
	// Ab so vielen und diesem Anteil abgedunkelter Pixel schlägt die Prüfung fehl.
	public static final int MIN_DARKENED = 8;
	public static final double DARKENED_SHARE = 0.01;

	// Erste Prüfung, Abstände bis und nach SETTLE_PASSES bestandenen Prüfungen (in Bildern).
	public static final int FIRST_FRAME = 3, SETTLE_INTERVAL = 30, WATCH_INTERVAL = 600, SETTLE_PASSES = 3;

	// Nach so vielen Bildern ohne Ergebnis gilt eine ausgegebene Prüfung als verloren.
	public static final int STALE_FRAMES = 240;

	// Relative Höhen der Prüfbänder, reihum verwendet.
	private static final double[] BANDS = {0.50, 0.35, 0.65};

	/** Ergebnis einer Prüfung. */
	public enum Verdict { PASS, FAIL, INCONCLUSIVE }

	/**
	 * Vergleicht zwei Puffer mit vier Bytes je Pixel in den ersten drei Kanälen.
	 *
	 * <ul>
	 *   <li>Pixel, deren hellster Kanal vorher unter {@link #MIN_LEVEL} lag, zählen nicht.</li>
	 *   <li>Ein Pixel gilt als verdunkelt, wenn ein Kanal um mehr als {@link #TOLERANCE} fiel,
	 *       sonst als aufgehellt, wenn einer um mehr stieg.</li>
	 * </ul>
	 *
	 * Zu wenige zählende Pixel ergeben {@link Verdict#INCONCLUSIVE}.
	 */
	public static Result compare(byte[] before, byte[] after, int pixels) {
		// Only whole pixels present in both buffers are compared, and a negative count becomes 0.
		int count = Math.max(0, Math.min(pixels, Math.min(before.length, after.length) / BYTES_PER_PIXEL));
		int eligible = 0;
		int darkened = 0;
		int brightened = 0;
		for (int i = 0; i < count; i++) {
			int o = i * BYTES_PER_PIXEL; // das vierte Byte bleibt unbeachtet
			int inMax = 0;
			boolean darker = false;
			boolean brighter = false;
			for (int c = 0; c < 3; c++) {
				int in = before[o + c] & 0xFF;
				int out = after[o + c] & 0xFF;
				inMax = Math.max(inMax, in);
				// A pixel with one channel darker and another brighter counts only as darkened,
				// because darker is checked first below.
				darker |= out < in - TOLERANCE;
				brighter |= out > in + TOLERANCE;
			}
			// Eligibility depends only on the image before the effect.
			if (inMax < MIN_LEVEL) continue;
			eligible++;
			if (darker) {
				darkened++;
			} else if (brighter) {
				brightened++;
			}
		}
		Verdict verdict;
		if (eligible < MIN_ELIGIBLE) {
			verdict = Verdict.INCONCLUSIVE;
		} else if (darkened >= MIN_DARKENED && darkened >= eligible * DARKENED_SHARE) {
			verdict = Verdict.FAIL;
		} else {
			verdict = Verdict.PASS;
		}
		return new Result(verdict, count, eligible, darkened, brightened);
	}

	/**
	 * Erste Zeile des Prüfbands {@code index}, um die zugehörige relative Höhe zentriert
	 * und innerhalb des Bildes gehalten.
	 */
	public static int bandStart(int height, int index) {
		// A height of 0 or less still yields one row, and bandStart then clamps to 0.
		int rows = Math.min(BAND_ROWS, Math.max(1, height));
		// floorMod makes negative indexes cycle through the bands too.
		double share = BANDS[Math.floorMod(index, BANDS.length)];
		// Example: height 1080, index 0 gives round(540) - 2 = 538, so rows 538..541.
		int start = (int) Math.round(height * share) - rows / 2;
		return Math.max(0, Math.min(height - rows, start));
	}

	/** Zeilenzahl eines Prüfbands, höchstens die Bildhöhe. */
	public static int bandRows(int height) {
		return Math.min(BAND_ROWS, Math.max(1, height));
	}

	private long frames;
	/**
	 * The first check is due at frame 3.
	 */
	private long next = FIRST_FRAME;
	private long issuedAt = -1; // Bild, in dem die laufende Prüfung ausgegeben wurde, sonst -1
	private int passes;
	private int issued; // fortlaufende Nummer der ausgegebenen Prüfungen

	/** Zählt ein gerendertes Bild. */
	public void frame() {
		frames++;
	}

	// Ob eine neue Prüfung ausgegeben werden soll.
	public boolean due() {
		// Eine Prüfung ohne Ergebnis nach STALE_FRAMES gilt als verloren.
		if (issuedAt >= 0 && frames - issuedAt > STALE_FRAMES) issuedAt = -1;
		// due() also clears a lost check as a side effect. While a check is out, no new one is
		// offered.
		return issuedAt < 0 && frames >= next;
	}

	// Markiert eine Prüfung als ausgegeben und liefert ihre Nummer.
	public int issue() {
		issuedAt = frames;
		// Numbers start at 0. restart() leaves the counter alone, so numbers keep increasing
		// across restarts.
		return issued++;
	}

	// Übernimmt ein Ergebnis und plant die nächste Prüfung.
	public void record(Result result) {
		issuedAt = -1;
		// Only PASS counts. FAIL and INCONCLUSIVE neither add nor reset passes.
		if (result.verdict() == Verdict.PASS) passes++;
		// Checks run every 30 frames until 3 passes have accumulated, then every 600.
		next = frames + (passes < SETTLE_PASSES ? SETTLE_INTERVAL : WATCH_INTERVAL);
	}

	/**
	 * Verwirft die laufende Prüfung und plant die nächste nach {@link #SETTLE_INTERVAL}.
	 */
	public void abandon() {
		issuedAt = -1;
		next = frames + SETTLE_INTERVAL;
	}

	/**
	 * Beginnt die Zählung von vorn.
	 */
	public void restart() {
		frames = 0;
		next = FIRST_FRAME;
		issuedAt = -1;
		passes = 0;
	}

	public boolean inFlight() {
		return issuedAt >= 0;
	}

	public int passes() {
		return passes;
	}

	public long frames() {
		return frames;
	}

	public record Result(Verdict verdict, int pixels, int eligible, int darkened, int brightened) {}
}
