package de.synetra.propwash.compat.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.synetra.propwash.registry.client.ClientRegistrar;

/**
 * Verdrahtet Mod Menu mit der Konfigurationsoberfläche der Mod. Die Oberfläche erscheint als
 * Einstellungen-Knopf neben dem Eintrag im Mod-Menü.
 */
public final class ModMenuCompat implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        final var factory = ClientRegistrar.configScreenFactory();
        // Without a factory from ClientRegistrar, the ModMenuApi default is used instead of a
        // screen.
        if (factory == null) {
            return ModMenuApi.super.getModConfigScreenFactory();
        }
        return factory::create;
    }
}
