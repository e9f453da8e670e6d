package de.synetra.propwash.video.client.record;

import com.mojang.blaze3d.platform.NativeImage;

import de.synetra.propwash.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.Util;

/**
 * Schreibt, verschiebt und löscht Vorschaubilder nacheinander auf einer I/O-Kette, damit
 * sich Vorgänge an derselben Datei nicht überholen. Fehler werden nur geloggt.
 */
public final class RecordingThumbnails {
    
    /** Das Ende der Kette. */
    private static CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
    
    private RecordingThumbnails() {}
    
    /**
     * Schreibt {@code pixels} — je Bildpunkt ein ARGB-Wert, obere Zeile zuerst — nach
     * {@code target}, über eine Nebendatei, damit Leser nie eine halbe Datei sehen.
     */
    public static synchronized CompletableFuture<Void> write(
            int[] pixels, int width, int height, Path target) {
        return enqueue(() -> {
            try (NativeImage image = new NativeImage(width, height, false)) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Pixels are laid out row-major, so the array needs at least width ×
                        // height entries. A short array throws inside the task and is only logged.
                        image.setPixel(x, y, pixels[y * width + x]);
                    }
                }
                // target must have a parent directory.
                Files.createDirectories(target.getParent());
                // Erst die Nebendatei schreiben, dann das Ziel ersetzen.
                Path temp = target.resolveSibling(target.getFileName().toString() + ".tmp");
                image.writeToFile(temp);
                // The temporary file sits next to the target with ".tmp" appended, and the move
                // replaces any existing target.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        });
    }
    
    /** Wird fertig, sobald alle bisher eingereihten Vorgänge durch sind. */
    public static synchronized CompletableFuture<Void> flushed() {
        // Only covers tasks already queued. Anything enqueued after this call is not included.
        return chain;
    }
    
    public static CompletableFuture<Void> move(Path from, Path to) {
        if (from.equals(to)) {
            // An equal path still queues an empty task, so the returned future completes only
            // after every earlier operation.
            return enqueue(() -> { });
        }
        return enqueue(() -> {
            // A missing source is not an error; nothing is moved.
            if (Files.exists(from)) {
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        });
    }
    
    public static CompletableFuture<Void> delete(Path file) {
        return enqueue(() -> Files.deleteIfExists(file));
    }
    
    /**
     * Liest ein Vorschaubild im I/O-Pool.
     */
    public static CompletableFuture<NativeImage> read(Path file) {
        // Reads bypass the chain and can overtake queued writes. Wait for flushed() first when the
        // latest file is needed.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = Files.newInputStream(file)) {
                return NativeImage.read(in);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }, Util.ioPool());
    }
    
    /** Hängt die Aufgabe an die Kette; ein Fehler des Vorgängers hält sie nicht auf. */
    private static synchronized CompletableFuture<Void> enqueue(IoTask task) {
        // Tasks log their own IO and runtime errors, so the returned future normally completes
        // normally. handle() also lets the chain keep going after any other failure.
        chain = chain.handle((ok, error) -> null).thenRunAsync(() -> {
            try {
                task.run();
            } catch (IOException | RuntimeException e) {
                Constants.LOG.warn("Action-Cam: Vorschaubild: {}", e.getMessage());
            }
        }, Util.ioPool());
        return chain;
    }
    
    /** Eine I/O-Aufgabe, die {@link IOException} werfen darf. */
    @FunctionalInterface
    private interface IoTask {
        void run() throws IOException;
    }
}
