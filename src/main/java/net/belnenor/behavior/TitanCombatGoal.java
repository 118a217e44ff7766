package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.List;

import net.belnenor.director.DirectorRuntime;
import net.belnenor.util.Fx;
import net.belnenor.util.FxWaves;
import net.belnenor.util.PlayerMotion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Titan's signature moves, on real combat cooldowns. Each move runs a
 * short state machine driven by {@code phase} ticks counting down, so every
 * effect is telegraphed, then delivered.
 *
 * <ul>
 * <li>BOULDER — winds up, hurls cobblestone and dirt FallingBlockEntities
 * (real projectiles, real damage).</li>
 * <li>SWEEP — a wide spinning arm strike: knockback + AoE damage + ray-wave
 * VFX.</li>
 * <li>STOMP — crouches, then a thunderous landing shockwave (Fx.shockwave).</li>
 * <li>ROAR — terrifying bellow + darkness/slow on all nearby players; nearby
 * monsters get speed/strength and idle monsters in range take up its
 * target.</li>
 * <li>HURL_ALLY — grabs a nearby escort and LAUNCHES them skyward at the
 * target; the zombie floats back down with slow falling (a vertical
 * pincer).</li>
 * </ul>
 */
public final class TitanCombatGoal extends Goal {

  private enum Move {
    NONE, BOULDER, SWEEP, STOMP, ROAR, HURL_ALLY, SEISMIC, PUNT
  }

  private final Mob titan;
  private Move move = Move.NONE;
  private int phase; // ticks left in the current move
  private Mob heldAlly;

  // Independent cooldowns (ticks).
  private int boulderCd = 100, sweepCd = 60, stompCd = 200, roarCd = 300, hurlCd = 260, seismicCd = 160, puntCd = 80;

  public TitanCombatGoal(Mob titan) {
    this.titan = titan;
    // MOVE and LOOK keep other movement and look goals from running during a move.
    this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
  }

  @Override
  public boolean canUse() {
    if (TitanState.isStaggered(titan) || TitanState.isSleeping(titan)) return false;
    // Cooldowns only count down on calls to canUse that get past this early return, so every timer
    // pauses while the Titan is staggered or sleeping.
    double cdScale = TitanState.cooldownScale(titan);
    boulderCd--;
    sweepCd--;
    stompCd--;
    roarCd--;
    hurlCd--;
    seismicCd--;
    puntCd--;

    LivingEntity tgt = titan.getTarget();
    if (!(tgt instanceof Player p) || p.isSpectator() || p.isCreative())
      return false;
    double d2 = titan.distanceToSqr(tgt);
    int st = TitanState.stage(titan);

    // Stage 3: roar fear-call.
    if (st >= 3 && roarCd <= 0 && d2 < 14 * 14) {
      move = Move.ROAR;
      phase = 15;
      return true;
    }
    // Fast close-range kick.
    if (puntCd <= 0 && d2 < 3.8 * 3.8) {
      move = Move.PUNT;
      phase = 10;
      return true;
    }
    // Stage 2+: line AoE strike at mid range.
    if (st >= 2 && seismicCd <= 0 && d2 > 8 * 8 && d2 < 30 * 30) {
      move = Move.SEISMIC;
      phase = 18;
      return true;
    }
    // Prefer sweep at close/medium; stomp is close-only.
    if (sweepCd <= 0 && d2 < 6.5 * 6.5) {
      move = Move.SWEEP;
      phase = 10;
      return true;
    }
    // Stage 3 escalation: close-range heavy stomp.
    if (st >= 3 && stompCd <= 0 && d2 < 4.5 * 4.5 && (int) (cdScale * 10) > 0) {
      move = Move.STOMP;
      phase = 30;
      return true;
    }
    // Special ally hurl on its own cooldown, stage 3.
    boolean tryHurl = titan.tickCount % 5 == 0;
    if (st >= 3 && hurlCd <= 0 && d2 > 10 * 10 && d2 < 30 * 30 && tryHurl && findAlly() != null) {
      move = Move.HURL_ALLY;
      phase = 20;
      return true;
    }
    // Long-range boulder, stage 2+.
    if (st >= 2 && boulderCd <= 0 && d2 > 12 * 12 && d2 < 40 * 40 && tryHurl && titan.hasLineOfSight(tgt)) {
      // If the arm was cut, it can only hurl allies, not boulders (no arm to throw with).
      if (!titan.entityTags().contains("escalation.arm_lost")) {
        move = Move.BOULDER;
        phase = 20;
        return true;
      }
    }
    return false;
  }

