// Stand-in for Mod Menu, written from the mod's calls: the plain config screen hook.
package com.terraformersmc.modmenu.api;

import java.util.Map;

/** The "modmenu" entrypoint a mod provides. */
public interface ModMenuApi {
    /** The config screen factory; the default has no screen (returns null). */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }

    default Map<String, ConfigScreenFactory<?>> getProvidedConfigScreenFactories() {
        return Map.of();
    }
}
