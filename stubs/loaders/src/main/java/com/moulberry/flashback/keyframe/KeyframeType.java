// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.keyframe;

/** A kind of keyframe track, named as the editor state files name it. */
public abstract class KeyframeType {
    public abstract String name();
}
