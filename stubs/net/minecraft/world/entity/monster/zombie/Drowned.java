// Stand-in for Minecraft's Drowned: a zombie of the water that swims after a target in water; one in ten carries a trident and throws it.
package net.minecraft.world.entity.monster.zombie;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Drowned extends Zombie implements RangedAttackMob {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new TridentAttackGoal());
        super.registerGoals();
    }

    @Override
    protected void populateDefaultEquipmentSlots() {
        // A flat tenth get a trident here and none a fishing rod; in Minecraft a tenth get an
        // item, ten in sixteen of them a trident and the rest a fishing rod.
        if (getRandom().nextFloat() < 0.1F) setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TRIDENT));
    }

    /** In water with its target in water too, it swims straight toward the target instead of sinking. */
    @Override
    protected void aiStep() {
        super.aiStep();
        LivingEntity target = getTarget();
        boolean swimming = isInWater() && target != null && target.isInWater();
        setNoGravity(swimming);
        if (swimming) setDeltaMovement(new Vec3(target.getX() - getX(), target.getY() - getY(), target.getZ() - getZ()).normalize().scale(0.1));
    }

    /** Throws a copy of the held trident at the target. */
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        if (!(level() instanceof ServerLevel level)) return;
        ThrownTrident trident = new ThrownTrident(level, this, getMainHandItem().copy());
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getY(0.333) - trident.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2;
        // Inaccuracy is fixed at 4; Minecraft's drowned uses 14 minus four times the difficulty
        // id.
        trident.shoot(dx, dy, dz, 1.6F, 4.0F);
        level.addFreshEntity(trident);
    }

    /** With a trident in hand: throws at a seen target within 15 blocks every 40 ticks, else walks closer. */
    private final class TridentAttackGoal extends Goal {
        private int cooldown;

        TridentAttackGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() { return getMainHandItem().is(Items.TRIDENT) && getTarget() != null && getTarget().isAlive(); }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            boolean inRange = distanceToSqr(target) <= 15 * 15 && hasLineOfSight(target);
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (inRange) getNavigation().stop();
            else getNavigation().moveTo(target, 1.0);
            if (--cooldown <= 0 && inRange) {
                performRangedAttack(target, 1.0F);
                cooldown = 40;
            }
        }
    }
}
