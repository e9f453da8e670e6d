// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.record;

/** A running recording: not paused, writing from the start, counting the ticks it has written. */
public class Recorder {
    private int writtenTicks;
    private final FlashbackMeta metadata = new FlashbackMeta();

    /** The end of a client tick: the tick is written. */
    public void endTick() {
        writtenTicks++;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean readyToWrite() {
        return true;
    }
}
