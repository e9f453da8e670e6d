package de.synetra.propwash.interact.client;

import de.synetra.propwash.input.client.KeyDefaults;
import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;

/** The cargo drop key, remappable under Propwash's heading. */
public final class CargoKeys {
    /**
     * The mapping is created during class initialisation, which is why calling bootstrap is enough
     * to register it.
     */
    public static final KeyMapping DROP =
            ClientRegistrar.keyMapping(KeyDefaults.CARGO_DROP.name(), KeyDefaults.CARGO_DROP.key());

    private CargoKeys() {}

    /** Touches the class so the mapping is registered before the options screen first reads it. */
    public static void bootstrap() {}
}
