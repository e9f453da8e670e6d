// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

/** Records named sections of work; the stand-in's profilers record nothing. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void startTick() {
    }

    default void endTick() {
    }

    default void push(String name) {
    }

    default void push(Supplier<String> name) {
    }

    default void pop() {
    }

    default void popPush(String name) {
        pop();
        push(name);
    }

    default void popPush(Supplier<String> name) {
        pop();
        push(name);
    }

    default void incrementCounter(String name) {
    }
}
