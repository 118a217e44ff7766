package net.belnenor.behavior;

import java.util.EnumSet;

import net.belnenor.squad.SquadManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** While a bait squad is armed, baited mobs hold off attacking and spring the ambush when the player comes close or hits them. */
public final class BaitGoal extends Goal {
    private final PathfinderMob mob;

    /** Springing sets this; the goal keeps ticking while fleeing so the retreat isn't cut off. */
    private boolean fleeing;

    public BaitGoal(PathfinderMob mob) {
        this.mob = mob;
        // claims movement and targeting so baited mobs neither wander nor attack
        setFlags(EnumSet.of(Flag.MOVE, Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!SquadManager.isBaitArmed(mob)) return false;
        Player player = SquadManager.baitSubject(mob);
        // Still returns true, so MOVE and TARGET stay claimed and the mob stays passive.
        if (player == null) return true; // armed but no subject: stay passive
        LivingEntity hurtBy = mob.getLastHurtByMob();
        boolean ownedHit = hurtBy == player
                || (hurtBy instanceof OwnableEntity o && o.getRootOwner() == player);
        // Springs within 5.5 blocks, or when hit by the subject or by anything whose root owner is
        // the subject.
        boolean triggered = mob.distanceToSqr(player) < 5.5 * 5.5 || ownedHit;
        // Flees only if springAmbush reports success. Otherwise the mob just stays passive.
        if (triggered && SquadManager.springAmbush(mob, player)) {
            fleeing = true;
        }
        // True even after springing, so the goal starts and its tick can drive the retreat.
        return true; // baited mobs never fight while armed
    }

    @Override
    public boolean canContinueToUse() {
        // fleeing keeps the goal running after the bait is no longer armed, until tick ends the
        // retreat.
        return SquadManager.isBaitArmed(mob) || fleeing;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Cleared every tick, not once, so a target set by anything else is dropped immediately.
        mob.setTarget(null); // baited mobs never fight
        if (!fleeing) {
            canUse(); // re-checks the trigger while running; sets fleeing when the ambush springs
            return;
        }
        Player player = SquadManager.baitSubject(mob);
        // Fleeing ends beyond 24 blocks or once the subject is gone. If the bait is no longer
        // armed, the goal then stops too.
        if (player == null || mob.distanceToSqr(player) > 24 * 24) {
            fleeing = false; // no subject or far enough away: stop fleeing
            return;
        }
        if (mob.horizontalCollision && mob.onGround()) { // jump over obstacles while fleeing
            mob.getJumpControl().jump();
        }
        // A new path is set only after the previous one finishes, so the centroid isn't recomputed
        // every tick. No centroid means no new path.
        if (mob.getNavigation().isDone()) {
            Vec3 rally = SquadManager.squadCentroid(mob);
            if (rally != null) {
                mob.getNavigation().moveTo(rally.x, rally.y, rally.z, 1.25);
            }
        }
    }
}
