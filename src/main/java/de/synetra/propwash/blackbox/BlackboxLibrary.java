package de.synetra.propwash.blackbox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Blackbox folder listing & retention. Pure {@link java.nio.file}.
 *
 * <p>Files are named {@code started-timestamp + craft-name}
 * ({@code propwash_2026-07-11_14-32-05_MyQuad.bbl}). Listing parses the start
 * time out of that name, falling back to the file's creation time when the name
 * carries no stamp; duration is modified − start.
 */
public final class BlackboxLibrary {

    public static final String EXTENSION = ".bbl";
    /**
     * Locale.ROOT keeps the digits ASCII. This pattern matches the stamp that fileName builds, so
     * a name written here parses back when the folder is listed.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
    private final Path directory;

    public BlackboxLibrary(Path directory) { this.directory = directory; }

    public Path directory() { return directory; }

    /** A finished blackbox file: its path plus the browser columns. */
    public record LogFile(Path path, String name, long bytes, long modifiedMillis, long createdMillis) {
        /** Recording length: span from the start time to last write. */
        public long durationMillis() {
            // Never negative. list() also caps the start at the modified time.
            return Math.max(0L, modifiedMillis - createdMillis);
        }
    }

    /** Regular {@code .bbl} files, newest first. Missing directory ⇒ empty. */
    public List<LogFile> list() {
        List<LogFile> out = new ArrayList<>();
        // A missing path, or a path that is a file, gives an empty list rather than an exception.
        if (!Files.isDirectory(directory)) return out;
        try (Stream<Path> files = Files.list(directory)) {
            // The cast lets the stream be used in a for-each loop. The try-with-resources closes
            // the directory handle.
            for (Path path : (Iterable<Path>) files::iterator) {
                String name = path.getFileName().toString();
                // The extension check ignores case, so ".BBL" counts. A directory whose name ends
                // in .bbl is skipped.
                if (!name.toLowerCase(Locale.ROOT).endsWith(EXTENSION) || !Files.isRegularFile(path)) continue;
                try {
                    BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                    long modified = attributes.lastModifiedTime().toMillis();
                    // Start from the recording-start stamp in the name; fall back
                    // to the creation time when the name has none.
                    long started = startedMillis(name, attributes.creationTime().toMillis());
                    // createdMillis holds the start time, capped at modified. A name stamp later
                    // than the last write gives a duration of 0, not a negative one.
                    out.add(new LogFile(path, name, attributes.size(), modified, Math.min(started, modified)));
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        // Files with equal modified times are ordered by name, so the order is stable.
        out.sort(Comparator.comparingLong(LogFile::modifiedMillis).reversed().thenComparing(LogFile::name));
        return out;
    }

    /**
     * Lists the directory again on every call.
     */
    public long totalBytes() {
        long total = 0L;
        for (LogFile file : list()) total += file.bytes();
        return total;
    }

    /** Deletes oldest-first until the dir is at or under {@code maxBytes}. The
     *  {@code keep} file (e.g. one still being written) is never removed. */
    public int pruneTo(long maxBytes, Path keep) {
        List<LogFile> files = list();
        long total = 0L;
        for (LogFile file : files) total += file.bytes();
        int deleted = 0;
        // Walks the newest-first list from its end, so the oldest file goes first. Stops as soon
        // as the total is at or under maxBytes.
        for (int i = files.size() - 1; i >= 0 && total > maxBytes; i--) {
            LogFile oldest = files.get(i);
            // The kept file's bytes stay in the total, so every other file may be deleted and the
            // folder can still end up over maxBytes.
            if (keep != null && oldest.path().equals(keep)) continue;
            try {
                // Only files actually deleted lower the total and the count.
                if (Files.deleteIfExists(oldest.path())) {
                    total -= oldest.bytes();
                    deleted++;
                }
            } catch (IOException ignored) {
            }
        }
        return deleted;
    }

    /** Deletes one file; refuses anything outside the directory (no path escapes). */
    public boolean delete(Path path) {
        // Both paths are made absolute and normalized, so ".." segments are resolved before the
        // check. Path.startsWith compares whole name elements, so "/logs2" does not count as
        // inside "/logs".
        if (path == null || !path.toAbsolutePath().normalize().startsWith(directory.toAbsolutePath().normalize())) {
            return false;
        }
        try {
            return Files.deleteIfExists(path);
        } catch (IOException ignored) {
            return false;
        }
    }

    /** Recording-start epoch millis parsed from a {@code propwash_…} name;
     *  the fallback when the name carries no start stamp. */
    static long startedMillis(String name, long fallback) {
        // propwash_ + yyyy-MM-dd_HH-mm-ss = 9 + 19 chars, then optional _craft.
        if (name.length() < 28 || !name.startsWith("propwash_")) return fallback;
        try {
            // Characters 9..27 are exactly the 19-char stamp. For example,
            // "propwash_2026-07-11_14-32-05_MyQuad.bbl" gives "2026-07-11_14-32-05".
            LocalDateTime time = LocalDateTime.parse(name.substring(9, 28), STAMP);
            // The name has no offset, so the stamp is read in the current system zone.
            return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return fallback;
        }
    }

    /** The file name: started-timestamp + craft name, sortable as text. */
    public static String fileName(String startedAt, String craftName) {
        // Keeps the first 19 chars of an ISO-like time, maps 'T'→'_' and ':'→'-' to fit STAMP:
        // "2026-07-11T14:32:05" → "2026-07-11_14-32-05". Shorter input is used as is.
        String stamp = startedAt.length() >= 19 ? startedAt.substring(0, 19).replace('T', '_').replace(':', '-') : startedAt;
        StringBuilder sb = new StringBuilder("propwash_").append(stamp);
        String craft = sanitize(craftName);
        // An empty craft name leaves no trailing underscore.
        if (!craft.isEmpty()) sb.append('_').append(craft);
        return sb.append(EXTENSION).toString();
    }

    /** [A-Za-z0-9_-], spaces become underscores, at most 24 chars — no path or shell weirdness. */
    static String sanitize(String name) {
        StringBuilder sb = new StringBuilder();
        if (name == null) return "";
        // The 24-char cap counts characters kept, not characters read.
        for (int i = 0; i < name.length() && sb.length() < 24; i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else if (c == ' ' && !sb.isEmpty() && sb.charAt(sb.length() - 1) != '_') {
                sb.append('_');
            }
        }
        // Trailing underscores are dropped.
        while (!sb.isEmpty() && sb.charAt(sb.length() - 1) == '_') sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /** A path for {@code fileName} that doesn't clobber an earlier file (dup stamps). */
    public Path uniquePath(String fileName) {
        Path path = directory.resolve(fileName);
        if (!Files.exists(path)) return path;
        // Precondition: fileName ends with EXTENSION. A name shorter than the extension throws.
        String base = fileName.substring(0, fileName.length() - EXTENSION.length());
        // Tries suffixes _2 to _999. After that it uses a nanoTime suffix without checking whether
        // that file exists.
        for (int i = 2; i < 1000; i++) {
            Path candidate = directory.resolve(base + "_" + i + EXTENSION);
            if (!Files.exists(candidate)) return candidate;
        }
        return directory.resolve(base + "_" + System.nanoTime() + EXTENSION);
    }
}
