// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.util.profiling;

/** Gives the profiler of the current thread (always the inactive one here). */
public final class Profiler {
    private Profiler() {
    }

    public static ProfilerFiller get() {
        return ProfilerFiller.EMPTY;
    }
}
