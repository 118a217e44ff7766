/*
 * Lets a witch support nearby monsters. Allies are living monsters, other than the witch, within
 * 12 blocks of its bounding box. When the cooldown allows, start heals the ally with the lowest
 * health fraction below 75% by 4 and gives it 3 seconds of Regeneration. If no ally is that hurt,
 * every ally with a target gets 4 seconds of Speed instead. The goal has no tick, so all its work
 * happens in start.
 */
package net.belnenor.behavior;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Witch;

public final class WitchSupportGoal extends Goal {
    private static final int COOLDOWN = 90;
    private final Witch witch;
    private int cooldown = 40;

    public WitchSupportGoal(Witch witch) {
        this.witch = witch;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The first attempt comes after 40 calls and later ones every 90. The cooldown resets even
        // when no ally is found.
        if (--cooldown > 0) {
            return false;
        }
        cooldown = COOLDOWN;
        return !allies().isEmpty();
    }

    @Override
    public void start() {
        List<Monster> allies = allies();
        if (allies.isEmpty()) {
            return;
        }
        ServerLevel level = (ServerLevel) witch.level();
        // Picks the lowest health fraction; for example, an ally at 6 of 20 (0.3) is chosen over
        // one at 10 of 20 (0.5), and an ally at 16 of 20 is not counted as wounded.
        Monster wounded = allies.stream()
                .filter(m -> m.getHealth() < m.getMaxHealth() * 0.75F)
                .min(Comparator.comparingDouble(m -> m.getHealth() / m.getMaxHealth()))
                .orElse(null);
        witch.playSound(SoundEvents.WITCH_DRINK, 1.0F, 0.9F);
        if (wounded != null) {
            wounded.heal(4.0F);
            wounded.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0));
            level.sendParticles(ParticleTypes.HEART, wounded.getX(), wounded.getY() + 1.2, wounded.getZ(), 4, 0.3, 0.3, 0.3, 0.0);
        } else {
            for (Monster ally : allies) {
                if (ally.getTarget() != null) {
                    ally.addEffect(new MobEffectInstance(MobEffects.SPEED, 80, 0));
                }
            }
        }
    }

    private List<Monster> allies() {
        return witch.level().getEntitiesOfClass(Monster.class, witch.getBoundingBox().inflate(12.0), m -> m != witch && m.isAlive());
    }
}
