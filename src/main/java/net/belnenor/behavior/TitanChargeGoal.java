/*
 * Runs a titan's charge attack as a mob goal: canUse gates it on stage, stagger, sleep, a cooldown
 * or a FORCED request, and target distance. start begins a telegraph, and tick counts the windup
 * down, fixes a horizontal lane toward the target (possibly leaned by that player's stored dodge
 * counts), then drives the sprint until a wall, a hit or the run limit. The fields windup,
 * running, lane and connected carry state from tick to stop. When the charge hit no one, stop
 * turns the lane and the player's position into a dodge tally that later windups read.
 */
package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.belnenor.util.WorldRules;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Titan charge: a telegraphed windup followed by a sprint along a fixed lane.
 * Running into a wall ends the charge with a ground shockwave; players in the
 * path are hit and knocked along the lane.
 *
 * Directional learning: each missed charge records which side the player
 * dodged toward, and later charges may lean their lane toward the player's
 * dominant dodge side.
 */
public final class TitanChargeGoal extends Goal {
    /**
     * Base ticks between charges; stop multiplies it by TitanState.cooldownScale.
     */
    private static final int COOLDOWN = 300;

    private final Mob titan;
    /** Titans queued for a forced charge; bypasses this goal's own cooldown. */
    public static final Set<UUID> FORCED = new HashSet<>();

    /**
     * Empties the static forced-charge queue, which otherwise outlives any one titan or goal
     * instance.
     */
    public static void resetTransient() {
        FORCED.clear();
    }
    /**
     * Decremented once per canUse call that gets past the stagger, sleep and stage checks, so the
     * first charge waits about 100 such calls.
     */
    private int cooldown = 100;
    private int windup;       // telegraph ticks
    private int running;      // charge ticks
    /**
     * Set when the sprint hits a player, which suppresses dodge learning in stop.
     */
    private boolean connected;
    /**
     * Unit horizontal direction of the current sprint; it is kept after stop and is only replaced
     * when a windup finishes with a target.
     */
    private net.minecraft.world.phys.Vec3 lane;
    private static final int WINDUP = 25;
    private static final int MAX_RUN = 60;

    public TitanChargeGoal(Mob titan) {
        this.titan = titan;
        // Claiming movement, look and jump keeps other goals using those flags from steering the
        // titan during windup and sprint.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (TitanState.isStaggered(titan) || TitanState.isSleeping(titan)) return false;
        if (TitanState.stage(titan) < 3) return false;
        // The request is consumed here even if the target checks below then refuse the charge.
        boolean forced = FORCED.remove(titan.getUUID());
        if ((--cooldown > 0) && !forced) return false;
        var t = titan.getTarget();
        // Losing the target or sight of it retries after 20 more calls instead of the full
        // cooldown.
        if (t == null || !titan.hasLineOfSight(t)) { cooldown = 20; return false; }
        // Only charge from open distance; close range never starts a sprint.
        double d2 = titan.distanceToSqr(t);
        // Squared bounds: the target must be more than 12 and less than 34 blocks away.
        return d2 > 144 && d2 < 1156;
    }

    /**
     * The goal stays active through both phases and ends once both counters reach zero.
     */
    @Override public boolean canContinueToUse() { return windup > 0 || running > 0; }

