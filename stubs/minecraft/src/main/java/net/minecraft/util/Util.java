// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.util;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/** Clocks, shared worker pools, the operating system, and small helpers. */
public final class Util {
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), daemonFactory("Worker-Main-"));
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(daemonFactory("IO-Worker-"));

    private Util() {
    }

    private static ThreadFactory daemonFactory(String prefix) {
        AtomicInteger count = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    /** Nanoseconds from a monotonic clock. */
    public static long getNanos() {
        return System.nanoTime();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        if (name.contains("solaris") || name.contains("sunos")) {
            return OS.SOLARIS;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    /** "type.namespace.path" with slashes in the path turned into dots; "type.unregistered_sadface" for null. */
    public static String makeDescriptionId(String type, Identifier id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public static <T> T make(Supplier<T> factory) {
        return factory.get();
    }

    public static <T> T make(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }

    /** The operating systems; opening things is only reported, nothing is launched. */
    public enum OS {
        LINUX("linux"),
        SOLARIS("solaris"),
        WINDOWS("windows"),
        OSX("mac"),
        UNKNOWN("unknown");

        private final String telemetryName;

        OS(String telemetryName) {
            this.telemetryName = telemetryName;
        }

        public String telemetryName() {
            return telemetryName;
        }

        public void openUri(URI uri) {
            System.out.println("[Util] open " + uri);
        }

        public void openUri(String uri) {
            openUri(URI.create(uri));
        }

        public void openPath(Path path) {
            openUri(path.toUri());
        }
    }
}
