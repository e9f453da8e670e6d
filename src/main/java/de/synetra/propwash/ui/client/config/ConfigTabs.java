package de.synetra.propwash.ui.client.config;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.PartAvailability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Registrierung der Konfigurator-Tabs.
 */
public final class ConfigTabs {

    private static final List<Supplier<? extends ConfigTab>> FACTORIES = new ArrayList<>();

    private ConfigTabs() {
    }

    /**
     * Registriert eine Tab-Fabrik. Die Reihenfolge der Tabs ergibt sich aus
     * {@link ConfigTab#order()}, nicht aus der Registrierungsreihenfolge.
     */
    public static void register(Supplier<? extends ConfigTab> factory) {
        FACTORIES.add(factory);
    }

    /**
     * Erzeugt je Fabrik einen Tab, behält die verfügbaren und sortiert sie nach
     * {@link ConfigTab#order()}, dann nach {@link ConfigTab#id()}.
     */
    public static List<ConfigTab> create() {
        List<ConfigTab> tabs = new ArrayList<>();
        // Iterates over a copy, so a factory that registers another factory while it runs does not
        // break the loop.
        for (Supplier<? extends ConfigTab> factory : List.copyOf(FACTORIES)) {
            try {
                ConfigTab tab = factory.get();
                // A factory that returns null is skipped. Availability is checked against the
                // tab's id.
                if (tab != null && PartAvailability.activeNamespacedId(safeId(tab))) {
                    tabs.add(tab);
                }
            } catch (RuntimeException e) {
                // Eine fehlerhafte Fabrik darf die übrigen Tabs nicht verhindern.
                Constants.LOG.error("Konfigurator-Tab konnte nicht erzeugt werden", e);
            }
        }
        // The safe accessors keep one misbehaving tab from aborting the sort for all the others.
        tabs.sort(Comparator.comparingInt(ConfigTabs::safeOrder).thenComparing(ConfigTabs::safeId));
        return tabs;
    }

    /** Anzahl der registrierten Fabriken. */
    public static int registeredCount() {
        return FACTORIES.size();
    }

    private static int safeOrder(ConfigTab tab) {
        try {
            return tab.order();
        } catch (RuntimeException e) {
            // A tab whose order() throws sorts after every other tab.
            return Integer.MAX_VALUE;
        }
    }

    private static String safeId(ConfigTab tab) {
        try {
            String id = tab.id();
            // A null id becomes "", which sorts before other ids with the same order.
            return id != null ? id : "";
        } catch (RuntimeException e) {
            // If id() throws, the class name serves as a stable fallback id.
            return tab.getClass().getName();
        }
    }

    /** Öffnet den Konfigurator — wird per {@link #setOpener(Opener)} gesetzt. */
    private static Opener opener = (parent, tabId) -> {
    };

    public static void open(@Nullable Screen parent, @Nullable String tabId) {
        opener.open(parent, tabId);
    }

    /** Setzt, was {@link #open(Screen, String)} ausführt. */
    public static void setOpener(Opener opener) {
        ConfigTabs.opener = opener;
    }

    /** Was {@link #open(Screen, String)} tut — öffnet den Screen und springt ggf. zum Ziel-Tab. */
    @FunctionalInterface
    public interface Opener {

        void open(@Nullable Screen parent, @Nullable String tabId);
    }
}
