// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker that always reports the same value. */
    record DefaultValue(float value) implements DeltaTracker {
        @Override
        public float getGameTimeDeltaTicks() {
            return value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return value;
        }
    }

    /** The game's own tracker, advanced by the frame loop. */
    final class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private float realtimeDeltaTicks;
        private boolean frozen;

        /** Advances by the given ticks; returns how many whole ticks elapsed. */
        public int advanceTime(float ticks) {
            deltaTicks = ticks;
            realtimeDeltaTicks = ticks;
            partialTick += ticks;
            int whole = (int) partialTick;
            partialTick -= whole;
            return whole;
        }

        public void setFrozen(boolean frozen) {
            this.frozen = frozen;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return frozen && !runsNormally ? 1.0F : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return realtimeDeltaTicks;
        }
    }
}
