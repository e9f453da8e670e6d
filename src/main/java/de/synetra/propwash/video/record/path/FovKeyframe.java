package de.synetra.propwash.video.record.path;

/**
 * One field-of-view keyframe.
 *
 * @param tick track-relative tick
 * @param fov field of view at that tick
 */
public record FovKeyframe(int tick, float fov) {}
