/*
 * Runs a stage-scaling boss monster whose server-side tick drives almost all of its behaviour.
 * Each tick it reads the fight stage from TitanState, publishes it through the synced STAGE value
 * and rescales attack, speed and size with transient attribute modifiers. The same tick refreshes
 * the boss bar, picks a target, climbs walls and chases distant targets. It also runs the
 * leap-and-slam cycle kept in skyfall and skyfallCooldown. On death, tickDeath plays a
 * counter-driven collapse and removes the entity itself. GeckoLib controllers loop the movement
 * and head animations, while one-shot actions play only when triggered by name, from this class or
 * through playTitanAnim.
 */
package net.belnenor.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import net.belnenor.behavior.TitanAnimated;
import net.belnenor.behavior.TitanState;
import net.belnenor.util.Fx;
import net.belnenor.util.FxWaves;
import net.belnenor.util.PlayerMotion;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * THE COLOSSUS — a slow, tower-sized brawler boss. Its stage rises as the
 * fight goes on, scaling attack, speed and size, and from stage 3 it leaps
 * onto its target for a ground slam.
 */
public class ColossusEntity extends Monster implements GeoEntity, TitanAnimated {

    /**
     * Looped by the base controller when the entity is not moving.
     */
    private static final RawAnimation IDLE =
        RawAnimation.begin().thenLoop("animation.colossus.idle");
    /**
     * Looped by the base controller while moving without sprinting.
     */
    private static final RawAnimation WALK =
        RawAnimation.begin().thenLoop("animation.colossus.walk");
    /**
     * Looped while moving and sprinting; the tick turns sprinting on only during the long-range
     * chase.
     */
    private static final RawAnimation SPRINT =
        RawAnimation.begin().thenLoop("animation.colossus.sprint");
    /**
     * Looped on the separate head controller, so it layers over whatever the base controller is
     * playing.
     */
    private static final RawAnimation HEAD_LOOK =
        RawAnimation.begin().thenLoop("animation.colossus.head_look");

