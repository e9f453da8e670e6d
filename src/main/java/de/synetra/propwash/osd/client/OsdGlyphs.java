package de.synetra.propwash.osd.client;

import de.synetra.propwash.Constants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Die Glyphentabelle, aus der OSD-Text Pixel für Pixel zusammengesetzt wird.
 *
 * <p>Fehlt einem Text eine Glyphe oder ergeben die Vorschübe nicht genau die Breite, die
 * die Spielschrift dem Text gibt, wird er mit der Spielschrift gezeichnet. Die Tabelle wird
 * im Hintergrund geladen; ein Fehler beim Laden ergibt eine leere Tabelle.
 */
final class OsdGlyphs {

    /** Begrenzt, wie viele unpassende Texte gemeldet werden. */
    private static final int REPORT_LIMIT = 256;

    /** Die vier Kombinationen aus Uniform-Schrift und Japanisch, als geteilte Instanzen. */
    record Options(boolean uniform, boolean japanese) {
        private static final Options[] ALL = {
            new Options(false, false),
            new Options(false, true),
            new Options(true, false),
            new Options(true, true),
        };

        static Options of(boolean uniform, boolean japanese) {
            // Uniform adds 2 and Japanese adds 1, which matches the order of ALL: uniform without
            // Japanese gives index 2.
            return ALL[(uniform ? 2 : 0) + (japanese ? 1 : 0)];
        }
    }

    /**
     * Ein Zeichen.
     *
     * @param width Breite der Maske in Pixeln
     * @param advance Vorschub bis zum nächsten Zeichen
     * @param top oberste belegte Zeile
     * @param mask Reihen von oben, je {@code width} Stellen
     */
    record Glyph(int width, int height, int top, boolean[] mask, int advance) {}

    /**
     * Das Band, das der Text belegt, je Pixel ein Punkt.
     *
     * <p>Breite unsichtbarer Zeichen geht in den Vorschub ein, ein Leerzeichen ist also breit,
     * obwohl nichts gezeichnet wird.
     *
     * @param top Oberkante des Bandes
     */
    record Bitmap(boolean[] mask, int width, int height, int top) {}

    /** Der Text ist mit der Spielschrift zu zeichnen. */
    static final Bitmap UNSUPPORTED = new Bitmap(new boolean[0], 0, 0, 0);

    /** Ein Text ohne sichtbare Glyphen, er malt nichts. */
    private static final Bitmap BLANK = new Bitmap(new boolean[0], 0, 0, 0);

    /** Die geladenen Glyphen zu den genannten Optionen. */
    record Table(Options options, Map<Integer, Glyph> glyphs) {}

    /** Lädt die Glyphen zu den Optionen. */
    private final Function<Options, Map<Integer, Glyph>> loader;

    /** Worauf das Laden läuft. */
    private final Executor executor;

    /**
     * Counts calls to build. It is incremented on the executor's thread, hence atomic.
     */
    private final AtomicInteger loads = new AtomicInteger();

    /** Bereits gemeldete Texte, je einmal. */
    private final Set<String> reported = new HashSet<>();

    /** Der Thread, auf dem zuletzt geladen wurde. */
    private volatile @Nullable Thread lastBuildThread;

    /** Was gerade Text zeichnet, {@code null} solange nichts geladen ist oder gewechselt wird. */
    private @Nullable Table table;

    /** Woran gerade gebaut wird, {@code null} solange nichts unterwegs ist. */
    private @Nullable CompletableFuture<Table> pending;

    /** Für welche Optionen der Auftrag {@link #pending} gilt. */
    private @Nullable Options pendingOptions;

    /** Zählt jeden Wechsel der Tabelle. */
    private int generation;

    OsdGlyphs(Function<Options, Map<Integer, Glyph>> loader, Executor executor) {
        this.loader = loader;
        this.executor = executor;
    }

    /** Zählt jeden Wechsel der Tabelle. */
    int generation() {
        return generation;
    }

    /** Ob eine Tabelle eingesetzt ist, aus der Text gesetzt werden kann. */
    boolean ready() {
        return table != null;
    }

    int loads() {
        return loads.get();
    }

    @Nullable Thread lastBuildThread() {
        return lastBuildThread;
    }

    /**
     * Fordert die Tabelle für {@code options} an. Gilt sie schon oder wird sie schon geladen,
     * bleibt es dabei; sonst wird die alte Tabelle verworfen und die neue im Hintergrund geladen.
     */
    void update(Options options) {
        // Installs a finished build first, so the comparison below sees the newest table.
        poll();

        Table current = table;
        if (current != null && current.options().equals(options)) {
            return;
        }
        // Dropping the old table makes layout return null until the new one is installed.
        // Generation changes so callers notice the switch.
        if (current != null) {
            table = null;
            generation++;
        }

        // A build already running for these options is kept. One for other options is replaced
        // below but not cancelled: it still runs and counts in loads, and its result is never
        // installed.
        if (pending != null && options.equals(pendingOptions)) {
            return;
        }

        pendingOptions = options;
        pending = CompletableFuture.supplyAsync(() -> build(options, loader), executor);

        // With an executor that runs the task at once, the future is already done here, so the
        // table is installed within this call.
        poll();
    }

