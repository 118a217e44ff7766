/*
 * Gives mobs random enhancement tags and acts on them later. assign rolls for one tag, or up to
 * two on elites, and shows particles; tick reads the tags every 10 ticks on the server to heal,
 * speed up, leap or step the mob. The entity's tags are the only state.
 */
package net.belnenor.upgrade;

import java.util.List;

import net.belnenor.threat.ThreatRamps;
import net.belnenor.util.McRandom;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

/** Tag-based behaviours that can be rolled onto mobs, scaled by threat. */
public final class AdaptiveEnhancements {
  public static final String PREFIX = "escalation.enhancement:"; public static final String REGENERATOR = PREFIX+"regenerator"; public static final String PHASE_STEP = PREFIX+"phase_step"; public static final String SKYHUNTER = PREFIX+"skyhunter"; public static final String RALLYING = PREFIX+"rallying"; public static final String RELENTLESS = PREFIX+"relentless";
  private AdaptiveEnhancements() {}
  public static void assign(Mob mob, double progress, boolean elite, McRandom rng) {
    int max = elite ? 2 : 1; double chance = ThreatRamps.chance(progress, elite ? 35.0 : 58.0, 38.0);
    if (rng.nextDouble() >= chance) return;
    List<String> pool = List.of(REGENERATOR, PHASE_STEP, SKYHUNTER, RALLYING, RELENTLESS);
    // A non-elite always stops after one tag. An elite draws a second tag only if a further roll
    // is at most chance*0.55, and that draw may repeat the first tag.
    for (int i = 0; i < max; i++) { mob.addTag(pool.get(rng.nextInt(pool.size()))); if (!elite || rng.nextDouble() > chance*.55) break; }
    if (mob.level() instanceof ServerLevel server) server.sendParticles(new DustParticleOptions(0x7C4DFF,.85f), mob.getX(), mob.getY()+mob.getBbHeight()*.65, mob.getZ(), 7, .25, .35, .25, 0);
  }
  public static void tick(Monster mob) {
    if (mob.tickCount % 10 != 0 || !(mob.level() instanceof ServerLevel server)) return;
    // Heals 1 point every 100 ticks, and only while at least two other living monsters are within
    // 8 blocks.
    if (mob.entityTags().contains(REGENERATOR) && mob.tickCount % 100 == 0 && mob.getHealth() < mob.getMaxHealth() && nearbyAllies(server, mob) >= 2) {
      mob.heal(1); server.sendParticles(ParticleTypes.HAPPY_VILLAGER, mob.getX(), mob.getY()+1, mob.getZ(), 2, .2, .3, .2, 0);
    }
    // 100 is 10 blocks squared. The 30-tick effect is renewed every 10 ticks, so speed lasts while
    // the target stays far.
    if (mob.entityTags().contains(RELENTLESS) && mob.getTarget() != null && mob.distanceToSqr(mob.getTarget()) > 100) mob.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 0, false, false));
    if (mob.entityTags().contains(SKYHUNTER) && mob.getTarget() != null && (!mob.getTarget().onGround() || mob.getTarget().isFallFlying())) {
      mob.getLookControl().setLookAt(mob.getTarget(), 45, 45);
      // Dividing by max(1, distance) gives a horizontal speed of 0.55 at one block or more, for
      // example a target 4 blocks east gives (0.55, 0.55, 0). A closer target gives a weaker push.
      if (mob.onGround() && mob.distanceToSqr(mob.getTarget()) < 64 && mob.getRandom().nextFloat()<.12f){Vec3 v=mob.getTarget().position().subtract(mob.position());double l=Math.max(1,v.horizontalDistance());mob.setDeltaMovement(v.x/l*.55,0.55,v.z/l*.55);}
    }
    if (mob.entityTags().contains(PHASE_STEP) && mob.tickCount % 60 == 0 && mob.getTarget() != null && !mob.hasLineOfSight(mob.getTarget()) && (mob.horizontalCollision || mob.getNavigation().isDone())) {
      // Skips targets almost straight above or below, where normalizing would fail. Otherwise it
      // moves 1.5 blocks toward the target and moves back if the new spot collides.
      Vec3 v=mob.getTarget().position().subtract(mob.position()); if(v.horizontalDistanceSqr()>.01){v=new Vec3(v.x,0,v.z).normalize().scale(1.5);double ox=mob.getX(),oy=mob.getY(),oz=mob.getZ();mob.setPos(ox+v.x,oy,oz+v.z);if(!server.noCollision(mob))mob.setPos(ox,oy,oz);else server.sendParticles(ParticleTypes.PORTAL,mob.getX(),mob.getY()+1,mob.getZ(),8,.2,.4,.2,.04);}
    }
  }
  /**
   * Counts each prefixed tag plus three other named tags.
   */
  public static int count(Mob m){int c=0;for(String t:m.entityTags())if(t.startsWith(PREFIX))c++;if(m.entityTags().contains("escalation.venomous"))c++;if(m.entityTags().contains("escalation.volatile"))c++;if(m.entityTags().contains("escalation.spiked"))c++;return c;}
  /**
   * 24 is the length of the intelligence prefix. The first such tag wins and is clamped to 0..3,
   * so ":7" gives 3 and text that is not a number gives 0.
   */
  public static int intelligenceTier(Mob m){for(String t:m.entityTags()) if(t.startsWith("escalation.intelligence:")){try{return Math.max(0,Math.min(3,Integer.parseInt(t.substring(24))));}catch(NumberFormatException ignored){return 0;}}return 0;}
  /**
   * The mob itself and dead entities are excluded.
   */
  private static int nearbyAllies(ServerLevel level, Mob mob){return level.getEntitiesOfClass(Monster.class, mob.getBoundingBox().inflate(8), e-> e != mob && e.isAlive()).size();}
}
