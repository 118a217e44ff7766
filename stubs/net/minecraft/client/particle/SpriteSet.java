// Stand-in for Minecraft's SpriteSet: the animation frames of one particle type.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    /** The frame shown at this age of a particle that lives lifetime ticks. */
    TextureAtlasSprite get(int age, int lifetime);
}
