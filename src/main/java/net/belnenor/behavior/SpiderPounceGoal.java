package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.phys.Vec3;

/**
 * A pounce — the spider leaps at the target and, if it connects, bites for boosted damage and slows
 * it. With other spiders nearby it pounces as a team: a random staggered start, a stronger bite and a
 * longer cooldown.
 */
public final class SpiderPounceGoal extends Goal {

    private static final int SOLO_COOLDOWN = 100;
    private static final int TEAM_COOLDOWN = 200;
    private static final double RANGE_MIN = 3.0;
    private static final double RANGE_MAX = 7.0;

    private final Spider spider;
    /**
     * No pounce for the first 30 canUse calls.
     */
    private int cooldown = 30;
    private int staggerDelay;
    private boolean team;
    private boolean airborne;

    public SpiderPounceGoal(Spider spider) {
        this.spider = spider;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (--this.cooldown > 0) return false;
        LivingEntity target = this.spider.getTarget();
        if (target == null || !this.spider.onGround() || !this.spider.hasLineOfSight(target)) return false;
        double distSqr = this.spider.distanceToSqr(target);
        if (distSqr < RANGE_MIN * RANGE_MIN || distSqr > RANGE_MAX * RANGE_MAX) {
            // Out of the 3–7 block band: recheck after 10 calls rather than the full cooldown.
            this.cooldown = 10;
            return false;
        }
        // Team role whenever another live spider is within 12 blocks.
        List<Spider> packmates = this.spider.level().getEntitiesOfClass(Spider.class,
            this.spider.getBoundingBox().inflate(12.0), s -> s != this.spider && s.isAlive());
        this.team = !packmates.isEmpty();
        // Team spiders wait 0, 10, 20 or 30 ticks, so a pack does not all leap at once.
        this.staggerDelay = this.team ? this.spider.getRandom().nextInt(4) * 10 : 0;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Runs until the pounce has ended (staggerDelay drops below zero once the leap is taken).
        return this.spider.getTarget() != null && (this.airborne || this.staggerDelay >= 0);
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void start() { this.airborne = false; }

    @Override
    public void stop() {
        // Also applies the cooldown when the goal is cut short, for example when the target is
        // lost mid-pounce.
        this.cooldown = this.team ? TEAM_COOLDOWN : SOLO_COOLDOWN;
        this.airborne = false;
    }

    @Override
    public void tick() {
        LivingEntity target = this.spider.getTarget();
        if (target == null) return;
        this.spider.getLookControl().setLookAt(target, 30.0F, 30.0F);

        if (!this.airborne) {
            // Wait out the stagger, then leap.
            if (this.staggerDelay-- > 0) return;
            Vec3 to = target.position().subtract(this.spider.position());
            double horiz = Math.max(0.001, Math.sqrt(to.x * to.x + to.z * to.z));
            // Leap strength grows with horizontal distance, capped.
            double leap = Math.min(0.55, 0.34 + horiz * 0.05);
            // Example: 3 blocks away gives leap 0.49, horizontal speed 0.784. At 5 blocks and
            // beyond the leap is capped at 0.55, giving 0.88. Vertical speed is always 0.62.
            this.spider.setDeltaMovement(to.x / horiz * leap * 1.6, 0.62, to.z / horiz * leap * 1.6);
            this.airborne = true;
            return;
        }

        // Airborne — bite on contact, then done.
        if (this.spider.distanceToSqr(target) < 2.2 * 2.2 && this.spider.getY() > target.getY() + 0.3) {
            // +30% attack damage alone, +45% in a team.
            float base = (float) this.spider.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // Example: base damage 2 gives 2.6 alone and 2.9 in a team.
            float damage = base * (this.team ? 1.45f : 1.3f);
            // The cast assumes server-side ticking.
            target.hurtServer((ServerLevel) this.spider.level(), this.spider.damageSources().mobAttack(this.spider), damage);
            // Slowness amplifier 1, for 10 ticks alone or 20 in a team.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, this.team ? 20 : 10, 1));
            ((ServerLevel) this.spider.level()).sendParticles(
                ParticleTypes.CRIT, target.getX(), target.getY() + 1.5, target.getZ(), 12, 0.4, 0.3, 0.4, 0.15);
            this.end();
        } else if (this.spider.onGround()) {
            // Landing without contact also ends the pounce with the full cooldown.
            this.end();
        }
    }

    private void end() {
        this.airborne = false;
        // Below zero, so canContinueToUse returns false and the goal stops.
        this.staggerDelay = -1;
        this.cooldown = this.team ? TEAM_COOLDOWN : SOLO_COOLDOWN;
    }
}
