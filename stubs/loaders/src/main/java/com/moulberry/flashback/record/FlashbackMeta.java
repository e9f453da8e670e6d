// Stand-in for Flashback (replay mod), written from the mod's calls: recorder flags and the replay editor state.
package com.moulberry.flashback.record;

import java.util.UUID;

/** A replay's metadata: its id. */
public class FlashbackMeta {
    public UUID replayIdentifier = UUID.randomUUID();
}
