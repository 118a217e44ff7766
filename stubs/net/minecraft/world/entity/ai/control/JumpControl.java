// Stand-in for Minecraft's JumpControl: asks the mob to jump on its next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    protected final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() { jump = true; }

    /** Called from the mob's tick. */
    public void tick() {
        // Jumps here at once; Minecraft only sets the mob's jumping flag.
        if (jump && mob.onGround()) mob.jumpFromGround();
        jump = false;
    }
}
