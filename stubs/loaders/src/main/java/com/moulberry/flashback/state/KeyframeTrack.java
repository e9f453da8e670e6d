// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.state;

import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.keyframe.KeyframeType;

import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/** The keyframes of one type, by tick. */
public class KeyframeTrack {
    public final KeyframeType keyframeType;
    public TreeMap<Integer, Keyframe> keyframesByTick = new TreeMap<>();
    public @Nullable String customName;
    public int customColour;

    public KeyframeTrack(KeyframeType keyframeType) {
        this.keyframeType = keyframeType;
    }
}
