// Stand-in for Minecraft's ZombieRenderState: the render values of a zombie.
package net.minecraft.client.renderer.entity.state;

public class ZombieRenderState extends LivingEntityRenderState {
}
