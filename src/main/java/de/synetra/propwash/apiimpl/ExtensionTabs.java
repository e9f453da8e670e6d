package de.synetra.propwash.apiimpl;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.registry.ExtensionTab;
import de.synetra.propwash.api.registry.TabSection;
import de.synetra.propwash.content.ContentTab;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Halter für die Kreativ-Tabs, die Addons über {@link #tab(String)} unter ihrem Namensraum anlegen.
 * Bis zum {@link #flush(BiConsumer, boolean) flush} werden Tabs nur gesammelt und dann gemeinsam
 * registriert. Bleibt das Fenster danach offen, werden später angelegte Tabs sofort registriert;
 * ist es zu, ist ein neuer Namensraum ein Initialisierungsfehler.
 */
public final class ExtensionTabs {

    /** Pfad des Propwash-Haupttabs. */
    public static final String MAIN_PATH = "main";

    /** Pfadpräfix der Addon-Tabs. */
    public static final String PATH_PREFIX = MAIN_PATH + '-';

    /** Tab-ID des Propwash-Haupttabs. */
    public static final Identifier MAIN_TAB = Identifier.fromNamespaceAndPath("propwash", MAIN_PATH);

    /** Gemeinsame Instanz, deren Tabs über {@code ContentTab} gebaut werden. */
    public static final ExtensionTabs INSTANCE = new ExtensionTabs(ContentTab::extensionTab);

    /** Namensräume, die keinen eigenen Addon-Tab bekommen. */
    private static final Set<String> RESERVED = Set.of(
            "propwash", "minecraft");

    /**
     * This lock guards the tab map, directSink, flushed and closed. The Tab fields are volatile
     * instead and are written without it.
     */
    private final Object lock = new Object();
    private final Function<ExtensionTab, CreativeModeTab> factory;
    /** Nach Namensraum sortiert. */
    private final Map<String, Tab> tabs = new TreeMap<>();
    /**
     * Nach einem {@link #flush} mit offenem Fenster der Eintragsort, über den später angelegte Tabs
     * direkt registriert werden; sonst {@code null}.
     */
    private @Nullable BiConsumer<ResourceKey<CreativeModeTab>, CreativeModeTab> directSink;
    /** {@link #flush} lief schon; ein zweiter Aufruf wirft. */
    private boolean flushed;
    /** Das Fenster ist zu, neue Namensräume sind ein Initialisierungsfehler. */
    private boolean closed;

    /** Die Fabrik baut aus einem Addon-Tab den echten {@code CreativeModeTab}. */
    ExtensionTabs(Function<ExtensionTab, CreativeModeTab> factory) {
        this.factory = Objects.requireNonNull(factory, "factory");
    }

    /** Registry-ID des Addon-Tabs eines Namensraums: {@code propwash:main-<namespace>}. */
    public static Identifier tabId(String namespace) {
        // checkNamespace throws before the id is built, so reserved namespaces never get an id.
        // For example, "mymod" becomes propwash:main-mymod.
        return Identifier.fromNamespaceAndPath("propwash", PATH_PREFIX + checkNamespace(namespace));
    }

    /**
     * Prüft einen Namensraum für einen Addon-Tab.
     *
     * @throws IllegalArgumentException bei leerem, ungültigem oder reserviertem Namensraum
     */
    public static String checkNamespace(String namespace) {
        Objects.requireNonNull(namespace, "namespace");
        // isValidNamespace alone is not relied on to reject the empty string.
        if (namespace.isEmpty() || !Identifier.isValidNamespace(namespace)) {
            throw new IllegalArgumentException(
                    "Kreativ-Tab: ungültiger Namensraum '" + namespace + "' (nur [a-z0-9_.-])");
        }
        if (RESERVED.contains(namespace)) {
            throw new IllegalArgumentException(
                    "Kreativ-Tab: der Namensraum " + namespace + " hat schon seinen Tab");
        }
        return namespace;
    }

    /**
     * Titel des Tabs aus dem Anzeigenamen des Mods, ohne ein führendes Propwash-Präfix. Fehlt der
     * Name oder bleibt nichts übrig, wird der Namensraum verwendet.
     */
    public static String displayName(String modName, String namespace) {
        // A null or blank mod name falls through to the namespace.
        String title = modName == null ? "" : modName.strip();
        String lowered = title.toLowerCase(Locale.ROOT);
        // Prefixes match case-insensitively, but the title keeps its own case. "Propwash FPV:
        // Racing Kit" gives "Racing Kit", and a bare "Propwash:" gives the namespace.
        for (String prefix : List.of("propwash fpv:", "propwash:")) {
            if (lowered.startsWith(prefix)) {
                title = title.substring(prefix.length()).strip();
                break;
            }
        }
        return title.isEmpty() ? namespace : title;
    }

    /**
     * Holt den Tab eines Namensraums und legt ihn beim ersten Mal an.
     *
     * @throws IllegalArgumentException bei ungültigem Namensraum
     * @throws IllegalStateException wenn das Fenster für neue Tabs schon zu ist
     */
    public ExtensionTab tab(String namespace) {
        // The namespace is validated before taking the lock, so bad input never waits on it.
        checkNamespace(namespace);
        synchronized (lock) {
            Tab existing = tabs.get(namespace);
            // An existing tab is returned even after closing. Only new namespaces are refused.
            if (existing != null) {
                return existing;
            }
            if (closed) {
                throw new IllegalStateException(
                        "Kreativ-Tab für " + namespace + " kommt zu spät: eigene Tabs nur während der "
                                + "Mod-Initialisierung anlegen (Fabric onInitialize, NeoForge Mod-Konstruktor)");
            }
            return create(namespace);
        }
    }

    /** Legt den Tab still an, solange das Fenster offen ist; ungeeignete Namensräume werden ignoriert. */
    public void touch(String namespace) {
        // These are the same checks as checkNamespace, but failures are silent instead of thrown.
        if (namespace == null || namespace.isEmpty() || RESERVED.contains(namespace)
                || !Identifier.isValidNamespace(namespace)) {
            return;
        }
        synchronized (lock) {
            // Once closed, touch never creates a tab. It neither throws nor reports this.
            if (!closed && !tabs.containsKey(namespace)) {
                create(namespace);
            }
        }
    }

    /** Der Tab des Namensraums, falls schon angelegt. */
    public Optional<ExtensionTab> find(String namespace) {
        synchronized (lock) {
            return Optional.ofNullable(tabs.get(namespace));
        }
    }

    /** Alle angelegten Tabs, nach Namensraum sortiert. */
    public List<ExtensionTab> all() {
        synchronized (lock) {
            // This returns a snapshot so callers can iterate outside the lock; later tabs are not
            // in it.
            return List.copyOf(tabs.values());
        }
    }

    /** Ob der Tab des Namensraums schon registriert ist. */
    public boolean hasTab(String namespace) {
        synchronized (lock) {
            Tab tab = tabs.get(namespace);
            return tab != null && tab.registered;
        }
    }

    /**
     * Registriert alle bisher angelegten Tabs.
     *
     * @param sink     bekommt Schlüssel und gebauten Tab für jeden Tab
     * @param stayOpen ob später angelegte Tabs noch direkt über {@code sink} registriert werden;
     *                 sonst ist das Fenster danach zu
     * @throws IllegalStateException beim zweiten Aufruf
     */
    public void flush(BiConsumer<ResourceKey<CreativeModeTab>, CreativeModeTab> sink, boolean stayOpen) {
        Objects.requireNonNull(sink, "sink");
        synchronized (lock) {
            if (flushed) {
                throw new IllegalStateException("Addon-Kreativ-Tabs doppelt geflusht");
            }
            // flushed is set before registering, so a second call throws even if every tab failed
            // to register.
            flushed = true;
            // TreeMap iteration registers tabs in namespace order.
            for (Tab tab : tabs.values()) {
                register(tab, sink);
            }
            // stayOpen has no effect if close() already ran, because the sink is not kept then.
            if (stayOpen && !closed) {
                directSink = sink;
            } else {
                directSink = null;
                closed = true;
            }
        }
    }

    /** Schließt das Fenster; neue Tabs werden weder angelegt noch registriert. */
    public void close() {
        synchronized (lock) {
            // Clearing the sink stops later creates from registering. With closed set, tab() also
            // refuses new namespaces.
            directSink = null;
            closed = true;
        }
    }

    /** Ob das Fenster für neue Tabs zu ist. */
    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    /** Legt einen Tab an und registriert ihn sofort, wenn ein direkter Eintragsort gesetzt ist. Unter Lock aufrufen. */
    private Tab create(String namespace) {
        Tab tab = new Tab(namespace);
        tabs.put(namespace, tab);
        // create runs under the lock, so directSink cannot change between this read and the
        // register call.
        BiConsumer<ResourceKey<CreativeModeTab>, CreativeModeTab> sink = directSink;
        if (sink != null) {
            register(tab, sink);
        }
        return tab;
    }

    private void register(Tab tab, BiConsumer<ResourceKey<CreativeModeTab>, CreativeModeTab> sink) {
        // Registration is idempotent. A tab that failed stays unregistered, and nothing in this
        // class retries it.
        if (tab.registered) {
            return;
        }
        try {
            CreativeModeTab built = factory.apply(tab);
            sink.accept(ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab.tabId), built);
            // This is set only after both the factory and the sink succeeded, so hasTab is false
            // for a tab whose build threw.
            tab.registered = true;
        } catch (RuntimeException ex) {
            // Der Tab bleibt unregistriert; das Laden geht weiter
            Constants.LOG.error(
                    "Kreativ-Tab für {} konnte nicht angelegt werden, seine Einträge bleiben im Propwash-Tab",
                    tab.namespace, ex);
        }
    }

    public static final class Tab implements ExtensionTab {

        private final String namespace;
        private final Identifier tabId;
        private final ApiExtensions.Creative entries = new ApiExtensions.Creative();
        /**
         * These fields are volatile because the setters run without the outer lock. A reader on
         * another thread sees the latest value.
         */
        private volatile @Nullable Supplier<ItemStack> icon;
        /** Reihenfolge der Abschnitte im Tab. */
        private volatile List<TabSection> sections = TabSection.defaults();
        private volatile boolean registered;

        private Tab(String namespace) {
            this.namespace = namespace;
            // The namespace was already checked by the caller, so this only builds the id.
            this.tabId = ExtensionTabs.tabId(namespace);
        }

        @Override
        public String namespace() {
            return namespace;
        }

        @Override
        public Identifier tabId() {
            return tabId;
        }

        @Override
        public ExtensionTab icon(Supplier<ItemStack> icon) {
            this.icon = Objects.requireNonNull(icon, "icon");
            return this;
        }

        @Override
        public ExtensionTab icon(Identifier itemId) {
            Objects.requireNonNull(itemId, "itemId");
            // Erst beim Abruf nachschlagen; unbekannte Items ergeben einen leeren Stack
            this.icon = () -> BuiltInRegistries.ITEM.getOptional(itemId)
                    .map(ItemStack::new)
                    .orElse(ItemStack.EMPTY);
            return this;
        }

        @Override
        public ExtensionTab order(TabSection... newSections) {
            Objects.requireNonNull(newSections, "sections");
            this.sections = TabSection.complete(List.of(newSections));
            return this;
        }

        @Override
        public List<TabSection> sections() {
            return sections;
        }

        @Override
        public boolean registered() {
            return registered;
        }

        @Override
        public ItemStack iconStack() {
            // icon may still be null here; it is passed through as is.
            return ContentTab.extensionIcon(this, icon);
        }

        @Override
        public List<ItemStack> contents() {
            return ContentTab.extensionContents(this);
        }

        @Override
        public void add(Supplier<? extends Collection<ItemStack>> newEntries) {
            entries.add(newEntries);
        }

        /** Ruft die gemeldeten Sammler auf und liefert ihre Einträge. */
        @Override
        public List<ItemStack> collect() {
            return entries.collect();
        }

        @Override
        public String toString() {
            return "ExtensionTab[" + tabId + (registered ? "" : ", nicht registriert") + "]";
        }
    }
}