    /**
     * Synced copy of the current stage, starting at 1. tick compares it with TitanState.stage to
     * detect a stage change, and the ambient particle switch reads it.
     */
    private static final EntityDataAccessor<Integer> STAGE =
        SynchedEntityData.defineId(ColossusEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The bar is shown to each player from the moment this entity starts being tracked for them.
     * Its colour, name and progress are rewritten every server tick.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(UUID.randomUUID(),
        Component.literal("§7The Colossus — Stoneclad"), BossEvent.BossBarColor.WHITE,
        BossEvent.BossBarOverlay.NOTCHED_10);

    /**
     * Starts at -1 so that the first tickDeath call raises it to 0, which fires the one-time
     * collapse animation, growl and embers.
     */
    private int collapseTicks = -1;
    /** 0: grounded; 1: rising from a leap; 2: falling toward the slam */
    private int skyfall;
    /**
     * Counts down by one every living server tick and is reset to 400 (20 seconds at 20 ticks per
     * second) when a leap starts. A leap is only allowed once it has reached zero or below.
     */
    private int skyfallCooldown;
    /**
     * Identifier of the speed bonus that is added during the long-range chase. Using a fixed id
     * lets the code test for it, and remove it, by id alone.
     */
    private static final Identifier SPRINT_ID =
        Identifier.fromNamespaceAndPath("escalation", "heavy_sprint");

    public ColossusEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        addTag("escalation.colossus");
        addTag("escalation.plated");
        // Required persistence keeps the boss from despawning when players move away.
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STAGE, 1);
    }

    public int getStage() {
        return this.entityData.get(STAGE);
    }

    private void applyStageStats(int stage) {
        // per-stage multipliers on attack, speed and scale
        record Tune(double attack, double speed, double scale) {}
        // Stage 4 and any other unlisted value take the strongest tuning. Stage 2 adds nothing, so
        // its modifiers are simply removed.
        Tune t = switch (stage) {
            // For example, the base attack of 22 becomes 22 × (1 − 0.30) = 15.4 at stage 1, and 22
            // × 1.5 = 33 at stage 4.
            case 1 -> new Tune(-0.30, -0.12, -0.12);
            case 2 -> new Tune(0.0, 0.0, 0.0);
            case 3 -> new Tune(0.22, 0.10, 0.10);
            default -> new Tune(0.50, 0.22, 0.24);
        };
        applyStageModifier(Attributes.ATTACK_DAMAGE, "stage_attack", t.attack());
        applyStageModifier(Attributes.MOVEMENT_SPEED, "stage_speed", t.speed());
        applyStageModifier(Attributes.SCALE, "stage_scale", t.scale());
    }

    /**
     * Replaces one named stage modifier on an attribute. Removing by id first means repeated calls
     * never stack bonuses, and a zero amount leaves the attribute at its plain value.
     */
    private void applyStageModifier(Holder<Attribute> attr, String name, double amount) {
        AttributeInstance instance = this.getAttribute(attr);
        if (instance == null) return;
        Identifier id = Identifier.fromNamespaceAndPath("escalation", name);
        instance.removeModifier(id);
        if (amount != 0.0) {
            // ADD_MULTIPLIED_BASE adds amount × base on top of the base. At stage 4, speed is 0.30
            // + 0.30 × 0.22 = 0.366. The chase bonus adds another 0.30 × 0.85 on top of that.
            instance.addTransientModifier(new AttributeModifier(id, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Fired only when the stage rises past 1, right after the new stats are applied.
     */
    private void onStageUp(ServerLevel sl, int stage) {
        this.triggerAnim("actions", "roar");
        // The growl gets deeper with each stage: pitch 0.34 at stage 2 and 0.18 at stage 4.
        sl.playSound(null, this.getX(), this.getY(), this.getZ(),
            SoundEvents.ENDER_DRAGON_GROWL, this.getSoundSource(), 4.0F, 0.5F - (stage * 0.08F));
        sl.playSound(null, this.getX(), this.getY(), this.getZ(),
            SoundEvents.WARDEN_ROAR, this.getSoundSource(), 3.0F, 0.4F);
        // The ring's size grows with the stage: 16 at stage 2 and 22 at stage 4. From stage 4 on
        // it uses the DREAD style instead of BLOOD.
        FxWaves.ring(sl, this.getX(), this.getY(), this.getZ(),
            10 + stage * 3, 0.0,
            stage >= 4 ? FxWaves.Style.DREAD : FxWaves.Style.BLOOD);
        // The ember count is 15 per stage, so 60 at stage 4.
        Fx.soulEmbers(sl, this.getX(), this.getY() + this.getBbHeight() * 0.6,
            this.getZ(), 15 * stage, 2.5);
    }

    @Override
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below is server-only. Clients only receive the synced stage, the boss bar and
        // the animations.
        if (this.level().isClientSide()) return;

        // A health of 210 out of 420 shows a half-full bar.
        bossBar.setProgress(this.getHealth() / this.getMaxHealth());
        // A dying colossus changes no stage and acts no more, so the collapse from tickDeath plays.
        if (this.isDeadOrDying()) return;
        int stage = TitanState.stage(this);
        // A changed stage is written to the synced data and the modifiers are re-applied before
        // the stage-up effects play.
        if (stage != getStage()) {
            this.entityData.set(STAGE, stage);
            applyStageStats(stage);
            if (stage > 1 && this.level() instanceof ServerLevel slUp) {
                onStageUp(slUp, stage);
            }
        } else if (this.tickCount == 1) {
            applyStageStats(stage);
        }
        // Renames and recolours the bar every tick from the current stage. Any stage above 3, or
        // outside 1–3, shows the purple CATACLYSM bar.
        switch (stage) {
            case 1 -> { bossBar.setColor(BossEvent.BossBarColor.WHITE); bossBar.setName(Component.literal("§7The Colossus — Stoneclad")); }
            case 2 -> { bossBar.setColor(BossEvent.BossBarColor.YELLOW); bossBar.setName(Component.literal("§eThe Colossus — Cracked")); }
            case 3 -> { bossBar.setColor(BossEvent.BossBarColor.RED); bossBar.setName(Component.literal("§cThe Colossus — Furious")); }
            default -> { bossBar.setColor(BossEvent.BossBarColor.PURPLE); bossBar.setName(Component.literal("§5The Colossus — CATACLYSM")); }
        }

        // keep looking at the target while it is within 48 blocks and awake
        LivingEntity stare = this.getTarget();
        // Compares squared distances, so 48 × 48 = 2304 means 48 blocks. A sleeping colossus does
        // not turn to look.
        if (stare != null && !TitanState.isSleeping(this) && this.distanceToSqr(stare) < 48 * 48) {
            this.getLookControl().setLookAt(stare, 30.0F, 30.0F);
        }

        // float upward in water and keep moving
        if (this.isInWater()) {
            Vec3 vel = this.getDeltaMovement();
            // Fully submerged, it gets at least 0.12 upward velocity each tick. At the surface it
            // gets only 0.02, which roughly holds it there, while horizontal speed grows by 5%
            // each tick.
            double lift = this.isUnderWater() ? 0.12 : 0.02;
            this.setDeltaMovement(vel.x * 1.05,
                Math.max(vel.y, lift),
                vel.z * 1.05);
        }

        // without a target, pick the nearest living non-creative,
        // non-spectator player every 40 ticks (mirages don't)
        if (this.getTarget() == null && this.tickCount % 40 == 0
                && !this.entityTags().contains("escalation.mirage")
                && this.level() instanceof ServerLevel sl) {
            // The scan covers every player in this level regardless of distance. It keeps the one
            // with the smallest squared distance, and the first one found wins a tie. If nobody
            // qualifies, the current null target is left unchanged.
            Player nearest = null;
            double best = Double.MAX_VALUE;
            for (net.minecraft.server.level.ServerPlayer p : sl.players()) {
                if (p.isCreative() || p.isSpectator() || !p.isAlive()) continue;
                double d = this.distanceToSqr(p);
                if (d < best) { best = d; nearest = p; }
            }
            if (nearest != null) this.setTarget(nearest);
        }

        // It CLIMBS: wall in the way + the target standing higher → it
        // scrambles up (jump + punch a handhold).
        LivingEntity climbTarget = this.getTarget();
        // Climbing needs a blocked horizontal move and a target more than 4 blocks higher. It acts
        // only on every fifth tick, so each hop gets a few ticks to carry it upward.
        if (climbTarget != null && this.horizontalCollision
                && climbTarget.getY() > this.getY() + 4.0
                && this.tickCount % 5 == 0
                && this.level() instanceof ServerLevel sl) {
            this.setDeltaMovement(this.getDeltaMovement().x, 0.42, this.getDeltaMovement().z);
            // The handhold is the block directly ahead at 60% of the body height. For example, a
            // 10-block-tall body punches the block 6 above its feet.
            BlockPos grip = this.blockPosition().relative(this.getDirection())
                .above((int) (this.getBbHeight() * 0.6));
            net.minecraft.world.level.block.state.BlockState state = sl.getBlockState(grip);
            // Only breaks a non-air block with hardness 0–3 that has no block entity, and only
            // when WorldRules.canDestroy allows it. Stone qualifies, while unbreakable blocks
            // (negative hardness) and containers do not.
            if (WorldRules.canDestroy(sl, grip, this) && !state.isAir()
                    && state.getDestroySpeed(sl, grip) >= 0.0f
                    && state.getDestroySpeed(sl, grip) <= 3.0f
                    && sl.getBlockEntity(grip) == null) {
                sl.destroyBlock(grip, false, this, 512);
                sl.playSound(null, grip, SoundEvents.WITHER_BREAK_BLOCK,
                    this.getSoundSource(), 1.6F, 0.6F);
            }
        }
        // Decremented every living tick with no floor. The leap check only asks for a value of
        // zero or below.
        skyfallCooldown--;

        // Targets beyond 20 blocks: sprint at them, crush soft blocks
        // underfoot, and from stage 3 leap onto them.
        LivingEntity prey = this.getTarget();
        AttributeInstance speedAttr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        // The chase runs only for targets more than 20 blocks away, and never while leaping,
        // staggered or sleeping.
        boolean farPrey = prey != null && this.distanceToSqr(prey) > 20.0 * 20.0
            && skyfall == 0 && !TitanState.isStaggered(this) && !TitanState.isSleeping(this);
        if (this.level() instanceof ServerLevel sl2) {
            if (farPrey) {
                this.setSprinting(true);
                // The null check keeps the sprint bonus from being added again while it is already
                // on the attribute.
                if (speedAttr != null && speedAttr.getModifier(SPRINT_ID) == null) {
                    speedAttr.addTransientModifier(new AttributeModifier(SPRINT_ID, 0.85,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                }
                this.getLookControl().setLookAt(prey, 30.0F, 30.0F);
                // within 48 blocks use navigation, marching straight when it
                // has no path
                if (this.distanceToSqr(prey) < 48.0 * 48.0) {
                    // Asks for a new path every 10 ticks, or as soon as the old one ends. If
                    // navigation reports it is done right after that request, no path was found,
                    // and it falls back to marching straight at the target.
                    if (this.tickCount % 10 == 0 || this.getNavigation().isDone()) {
                        this.getNavigation().moveTo(prey, 1.0);
                    }
                    if (this.getNavigation().isDone()) {
                        compassMarch(prey);
                    }
                } else {
                    // Beyond 48 blocks, the pathfinder is stopped so it does not fight with the
                    // straight-line velocity set by compassMarch.
                    this.getNavigation().stop();
                    compassMarch(prey); // too far for pathfinding
                }
                // beyond 96 blocks, keep the chunks around it loaded
                if (this.tickCount % 100 == 0
                        && this.distanceToSqr(prey) > 96.0 * 96.0) {
                    // Every 100 ticks beyond 96 blocks, it adds a PORTAL-type ticket of radius 2
                    // around its own chunk. The shift by 4 converts block coordinates to chunk
                    // coordinates. This keeps the area around it loaded while it crosses ground
                    // far from players.
                    sl2.getChunkSource().addTicketWithRadius(
                        net.minecraft.server.level.TicketType.PORTAL,
                        new net.minecraft.world.level.ChunkPos(
                            this.getBlockX() >> 4, this.getBlockZ() >> 4), 2);
                }
                // every 7 ticks crush up to 5 soft blocks underfoot
                if (this.tickCount % 7 == 0) {
                    int crushed = 0;
                    BlockPos under = this.blockPosition().below();
                    // Checks the 3×3 column from the layer under its feet up to the feet layer, 18
                    // positions in all. It stops after 5 breaks, so a flat floor loses at most 5
                    // blocks per pass.
                    for (BlockPos pos : BlockPos.betweenClosed(
                            under.offset(-1, 0, -1), under.offset(1, 1, 1))) {
                        if (crushed >= 5) break;
                        var st = sl2.getBlockState(pos);
                        float hard = st.getDestroySpeed(sl2, pos);
                        // Only solid, motion-blocking blocks with hardness 0–1.2 are crushed, and
                        // never ones that hold a block entity. Dirt and sand qualify, stone (1.5)
                        // does not.
                        if (WorldRules.canDestroy(sl2, pos, this)
                                && !st.isAir() && st.blocksMotion()
                                && hard >= 0.0f && hard <= 1.2f
                                && sl2.getBlockEntity(pos) == null) {
                            sl2.destroyBlock(pos, false, this, 512);
                            crushed++;
                        }
                    }
                    // The step sound and effects play on every seventh tick of the chase, even
                    // when no block was crushed.
                    sl2.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.RAVAGER_STEP, this.getSoundSource(), 3.0F, 0.28F);
                    Fx.shockwave(sl2, this.getX(), this.getY(), this.getZ(), 2.2);
                    sl2.sendParticles(ParticleTypes.CLOUD, this.getX(),
                        this.getY() + 0.3, this.getZ(), 8, 1.2, 0.2, 1.2, 0.08);
                }
                // SKYFALL: stage-3+ leap that leads the target's movement,
                // slamming on landing
                if (skyfallCooldown <= 0 && stage >= 3
                        && this.distanceToSqr(prey) < 26.0 * 26.0
                        && this.onGround()) {
                    // Leap window: stage 3 or higher, cooldown spent, standing on ground, and
                    // between 20 and 26 blocks away, because farPrey already requires more than
                    // 20.
                    skyfall = 1;
                    skyfallCooldown = 400;
                    Vec3 vel = PlayerMotion.of(prey);
                    // Aims where the target will be. At 25 blocks the lead is 22.5, so the aim
                    // point moves 22.5 × the target's per-tick velocity.
                    double lead = Math.sqrt(this.distanceToSqr(prey)) * 0.9;
                    double tx = (prey.getX() + vel.x * lead) - this.getX();
                    double tz = (prey.getZ() + vel.z * lead) - this.getZ();
                    // The distance is clamped to at least 1 to avoid dividing by zero when the aim
                    // point is directly overhead.
                    double dist = Math.max(1.0, Math.sqrt(tx * tx + tz * tz));
                    // Horizontal launch speed is distance × 0.045, capped at 1.6. For example, 25
                    // blocks gives 1.125, and anything from about 36 blocks on is capped. Vertical
                    // speed is a fixed 2.3.
                    this.setDeltaMovement(tx / dist * Math.min(1.6, dist * 0.045), 2.3,
                        tz / dist * Math.min(1.6, dist * 0.045));
                    this.triggerAnim("actions", "leap");
                    sl2.playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.WARDEN_SONIC_BOOM, this.getSoundSource(), 3.0F, 0.3F);
                    Fx.bloodRing(sl2, this.getX(), this.getY(), this.getZ(), 5.0);
                }
            } else if (speedAttr != null && speedAttr.getModifier(SPRINT_ID) != null
                    && skyfall == 0) {
                // The sprint bonus is dropped only once the target is near or gone and no leap is
                // in progress. Sprint speed therefore persists through a whole leap.
                speedAttr.removeModifier(SPRINT_ID);
                this.setSprinting(false);
            }

            if (skyfall > 0) {
                // airborne: turn toward the target
                LivingEntity prey3 = this.getTarget();
                if (prey3 != null) {
                    // only turn while the target isn't almost directly below
                    double fdx = prey3.getX() - this.getX();
                    double fdz = prey3.getZ() - this.getZ();
                    // Within 2.5 blocks horizontally the facing is frozen. This avoids spinning
                    // when the target is nearly straight below.
                    if (fdx * fdx + fdz * fdz > 2.5 * 2.5) {
                        float yaw = Mth.wrapDegrees((float) (Math.toDegrees(Math.atan2(fdz, fdx)) - 90.0));
                        float turned = Mth.approachDegrees(this.getYRot(), yaw, 12.0f);
                        this.setYRot(turned);
                        this.setYBodyRot(turned);
                        this.setYHeadRot(turned);
                    }
                }
                if (skyfall == 1) {
                    // While rising, vertical speed is damped by 1.5% per tick on top of normal
                    // gravity. The first tick with no upward speed switches the leap to the
                    // falling phase.
                    if (this.getDeltaMovement().y > 0.0) {
                        this.setDeltaMovement(this.getDeltaMovement().multiply(1.0, 0.985, 1.0));
                    } else skyfall = 2;
                    if (this.tickCount % 2 == 0) {
                        sl2.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY(),
                            this.getZ(), 2, 0.6, 0.3, 0.6, 0.02);
                    }
                } else { // falling
                    LivingEntity prey2 = this.getTarget();
                    double gx = this.getDeltaMovement().x;
                    double gz = this.getDeltaMovement().z;
                    if (prey2 != null) {
                        // Steering pulls toward the target while damping old drift. With zero
                        // drift and the target 10 blocks east, gx becomes 10 × 0.012 = 0.12.
                        gx = gx * 0.9 + (prey2.getX() - this.getX()) * 0.012;
                        gz = gz * 0.9 + (prey2.getZ() - this.getZ()) * 0.012;
                    }
                    // fast plunge, steered toward the target
                    this.setDeltaMovement(gx, this.getDeltaMovement().y - 0.32, gz);
                    // Resetting the fall distance every falling tick keeps the slam from also
                    // dealing fall damage to the colossus itself.
                    this.fallDistance = 0.0f;
                    Fx.embers(sl2, this.getX(), this.getY() + 2.0, this.getZ(), 3, 0.8);
                    // Landing ends the leap by returning skyfall to 0, which lets the chase logic
                    // run again on later ticks.
                    if (this.onGround()) {
                        skyfall = 0;
                        // The MOB interaction explosion respects the mobGriefing game rule when
                        // deciding whether to break blocks. The explosion is attributed to the
                        // colossus.
                        this.triggerAnim("actions", "slam");
                        // landing slam: explosion plus shockwave rings
                        sl2.explode(this, this.getX(), this.getY(), this.getZ(),
                            5.5F, net.minecraft.world.level.Level.ExplosionInteraction.MOB);
                        net.belnenor.util.FxWaves.ring(sl2,
                            this.getX(), this.getY(), this.getZ(), 18.0, 3.0,
                            net.belnenor.util.FxWaves.Style.BLOOD);
                        net.belnenor.util.FxWaves.ring(sl2,
                            this.getX(), this.getY(), this.getZ(), 10.0, 0.0);
                        Fx.debris(sl2, this.getX(), this.getY() + 0.5, this.getZ(), 50, 3.5);
                        Fx.embers(sl2, this.getX(), this.getY() + 1.0, this.getZ(), 30, 3.0);
                        sl2.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.GENERIC_EXPLODE.value(), this.getSoundSource(), 4.0F, 0.2F);
                        sl2.playSound(null, this.getX(), this.getY(), this.getZ(),
                            SoundEvents.WARDEN_SONIC_BOOM, this.getSoundSource(), 3.0F, 0.5F);
                    }
                }
            }
        }

        // per-stage ambient particles
        if (this.level() instanceof ServerLevel slFx) {
            // Reads the synced stage that was set earlier in this tick. Stage 1, and any value not
            // listed, shows no ambient particles.
            switch (getStage()) {
                // The ash spread scales with the body width, so it still covers the body as its
                // size grows.
                case 2 -> { if (this.tickCount % 10 == 0)
                    slFx.sendParticles(ParticleTypes.WHITE_ASH, this.getX(),
                        this.getY() + this.getBbHeight() * 0.6, this.getZ(), 3,
                        this.getBbWidth() * 0.4, 1.2, this.getBbWidth() * 0.4, 0.01); }
                case 3 -> { if (this.tickCount % 6 == 0)
                    Fx.embers(slFx, this.getX(), this.getY() + this.getBbHeight() * 0.55,
                        this.getZ(), 3, this.getBbWidth() * 0.35); }
                // Stage 4 has two effects at different rates: soul embers every 4 ticks and dread
                // mist every 30 ticks.
                case 4 -> {
                    if (this.tickCount % 4 == 0) Fx.soulEmbers(slFx, this.getX(),
                        this.getY() + this.getBbHeight() * 0.55, this.getZ(), 3,
                        this.getBbWidth() * 0.4);
                    if (this.tickCount % 30 == 0) Fx.dreadMist(slFx, this.getX(),
                        this.getY() + 1.0, this.getZ(), 4);
                }
                default -> {}
            }
        }
        // A mirage copy removes itself after 1200 ticks (60 seconds).
        if (this.entityTags().contains("escalation.mirage") && this.tickCount > 1200) this.discard();
    }

    /** Collapse over 42 ticks, crushing nearby monsters when it hits the ground. */
    @Override
    protected void tickDeath() {
        // Called once per tick while dead. The counter drives a fixed timeline: setup at 0,
        // cracking sounds at 0, 8, 16 and 24, impact at 32, and removal at 42.
        collapseTicks++;
        if (collapseTicks == 0) {
            triggerAnim("actions", "collapse");
            if (this.level() instanceof ServerLevel slDeath) Fx.soulEmbers(slDeath,
                this.getX(), this.getY() + this.getBbHeight() * 0.6, this.getZ(), 40, 2.0);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, this.getSoundSource(), 4.0F, 0.25F);
        }
        if (this.level() instanceof ServerLevel sl) {
            // The cracking pitch rises with the counter, from 0.35 at tick 0 to 0.59 at tick 24.
            if (collapseTicks % 8 == 0 && collapseTicks < 30) {
                sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.WITHER_BREAK_BLOCK, this.getSoundSource(), 2.0F,
                    0.35F + collapseTicks * 0.01F);
            }
            if (collapseTicks == 32) {
                // topples forward: impact in front of where it faces
                Vec3 look = this.getViewVector(1.0F);
                // The impact point lies half a body height ahead along the view direction, where
                // the toppled top would land.
                double ix = this.getX() + look.x * this.getBbHeight() * 0.5;
                double iz = this.getZ() + look.z * this.getBbHeight() * 0.5;
                sl.playSound(null, ix, this.getY(), iz,
                    SoundEvents.GENERIC_EXPLODE.value(), this.getSoundSource(), 4.0F, 0.2F);
                FxWaves.ring(sl, ix, this.getY(), iz, 14.0, 0.0, FxWaves.Style.BLOOD);
                // Monsters are selected with a box around the body itself, not around the impact
                // point. The box is inflated by 60% of the height. Each monster except the
                // colossus takes 40 mob-attack damage.
                for (Monster crushed : sl.getEntitiesOfClass(Monster.class,
                        this.getBoundingBox().inflate(this.getBbHeight() * 0.6),
                        m -> m != this)) {
                    crushed.hurtServer(sl, this.damageSources().mobAttack(this), 40.0F);
                }
            }
        }
        // Removing the viewers first keeps the bar from staying on screen after the entity is
        // gone. Removal is done here because the normal death removal is replaced.
        if (collapseTicks >= 42) {
            bossBar.removeAllPlayers();
            this.remove(RemovalReason.KILLED);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        // A knockback resistance of 1.0 makes it fully immune to knockback. Step height 6 lets it
        // walk straight up 6-block rises, and follow range 64 is how far its targeting can reach.
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 420.0)
            .add(Attributes.ATTACK_DAMAGE, 22.0)
            .add(Attributes.ATTACK_KNOCKBACK, 4.0)
            .add(Attributes.MOVEMENT_SPEED, 0.30)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
            .add(Attributes.STEP_HEIGHT, 6.0)
            .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority. Floating comes first, and the leap and charge goals share
        // priority 2, so neither can interrupt the other once running.
        this.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        this.goalSelector.addGoal(1, new net.belnenor.behavior.TitanGrabGoal(this));
        this.goalSelector.addGoal(2, new net.belnenor.behavior.TitanLeapGoal(this));
        this.goalSelector.addGoal(2, new net.belnenor.behavior.TitanChargeGoal(this));
        this.goalSelector.addGoal(3, new net.belnenor.behavior.TitanCombatGoal(this));
        this.goalSelector.addGoal(4, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.0, true));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        // Retaliating against an attacker ranks ahead of searching for the nearest player. This
        // sits alongside the manual nearest-player scan in tick.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void playTitanAnim(String trigger) {
        // A null controller name makes GeckoLib look for the trigger in every registered
        // controller. This lets shared behaviour fire both action triggers and the injury trigger.
        this.triggerAnim(null, trigger);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 6 ticks between idle, walk and sprint, choosing by movement and the sprint
        // flag.
        controllers.add(new AnimationController<>("base", 6,
            test -> test.setAndContinue(test.isMoving()
                ? (this.isSprinting() ? SPRINT : WALK) : IDLE)));
        // action animations only play when triggered
        controllers.add(new AnimationController<>("actions", 0,
                test -> PlayState.STOP)
            .triggerableAnim("grab", RawAnimation.begin().thenPlayAndHold("animation.colossus.grab"))
            .triggerableAnim("throw", RawAnimation.begin().thenPlay("animation.colossus.throw"))
            .triggerableAnim("slam", RawAnimation.begin().thenPlay("animation.colossus.slam"))
            .triggerableAnim("sweep", RawAnimation.begin().thenPlay("animation.colossus.sweep"))
            .triggerableAnim("charge", RawAnimation.begin().thenPlay("animation.colossus.charge"))
            .triggerableAnim("leap", RawAnimation.begin().thenPlay("animation.colossus.leap"))
            .triggerableAnim("roar", RawAnimation.begin().thenPlay("animation.colossus.roar"))
            .triggerableAnim("kick", RawAnimation.begin().thenPlay("animation.colossus.kick"))
            .triggerableAnim("collapse", RawAnimation.begin().thenPlayAndHold("animation.colossus.collapse")));
        // injured arm: held limp once triggered
        controllers.add(new AnimationController<>("injury", 0,
                test -> PlayState.STOP)
            .triggerableAnim("arm_limp",
                RawAnimation.begin().thenPlayAndHold("animation.colossus.arm_limp")));
        // Loops the head animation continuously on its own controller, independent of the body.
        controllers.add(new AnimationController<>("head", 0,
            test -> test.setAndContinue(HEAD_LOOK)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Walk straight toward the target, hopping when blocked by a wall. */
    private void compassMarch(LivingEntity prey) {
        // Used when pathfinding fails or the target is beyond 48 blocks. It overwrites horizontal
        // velocity every call.
        double mdx = prey.getX() - this.getX();
        double mdz = prey.getZ() - this.getZ();
        // Speed is 0.55 per tick toward the target. Clamping the distance to at least 1 slows the
        // march close up: at 0.5 blocks away the speed is 0.275.
        double md = Math.max(1.0, Math.sqrt(mdx * mdx + mdz * mdz));
        Vec3 mv = this.getDeltaMovement();
        this.setDeltaMovement(mdx / md * 0.55, mv.y, mdz / md * 0.55);
        // Blocked on the ground, it hops with 0.75 upward speed. That is higher than the 0.42
        // climbing hop, to clear the wall that stopped it.
        if (this.horizontalCollision && this.onGround()) {
            this.setDeltaMovement(this.getDeltaMovement().x, 0.75, this.getDeltaMovement().z);
        }
        float myaw = Mth.wrapDegrees((float) (Math.toDegrees(Math.atan2(mdz, mdx)) - 90.0));
        // Turns at most 10° per tick toward the march direction, using the same yaw convention as
        // the leap steering.
        float mturned = Mth.approachDegrees(this.getYRot(), myaw, 10.0f);
        this.setYRot(mturned);
        this.setYBodyRot(mturned);
    }

    /** Anything within 16 blocks counts as seen, even behind cover. */
    @Override
    public boolean hasLineOfSight(net.minecraft.world.entity.Entity entity) {
        // Anything within 16 blocks counts as visible. Beyond that, the normal raycast check
        // decides.
        return this.distanceToSqr(entity) < 16.0 * 16.0
            || super.hasLineOfSight(entity);
    }

    public boolean fireImmune() {
        // Fire and lava damage never harm it.
        return true;
    }

    @Override
    public int getMaxHeadYRot() {
        // The head may turn up to 70° away from the body.
        return 70;
    }

    @Override
    public int getHeadRotSpeed() {
        // The head turns at most 14° per tick toward its look target.
        return 14;
    }
}
