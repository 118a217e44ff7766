// Stand-in for Mojang's PoseStack: the model transform a renderer builds (a 4x4 matrix, row-major).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Quaternion;

public class PoseStack {
    /**
     * This stub keeps one matrix only, with no push/pop and no normal matrix, unlike Minecraft's
     * PoseStack, which keeps a stack of poses.
     */
    private float[] pose = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public void translate(float x, float y, float z) {
        multiply(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    public void mulPose(Quaternion q) {
        float i = q.i(), j = q.j(), k = q.k(), r = q.r();
        multiply(new float[] {
                1 - 2 * (j * j + k * k), 2 * (i * j - k * r), 2 * (i * k + j * r), 0,
                2 * (i * j + k * r), 1 - 2 * (i * i + k * k), 2 * (j * k - i * r), 0,
                2 * (i * k - j * r), 2 * (j * k + i * r), 1 - 2 * (i * i + j * j), 0,
                0, 0, 0, 1});
    }

    /** Rotates around the point (x, y, z) instead of the origin. */
    public void rotateAround(Quaternion q, float x, float y, float z) {
        translate(x, y, z);
        mulPose(q);
        translate(-x, -y, -z);
    }

    private void multiply(float[] m) {
        float[] out = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0;
                for (int n = 0; n < 4; n++) sum += pose[row * 4 + n] * m[n * 4 + col];
                out[row * 4 + col] = sum;
            }
        }
        pose = out;
    }
}
