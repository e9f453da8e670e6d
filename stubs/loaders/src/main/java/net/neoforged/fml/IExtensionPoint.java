// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.fml;

/** Something a mod hands to the loader through its container. */
public interface IExtensionPoint {
}
