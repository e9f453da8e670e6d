// Stand-in for Fabric Loader, written from the mod's calls: a plain in-memory loader that a host fills.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
