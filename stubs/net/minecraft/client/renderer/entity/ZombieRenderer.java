// Stand-in for Minecraft's ZombieRenderer: the zombie's renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.world.entity.monster.zombie.Zombie;

public class ZombieRenderer extends LivingEntityRenderer<Zombie, ZombieRenderState> {
    public ZombieRenderer(EntityRendererProvider.Context context) {
        // Passes no model layers, unlike Minecraft's zombie renderer.
        super(context);
    }
}
