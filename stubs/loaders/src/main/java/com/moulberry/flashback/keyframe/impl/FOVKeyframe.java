// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.keyframe.impl;

import com.moulberry.flashback.keyframe.Keyframe;
import com.moulberry.flashback.keyframe.interpolation.InterpolationType;

public class FOVKeyframe extends Keyframe {
    public final float fov;

    public FOVKeyframe(float fov, InterpolationType interpolationType) {
        super(interpolationType);
        this.fov = fov;
    }
}
