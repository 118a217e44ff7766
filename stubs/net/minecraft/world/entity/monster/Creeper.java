// Stand-in for Minecraft's Creeper: walks up to its target, swells for 30 ticks and explodes.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private int swell;
    private boolean ignited;
    private boolean powered;
    private int explosionRadius = 3;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(2, new HurtByTargetGoal(this));
    }

    /** A creeper explodes instead of hitting. */
    @Override
    public boolean doHurtTarget(ServerLevel level, net.minecraft.world.entity.Entity target) {
        ignite();
        return false;
    }

    public void ignite() {
        if (!ignited) playSound(SoundEvents.CREEPER_PRIMED, 1.0F, 0.5F);
        ignited = true;
    }

    public boolean isIgnited() { return ignited; }

    public void thunderHit(ServerLevel level, LightningBolt bolt) { powered = true; }

    @Override
    public void tick() {
        super.tick();
        if (!isAlive() || !(level() instanceof ServerLevel level)) return;
        LivingEntity target = getTarget();
        // Here swelling backs off as soon as the target is 3 blocks away or more; Minecraft's
        // creeper keeps swelling until the target is beyond 7 blocks or out of sight.
        boolean close = target != null && distanceToSqr(target) < 9.0;
        if (ignited || close) swell++;
        else if (swell > 0) swell--;
        if (swell >= MAX_SWELL) {
            float radius = explosionRadius * (powered ? 2.0F : 1.0F);
            level.explode(this, getX(), getY(), getZ(), radius, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
