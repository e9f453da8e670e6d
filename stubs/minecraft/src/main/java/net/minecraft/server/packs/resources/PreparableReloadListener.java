// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Reloads in two steps: prepare (off thread), then, after every listener prepared, apply. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(SharedState state, Executor backgroundExecutor, PreparationBarrier barrier,
            Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }

    /** Waits until every listener finished preparing. */
    @FunctionalInterface
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T preparedValue);
    }

    /** What a reload shares between listeners. */
    final class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }
}
