// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.keyframe.types;

import com.moulberry.flashback.keyframe.KeyframeType;

public final class FOVKeyframeType extends KeyframeType {
    public static final FOVKeyframeType INSTANCE = new FOVKeyframeType();

    @Override
    public String name() {
        return "FOV";
    }
}
