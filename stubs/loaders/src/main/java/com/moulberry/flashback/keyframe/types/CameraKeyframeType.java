// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.keyframe.types;

import com.moulberry.flashback.keyframe.KeyframeType;

public final class CameraKeyframeType extends KeyframeType {
    public static final CameraKeyframeType INSTANCE = new CameraKeyframeType();

    @Override
    public String name() {
        return "CAMERA";
    }
}
