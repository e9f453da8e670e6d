package de.synetra.propwash.video.client;

import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;

/**
 * The manual VTX power-step key, bindable under Controls. The radio switch bound to the {@code vtx_power} function
 * steps the power the same way.
 */
public final class VtxKeys {

    /**
     * Name and default key both come from KeyDefaults.VTX_POWER; the mapping is registered during
     * this class's static initialization.
     */
    public static final KeyMapping STEP =
        ClientRegistrar.keyMapping(KeyDefaults.VTX_POWER.name(), KeyDefaults.VTX_POWER.key());

    /**
     * Holder for the static key only; never instantiated.
     */
    private VtxKeys() {
    }

    /** Forces the class to load so the key is registered. */
    public static void bootstrap() {
    }
}
