// Stand-in for Minecraft's NearestAttackableTargetGoal: targets the nearest entity of a class within follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> targetType;
    private final int interval;
    private final boolean mustSee;
    private final TargetingConditions.Selector selector;
    private T found;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * mustReach is ignored; Minecraft then also requires a path to the target.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach,
            TargetingConditions.Selector selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.interval = interval;
        this.mustSee = mustSee;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (interval > 0 && mob.getRandom().nextInt(interval) != 0) return false;
        if (!(mob.level() instanceof ServerLevel level)) return false;
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        found = level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range), this::suitable).stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return found != null;
    }

    private boolean suitable(T candidate) {
        if (candidate == mob || !candidate.isAlive() || !candidate.canBeSeenAsEnemy()) return false;
        if (candidate instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (mustSee && !mob.hasLineOfSight(candidate)) return false;
        return selector == null || selector.test(candidate, (ServerLevel) mob.level());
    }

    /**
     * The goal ends right after setting the target; Minecraft's keeps running while the target
     * stays valid.
     */
    @Override
    public boolean canContinueToUse() { return false; }

    @Override
    public void start() { mob.setTarget(found); }
}
