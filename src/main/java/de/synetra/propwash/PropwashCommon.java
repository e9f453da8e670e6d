/*
 * Runs the shared start-up of all modules once per process. The first call to init sets a flag
 * under the class lock, calls each module's init in the listed order, then closes the registries
 * and the network layer; any later call returns at once. isInitialized reports that flag.
 */
package de.synetra.propwash;

import de.synetra.propwash.accessory.AccessoryModule;
import de.synetra.propwash.apiimpl.ApiModule;
import de.synetra.propwash.audio.AudioModule;
import de.synetra.propwash.bando.BandoModule;
import de.synetra.propwash.blackbox.BlackboxModule;
import de.synetra.propwash.content.ContentModule;
import de.synetra.propwash.core.CoreModule;
import de.synetra.propwash.creative.CreativeModule;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.guide.GuideModule;
import de.synetra.propwash.input.InputModule;
import de.synetra.propwash.interact.InteractModule;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.osd.OsdModule;
import de.synetra.propwash.parts.PartsModule;
import de.synetra.propwash.race.RaceModule;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.relay.RelayModule;
import de.synetra.propwash.rescue.RescueModule;
import de.synetra.propwash.server.ServerModule;
import de.synetra.propwash.trick.TrickModule;
import de.synetra.propwash.ui.UiModule;
import de.synetra.propwash.video.VideoModule;
import de.synetra.propwash.zone.ZoneModule;

/**
 * Gemeinsamer Einstiegspunkt: initialisiert alle Module genau einmal.
 */
public final class PropwashCommon {

    /**
     * Set before any module runs, so a call back into init from a module's init on the same thread
     * returns early instead of starting the sequence again.
     */
    private static boolean initialized;

    private PropwashCommon() {}

    /**
     * Synchronized on the class, so two threads cannot both pass the check and run the modules
     * twice.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // The flag is already true here, so if a module throws, later calls still return early and
        // do not run the remaining modules.
        initialized = true;

        // CoreModule runs first and ApiModule last. Each module's init runs before the closing
        // calls below, so anything a module registers during init is in place before the close.
        CoreModule.init();
        PartsModule.init();
        ContentModule.init();
        DroneModule.init();
        RaceModule.init();
        BandoModule.init();
        ServerModule.init();
        ZoneModule.init();
        RescueModule.init();
        InputModule.init();
        VideoModule.init();
        RelayModule.init();
        AudioModule.init();
        UiModule.init();
        TrickModule.init();
        BlackboxModule.init();
        InteractModule.init();
        AccessoryModule.init();
        CreativeModule.init();
        OsdModule.init();
        GuideModule.init();
        ApiModule.init();
        // Register und Netz nach der gemeinsamen Initialisierung schließen.
        PropwashRegistries.closeAfterCommonInit();
        // The network is closed after the registries, and both only after the last module's init
        // has returned.
        PropwashNet.closeAfterCommonInit();
    }

    /** Ob {@link #init()} bereits gelaufen ist. */
    public static boolean isInitialized() {
        return initialized;
    }
}
