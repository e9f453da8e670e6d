// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world;

/** The game's tick rate and freeze/step state. */
public class TickRateManager {
    public static final float MIN_TICKRATE = 1.0F;

    protected float tickrate = 20.0F;
    protected long nanosecondsPerTick = 50_000_000L;
    protected int frozenTicksToRun;
    protected boolean runGameElements = true;
    protected boolean isFrozen;

    public void setTickRate(float rate) {
        this.tickrate = Math.max(rate, MIN_TICKRATE);
        this.nanosecondsPerTick = (long) (1_000_000_000.0 / tickrate);
    }

    public float tickrate() {
        return tickrate;
    }

    public float millisecondsPerTick() {
        return nanosecondsPerTick / 1_000_000.0F;
    }

    public long nanosecondsPerTick() {
        return nanosecondsPerTick;
    }

    public boolean runsNormally() {
        return runGameElements;
    }

    public boolean isSteppingForward() {
        return frozenTicksToRun > 0;
    }

    public void setFrozenTicksToRun(int ticks) {
        this.frozenTicksToRun = ticks;
    }

    public int frozenTicksToRun() {
        return frozenTicksToRun;
    }

    public void setFrozen(boolean frozen) {
        this.isFrozen = frozen;
    }

    public boolean isFrozen() {
        return isFrozen;
    }

    /** Advances one tick: game elements run unless frozen without steps left. */
    public void tick() {
        runGameElements = !isFrozen || frozenTicksToRun > 0;
        if (frozenTicksToRun > 0) {
            frozenTicksToRun--;
        }
    }
}
