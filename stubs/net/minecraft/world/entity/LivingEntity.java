// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, damage and death with their events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    private float absorption;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public int hurtTime;
    public int deathTime;
    public float yBodyRot;
    private float yHeadRot;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private InteractionHand usedHand;
    private boolean jumping;
    private BlockPos sleepingPos;
    public boolean swinging;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE).add(Attributes.STEP_HEIGHT);
    }

    // ---- attributes ----

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    @Override
    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    public int getArmorValue() { return (int) Math.floor(attributes.hasAttribute(Attributes.ARMOR) ? getAttributeValue(Attributes.ARMOR) : 0); }

    // ---- health ----

    public float getHealth() { return health; }

    public void setHealth(float value) { this.health = Math.max(0, Math.min(value, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public float getAbsorptionAmount() { return absorption; }

    public boolean isDeadOrDying() { return health <= 0; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(LivingEntity mob) { this.lastHurtByMob = mob; }

    public void setLastHurtMob(Entity entity) { if (entity instanceof LivingEntity living) lastHurtMob = living; }

    // ---- rotation ----

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /** A new effect replaces an old one of the same kind unless the old one is stronger. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance old = effects.get(instance.getEffect());
        // A same-strength effect simply replaces the old one here; the game merges the two through
        // the old instance, keeping the longer duration.
        if (old != null && old.getAmplifier() > instance.getAmplifier()) return false;
        effects.put(instance.getEffect(), instance);
        applyEffectModifiers();
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        boolean removed = effects.remove(effect) != null;
        applyEffectModifiers();
        return removed;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    private static final Identifier EFFECT_SPEED = Identifier.withDefaultNamespace("effect.speed");
    private static final Identifier EFFECT_STRENGTH = Identifier.withDefaultNamespace("effect.strength");

    /** Speed and slowness change movement speed, strength and weakness attack damage. */
    private void applyEffectModifiers() {
        double speed = level(MobEffects.SPEED) * 0.2 - level(MobEffects.SLOWNESS) * 0.15;
        double strength = level(MobEffects.STRENGTH) * 3.0 - level(MobEffects.WEAKNESS) * 4.0;
        setEffectModifier(Attributes.MOVEMENT_SPEED, EFFECT_SPEED, speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        setEffectModifier(Attributes.ATTACK_DAMAGE, EFFECT_STRENGTH, strength, AttributeModifier.Operation.ADD_VALUE);
    }

    private int level(Holder<MobEffect> effect) {
        MobEffectInstance instance = effects.get(effect);
        return instance == null ? 0 : instance.getAmplifier() + 1;
    }

    private void setEffectModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(id);
        if (amount != 0) instance.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    private void tickEffects() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        boolean changed = false;
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext();) {
            MobEffectInstance e = it.next();
            int interval = Math.max(1, 25 >> e.getAmplifier());
            // Poison here lowers health directly, bypassing hurtServer, armour and the damage
            // events; in the game it deals magic damage through hurtServer.
            if (e.is(MobEffects.POISON) && tickCount % interval == 0 && health > 1) setHealth(health - 1);
            if (e.is(MobEffects.REGENERATION) && tickCount % Math.max(1, 50 >> e.getAmplifier()) == 0) heal(1);
            if (!e.tick()) {
                it.remove();
                changed = true;
            }
        }
        if (changed) applyEffectModifiers();
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    /** Swaps the stack in a slot; the old stack's attribute modifiers come off and the new one's go on. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        old.forEachModifier(slot, (attribute, modifier) -> {
            AttributeInstance instance = getAttribute(attribute);
            if (instance != null) instance.removeModifier(modifier.id());
        });
        storeSlot(slot, stack);
        stack.forEachModifier(slot, (attribute, modifier) -> {
            AttributeInstance instance = getAttribute(attribute);
            if (instance != null) instance.addOrUpdateTransientModifier(modifier);
        });
    }

    protected void storeSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void startUsingItem(InteractionHand hand) { this.usedHand = hand; }

    public void stopUsingItem() { this.usedHand = null; }

    public boolean isUsingItem() { return usedHand != null && !getItemInHand(usedHand).isEmpty(); }

    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    public ItemStack getUseItem() { return isUsingItem() ? getItemInHand(usedHand) : ItemStack.EMPTY; }

    /** Raising a shield counts as blocking. */
    public boolean isBlocking() { return isUsingItem() && getUseItem().is(Items.SHIELD); }

    public void swing(InteractionHand hand) { this.swinging = true; }

    public boolean isFallFlying() { return false; }

    public boolean isSleeping() { return sleepingPos != null; }

    /** Lies down on the bed at the position. */
    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
        setPos(pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5);
    }

    public void stopSleeping() { sleepingPos = null; }

    public void jumpFromGround() {
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x, 0.42, m.z);
        setOnGround(false);
    }

    /** A straight line from eye to eye passes no block that stops motion. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (from.distanceToSqr(to) > 128 * 128) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    /** A knockback from a hit; the source and damage do not change it here. */
    public void knockback(double strength, double dx, double dz, DamageSource source, float damage) { knockback(strength, dx, dz); }

    /**
     * No LivingKnockBackEvent is posted here; NeoForge fires one before knockback, and its
     * handlers may change or cancel it.
     */
    public void knockback(double strength, double dx, double dz) {
        strength *= 1.0 - (attributes.hasAttribute(Attributes.KNOCKBACK_RESISTANCE) ? getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0);
        if (strength <= 0) return;
        Vec3 dir = new Vec3(dx, 0, dz).normalize().scale(strength);
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x / 2 - dir.x, onGround() ? Math.min(0.4, m.y / 2 + strength) : m.y, m.z / 2 - dir.z);
        hurtMarked = true;
    }

    // ---- damage and death ----

    /**
     * Deals damage: the incoming event may cancel it, a raised shield facing the hit blocks it,
     * armour and resistance reduce it, the pre-damage event may change it, absorption takes its
     * share, then health; the post-damage event follows and death when health is gone.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // There is no invulnerable time after a hit, so every call can land; the game ignores or
        // reduces hits that come during the ten ticks after one.
        if (isInvulnerable() || isRemoved() || isDeadOrDying()) return false;
        if (this instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        if (isSleeping()) stopSleeping();
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source)).isCanceled()) return false;
        if (isBlocking() && source.getDirectEntity() != null && facing(source.getDirectEntity().position())) {
            // The event's outcome is ignored and the shield always blocks; in NeoForge the
            // handlers can decide, and the game also wears the shield down.
            NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(this));
            return false;
        }
        // Armour cuts every damage type and toughness is ignored; the game skips armour for damage
        // tagged as bypassing it, and large hits weaken armour unless toughness offsets them.
        float armor = Math.min(20, getArmorValue());
        float damage = amount * (1 - armor / 25.0F);
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null) damage *= Math.max(0, 1 - 0.2F * (resistance.getAmplifier() + 1));
        damage = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount, damage)).getNewDamage();
        if (damage <= 0) return false;
        float absorbed = Math.min(absorption, damage);
        absorption -= absorbed;
        setHealth(health - (damage - absorbed));
        hurtTime = 10;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
            knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ());
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, damage));
        if (isDeadOrDying()) die(source);
        return true;
    }

    private boolean facing(Vec3 point) {
        Vec3 to = point.subtract(position()).normalize();
        Vec3 look = getViewVector(1.0F);
        return new Vec3(look.x, 0, look.z).normalize().dot(new Vec3(to.x, 0, to.z).normalize()) > 0;
    }

    @Override
    protected void checkFallDamage() {
        double fell = fallDistance;
        fallDistance = 0;
        if (fell > 3 && level() instanceof ServerLevel serverLevel) hurtServer(serverLevel, damageSources().fall(), (float) Math.ceil(fell - 3));
    }

    /**
     * Death: the death event may cancel it; otherwise kill stats are counted, the drops event
     * decides what falls, and the experience event decides the experience dropped.
     */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        dead = true;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            dead = false;
            return;
        }
        if (!(level() instanceof ServerLevel level)) return;
        Entity killer = source.getEntity();
        if (killer instanceof ServerPlayer player) {
            player.getStats().increment(Stats.ENTITY_KILLED, getType(), 1);
            if (!(this instanceof Player)) player.getStats().increment(Stats.CUSTOM.get(Stats.MOB_KILLS), 1);
        }
        if (this instanceof ServerPlayer self) self.getStats().increment(Stats.CUSTOM.get(Stats.DEATHS), 1);
        List<ItemEntity> drops = new ArrayList<>();
        dropDeathLoot(level, source, drops);
        for (ItemEntity drop : NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).getDrops()) level.addFreshEntity(drop);
        Player attackingPlayer = killer instanceof Player p ? p : null;
        // The experience is only noted; the game spawns experience orbs worth the amount.
        int xp = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, attackingPlayer, getBaseExperienceReward(level))).getDroppedExperience();
        if (xp > 0) level.note(getName().getString() + " dropped " + xp + " experience");
        level.note(getName().getString() + " died (" + source.getMsgId() + (killer != null ? ", by " + killer.getName().getString() : "") + ")");
    }

    /** Equipment that a mob may drop, and the kind's own loot; empty by default. */
    protected void dropDeathLoot(ServerLevel level, DamageSource source, List<ItemEntity> drops) {}

    protected int getBaseExperienceReward(ServerLevel level) { return 0; }

    protected ItemEntity itemDrop(ItemStack stack) {
        return new ItemEntity(level(), getX(), getY(), getZ(), stack);
    }

    /** Back to full health after a death. */
    protected void revive() {
        dead = false;
        deathTime = 0;
        setHealth(getMaxHealth());
    }

    /** After dying the body stays 20 ticks, then it is removed. */
    protected void tickDeath() {
        if (++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        swinging = false;
        tickEffects();
        if (isDeadOrDying()) {
            tickDeath();
            return;
        }
        aiStep();
    }

    /** The living entity's own behaviour each tick; mobs run their goals here. */
    protected void aiStep() {
        if (jumping && onGround()) jumpFromGround();
    }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive(); }
}
