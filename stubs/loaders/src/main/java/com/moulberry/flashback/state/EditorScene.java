// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.state;

import java.util.ArrayList;
import java.util.List;

/** One scene of a replay's editor: its tracks and export range. */
public class EditorScene {
    public String name;
    public List<KeyframeTrack> keyframeTracks = new ArrayList<>();
    public int exportStartTicks = -1;
    public int exportEndTicks = -1;

    public EditorScene(String name) {
        this.name = name;
    }
}
