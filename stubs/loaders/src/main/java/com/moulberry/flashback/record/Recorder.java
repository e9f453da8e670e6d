// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.record;

/** A running recording: not paused, writing from the start. */
public class Recorder {
    private int writtenTicks;
    private final FlashbackMeta metadata = new FlashbackMeta();

    public boolean isPaused() {
        return false;
    }

    public boolean readyToWrite() {
        return true;
    }
}
