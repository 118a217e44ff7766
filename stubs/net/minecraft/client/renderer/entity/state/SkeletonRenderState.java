// Stand-in for Minecraft's SkeletonRenderState: the render values of a skeleton.
package net.minecraft.client.renderer.entity.state;

public class SkeletonRenderState extends LivingEntityRenderState {
}
