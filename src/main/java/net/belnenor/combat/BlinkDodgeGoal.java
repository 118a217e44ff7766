package net.belnenor.combat;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** If the target player is drawing a ranged weapon at the enderman within 24 blocks,
 * teleport 5 blocks to one side of the player's line of sight. */
public final class BlinkDodgeGoal extends Goal {
    private final EnderMan enderman;
    private int cooldown;

    public BlinkDodgeGoal(EnderMan enderman) {
        this.enderman = enderman;
        // With no flags, this goal runs alongside movement and targeting goals.
        this.setFlags(java.util.EnumSet.noneOf(Flag.class));
    }

    @Override
    public boolean canUse() {
        // The cooldown counts down on canUse calls; start() sets it to 60.
        if (--cooldown > 0) {
            return false;
        }
        return enderman.getTarget() instanceof Player player
                && CombatRing.isDrawingAt(player, enderman)
                && enderman.distanceToSqr(player) < 24 * 24;
    }

    @Override
    public void start() {
        cooldown = 60;
        Vec3 side = enderman.getTarget().getViewVector(1.0F).cross(new Vec3(0, 1, 0)).normalize()
                .scale(enderman.getRandom().nextBoolean() ? 5.0 : -5.0);
        // The jump is purely horizontal, 5 blocks left or right of the player's view; Y is kept.
        enderman.teleportTo(enderman.getX() + side.x, enderman.getY(), enderman.getZ() + side.z);
    }
}