  @Override
  public void start() {
    titan.getNavigation().stop();
  }

  @Override
  public boolean canContinueToUse() {
    return move != Move.NONE && phase > 0 && titan.getTarget() != null && !TitanState.isStaggered(titan);
  }

  @Override
  public void stop() {
    // This also runs when a move is cut short (target lost, stagger, missed stomp), so the full
    // cooldown always applies. With scale 0.5, a boulder waits 120 ticks.
    double s = TitanState.cooldownScale(titan);
    switch (move) {
      case BOULDER -> boulderCd = (int) (240 * s);
      case SWEEP -> sweepCd = (int) (140 * s);
      case STOMP -> stompCd = (int) (400 * s);
      case ROAR -> roarCd = (int) (500 * s);
      case HURL_ALLY -> hurlCd = (int) (420 * s);
      case SEISMIC -> seismicCd = (int) (300 * s);
      case PUNT -> puntCd = (int) (200 * s);
      default -> {
      }
    }
    // Never leave an ally riding the Titan.
    if (heldAlly != null && heldAlly.getVehicle() == titan)
      heldAlly.stopRiding();
    heldAlly = null;
    move = Move.NONE;
  }

  @Override
  public boolean requiresUpdateEveryTick() {
    return true;
  }

  @Override
  public void tick() {
    LivingEntity tgt = titan.getTarget();
    if (tgt == null)
      return;
    ServerLevel sl = (ServerLevel) titan.level();
    TitanState.face(titan, tgt);
    // Phase drops before the dispatch, so a move started with phase 20 first runs at 19. Each
    // exact phase check below fires once, and the move ends when phase reaches 0.
    phase--;
    switch (move) {
      case BOULDER -> tickBoulder(sl, tgt);
      case SWEEP -> tickSweep(sl, tgt);
      case STOMP -> tickStomp(sl, tgt);
      case ROAR -> tickRoar(sl);
      case HURL_ALLY -> tickHurl(sl, tgt);
      case SEISMIC -> tickSeismic(sl, tgt);
      case PUNT -> tickPunt(sl, tgt);
      default -> {
      }
    }
  }

