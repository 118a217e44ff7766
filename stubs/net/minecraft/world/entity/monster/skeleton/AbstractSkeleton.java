// Stand-in for Minecraft's AbstractSkeleton: shoots with a bow in hand, fights in melee without one.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerLevel;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    private final Goal bowGoal = new BowAttackGoal();
    private final Goal meleeGoal = new MeleeAttackGoal(this, 1.2, false);

    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void populateDefaultEquipmentSlots() { setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.BOW)); }

    /** Puts in the bow goal when a bow is in hand, the melee goal otherwise. */
    public void reassessWeaponGoal() {
        goalSelector.removeGoal(bowGoal);
        goalSelector.removeGoal(meleeGoal);
        if (getItemInHand(ProjectileUtil.getWeaponHoldingHand(this, Items.BOW)).is(Items.BOW)) goalSelector.addGoal(4, bowGoal);
        else goalSelector.addGoal(4, meleeGoal);
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        super.setItemSlot(slot, stack);
        if (goalSelector != null) reassessWeaponGoal();
    }

    /** Arrows come with every bow. */
    public ItemStack getProjectile(ItemStack weapon) { return new ItemStack(Items.ARROW); }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        ItemStack bow = getItemInHand(ProjectileUtil.getWeaponHoldingHand(this, Items.BOW));
        ItemStack arrows = getProjectile(bow);
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, arrows, power, bow);
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getY(0.333) - arrow.getY() + Math.sqrt(dx * dx + dz * dz) * 0.2;
        // Inaccuracy is fixed at 6 here; Minecraft's skeleton uses 14 minus four times the
        // difficulty id, which gives 6 only on Normal.
        if (level() instanceof ServerLevel level) Projectile.spawnProjectileUsingShoot(arrow, level, arrows, dx, dy, dz, 1.6F, 6.0F);
        playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F);
    }

    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.SKELETON_AMBIENT; }

    /** Shoots at the target every 40 ticks while it is within 15 blocks and seen. */
    private final class BowAttackGoal extends Goal {
        private int cooldown;

        BowAttackGoal() { setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() { return getTarget() != null && getTarget().isAlive(); }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            boolean seen = hasLineOfSight(target);
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (distanceToSqr(target) > 15 * 15 || !seen) getNavigation().moveTo(target, 1.0);
            else getNavigation().stop();
            // The arrow flies at once, every 40 ticks and at full power; Minecraft's skeleton
            // first draws its bow for about a second, and on Hard the interval is 20 ticks.
            if (--cooldown <= 0 && seen && distanceToSqr(target) <= 15 * 15) {
                performRangedAttack(target, 1.0F);
                cooldown = 40;
            }
        }
    }
}
