// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.keyframe.interpolation;

public enum InterpolationType {
    SMOOTH, LINEAR, HOLD
}
