// Stand-in for Minecraft's LivingEntityRenderState: the values of a living entity a renderer draws from.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float xRot;
    public float swimAmount;
}