  // ---- BOULDER ----
  private void tickBoulder(ServerLevel sl, LivingEntity tgt) {
    boolean canGrief = net.belnenor.util.WorldRules.canGrief(sl, titan);

    if (phase == 16) {
      TitanAnimated.trigger(titan, "throw");
    }

    // Dig before we throw rubble!
    if (phase == 12 && canGrief) {
      titan.swing(InteractionHand.MAIN_HAND);
      BlockPos face = titan.blockPosition().relative(titan.getDirection(), 2);
      // Both corners sit at y-1, so this is a single 3x3 layer under the spot two blocks ahead.
      for (BlockPos p : BlockPos.betweenClosed(face.offset(-1, -1, -1), face.offset(1, -1, 1))) {
        BlockState bs = sl.getBlockState(p);
        // Hardness between 0 and 3 only. Unbreakable blocks (-1) and anything with a block entity
        // are left alone.
        if (!bs.isAir() && bs.blocksMotion() && bs.getDestroySpeed(sl, p) >= 0 && bs.getDestroySpeed(sl, p) <= 3.0f) {
          if (sl.getBlockEntity(p) != null)
            continue;
          if (!net.belnenor.util.WorldRules.canDestroy(sl, p, titan))
            continue;
          if (titan.getRandom().nextFloat() < 0.7f) {
            sl.destroyBlock(p, false, titan, 512);
          }
        }
      }
      sl.playSound(null, face, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 2.5f, 0.5f);
      net.belnenor.util.Fx.debris(sl, face.getX(), face.getY() + 1, face.getZ(), 20, 1.4);
    }

    if (phase == 4) {
      titan.swing(InteractionHand.MAIN_HAND);
      // Hurl two blocks: cobblestone first, then dirt.
      for (int i = 0; i < 2; i++) {
        BlockState bs = i == 0 ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        // Spawn at the height of the model's hand.
        double handY = titan.getY() + titan.getBbHeight() * 0.62;
        BlockPos at = BlockPos.containing(titan.getX(), handY, titan.getZ());
        if (!sl.getBlockState(at).isAir())
          at = at.above(); // Unstuck if inside a wall
        // If both the hand block and the one above are solid, that rock is skipped.
        if (sl.getBlockState(at).isAir()) {
          FallingBlockEntity rock = FallingBlockEntity.fall(sl, at, bs);
          DirectorRuntime.copyOperationIdentity(titan, rock);
          rock.setHurtsEntities(7.0F, 44);
          rock.disableDrop();
          // Ballistic trajectory to the predicted player position.
          Vec3 v = PlayerMotion.of(tgt);
          // The cobblestone leads the target's current velocity by 12 ticks and the dirt by 16, so
          // the two land apart.
          double offsetTicks = 12 + i * 4;

          double predictedX = tgt.getX() + v.x * offsetTicks;
          double predictedZ = tgt.getZ() + v.z * offsetTicks;

          double dx = predictedX - titan.getX();
          double dz = predictedZ - titan.getZ();
          double horizDist = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));

          // Flight time based on horizontal speed (1.1 blocks/tick gives that satisfying "whoosh" speed)
          double flightTicks = Math.max(8.0, horizDist / 1.1);

          // Vanilla gravity is 0.04. To hit the exact Y height at flightTicks (initialY + vy*time - 0.5*g*t^2 = targetY):
          // vy = (targetY - initialY)/time + 0.5*g*time
          double dy = tgt.getY() - handY;
          // Solves y0 + vy*t - 0.5*g*t^2 = targetY for vy with g = 0.04. At 22 blocks, t = 20;
          // with dy = -3, vy = -0.15 + 0.4 = 0.25.
          double vy = (dy / flightTicks) + (0.04 * flightTicks * 0.5);

          rock.setDeltaMovement(
              dx / flightTicks,
              vy,
              dz / flightTicks);
        }
      }
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.WARDEN_ATTACK_IMPACT,
          SoundSource.HOSTILE, 2.0f, 0.6f);
    }
  }

  // ---- SWEEP ----
  private void tickSweep(ServerLevel sl, LivingEntity tgt) {
    if (phase == 9) {
      TitanAnimated.trigger(titan, "sweep");
    }
    // Tear a tree down for a wooden club to extend reach.
    if (phase == 8 && net.belnenor.util.WorldRules.canGrief(sl, titan) && !titan.entityTags().contains("escalation.club")) {
      BlockPos base = titan.blockPosition();
      for (BlockPos p : BlockPos.betweenClosed(base.offset(-4, 0, -4), base.offset(4, 3, 4))) {
        if (sl.getBlockState(p).is(net.minecraft.tags.BlockTags.LOGS)) {
          boolean dug = false;
          // Digs up to four logs upward from the first log found. A log that cannot be destroyed
          // is skipped without stopping the column.
          for (int yOff = 0; yOff < 4; yOff++) {
            BlockPos up = p.above(yOff);
            if (sl.getBlockState(up).is(net.minecraft.tags.BlockTags.LOGS)) {
              if (!net.belnenor.util.WorldRules.canDestroy(sl, up, titan))
                continue;
              sl.destroyBlock(up, false, titan, 512);
              dug = true;
            }
          }
          if (dug) {
            titan.addTag("escalation.club");
            sl.playSound(null, p, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 2.0f, 0.5f);
            // The club tag is set on the first tree that yields a log, and the search stops there.
            break; // Just one tree
          }
        }
      }
    }

    if (phase == 6) {
      titan.swing(InteractionHand.OFF_HAND);
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.WARDEN_ATTACK_IMPACT,
          SoundSource.HOSTILE, 2.5f, 0.45f);
      Vec3 l = titan.getViewVector(1);
      // Wide SWEEP_ATTACK ring — the dark open-hand wave.
      for (int i = -5; i <= 5; i++) {
        // 11 particles spread over about ±0.8 rad around the facing direction, at radius 4.5.
        double ang = Math.atan2(l.z, l.x) + i * 0.16;
        sl.sendParticles(ParticleTypes.SWEEP_ATTACK,
            titan.getX() + Math.cos(ang) * 4.5, titan.getY() + 2.2, titan.getZ() + Math.sin(ang) * 4.5,
            1, 0, 0, 0, 0);
      }
      boolean isClub = titan.entityTags().contains("escalation.club");
      double reach = isClub ? 9.5 : 6.5; // Longer wooden arm!

      if (isClub) {
        // Wooden splinters fly when wielding a tree.
        for (int i = 0; i < 14; i++) {
          sl.sendParticles(
              new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK,
                  Blocks.OAK_LOG.defaultBlockState()),
              titan.getX() + (titan.getRandom().nextDouble() - 0.5) * 12,
              titan.getY() + 2 + titan.getRandom().nextDouble() * 2,
              titan.getZ() + (titan.getRandom().nextDouble() - 0.5) * 12,
              1, 0.2, 0.2, 0.2, 0.05);
        }
        // The club may break.
        if (titan.getRandom().nextFloat() < 0.34f) {
          titan.removeTag("escalation.club");
          sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.WITHER_BREAK_BLOCK,
              SoundSource.HOSTILE, 2.5f, 0.8f);
        }
      }

      // Reach inflates the bounding box, so the hit area is a box, not a circle.
      for (Player pl : sl.getEntitiesOfClass(Player.class, titan.getBoundingBox().inflate(reach))) {
        if (pl.isSpectator() || pl.isCreative())
          continue;
        Vec3 push = pl.position().subtract(titan.position()).normalize();
        // Players more than slightly behind the facing direction are spared. Side hits still land.
        if (push.dot(l) < -0.1)
          continue; // Ensure it's a front/side sweep
        float dmg = (float) titan.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.7f;
        pl.hurtServer(sl, titan.damageSources().mobAttack(titan), dmg);
        pl.push(push.x * 2.6, 0.75, push.z * 2.6);
        pl.hurtMarked = true;
        pl.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 3, 2));
      }
    }
  }

  // ---- STOMP ----
  private void tickStomp(ServerLevel sl, LivingEntity tgt) {
    // The crouch shows at 24 after starting at 30. The impact at 16 leaves the remaining ticks as
    // recovery.
    if (phase == 24) { // crouch telegraph
      titan.setPose(Pose.CROUCHING);
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE,
          2.0f, 0.5f);
    }
    if (phase == 16) { // the impact
      titan.setPose(Pose.STANDING);
      if (titan.distanceToSqr(tgt) < 5 * 5 && tgt instanceof Player pl) {
        sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.HOSTILE, 2.0f, 0.4f);
        Fx.shockwave(sl, pl.getX(), pl.getY(), pl.getZ(), 4);
        sl.sendParticles(ParticleTypes.CLOUD, pl.getX(), pl.getY() + 0.2, pl.getZ(), 16, 0.8, 0.2, 0.8, 0.06);
        pl.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 9));
        pl.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 30, 2));
        float dmg = (float) titan.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.5f;
        pl.hurtServer(sl, titan.damageSources().mobAttack(titan), dmg);
        TitanState.noteDamageDealt(titan);
      } else {
        // A miss ends the move at once, but stop() still applies the full stomp cooldown.
        phase = 0; // missed — cut the move short
      }
    }
  }

  // ---- ROAR (terror + buffs + rally the dead) ----
  private void tickRoar(ServerLevel sl) {
    if (phase == 14) {
      TitanAnimated.trigger(titan, "roar");
    }
    if (phase == 10) {
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 4f,
          0.35f);
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE,
          3f, 0.4f);
      FxWaves.ring(sl, titan.getX(), titan.getY(), titan.getZ(), 18, 0, FxWaves.Style.DREAD);
      Fx.dreadMist(sl, titan.getX(), titan.getY() + 2, titan.getZ(), 20);
      // Rising soul embers as the dead answer the call.
      Fx.soulEmbers(sl, titan.getX(), titan.getY() + titan.getBbHeight() * 0.7, titan.getZ(), 30, 2.0);
      // Terrify players.
      for (Player pl : sl.getEntitiesOfClass(Player.class, titan.getBoundingBox().inflate(12))) {
        if (pl.isSpectator() || pl.isCreative())
          continue;
        pl.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
        pl.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1));
      }
      // Buff nearby monsters, then set idle ones in a wide radius on the Titan's target.
      for (Monster m : sl.getEntitiesOfClass(Monster.class, titan.getBoundingBox().inflate(16))) {
        if (m == titan)
          continue;
        m.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1));
        m.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 200, 0));
      }
      LivingEntity t2 = titan.getTarget();
      if (t2 != null) {
        for (Monster m : sl.getEntitiesOfClass(Monster.class, titan.getBoundingBox().inflate(100))) {
          // Monsters that already have a target keep it.
          if (m != titan && m.getTarget() == null)
            m.setTarget(t2);
        }
      }
    }
  }

  // ---- HURL ALLY (the vertical pincer) ----
  private void tickHurl(ServerLevel sl, LivingEntity tgt) {
    if (phase == 14) { // grab
      heldAlly = findAlly();
      if (heldAlly == null) {
        // With no escort nearby, a zombie is spawned in its place. If the spawn fails, the move
        // ends.
        heldAlly = (Mob) EntityTypes.ZOMBIE.spawn(sl, titan.blockPosition(), EntitySpawnReason.REINFORCEMENT);
        if (heldAlly == null) {
          phase = 0;
          return;
        }
      }
      // "Ride" handled manually — just teleport the ally above the Titan's hand.
      titan.swing(InteractionHand.MAIN_HAND);
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE,
          2.0f, 0.4f);
    }
    // From phase 13 to 5 the ally is re-pinned every tick. Zeroing velocity and fall distance
    // stops it from drifting or taking fall damage when released.
    if (phase > 4 && heldAlly != null) {
      // Hold above the Titan's shoulder, pinned where they stand.
      titan.getNavigation().stop();
      Vec3 l = titan.getViewVector(1);
      heldAlly.teleportTo(titan.getX() + l.x * 1.5, titan.getY() + titan.getBbHeight() * 0.72, titan.getZ() + l.z * 1.5);
      heldAlly.setDeltaMovement(0, 0, 0);
      heldAlly.fallDistance = 0;
    }
    if (phase == 4 && heldAlly != null) { // LAUNCH
      boolean targetUnderRoof = !sl.canSeeSky(tgt.blockPosition());
      double dx = tgt.getX() - titan.getX();
      double dz = tgt.getZ() - titan.getZ();
      double horizontalDist = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));

      // Outdoors: lower lob whose lift grows with distance.
      // Indoors: fixed steep loft that still arcs forward.
      double vx = dx / horizontalDist * Math.min(1.9, horizontalDist * 0.07);
      double vy = targetUnderRoof ? 1.25 : (0.5 + (horizontalDist * 0.012));
      double vz = dz / horizontalDist * Math.min(1.9, horizontalDist * 0.07);

      heldAlly.setDeltaMovement(vx, vy, vz);
      heldAlly.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0));
      heldAlly.setTarget(tgt); // so it lands ON the player, biting
      heldAlly.hurtMarked = true;
      titan.swing(InteractionHand.MAIN_HAND);
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE,
          1.6f, 0.8f);
      // Clearing it here stops stop() from touching the launched ally.
      heldAlly = null;
    }
  }

  // ---- SEISMIC LINE ----
  private void tickSeismic(ServerLevel sl, LivingEntity tgt) {
    if (phase == 12) {
      TitanAnimated.trigger(titan, "slam");
    }
    if (phase == 6) { // strike the ground between us
      titan.swing(InteractionHand.MAIN_HAND);
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
          SoundSource.HOSTILE, 2.2f, 0.3f);
      Fx.shockwave(sl, titan.getX(), titan.getY(), titan.getZ(), 3);
      float dmg = (float) titan.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6f;
      FxWaves.seismicLine(sl, titan.getX(), titan.getZ(), tgt.getX(), tgt.getZ(), dmg);
    }
  }

  // ---- PUNT (close-range DPS gate) ----
  private void tickPunt(ServerLevel sl, LivingEntity tgt) {
    if (phase == 8) {
      TitanAnimated.trigger(titan, "kick");
    }
    // The hit reaches 4.5 blocks while the trigger needs 3.8, so a target that steps back during
    // the wind-up is still struck.
    if (phase == 4 && titan.distanceToSqr(tgt) < 4.5 * 4.5 && tgt instanceof Player pl) {
      float dmg = (float) titan.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.4f;
      pl.hurtServer(sl, titan.damageSources().mobAttack(titan), dmg);
      Vec3 l = titan.getViewVector(1);
      // Knockback follows the Titan's facing, not the line to the player.
      pl.push(l.x * 3.8, 1.15, l.z * 3.8);
      pl.hurtMarked = true;
      sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.GOAT_SCREAMING_RAM_IMPACT,
          SoundSource.HOSTILE, 2.5f, 0.5f);
      Fx.embers(sl, pl.getX(), pl.getY() + 1, pl.getZ(), 10, 0.5);
    }
  }

  private Mob findAlly() {
    List<Monster> near = titan.level().getEntitiesOfClass(Monster.class,
        titan.getBoundingBox().inflate(14), z -> z != titan && z.isAlive() && !TitanState.isTitan(z)
            && !z.isPassenger()
            && (z instanceof Zombie || z instanceof net.minecraft.world.entity.monster.skeleton.AbstractSkeleton));
    // The list order decides the pick. Passengers are excluded, so a carried ally is never chosen
    // again.
    return near.isEmpty() ? null : near.getFirst();
  }
}
