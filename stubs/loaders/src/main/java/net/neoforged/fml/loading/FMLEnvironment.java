// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Which side runs and whether this is a production install; set by a host. */
public final class FMLEnvironment {
    private static volatile Dist dist = Dist.CLIENT;
    private static volatile boolean production;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    public static boolean isProduction() {
        return production;
    }

    public static void setDist(Dist value) {
        dist = value;
    }

    public static void setProduction(boolean value) {
        production = value;
    }
}
