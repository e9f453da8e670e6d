package de.synetra.propwash.video.record.path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Quaterniond;

/**
 * Per-frame ledger of a growing track. It keeps the true rotation of each frame alongside angles
 * assigned by {@link EulerPath#next}, which stay continuous from frame to frame.
 */
public final class PathFrames {

    /**
     * All per-frame lists and keyErrors are index-aligned and grow only together in add.
     */
    private final List<TickPose> poses = new ArrayList<>();
    /** True rotation per frame. */
    private final List<Quaterniond> rotations = new ArrayList<>();
    /** Per-frame assigned angles. */
    private final List<CameraAngles> angles = new ArrayList<>();
    /** Same data as {@link #angles} in keyframe form, for spline evaluation. */
    private final List<PathKeyframe> keys = new ArrayList<>();
    /** Per-frame angle error, in degrees, between the keyframe's float angles and the true rotation. */
    private double[] keyErrors = new double[256];

    public static PathFrames of(List<TickPose> poses) {
        PathFrames frames = new PathFrames();
        // The return of add is ignored, so non-contiguous poses are skipped. Ticks 1, 2, 4, 3 keep
        // 1, 2, 3.
        for (TickPose pose : poses) {
            frames.add(pose);
        }
        return frames;
    }

    /**
     * Appends one frame. Frames must be contiguous by tick; returns false on a gap.
     */
    public boolean add(TickPose pose) {
        int n = poses.size();
        // The first frame may have any tick. Later frames reject both gaps and repeated ticks, and
        // nothing is appended on rejection.
        if (n > 0 && pose.tick() != poses.get(n - 1).tick() + 1) {
            return false;
        }
        Quaterniond rotation = pose.rotation();
        CameraAngles previous = n == 0 ? null : angles.get(n - 1);
        Quaterniond previousTrue = n == 0 ? null : rotations.get(n - 1);
        CameraAngles chosen = EulerPath.next(previous, previousTrue, rotation);
        poses.add(pose);
        rotations.add(rotation);
        angles.add(chosen);
        PathKeyframe key = new PathKeyframe(
                pose.tick(), pose.x(), pose.y(), pose.z(),
                (float) chosen.yaw(), (float) chosen.pitch(), (float) chosen.roll());
        keys.add(key);
        // Doubles the array when full, for example 256 to 512. Only indices below size() hold
        // values.
        if (n == keyErrors.length) {
            keyErrors = Arrays.copyOf(keyErrors, n * 2);
        }
        // Measured from the float-rounded key angles rather than chosen, so rounding is included
        // in the error.
        keyErrors[n] = CameraAngles.degreesBetween(key.angles().rotation(), rotation);
        return true;
    }

    public int size() {
        return poses.size();
    }

    public boolean isEmpty() {
        return poses.isEmpty();
    }

    public TickPose pose(int index) {
        return poses.get(index);
    }

    public Quaterniond rotation(int index) {
        return rotations.get(index);
    }

    public CameraAngles angles(int index) {
        return angles.get(index);
    }

    public PathKeyframe keyframe(int index) {
        return keys.get(index);
    }

    /** Angular error of a frame's keyframe angles against its true rotation, in degrees. */
    public double keyframeAngleError(int index) {
        return keyErrors[index];
    }

    public int tick(int index) {
        return poses.get(index).tick();
    }

    public int firstTick() {
        return poses.getFirst().tick();
    }

    public int lastTick() {
        return poses.getLast().tick();
    }

    /**
     * Returns the backing list. Callers must not modify it, since the other lists stay aligned
     * with it.
     */
    public List<TickPose> poses() {
        return poses;
    }
}