    @Override
    public void start() {
        windup = WINDUP;
        running = 0;
        titan.getNavigation().stop();
        titan.level().playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3f, 0.4f);
        TitanAnimated.trigger(titan, "charge");
    }

    @Override
    public void stop() {
        // Stop always sets this value, whether the charge hit, missed or never sprinted.
        cooldown = (int) (COOLDOWN * TitanState.cooldownScale(titan));
        windup = 0;
        titan.setSprinting(false);
        TitanState.setRecover(titan, 30);
        // Directional learning: the LANE the titan was running and the player's
        // position decide which way the player dodged this charge.
        if (!connected && running <= 0 && lane != null && titan.getTarget() instanceof Player p
                && titan.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            var toPlayer = p.position().subtract(titan.position());
            // Positive cross = player was to the left of the lane.
            double cross = lane.x * toPlayer.z - lane.z * toPlayer.x;
            var data = net.belnenor.learning.ProfileData.get(sl.getServer());
            var prof = data.profile(p.getUUID());
            if (cross > 0) prof.dodgeLeft++; else prof.dodgeRight++;
            data.markDirty();
        }
        running = 0;
        connected = false;
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        var sl = (net.minecraft.server.level.ServerLevel) titan.level();
        var t = titan.getTarget();
        if (windup > 0) {
            if (t != null) TitanState.face(titan, t);
            // Checked before the decrement, so dust and steps fire at 25, 20, 15, 10 and 5: five
            // pulses.
            if (windup % 5 == 0) {
                sl.sendParticles(ParticleTypes.CLOUD, titan.getX(),
                        titan.getY() + 0.2, titan.getZ(), 8, 1.2, 0.1, 1.2, 0.06);
                sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                        SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 1.6f,
                        0.5f);
            }
            if (--windup == 0) {
                // With no target at the end of windup, running stays 0 and the goal ends without
                // sprinting.
                if (t == null) return;
                lane = new net.minecraft.world.phys.Vec3(
                        t.getX() - titan.getX(), 0, t.getZ() - titan.getZ())
                        .normalize();
                // If the player mostly dodges to one side, this charge's lane
                // may lean toward that side.
                if (t instanceof Player p && titan.level()
                        instanceof net.minecraft.server.level.ServerLevel sl2) {
                    var prof = net.belnenor.learning.ProfileData
                            .get(sl2.getServer()).profile(p.getUUID());
                    long total = prof.dodgeLeft + prof.dodgeRight;
                    // Needs at least 3 recorded dodges. The chance is the larger count over
                    // total+2; for example, 4 left and 1 right gives 4/7, about 0.57.
                    if (total >= 3 && titan.getRandom().nextFloat()
                            < (double) Math.max(prof.dodgeLeft,
                            prof.dodgeRight) / (total + 2)) {
                        double lean = Math.toRadians(
                                prof.dodgeLeft > prof.dodgeRight ? 14 : -14);
                        // Rotates the lane by 14 degrees, toward positive angle if left dodges
                        // dominate and negative otherwise; ties count as right.
                        double a = Math.atan2(lane.z, lane.x) + lean;
                        lane = new net.minecraft.world.phys.Vec3(
                                Math.cos(a), 0, Math.sin(a));
                    }
                }
                running = MAX_RUN;
                titan.setSprinting(true);
                sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                        SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 3f, 0.5f);
            }
            return;
        }
        if (running <= 0 || lane == null) return;
        running--;
        var v = titan.getDeltaMovement();
        // Horizontal speed is fixed at 0.75 blocks per tick while vertical motion keeps gravity,
        // so a full 60-tick run covers up to 45 blocks.
        titan.setDeltaMovement(lane.x * 0.75, v.y, lane.z * 0.75);
        // Converts the lane to Minecraft yaw, where 0 faces +Z: lane (0,0,1) gives 90-90 = 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(lane.z, lane.x)) - 90.0);
        titan.setYRot(Mth.wrapDegrees(yaw));
        titan.setYBodyRot(Mth.wrapDegrees(yaw));

        // Any horizontal blockage ends the sprint with the shockwave, not only a tall wall.
        boolean hitWall = titan.horizontalCollision;
        if (hitWall) {
            impact(sl);
            running = 0;
            return;
        }
        // Trampled grass under the titan becomes coarse dirt only where WorldRules permits block
        // changes.
        if (WorldRules.canDestroy(sl, titan.blockPosition().below(), titan)
                && sl.getBlockState(titan.blockPosition().below()).is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK))
            sl.setBlockAndUpdate(titan.blockPosition().below(),
                    net.minecraft.world.level.block.Blocks.COARSE_DIRT.defaultBlockState());
        sl.sendParticles(ParticleTypes.CLOUD, titan.getX(), titan.getY() + 0.3,
                titan.getZ(), 4, 0.8, 0.2, 0.8, 0.08);
        sl.sendParticles(ParticleTypes.CRIT, titan.getX(), titan.getY() + 2,
                titan.getZ(), 3, 1, 1, 1, 0.1);

        // Collision knockback hit.
        for (Player p : sl.getEntitiesOfClass(Player.class, titan.getBoundingBox().inflate(1.5))) {
            if (p.isSpectator() || p.isCreative()) continue;
            // Each player in range takes 80% of the titan's attack damage on every tick they are
            // inside the inflated box.
            float dmg = (float) titan.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.8f;
            p.hurtServer(sl, titan.damageSources().mobAttack(titan), dmg);
            p.push(lane.x * 2.4, 0.9, lane.z * 2.4);
            // Marking the player makes the server send the new velocity to the client, so the
            // knockback shows at once.
            p.hurtMarked = true;
            connected = true;
            TitanState.noteDamageDealt(titan);
            sl.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 2f, 0.8f);
            // After contact the sprint continues at most 8 more ticks instead of running its full
            // length.
            running = Math.min(running, 8);
        }
    }

    private void impact(net.minecraft.server.level.ServerLevel sl) {
        net.belnenor.util.Fx.shockwave(sl, titan.getX(), titan.getY(), titan.getZ(), 6);
        sl.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2.5f, 0.35f);
        // Dust ring around the impact point.
        for (int i = 0; i < 20; i++) {
            // Twenty points spaced 18 degrees apart make a full circle of radius 3.
            double a = i * Math.PI / 10;
            sl.sendParticles(ParticleTypes.CLOUD, titan.getX() + Math.cos(a) * 3,
                    titan.getY() + 0.5, titan.getZ() + Math.sin(a) * 3,
                    2, 0.2, 0.2, 0.2, 0.06);
        }
    }
}
