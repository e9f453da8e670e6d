package de.synetra.propwash.registry;

import de.synetra.propwash.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Angemeldete Einträge eines Registers. Die Einträge werden erst beim {@link #flush} erzeugt
 * und an ihre {@link RegHolder} gebunden.
 */
public final class RegList<R> {

    private final ResourceKey<? extends Registry<R>> registryKey;

    private final List<Entry<R, ?>> entries = new ArrayList<>();

    /**
     * Holds the paths already registered here, for the duplicate check.
     */
    private final Set<String> paths = new HashSet<>();

    private boolean flushed;

    RegList(ResourceKey<? extends Registry<R>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<R>> registryKey() {
        return registryKey;
    }

    /**
     * Meldet einen Eintrag unter {@code propwash:<path>} an und gibt den Holder zurück, den der
     * Flush bindet.
     *
     * @throws IllegalStateException    nach dem Flush oder nach der Common-init
     * @throws IllegalArgumentException für doppelte Pfade
     */
    public <T extends R> RegHolder<T> add(String path, Function<ResourceKey<R>, T> factory) {
        // This is checked before the common-init seal, so after a flush the flush message is
        // reported.
        if (flushed) {
            throw new IllegalStateException("Register " + registryKey.identifier()
                    + " ist bereits geschlossen, '" + path + "' muss in der Common-init() des Moduls angemeldet werden");
        }
        if (PropwashRegistries.isClosedAfterCommonInit()) {
            throw new IllegalStateException(PropwashRegistries.lateRegistrationHint(
                    "'" + path + "' (" + registryKey.identifier() + ")"));
        }
        // Paths are unique only within this list. Block and item may share a path, as blockItem
        // does.
        if (!paths.add(path)) {
            throw new IllegalArgumentException("Doppelter Registereintrag propwash:" + path
                    + " in " + registryKey.identifier());
        }
        // The key is built here, so holder.id() is known before the flush.
        ResourceKey<R> key = ResourceKey.create(registryKey, Constants.id(path));
        Entry<R, T> entry = new Entry<>(key, factory, new RegHolder<>(key));
        entries.add(entry);
        return entry.holder;
    }

    /**
     * Erzeugt alle Einträge in Anmeldereihenfolge, gibt sie an {@code sink} weiter und bindet
     * ihre Holder.
     */
    public void flush(BiConsumer<ResourceKey<R>, R> sink) {
        if (flushed) {
            throw new IllegalStateException("Register " + registryKey.identifier() + " doppelt geflusht");
        }
        // The flag is set before creating entries, so a factory that adds to this list fails. A
        // retry after a failed flush also throws.
        flushed = true;
        for (Entry<R, ?> entry : entries) {
            entry.create(sink);
        }
    }

    public boolean isFlushed() {
        return flushed;
    }

    /** Anzahl der angemeldeten Einträge. */
    public int size() {
        return entries.size();
    }

    private record Entry<R, T extends R>(
            ResourceKey<R> key, Function<ResourceKey<R>, T> factory, RegHolder<T> holder
    ) {
        void create(BiConsumer<ResourceKey<R>, R> sink) {
            // Order is create, then sink, then bind. If the factory or sink throws, the holder
            // stays unbound.
            T value = factory.apply(key);
            sink.accept(key, value);
            holder.bind(value);
        }
    }
}
