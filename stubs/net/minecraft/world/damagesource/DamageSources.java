// Stand-in for Minecraft's DamageSources: makes the damage sources the mod and host deal.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Each call builds a fresh source from a bare key; Minecraft's DamageSources uses registry holders
 * and reuses one instance for fixed kinds like generic and fall.
 */
public class DamageSources {
    public DamageSource source(ResourceKey<DamageType> type) { return new DamageSource(type, null, null); }

    public DamageSource source(ResourceKey<DamageType> type, Entity direct, Entity causing) { return new DamageSource(type, direct, causing); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }

    public DamageSource magic() { return source(DamageTypes.MAGIC); }

    public DamageSource fall() { return source(DamageTypes.FALL); }

    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob, mob); }

    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }

    public DamageSource thorns(Entity source) { return source(DamageTypes.THORNS, source, source); }

    public DamageSource explosion(Entity direct, Entity causing) { return source(DamageTypes.EXPLOSION, direct, causing); }

    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
}
