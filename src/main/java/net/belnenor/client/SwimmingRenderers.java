/*
 * Replaces the zombie and skeleton renderers with subclasses that tip the model forward while the
 * entity swims. Each subclass lets the base class set up its rotations first, then passes the
 * render state's swim amount, pitch, bounding box height and scale to the shared applySwim helper.
 */
package net.belnenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.util.Mth;

public final class SwimmingRenderers {
    private SwimmingRenderers() {}

    /**
     * Rotates the pose about the X axis, pivoting at mid-height of the bounding box divided by
     * scale so the pivot matches the model's scaled space. The angle blends from 0 toward -90 -
     * xRot as swimAmount grows: swimAmount 1 with xRot 0 gives -90 degrees, and 0.5 with xRot 10
     * gives -50. Nothing changes when swimAmount is zero or negative.
     */
    static void applySwim(PoseStack pose, float swimAmount, float xRot, float boundingBoxHeight, float scale) {
        if (swimAmount > 0F) {
            float lerped = Mth.lerp(swimAmount, 0F, -90F - xRot);
            pose.rotateAround(Axis.XP.rotationDegrees(lerped),
                    0F,
                    boundingBoxHeight / 2F / scale,
                    0F);
        }
    }

    public static final class SwimmingZombieRenderer extends ZombieRenderer {
        public SwimmingZombieRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        protected void setupRotations(ZombieRenderState state, PoseStack pose, float bodyRot, float scale) {
            // The base rotations run first so the swim tilt stacks on top of them.
            super.setupRotations(state, pose, bodyRot, scale);
            applySwim(pose, state.swimAmount, state.xRot, state.boundingBoxHeight, scale);
        }
    }

    public static final class SwimmingSkeletonRenderer extends SkeletonRenderer {
        public SwimmingSkeletonRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        protected void setupRotations(SkeletonRenderState state, PoseStack pose, float bodyRot, float scale) {
            super.setupRotations(state, pose, bodyRot, scale);
            applySwim(pose, state.swimAmount, state.xRot, state.boundingBoxHeight, scale);
        }
    }
}
