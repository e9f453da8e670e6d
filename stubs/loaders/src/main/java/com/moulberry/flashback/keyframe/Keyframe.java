// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.keyframe;

import com.moulberry.flashback.keyframe.interpolation.InterpolationType;

/** One keyframe of a track. */
public abstract class Keyframe {
    public final InterpolationType interpolationType;

    protected Keyframe(InterpolationType interpolationType) {
        this.interpolationType = interpolationType;
    }
}
