/*
 * Client-side behaviours for the escalation particles. Each class is built by its nested Provider,
 * which receives the SpriteSet of the particle type it is registered for and passes it to the
 * constructor. The base particle tick moves and ages the particle, and each subclass then reshapes
 * size, opacity and sprite from age divided by lifetime. Shockwave reads its radius from the x
 * speed argument and never moves. Ember, Debris and DreadMist keep the speed they spawn with and
 * differ in gravity, friction and fade curve.
 */
package net.belnenor.client;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Client particles for the effects util/Fx sends. Each particle animates through the sprite set of
 * the type it was registered for, so the shockwave and ember variants differ only in their sprites.
 */
public final class EscalationParticleFx {

    private EscalationParticleFx() {}

    /**
     * A ground ring that stays in place, grows to the radius Fx sends as the x offset and fades as
     * it spreads.
     */
    public static final class Shockwave extends SingleQuadParticle {
        /**
         * Twelve ticks, so the ring reaches full size and zero opacity in a little over half a
         * second.
         */
        private static final int LIFETIME = 12;
        private final SpriteSet sprites;
        private final float radius;

        Shockwave(double x, double y, double z, double radius, SpriteSet sprites) {
            // Zero speed keeps the ring where it spawned. The first sprite frame shows until tick
            // picks one by age.
            super(x, y, z, 0.0, 0.0, 0.0, sprites.get(0, LIFETIME));
            this.sprites = sprites;
            // A radius below half a block still shows a small ring.
            this.radius = (float) Math.max(0.5, Math.abs(radius));
            this.lifetime = LIFETIME;
            this.gravity = 0F;
            // The ring starts with no size, so it is invisible until the first tick grows it.
            this.quadSize = 0F;
        }

        @Override
        public void tick() {
            super.tick();
            // The base tick ages the particle and removes it once its lifetime is spent, so a dead
            // particle is left untouched here and in the other tick methods.
            if (!isAlive()) return;
            float progress = (float) age / lifetime;
            // Size grows linearly while opacity falls. With radius 4, at age 6 of 12 the progress
            // is 0.5, which gives a 2-block quad at half opacity.
            quadSize = radius * progress;
            alpha = 1F - progress;
            setSpriteFromAge(sprites);
        }

        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(SimpleParticleType type, double x, double y, double z,
                                           double xd, double yd, double zd) {
                // The x speed slot carries the radius; the y and z values are dropped.
                return new Shockwave(x, y, z, xd, sprites);
            }
        }
    }

    /** A spark that keeps the small push Fx gives it, drifts upward, shrinks and fades out. */
    public static final class Ember extends SingleQuadParticle {
        private static final int LIFETIME = 30;
        private final SpriteSet sprites;

        Ember(double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            // The ember starts rising a little even when sent without upward motion.
            super(x, y, z, xd, yd + 0.02, zd, sprites.get(0, LIFETIME));
            this.sprites = sprites;
            this.lifetime = LIFETIME;
            this.gravity = 0F;
            // The base particle multiplies the speed by 0.96 each tick, so the initial push dies
            // away while the steady lift added in tick keeps it rising.
            this.friction = 0.96F;
            this.quadSize = 0.12F;
        }

        @Override
        public void tick() {
            super.tick();
            if (!isAlive()) return;
            // Heat keeps lifting it: 0.002 blocks per tick faster each tick before friction.
            yd += 0.002;
            float progress = (float) age / lifetime;
            // The ember shrinks linearly from 0.12 to nothing. At age 15 of 30 it is 0.06 across
            // and still fully opaque; at age 24 the progress of 0.8 gives opacity 2 × 0.2 = 0.4.
            quadSize = 0.12F * (1F - progress);
            // Full brightness for the first half, then a linear fade.
            alpha = progress < 0.5F ? 1F : 2F * (1F - progress);
            setSpriteFromAge(sprites);
        }

        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(SimpleParticleType type, double x, double y, double z,
                                           double xd, double yd, double zd) {
                return new Ember(x, y, z, xd, yd, zd, sprites);
            }
        }
    }

    /** A chunk thrown out with the speed Fx gives it, then pulled down by full gravity. */
    public static final class Debris extends SingleQuadParticle {
        private static final int LIFETIME = 40;
        /**
         * The chunk fades over its last ticks. At age 35 of 40 opacity is (40 − 35) / 10 = 0.5,
         * and at any age up to 30 the cap at 1 keeps it solid.
         */
        private static final int FADE_TICKS = 10;
        private final SpriteSet sprites;

        Debris(double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            super(x, y, z, xd, yd, zd, sprites.get(0, LIFETIME));
            this.sprites = sprites;
            this.lifetime = LIFETIME;
            // Full gravity makes the chunk arc down after its outward throw instead of floating
            // like the ember and the mist.
            this.gravity = 1F;
            this.quadSize = 0.1F;
        }

        @Override
        public void tick() {
            super.tick();
            if (!isAlive()) return;
            // Only the last 10 ticks fade, so the chunk stays solid while it falls.
            alpha = Math.min(1F, (float) (lifetime - age) / FADE_TICKS);
            setSpriteFromAge(sprites);
        }

        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(SimpleParticleType type, double x, double y, double z,
                                           double xd, double yd, double zd) {
                return new Debris(x, y, z, xd, yd, zd, sprites);
            }
        }
    }

    /**
     * A slow, weightless cloud that drifts with the faint motion Fx gives it, swells, and fades in
     * and out again.
     */
    public static final class DreadMist extends SingleQuadParticle {
        private static final int LIFETIME = 60;
        /**
         * This is the peak of the sine curve. At age 30 of 60 the progress of 0.5 gives 0.6 ×
         * sin(π/2) = 0.6, and at age 10 sin(π/6) halves it to 0.3.
         */
        private static final float MAX_ALPHA = 0.6F;
        private final SpriteSet sprites;

        DreadMist(double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
            super(x, y, z, xd, yd, zd, sprites.get(0, LIFETIME));
            this.sprites = sprites;
            this.lifetime = LIFETIME;
            this.gravity = 0F;
            // Friction this close to 1 lets the faint starting drift last for most of the
            // minute-long life.
            this.friction = 0.99F;
            this.quadSize = 0.3F;
            // Starting at zero opacity means the mist fades in rather than popping into view.
            this.alpha = 0F;
        }

        @Override
        public void tick() {
            super.tick();
            if (!isAlive()) return;
            float progress = (float) age / lifetime;
            // Grows from 0.3 to 0.6 over its life.
            quadSize = 0.3F + 0.3F * progress;
            // Rises to its peak opacity halfway through, then thins out again.
            alpha = MAX_ALPHA * (float) Math.sin(Math.PI * progress);
            setSpriteFromAge(sprites);
        }

        public static final class Provider implements ParticleProvider<SimpleParticleType> {
            private final SpriteSet sprites;

            public Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(SimpleParticleType type, double x, double y, double z,
                                           double xd, double yd, double zd) {
                return new DreadMist(x, y, z, xd, yd, zd, sprites);
            }
        }
    }
}
