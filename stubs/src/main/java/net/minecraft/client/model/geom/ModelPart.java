/* Stand-in for Minecraft's ModelPart: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A part of a model: boxes in model pixels, placed at the part's rest pose, and child parts that
 * hang from it. It draws each box face as one quad with the face's texture rectangle as UVs.
 */
public class ModelPart {
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    /** Host hook. */
    public ModelPart(Map<String, ModelPart> children) {
        this(List.of(), children);
    }

    /** Host hook: a part with its own boxes. */
    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_233566_() {
        return initialPose;
    }

    public void m_233560_(PartPose pose) {
        this.initialPose = pose;
    }

    /** Draws the part's boxes at its rest pose, then its children from there. */
    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay,
                          float red, float green, float blue, float alpha) {
        pose.m_85836_();
        PartPose at = initialPose;
        pose.m_85837_(at.f_171405_ / 16.0F, at.f_171406_ / 16.0F, at.f_171407_ / 16.0F);
        pose.m_252781_(new Quaternionf().rotationZYX(at.f_171410_, at.f_171409_, at.f_171408_));
        for (Cube cube : cubes) {
            cube.draw(pose.m_85850_(), out, light, overlay, red, green, blue, alpha);
        }
        for (ModelPart child : children.values()) {
            child.m_104301_(pose, out, light, overlay, red, green, blue, alpha);
        }
        pose.m_85849_();
    }

    /**
     * A box in model pixels with the usual box texture layout: from its texture corner (u, v), a
     * strip of depth-high faces on top (top, bottom) and a strip of height-high sides below it
     * (east, north, west, south), all in a texture of the given size.
     */
    public static final class Cube {
        /** Corners per face, as indices into the box's eight corners (bit 0 x, bit 1 y, bit 2 z). */
        private static final int[][] FACES = {
                {1, 0, 4, 5}, {7, 6, 2, 3}, {0, 1, 3, 2}, {5, 4, 6, 7}, {4, 0, 2, 6}, {1, 5, 7, 3}};
        private static final float[][] NORMALS = {
                {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        private final float[] corners = new float[24];
        /** Texture rectangle per face in FACES order: u0, v0, u1, v1 in 0..1. */
        private final float[] uvs = new float[24];

        public Cube(int u, int v, float x, float y, float z, int width, int height, int depth, float grow,
                    boolean mirror, float textureWidth, float textureHeight) {
            for (int i = 0; i < 8; i++) {
                corners[i * 3] = (i & 1) == 0 ? x - grow : x + width + grow;
                corners[i * 3 + 1] = (i & 2) == 0 ? y - grow : y + height + grow;
                corners[i * 3 + 2] = (i & 4) == 0 ? z - grow : z + depth + grow;
            }
            int[][] rects = {
                    {u + depth, v, width, depth}, {u + depth + width, v, width, depth},
                    {u + depth, v + depth, width, height}, {u + depth + width + depth, v + depth, width, height},
                    {u, v + depth, depth, height}, {u + depth + width, v + depth, depth, height}};
            if (mirror) {
                int[] east = rects[4];
                rects[4] = rects[5];
                rects[5] = east;
            }
            for (int f = 0; f < 6; f++) {
                int[] r = rects[f];
                uvs[f * 4] = (mirror ? r[0] + r[2] : r[0]) / textureWidth;
                uvs[f * 4 + 1] = r[1] / textureHeight;
                uvs[f * 4 + 2] = (mirror ? r[0] : r[0] + r[2]) / textureWidth;
                uvs[f * 4 + 3] = (r[1] + r[3]) / textureHeight;
            }
        }

        void draw(PoseStack.Pose pose, VertexConsumer out, int light, int overlay,
                  float red, float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normals = pose.m_252943_();
            Vector3f position = new Vector3f();
            Vector3f normal = new Vector3f();
            for (int f = 0; f < 6; f++) {
                normal.set(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]).mul(normals);
                for (int k = 0; k < 4; k++) {
                    int c = FACES[f][k] * 3;
                    matrix.transformPosition(corners[c] / 16.0F, corners[c + 1] / 16.0F, corners[c + 2] / 16.0F,
                            position);
                    // Corners run u1 v0, u0 v0, u0 v1, u1 v1 round the face.
                    float u = k == 0 || k == 3 ? uvs[f * 4 + 2] : uvs[f * 4];
                    float v = k < 2 ? uvs[f * 4 + 1] : uvs[f * 4 + 3];
                    out.m_5954_(position.x, position.y, position.z, red, green, blue, alpha, u, v, overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
