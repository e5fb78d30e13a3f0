/* Stand-in for Minecraft's PoseStack: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of poses, each a position matrix with the matching normal matrix. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** Pushes a copy of the top pose. */
    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85849_() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.removeLast();
    }

    public void m_85837_(double x, double y, double z) {
        poses.getLast().pose.translate((float) x, (float) y, (float) z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose top = poses.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale keeps normals' directions; a negative one flips them.
            if (x < 0) {
                top.normal.scale(-1.0F);
            }
            return;
        }
        // The inverse scale, brought back to a unit determinant so normals keep their length.
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        float unit = (float) (1.0 / Math.cbrt(ix * iy * iz));
        top.normal.scale(unit * ix, unit * iy, unit * iz);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public Pose m_85850_() {
        return poses.getLast();
    }

    /** One entry of the stack. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
