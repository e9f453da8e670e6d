// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.fml.event.lifecycle;

/** Common setup, after registration. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
