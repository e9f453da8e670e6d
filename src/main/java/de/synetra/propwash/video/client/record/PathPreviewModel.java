package de.synetra.propwash.video.client.record;

import de.synetra.propwash.Constants;
import de.synetra.propwash.compat.flashback.client.FlashbackUiScale;
import de.synetra.propwash.video.record.path.CameraPathBuffer;
import de.synetra.propwash.video.record.path.PathFrames;
import de.synetra.propwash.video.record.path.PathPreview;
import de.synetra.propwash.video.record.path.PathResampler;
import de.synetra.propwash.video.record.path.SamplePath;
import de.synetra.propwash.video.record.path.Simplification;
import de.synetra.propwash.video.record.path.TickPose;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Zustand der Pfad-Vorschau: welche Rohdaten (der zuletzt gefahrene Flug, der
 * mitgelieferte Beispielflug oder eine Szene) und ihre Glättung und Analyse.
 *
 * <p>
 * Laden und Rechnen laufen im Hintergrund. Nach einer Änderung der Einstellungen
 * wird neu gerechnet, sobald kein Lauf mehr offen ist; liegt schon ein Ergebnis vor,
 * erst nach {@value #DEBOUNCE_NANOS} ns Ruhe.
 */
public final class PathPreviewModel {

    /**
     * Ruhezeit nach einer Änderung, bevor neu gerechnet wird.
     */
    public static final long DEBOUNCE_NANOS = 100_000_000L;
    /**
     * Mindestlänge des letzten Flugs; kürzer wird der Beispielflug gezeigt.
     */
    public static final double MIN_LAST_SECONDS = 10.0;
    /**
     * Source kinds: the last flight, the sample flight, or a scene.
     */
    private final Source source;
    private final String sceneName;
    private final CompletableFuture<PathFrames> loading;
    /**
     * Skala des Rechen-Budgets, beim Anlegen festgelegt.
     */
    private final float scale;
    private double slider;
    private boolean limit;
    /**
     * Starts dirty, so the first tick after loading starts a computation without waiting.
     */
    private boolean dirty = true;
    private long changedAt;

    private @Nullable PathPreview result;
    private @Nullable CompletableFuture<PathPreview> pending;
    private double pendingSlider;
    private boolean pendingLimit;
    private @Nullable String error;
    /**
     * Zählt jedes fertige Ergebnis.
     */
    private int generation;

    private PathPreviewModel(
            Source source, String sceneName, Supplier<PathFrames> frames,
            double slider, boolean limit, float scale) {
        this.source = source;
        this.sceneName = sceneName;
        this.slider = slider;
        this.limit = limit;
        this.scale = scale;
        // Loading starts right away in the constructor, on the background executor.
        this.loading = CompletableFuture.supplyAsync(frames, Util.backgroundExecutor());
    }

    /**
     * Der zuletzt gefahrene Flug ab {@value #MIN_LAST_SECONDS} s — sonst der
     * mitgelieferte Beispielflug.
     */
    public static PathPreviewModel forFlight(double slider, boolean limit) {
        float scale = FlashbackUiScale.budgetScale(Minecraft.getInstance());
        CameraPathBuffer last = FlashbackCam.INSTANCE.lastPath();
        // Ticks divided by 20 gives seconds, so 10 s is 200 ticks.
        if (last != null && last.spanTicks() / 20.0 >= MIN_LAST_SECONDS) {
            return new PathPreviewModel(
                    Source.LAST, "",
                    () -> PathFrames.of(PathResampler.perTick(last)), slider, limit, scale);
        }
        return new PathPreviewModel(Source.SAMPLE, "", PathPreviewModel::sample, slider, limit, scale);
    }

    /**
     * Die Stützpunkte einer Szene.
     *
     * @param poses die Posen der Szene je Tick
     */
    public static PathPreviewModel forScene(String name, List<TickPose> poses, double slider, float scale) {
        return new PathPreviewModel(
                Source.SCENE, name, () -> PathFrames.of(poses), slider, true, scale);
    }

    /**
     * Der Beispielflug; liegt er nicht lesbar vor, bleibt die Vorschau leer.
     */
    private static PathFrames sample() {
        try {
            return PathFrames.of(SamplePath.load());
        } catch (IOException e) {
            Constants.LOG.warn("Action-Cam (Flashback): Beispielflug nicht lesbar ({})", e.toString());
            // Empty frames have fewer than two ticks, so empty() reports true.
            return new PathFrames();
        }
    }

    public Source source() {
        return source;
    }

    /**
     * Skala des Rechen-Budgets.
     */
    public float scale() {
        return scale;
    }

    public double slider() {
        return slider;
    }

    public boolean limit() {
        return limit;
    }

    /**
     * Nur eine echte Änderung markiert die Vorschau zum Neurechnen.
     */
    public void settings(double slider, boolean limit) {
        // Exact comparison: setting the same values again does not restart the debounce.
        if (slider == this.slider && limit == this.limit) {
            return;
        }
        this.slider = slider;
        this.limit = limit;
        this.dirty = true;
        this.changedAt = Util.getNanos();
    }

    /**
     * Geladene Rohdaten; {@code null} bis zur Ankunft oder nach einem Ladefehler.
     */
    public @Nullable PathFrames frames() {
        // join is only reached for a future that completed normally, so it neither waits nor
        // throws here. A cancelled load also counts as exceptional.
        return loading.isDone() && !loading.isCompletedExceptionally() ? loading.join() : null;
    }

    /**
     * Einmal pro Frame: übernimmt ein fertiges Ergebnis und startet bei Bedarf ein
     * neues.
     */
    public void tick() {
        CompletableFuture<PathPreview> done = pending;
        if (done != null && done.isDone()) {
            pending = null;
            try {
                // join wraps a failure in an unchecked exception. Then the previous result and
                // generation stay, and dirty remains false, so there is no retry until the
                // settings change.
                result = done.join();
                error = null;
                generation++;
            } catch (RuntimeException e) {
                error = e.toString();
                Constants.LOG.warn("Action-Cam (Flashback): Pfad-Vorschau fehlgeschlagen ({})", e.toString());
            }
        }
        PathFrames frames = frames();
        if (frames == null || frames.size() < 2) {
            return;
        }
        // Only one computation runs at a time. Changes made during a run leave dirty set and are
        // picked up after it finishes.
        if (pending != null || !dirty) {
            return;
        }
        // Vor dem ersten Ergebnis wird sofort gerechnet, danach erst nach der Ruhezeit.
        if (result != null && Util.getNanos() - changedAt < DEBOUNCE_NANOS) {
            return;
        }
        dirty = false;
        // Records what the running computation uses, so it can be compared with the current
        // settings.
        pendingSlider = slider;
        pendingLimit = limit;
        // Kopien: der Aufrufer darf ab hier wieder an Slider und Häkchen ziehen.
        Simplification wanted = Simplification.ofSlider(slider);
        boolean capped = limit;
        float budgetScale = scale;
        pending = CompletableFuture.supplyAsync(
                () -> PathPreview.of(frames, wanted, capped, budgetScale),
                Util.backgroundExecutor());
    }

    /**
     * Glättung und Analyse; {@code null} bis zum ersten fertigen Lauf.
     */
    public @Nullable PathPreview result() {
        return result;
    }

    /**
     * Zählt jedes fertige Ergebnis.
     */
    public int generation() {
        return generation;
    }

    /**
     * Ergebnis da, kein Lauf offen, nichts nachzurechnen.
     */
    public boolean ready() {
        return result != null && pending == null && !dirty;
    }

    /**
     * Es wird noch geladen, gerechnet oder eine Neuberechnung steht aus.
     */
    public boolean busy() {
        // Also busy while the raw data is still loading.
        return pending != null || dirty || !loading.isDone();
    }

    /**
     * Laden fertig und trotzdem weniger als zwei Ticks da.
     */
    public boolean empty() {
        PathFrames frames = frames();
        // A failed load counts as empty too, because frames() then returns null.
        return loading.isDone() && (frames == null || frames.size() < 2);
    }

    /**
     * Fehlermeldung des letzten Laufs.
     */
    public @Nullable String error() {
        return error;
    }

    /**
     * Herkunftszeile mit Dauer.
     */
    public Component sourceLine() {
        PathFrames frames = frames();
        Component duration = SimplificationText.duration(
                frames == null || frames.size() < 2 ? Double.NaN : (frames.size() - 1) / 20.0);
        return switch (source) {
            case LAST -> Component.translatable("propwash.video.flashback.preview.source.last", duration);
            case SAMPLE -> Component.translatable("propwash.video.flashback.preview.source.sample", duration);
            case SCENE -> Component.translatable("propwash.video.flashback.preview.source.scene", sceneName, duration);
        };
    }

    /**
     * Einstellung des zuletzt gestarteten Laufs.
     */
    public double pendingSlider() {
        return pendingSlider;
    }

    public boolean pendingLimit() {
        return pendingLimit;
    }

    public enum Source {
        /**
         * Zuletzt gefahrener Flug.
         */
        LAST,
        /**
         * Der mitgelieferte Beispielflug.
         */
        SAMPLE,
        /**
         * Stützpunkte einer Szene.
         */
        SCENE
    }
}
