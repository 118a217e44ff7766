// Stand-in for Minecraft's Mob: goal and target selectors, navigation, a target and melee attacks.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected final LookControl lookControl;
    protected final JumpControl jumpControl;
    private LivingEntity target;
    private boolean persistenceRequired, noAi, aggressive, canPickUpLoot;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}

    /** Called once as the mob is spawned, before the finalize-spawn event: it puts on its usual gear. */
    public void finalizeSpawn(EntitySpawnReason reason) { populateDefaultEquipmentSlots(); }

    protected void populateDefaultEquipmentSlots() {}

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public LivingEntity getTarget() { return target; }

    /** The target-change event may cancel a change. */
    public void setTarget(LivingEntity newTarget) {
        if (newTarget == target) return;
        // Only cancelling is honoured; NeoForge also lets handlers swap in another target, which
        // this stub ignores.
        if (NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, newTarget)).isCanceled()) return;
        this.target = newTarget;
    }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public int getMaxHeadYRot() { return 40; }

    public int getHeadRotSpeed() { return 10; }

    protected SoundEvent getAmbientSound() { return null; }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), 1.0F, 1.0F);
    }

    /** Within reach: the distance between the two boxes' edges is under the mob's reach of 0.8 blocks. */
    public boolean isWithinMeleeAttackRange(LivingEntity other) {
        double reach = getBbWidth() / 2.0 + other.getBbWidth() / 2.0 + 0.8;
        double dx = getX() - other.getX(), dz = getZ() - other.getZ();
        return dx * dx + dz * dz <= reach * reach && Math.abs(getY() - other.getY()) < Math.max(getBbHeight(), other.getBbHeight()) + 0.5;
    }

    /** Hits the target with the mob's attack damage and knockback. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) {
            double knock = getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK) ? getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0;
            if (knock > 0 && target instanceof LivingEntity living) {
                // The push here runs from the mob's position; the game pushes along the mob's
                // facing instead.
                living.knockback(knock * 0.5, getX() - target.getX(), getZ() - target.getZ());
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    /** Each equipment slot drops its stack with its drop chance (default 8.5%); 2 or more always drops. */
    @Override
    protected void dropDeathLoot(ServerLevel level, DamageSource source, List<ItemEntity> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.getOrDefault(slot, 0.085F);
            // Here the drop depends only on the chance; the game requires a recent hit by a player
            // unless the chance is over 1, and looting raises the chance.
            if (!stack.isEmpty() && (chance > 1.0F || getRandom().nextFloat() < chance)) drops.add(itemDrop(stack.copy()));
        }
    }

    @Override
    protected void aiStep() {
        super.aiStep();
        if (noAi || !(level() instanceof ServerLevel)) return;
        if (target != null && (!target.isAlive() || target.level() != level())) setTarget(null);
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        jumpControl.tick();
    }
}
