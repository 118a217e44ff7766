// Stand-in for Minecraft's SingleQuadParticle: a particle shown as one textured, tinted square.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(x, y, z, xd, yd, zd);
        this.sprite = sprite;
    }

    /** Picks the frame of the sprite set that matches the particle's age. */
    public void setSpriteFromAge(SpriteSet sprites) {
        if (isAlive()) sprite = sprites.get(age, lifetime);
    }
}
