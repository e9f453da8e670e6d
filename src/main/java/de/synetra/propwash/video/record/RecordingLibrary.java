package de.synetra.propwash.video.record;

import de.synetra.propwash.video.record.mp4.Mp4Info;
import de.synetra.propwash.video.record.mp4.Mp4Reader;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * The recordings in one folder.
 *
 * <p>Scanning opens and parses every {@code .mp4} in it, so {@link #refresh()} runs on a
 * background {@link Executor} and publishes a fresh {@link #revision} that any view can
 * key a listener on. Results are cached by file size and modification time, so an unchanged
 * file is never re-read.</p>
 */
public final class RecordingLibrary {

    public static final String THUMBNAILS = ".thumbs";
    public static final String EXTENSION = ".mp4";

    /** Thumbnails are stored as PNG. */
    public static final String THUMBNAIL_EXTENSION = ".png";
    /**
     * A clip still being written carries this suffix after its .mp4 name, so the scan's "*.mp4"
     * listing never picks it up.
     */
    private static final String PART = ".part";

    private final Path directory;
    private final Executor executor;
    /**
     * Keyed by the path as listed. scanNow drops entries for files that its last listing did not
     * return.
     */
    private final Map<Path, ClipInfo> cache = new ConcurrentHashMap<>();
    private final AtomicBoolean scanning = new AtomicBoolean();
    /** A scan was requested while one was already running — {@link #scanLoop()} owes another. */
    private final AtomicBoolean again = new AtomicBoolean();

    /**
     * Always replaced whole by an immutable list, so a reader never sees a half-built one.
     */
    private volatile List<ClipInfo> clips = List.of();
    private volatile long revision;
    private volatile boolean scanned;

    public RecordingLibrary(Path directory, Executor executor) {
        this.directory = directory;
        this.executor = executor;
    }

    public Path directory() {
        return this.directory;
    }

    /** The clips found by the most recent completed scan. Empty before the first one lands. */
    public List<ClipInfo> clips() {
        return this.clips;
    }

    /** Bumps each time {@link #clips} changes, so views can key off it. */
    public long revision() {
        return this.revision;
    }

    /**
     * Whether a scan has ever completed. Not the same as "{@link #clips} is non-empty": an empty
     * list may only mean that the first scan is still running.
     */
    public boolean scanned() {
        return this.scanned;
    }

    public boolean scanning() {
        return this.scanning.get();
    }

    public void refresh() {
        // Only the caller that flips this from false to true submits a task, so at most one
        // scanLoop runs at a time.
        if (!this.scanning.compareAndSet(false, true)) {
            // A scan is already running; ask for one more after it so this request is not lost.
            this.again.set(true);

            return;
        }

        // If the executor rejects the task, scanning is released again. Otherwise it would stay
        // set, and every later refresh would only set again.
        try {
            this.executor.execute(this::scanLoop);
        } catch (RuntimeException e) {
            this.scanning.set(false);
            throw e;
        }
    }

    /** Scans until nothing was asked for while scanning. */
    private void scanLoop() {
        try {
            do {
                // Cleared before the pass, so a refresh arriving during this pass sets it again
                // and earns one more pass.
                this.again.set(false);

                // Copied because scanNow returns an unmodifiable list.
                final List<ClipInfo> found = new ArrayList<>(scanNow());

                // Drop clips deleted while the scan ran.
                found.removeIf(clip -> !Files.exists(clip.file()));
                publish(List.copyOf(found));
            } while (this.again.get());
        } finally {
            this.scanning.set(false);
        }

        // A refresh that arrived after the last check of again only set it; start that pass now.
        if (this.again.get()) {
            refresh();
        }
    }

    /**
     * The list is written before revision, so a reader that sees the new revision also sees the
     * new list.
     */
    private synchronized void publish(List<ClipInfo> clips) {
        this.clips = clips;
        this.revision++;
        this.scanned = true;
    }

    /** Scans on the calling thread. {@link #refresh()} is the asynchronous form. */
    public List<ClipInfo> scanNow() {
        // A missing folder also empties the cache, so a recreated folder is read from scratch.
        if (!Files.isDirectory(this.directory)) {
            this.cache.clear();

            return List.of();
        }

        final List<ClipInfo> found = new ArrayList<>();
        final Set<Path> seen = new HashSet<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.directory, "*" + EXTENSION)) {
            for (Path file : stream) {
                final ClipInfo info = describe(file);

                // A file describe rejects is not added to seen, so its cache entry is dropped
                // below.
                if (info != null) {
                    found.add(info);
                    seen.add(file);
                }
            }
        } catch (IOException ignored) {
            // Whatever was read before the listing failed is still useful.
        }

        // Forget cache entries of files that were not listed this time.
        this.cache.keySet().retainAll(seen);

        // Newest first. Equal times fall back to the file name so the order is stable from scan to
        // scan.
        found.sort(Comparator.comparingLong(ClipInfo::modifiedMillis).reversed()
                .thenComparing(ClipInfo::fileName));

        return List.copyOf(found);
    }

    /**
     * Describes one file, or {@code null} if it is not a regular file or its attributes cannot
     * be read.
     */
    private @Nullable ClipInfo describe(Path file) {
        try {
            if (!Files.isRegularFile(file)) {
                return null;
            }

            final long size = Files.size(file);
            final long modified = Files.getLastModifiedTime(file).toMillis();
            // A rewritten file changes its size or its modification time. Only when both match is
            // the parse skipped.
            final ClipInfo cached = this.cache.get(file);

            // Same size and modification time: reuse the cached description.
            if (cached != null && cached.sizeBytes() == size && cached.modifiedMillis() == modified) {
                return cached;
            }

            // read never throws. An unparsable file is cached too, so it is not parsed again until
            // it changes.
            final ClipInfo info = read(file, size, modified);

            this.cache.put(file, info);

            return info;
        } catch (IOException e) {
            return null;
        }
    }

    static ClipInfo read(Path file, long size, long modified) {
        // The recording time comes from the file name, not from the MP4 contents.
        final LocalDateTime at = ClipInfo.parseRecordedAt(file.getFileName().toString());

        try {
            final Mp4Info info = Mp4Reader.read(file);

            return new ClipInfo(file, size, modified, at, info.durationSeconds(), info.width(),
                    info.height(), info.frameRate(), info.hasAudio(), true);
        } catch (IOException | RuntimeException e) {
            // Zeros and a final false mark a clip whose MP4 data could not be read; it still
            // appears in the list.
            return new ClipInfo(file, size, modified, at, 0.0, 0, 0, 0.0, false, false);
        }
    }

    /** Drops one file from the cache and from the last scan. Does not touch the disk. */
    public synchronized void forget(Path clip) {
        this.cache.remove(clip);

        // Copied because clips is unmodifiable.
        final List<ClipInfo> remaining = new ArrayList<>(this.clips);

        // Publishes only when something was removed, so an unknown path does not bump the
        // revision.
        if (remaining.removeIf(it -> it.file().equals(clip))) {
            publish(List.copyOf(remaining));
        }
    }

    /**
     * Deletes one recording and its thumbnail.
     *
     * @return whether the file was actually there to delete
     * @throws IOException if the path is not a {@code .mp4} directly inside {@link #directory}
     */
    public boolean delete(Path clip) throws IOException {
        // Normalised so that ".." segments are resolved before the parent is compared. Only files
        // directly in the folder pass.
        final Path normalised = clip.toAbsolutePath().normalize();
        final Path parent = normalised.getParent();

        if (parent == null || !parent.equals(this.directory.toAbsolutePath().normalize())
                || !normalised.getFileName().toString().endsWith(EXTENSION)) {
            throw new IOException("not a recording: " + clip);
        }

        Files.deleteIfExists(thumbnailOf(normalised));

        final boolean deleted = Files.deleteIfExists(normalised);

        // Runs even when nothing was deleted, so a clip already removed by other means also leaves
        // the list.
        forget(clip);

        return deleted;
    }

    /** Where {@code clip}'s thumbnail is stored, in the thumbnail folder beside it. */
    public static Path thumbnailOf(Path clip) {
        final String name = clip.getFileName().toString();
        // "flight.mp4" maps to ".thumbs/flight.png". A name without .mp4 keeps its whole name, so
        // "flight" also maps to "flight.png".
        final String base = name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;

        return clip.resolveSibling(THUMBNAILS).resolve(base + THUMBNAIL_EXTENSION);
    }

    /** Removes thumbnails whose clip is gone. Returns how many were removed. */
    public static int pruneThumbnails(Path directory) {
        final Path thumbnails = directory.resolve(THUMBNAILS);

        if (!Files.isDirectory(thumbnails)) {
            return 0;
        }

        int removed = 0;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(thumbnails, "*" + THUMBNAIL_EXTENSION)) {
            for (Path thumbnail : stream) {
                final String name = thumbnail.getFileName().toString();
                // The inverse of thumbnailOf: "flight.png" maps to "flight.mp4", checked with and
                // without the ".part" suffix.
                final String clip = name.substring(0, name.length() - THUMBNAIL_EXTENSION.length()) + EXTENSION;

                // A clip still being written (`.part`) keeps its thumbnail.
                if (!Files.exists(directory.resolve(clip)) && !Files.exists(directory.resolve(clip + PART))) {
                    Files.deleteIfExists(thumbnail);
                    removed++;
                }
            }
        } catch (IOException ignored) {
            // Pruning is best effort.
        }

        return removed;
    }
}
