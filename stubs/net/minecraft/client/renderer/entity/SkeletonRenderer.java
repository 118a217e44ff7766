// Stand-in for Minecraft's SkeletonRenderer: the skeleton's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;

/**
 * Unlike Minecraft's skeleton renderer, this one loads no skeleton model.
 */
public class SkeletonRenderer extends LivingEntityRenderer<AbstractSkeleton, SkeletonRenderState> {
    public SkeletonRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
