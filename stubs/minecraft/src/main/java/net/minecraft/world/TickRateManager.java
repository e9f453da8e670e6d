// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world;

/** The game's tick rate and freeze/step state. */
public class TickRateManager {

    protected float tickrate = 20.0F;
    protected long nanosecondsPerTick = 50_000_000L;
    protected int frozenTicksToRun;
    protected boolean runGameElements = true;
    protected boolean isFrozen;

    public float tickrate() {
        return tickrate;
    }

    public long nanosecondsPerTick() {
        return nanosecondsPerTick;
    }

    public boolean runsNormally() {
        return runGameElements;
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
