package de.synetra.propwash.compat.flashback.client;

import de.synetra.propwash.video.record.path.CameraTrack;

/** Eine Kamerafahrt aus Flashbacks Kurven. */
public record FlashbackScene(
        String name,
        String cameraTrackName,
        String fovTrackName,
        int colour,
        double eyeHeight,
        CameraTrack track) {}
