// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** A stack of model transforms (position matrix plus normal matrix), computed on JOML. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().translate(x, y, z);
    }

    public void translate(org.joml.Vector3fc v) {
        translate(v.x(), v.y(), v.z());
    }

    public void scale(float x, float y, float z) {
        last().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        last().mulPose(matrix);
    }

    public void rotate(Quaternionfc rotation) {
        last().rotate(rotation);
    }

    public void rotate(Axis axis, float radians) {
        last().rotate(axis.rotation(radians));
    }

    public void rotateDegrees(Axis axis, float degrees) {
        last().rotate(axis.rotationDegrees(degrees));
    }

    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        last().rotateAround(rotation, x, y, z);
    }

    public void pushPose() {
        poses.addLast(last().copy());
    }

    public void popPose() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public boolean isEmpty() {
        return poses.size() == 1;
    }

    public void setIdentity() {
        last().setIdentity();
    }

    /** One entry: the position matrix and the matching normal matrix. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Pose() {
            this(new Matrix4f(), new Matrix3f());
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        /**
         * Always normalizes; the game's Pose skips normalizing while its normal matrix is trusted.
         */
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        public Vector3f transformNormal(org.joml.Vector3fc in, Vector3f out) {
            return transformNormal(in.x(), in.y(), in.z(), out);
        }

        public void translate(float x, float y, float z) {
            pose.translate(x, y, z);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
            if (x == y && y == z) {
                if (x < 0) {
                    normal.scale(-1f);
                }
                return;
            }
            float ix = 1f / x;
            float iy = 1f / y;
            float iz = 1f / z;
            float s = (float) Math.cbrt(Math.abs(ix * iy * iz));
            normal.scale(s * ix, s * iy, s * iz);
        }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
            normal.rotate(rotation);
        }

        public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
            pose.rotateAround(rotation, x, y, z);
            normal.rotate(rotation);
        }

        public void mulPose(Matrix4fc matrix) {
            pose.mul(matrix);
            Matrix3f m = new Matrix3f();
            matrix.normal(m);
            normal.mul(m);
        }

        public void setIdentity() {
            pose.identity();
            normal.identity();
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }

        public void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }
    }
}
