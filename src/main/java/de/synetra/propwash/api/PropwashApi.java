/*
 * Static entry point for add-ons: version-check helpers plus accessors that hand out the objects
 * behind each API interface (parts, items, builds, tabs, loot, accessories, drones, flight hooks
 * and texts). Most accessors just return a static INSTANCE field of an implementation class. The
 * version check is the only logic that lives here; everything else is delegated.
 */
package de.synetra.propwash.api;

import de.synetra.propwash.accessory.AccessoryBehaviors;
import de.synetra.propwash.accessory.DroneQueries;
import de.synetra.propwash.accessory.FlightHooks;
import de.synetra.propwash.api.accessory.AccessoryRegistry;
import de.synetra.propwash.api.build.BuildAccess;
import de.synetra.propwash.api.drone.DroneAccess;
import de.synetra.propwash.api.flight.FlightExtensions;
import de.synetra.propwash.api.part.PartRegistry;
import de.synetra.propwash.api.registry.CreativeEntries;
import de.synetra.propwash.api.registry.ExtensionTab;
import de.synetra.propwash.api.registry.LootInjections;
import de.synetra.propwash.api.registry.PartItems;
import de.synetra.propwash.apiimpl.ApiExtensions;
import de.synetra.propwash.apiimpl.BuildAccessImpl;
import de.synetra.propwash.apiimpl.ExtensionTabs;
import de.synetra.propwash.apiimpl.LootInjectionsImpl;
import de.synetra.propwash.apiimpl.ModTexts;
import de.synetra.propwash.parts.AddonItems;
import de.synetra.propwash.parts.PartRegistryImpl;

import java.util.List;
import java.util.Optional;

public final class PropwashApi {
    public static final String MOD_ID = "propwash";

    public static final String API_VERSION = "1.6.0";

    /**
     * Derived from API_VERSION when the class initialises, so the string and the parsed form
     * cannot drift apart.
     */
    public static final ApiVersion VERSION = ApiVersion.parse(API_VERSION);

    private PropwashApi() {
    }

    public static boolean isCompatible(String requiredVersion) {
        // The comparison rule belongs to ApiVersion.satisfies, and the message in requireVersion
        // describes it as the same major version with at least the required minor. A malformed
        // requiredVersion fails in whatever way ApiVersion.parse reports it.
        return VERSION.satisfies(ApiVersion.parse(requiredVersion));
    }

    public static void requireVersion(String modId, String requiredVersion) {
        if (!isCompatible(requiredVersion)) {
            // Fails fast, naming the calling mod and both versions; for example, requiring "1.7.0"
            // against 1.6.0 ends up here.
            throw new IllegalStateException(modId + " braucht die Propwash-API " + requiredVersion
                    + ", vorhanden ist " + API_VERSION
                    + " (gleiche Hauptversion, mindestens diese Nebenversion)");
        }
    }

    public static PartRegistry parts() {
        return PartRegistryImpl.INSTANCE;
    }

    public static PartItems partItems() {
        return AddonItems.INSTANCE;
    }

    public static BuildAccess builds() {
        return BuildAccessImpl.INSTANCE;
    }

    public static CreativeEntries creativeTab() {
        return ApiExtensions.CREATIVE;
    }

    public static ExtensionTab extensionTab(String namespace) {
        // Looked up per namespace in ExtensionTabs; whether a tab is created or only found is
        // decided there.
        return ExtensionTabs.INSTANCE.tab(namespace);
    }

    public static List<ExtensionTab> extensionTabs() {
        return ExtensionTabs.INSTANCE.all();
    }

    public static LootInjections loot() {
        return LootInjectionsImpl.INSTANCE;
    }

    public static AccessoryRegistry accessories() {
        return AccessoryBehaviors.INSTANCE;
    }

    public static DroneAccess drones() {
        return DroneQueries.INSTANCE;
    }

    public static FlightExtensions flight() {
        return FlightHooks.INSTANCE;
    }

    /**
     * Returns an empty Optional when ModTexts has no text for that language and key.
     */
    public static Optional<String> text(String languageCode, String key) {
        return ModTexts.INSTANCE.text(languageCode, key);
    }
}
