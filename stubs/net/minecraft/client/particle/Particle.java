// Stand-in for Minecraft's Particle: a client-side point with motion, gravity, friction and a lifetime.
package net.minecraft.client.particle;

public abstract class Particle {
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int age;
    /**
     * Fixed at 20 here; Minecraft picks a random lifetime for each particle.
     */
    protected int lifetime = 20;
    /** Blocks per tick squared pulled down, in units of 0.04. */
    protected float gravity;
    protected float friction = 0.98F;
    private boolean removed;

    protected Particle(double x, double y, double z, double xd, double yd, double zd) {
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** Ages the particle, removes it at the end of its life, otherwise moves it one tick. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        // Moves without block collision here, unlike Minecraft.
        x += xd;
        y += yd;
        z += zd;
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
