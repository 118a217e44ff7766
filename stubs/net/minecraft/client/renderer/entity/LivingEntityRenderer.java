// Stand-in for Minecraft's LivingEntityRenderer: the renderer of a living entity's model pose.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState> extends EntityRenderer<T, S> {
    protected LivingEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Turns the model to face along the body's yaw. */
    protected void setupRotations(S state, PoseStack pose, float bodyRot, float scale) {
        // Only the yaw turn is applied here; Minecraft also tilts dying and sleeping models.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
    }
}
