package de.synetra.propwash.drone.client;

import net.minecraft.client.renderer.item.ItemStackRenderState;

/// Carries the remote rendered into the hands between extraction and submission.
public interface RemoteHoldAccess {
    /**
     * Per-render-state slot. It is cleared and filled in RemoteHoldPose.extract and read back in
     * submit.
     */
    ItemStackRenderState propwash$remoteHold();
}