    /** Lädt die Glyphen; scheitert das Lesen, ergibt es eine leere Tabelle. */
    Table build(Options options, Function<Options, Map<Integer, Glyph>> source) {
        loads.incrementAndGet();
        lastBuildThread = Thread.currentThread();

        Map<Integer, Glyph> glyphs;
        try {
            // Map.copyOf fixes the contents and throws NullPointerException on a null map, key or
            // value. That is a RuntimeException too, so it also yields the empty table.
            glyphs = Map.copyOf(source.apply(options));
        } catch (RuntimeException e) {
            Constants.LOG.warn("OSD-Schrift konnte nicht gelesen werden, das OSD zeichnet Text mit der Spielschrift", e);
            glyphs = Map.of();
        }

        return new Table(options, glyphs);
    }

    /** Setzt die Tabelle ein und vergisst die gemeldeten Texte. */
    void install(Table table) {
        pending = null;
        pendingOptions = null;
        this.table = table;
        generation++;
        // Texts rejected under the old table are reported again under the new one.
        reported.clear();
    }

    /** Übernimmt einen fertigen Auftrag; ein gescheiterter ergibt eine leere Tabelle. */
    private void poll() {
        CompletableFuture<Table> future = pending;
        Options options = pendingOptions;
        if (future == null || options == null || !future.isDone()) {
            return;
        }

        // A build that failed outside the catch in build, or was cancelled, still installs an
        // empty table for its options, so update starts no new load for the same options.
        install(future.isCompletedExceptionally() ? new Table(options, Map.of()) : future.join());
    }

    /**
     * Setzt den Text aus den Glyphen zusammen.
     *
     * @param text der Text
     * @param width die Breite, die die Spielschrift diesem Text gibt, die Vorschübe müssen dazu stimmen
     * @return {@code null} solange keine Tabelle da ist, {@link #UNSUPPORTED} wenn der Text mit
     *         der Spielschrift zu zeichnen ist
     */
    @Nullable Bitmap layout(String text, ToIntFunction<String> width) {
        Table current = table;
        if (current == null) {
            return null;
        }
        Map<Integer, Glyph> map = current.glyphs();

        int pen = 0;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        // Code points, so a character outside the BMP is one map key instead of two surrogates.
        int[] codepoints = text.codePoints().toArray();
        Glyph[] line = new Glyph[codepoints.length];
        for (int i = 0; i < codepoints.length; i++) {
            Glyph glyph = map.get(codepoints[i]);
            if (glyph == null) {
                return UNSUPPORTED;
            }
            line[i] = glyph;

            // Only glyphs with pixels widen the band. Empty ones still add their advance.
            if (glyph.height() > 0 && glyph.width() > 0) {
                top = Math.min(top, glyph.top());
                // bottom is exclusive: top 2 with height 7 covers rows 2 to 8, and bottom is 9.
                bottom = Math.max(bottom, glyph.top() + glyph.height());
            }

            pen += glyph.advance();
        }

        int expected = width.applyAsInt(text);
        if (pen != expected) {
            /* Der Text erschiene sonst versetzt gegenüber der Spielschrift. */
            report(text, pen, expected);
            return UNSUPPORTED;
        }

        if (top == Integer.MAX_VALUE) {
            /* Nur unsichtbare Zeichen. */
            return BLANK;
        }

        int height = bottom - top;
        // Row-major with pen columns per row: pen 30 and height 9 give 270 entries.
        boolean[] mask = new boolean[pen * height];

        int x = 0;
        for (Glyph glyph : line) {
            /* Die Glyphe belegt nur ihre Breite, der Vorschub dahinter zählt dennoch. */
            for (int gy = 0; gy < glyph.height(); gy++) {
                int row = glyph.top() - top + gy;
                for (int gx = 0; gx < glyph.width(); gx++) {
                    // Pixels reaching past the last advance are clipped, so the band stays exactly
                    // pen wide.
                    if (glyph.mask()[gy * glyph.width() + gx] && x + gx < pen) {
                        mask[row * pen + x + gx] = true;
                    }
                }
            }

            x += glyph.advance();
        }

        return new Bitmap(mask, pen, height, top);
    }

    /** Meldet einen unpassenden Text einmal, höchstens {@link #REPORT_LIMIT} verschiedene. */
    private void report(String text, int pen, int expected) {
        // The limit is checked first, so once the set is full no further text is added or logged.
        // A repeated text makes add return false.
        if (reported.size() >= REPORT_LIMIT || !reported.add(text)) {
            return;
        }

        Constants.LOG.debug("OSD-Text \"{}\" ist mit den Glyphen {} px breit, in der Spielschrift {} px; er wird mit der Spielschrift gezeichnet", text, pen, expected);
    }
}
