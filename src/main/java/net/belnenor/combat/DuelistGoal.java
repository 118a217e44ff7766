package net.belnenor.combat;

import java.util.EnumSet;

import net.belnenor.behavior.BehaviorInstaller;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.util.PlayerMotion;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Melee combat goal against a player, built as a small state machine.
 *
 * <h2>States</h2>
 *
 * <p><b>RING.</b> The mob circles the player at ring radius, sliding its bearing and
 * occasionally reversing direction. While the player holds a shield towards it, the mob
 * drifts towards the player's back. It dashes on an opening: the player using an item
 * that isn't a shield, looking away (random, scaled by aggression), lowering a shield,
 * or the mob running out of patience. A dash slot must be granted by {@link CombatRing}.
 * Logs or leaves between the mob and a player standing above it are chopped.
 *
 * <p><b>DASH.</b> Runs at the player with Speed. In reach it strikes (sometimes hopping
 * first for a falling crit), then steps out and, depending on exposure, backs off. The
 * dash ends after 50 ticks or when the player blocks facing the mob.
 *
 * <p><b>BACKOFF.</b> Walks out past ring radius and rests for a patience-scaled time
 * before ringing again.
 *
 * <p><b>RECOVER.</b> Entered at low health. The mob retreats further away and returns
 * to the ring once healed, after 200 ticks, or when everyone on the ring has committed.
 *
 * <p>Being hurt reassigns the ring bearing and aborts a running dash. A shield in the
 * offhand is raised whenever the player faces the mob and is close or drawing at it,
 * except while dashing.
 */
public final class DuelistGoal extends Goal {
    private static final double ENGAGE_RANGE = 20;
    private static final double RING_RADIUS = 3.8;

    private enum State { RING, DASH, BACKOFF, RECOVER }

    private final PathfinderMob mob;
    private final double aggression, patience, exposure, timing, cunning, retreatAt;
    private State state = State.RING;
    private double bearing;
    private double drift;
    private int patienceLeft;
    private int stateTicks;
    private int swingCooldown;
    private int shieldHeldTicks;
    private int guardLatch;
    private float lastHurtCount;

    public DuelistGoal(PathfinderMob mob) {
        this.mob = mob;
        var genome = Bloodline.genomeOf(mob);
        var p = BehaviorInstaller.personalityOf(mob, false);
        // Without a genome, (x + 1) / 2 maps a personality value in -1..1 onto 0..1. Exposure,
        // timing and cunning then default to the midpoint.
        this.aggression = genome != null ? genome.at(0) : (p.boldness() + 1) / 2;
        this.patience = genome != null ? genome.at(1) : (p.patience() + 1) / 2;
        this.exposure = genome != null ? genome.at(6) : 0.5;
        this.timing = genome != null ? genome.at(7) : 0.5;
        this.cunning = genome != null ? genome.at(9) : 0.5;
        // With a genome, retreat health is 0.15 plus up to 0.25 of the gene. A gene of 0.4 gives
        // 0.25, the same as the fallback.
        this.retreatAt = genome != null ? 0.15 + genome.at(3) * 0.25 : 0.25;
        // While this goal runs, other goals that need movement, look or jump control are kept out.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // No ring while swimming without footing.
        if (mob.isInWater() && !mob.onGround()) return false;
        // Squared compare: 20 blocks becomes 400.
        return mob.getTarget() instanceof Player p && !p.isCreative() && !p.isSpectator()
                && p.isAlive() && mob.distanceToSqr(p) < ENGAGE_RANGE * ENGAGE_RANGE;
    }

    @Override
    public boolean canContinueToUse() {
        // The same test runs every tick. Losing the target, or the target leaving 20 blocks, ends
        // the goal through stop().
        return canUse();
    }

    @Override
    public void start() {
        var p = (Player) mob.getTarget();
        bearing = CombatRing.bearingOf(mob, p);
        drift = mob.getRandom().nextBoolean() ? 1 : -1;
        patienceLeft = ringPatience();
        state = State.RING;
        stateTicks = 0;
        // Seeds the hurt baseline so a hurtTime still counting from an earlier hit is not read as
        // a fresh hit on the first tick.
        lastHurtCount = mob.hurtTime;
    }

    @Override
    public void stop() {
        if (mob.getTarget() instanceof Player p) {
            CombatRing.releaseDash(mob, p);
            CombatRing.leave(mob, p);
        }
        mob.setSprinting(false);
        CombatShields.lower(mob);
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        if (!(mob.getTarget() instanceof Player player)
                || !(mob.level() instanceof ServerLevel level)) return;
        stateTicks++;
        if (swingCooldown > 0) swingCooldown--;
        mob.getLookControl().setLookAt(player, 30, 30);

        // Turn the body towards the player while close, except when recovering.
        if (state != State.RECOVER && mob.distanceToSqr(player) < 144) {
            // atan2 gives the angle from +X. Subtracting 90 turns it into game yaw, where 0 faces
            // +Z.
            float yaw = Mth.wrapDegrees((float) (Math.toDegrees(Math.atan2(
                    player.getZ() - mob.getZ(), player.getX() - mob.getX())) - 90));
            // Turns at most 25 degrees per tick.
            mob.setYRot(Mth.approachDegrees(mob.getYRot(), yaw, 25));
            mob.setYBodyRot(mob.getYRot());
        }

        // Shield: raised while the player faces us and is close or drawing at us, never
        // during a dash. The latch keeps it up a little longer after the threat passes.
        if (mob.getOffhandItem().getItem() instanceof ShieldItem
                && CombatShields.canGuard(mob)) {
            // 20.25 is 4.5 blocks squared.
            boolean guard = state != State.DASH && CombatRing.isFacing(player, mob, 0.3)
                    && (mob.distanceToSqr(player) < 20.25 || CombatRing.isDrawingAt(player, mob));
            if (guard) {
                if (!mob.isUsingItem())
                    mob.startUsingItem(InteractionHand.OFF_HAND);
                // guardLatch is reset while the threat lasts and counts down only after it passes.
                // It may go negative, which just keeps the stop condition true.
                guardLatch = 12;
            } else if (guardLatch-- <= 0 && mob.isUsingItem()
                    && mob.getUsedItemHand() == InteractionHand.OFF_HAND) {
                mob.stopUsingItem();
            }
        }

        // hurtTime jumps up when the mob is hit and then counts down. A rise since last tick
        // therefore means a new hit.
        if (mob.hurtTime > lastHurtCount && state != State.RECOVER) {
            // Taking a hit moves us to a new ring position; a running dash is aborted.
            bearing = CombatRing.reassign(mob, player);
            if (state == State.DASH) {
                CombatRing.releaseDash(mob, player);
                enter(State.BACKOFF);
            }
        }
        lastHurtCount = mob.hurtTime;
        // This runs after the hit check, so a hit that drops health below the threshold overrides
        // the BACKOFF chosen above with RECOVER.
        if (mob.getHealth() < mob.getMaxHealth() * retreatAt && state != State.RECOVER) {
            CombatRing.releaseDash(mob, player);
            enter(State.RECOVER);
        }

        switch (state) {
            case RING -> tickRing(level, player);
            case DASH -> tickDash(level, player);
            case BACKOFF -> tickBackoff(player);
            case RECOVER -> tickRecover(player);
        }
    }

    private void tickRing(ServerLevel level, Player player) {
        patienceLeft--;
        // A shield held square towards us for more than ten ticks makes us drift towards
        // the player's back, faster with more cunning.
        shieldHeldTicks = player.isBlocking() && CombatRing.isFacing(player, mob, 0.5)
                ? shieldHeldTicks + 1 : 0;
        if (shieldHeldTicks > 10) {
            drift = driftTowardBack(player);
            // With cunning 0.5 the bearing slides 0.10 radians per tick, against 0.03 while
            // circling normally.
            bearing += drift * (0.06 + cunning * 0.08);
        } else {
            bearing += drift * 0.03;
            // Occasional reversal so the circling isn't uniform.
            if (mob.getRandom().nextFloat() < 0.02f) drift = -drift;
        }
        // Far away, approach through a wider ring first.
        double distToTarget = Math.sqrt(mob.distanceToSqr(player));
        // At 15 blocks the approach ring has radius 10.5. Beyond 8 blocks, 0.7 times the distance
        // is already over RING_RADIUS.
        Vec3 ringPos = distToTarget > 8.0
                ? ringPos(player, Math.max(RING_RADIUS, distToTarget * 0.7))
                : ringPos(player, RING_RADIUS);
        // Re-paths every 8 ticks. The ring point moves each tick as the bearing slides.
        if (mob.tickCount % 8 == 0) mob.getNavigation().moveTo(ringPos.x, ringPos.y, ringPos.z, 1.1);
        // Navigation gave up short of the ring point: go straight in.
        if (mob.getNavigation().isDone() && mob.position().distanceToSqr(ringPos) > 9.0 && stateTicks > 30) {
            enter(State.DASH);
            mob.setSprinting(true);
            return;
        }
        // Player at least three blocks above and nearly overhead: chop logs or leaves in
        // the column under them, at most one block per swing.
        if (player.getY() - mob.getY() >= 3 && swingCooldown <= 0
                && mob.distanceToSqr(player.getX(), mob.getY(), player.getZ()) < 20.25) {
            var pos = new BlockPos.MutableBlockPos(
                    player.getBlockX(), (int) mob.getY(), player.getBlockZ());
            // Scans at most 6 blocks upward from the mob's feet and stops below the player's
            // block.
            for (int i = 0; i < 6 && pos.getY() < player.getBlockY(); i++) {
                BlockState blockState = level.getBlockState(pos);
                if ((blockState.is(BlockTags.LOGS) || blockState.is(BlockTags.LEAVES))
                        && WorldRules.canDestroy(level, pos, mob)) {
                    // Passes an immutable copy because pos is mutable and keeps changing. No
                    // drops.
                    level.destroyBlock(pos.immutable(), false, mob, 512);
                    mob.swing(InteractionHand.MAIN_HAND);
                    swingCooldown = 25;
                    break;
                }
                pos.move(0, 1, 0);
            }
        }
        // Cunning mobs sidestep when the player draws at them.
        if (cunning > 0.55 && CombatRing.isDrawingAt(player, mob) && mob.onGround()
                && mob.getRandom().nextFloat() < 0.30f) {
            // The view vector crossed with up is horizontal and at right angles to the player's
            // look. The push is 0.6 to either side plus a small hop.
            var side = player.getViewVector(1).cross(new Vec3(0, 1, 0)).normalize()
                    .scale(mob.getRandom().nextBoolean() ? 0.6 : -0.6);
            mob.setDeltaMovement(mob.getDeltaMovement().add(side.x, 0.10, side.z));
        }

        // The openings that trigger a dash.
        boolean bigOpening = player.isUsingItem() && !player.isBlocking();
        // The dash chance for looking away is rolled every tick: 0.15 + 0.2 × aggression, so 0.25
        // at aggression 0.5.
        boolean lookedAway = !CombatRing.isFacing(player, mob, 0.0);
        // Counts only in the second half of the patience window.
        boolean shieldJustDropped = shieldHeldTicks == 0 && !player.isBlocking()
                && CombatRing.isFacing(player, mob, 0.5) && patienceLeft < ringPatience() / 2;
        boolean wantsDash = bigOpening
                || (lookedAway && mob.getRandom().nextFloat() < 0.15f + aggression * 0.2f)
                || shieldJustDropped
                || patienceLeft <= 0;
        // && binds tighter than ||, so this reads (wantsDash && !blocking) || bigOpening. A big
        // opening already implies the player isn't blocking.
        if (wantsDash && !player.isBlocking() || bigOpening) {
            if (CombatRing.requestDash(mob, player)) {
                enter(State.DASH);
                mob.setSprinting(true);
            } else if (patienceLeft <= 0) {
                // Example: patience 0.5 and aggression 0.5 give 27 ticks, so a denied request
                // retries after 13.
                patienceLeft = ringPatience() / 2; // denied a slot: wait half a round
            }
        }
    }

    private void tickDash(ServerLevel level, Player player) {
        if (!mob.hasEffect(MobEffects.SPEED)) {
            mob.addEffect(new MobEffectInstance(MobEffects.SPEED, 50, 0, false, false));
        }
        boolean inReach = Strikes.inReach(mob, player);
        if (inReach) {
            if (swingCooldown <= 0) {
                // Hop before striking so the hit can land as a falling crit.
                float critRate = mob.entityTags().contains("escalation.vanguard") ? 0.8f : 0.25f + (float) timing * 0.35f;
                if (mob.onGround() && mob.getRandom().nextFloat() < critRate)
                    mob.setDeltaMovement(mob.getDeltaMovement().add(0, 0.42, 0));
                Strikes.strike(level, mob, player);
                // Swing cooldown is 21 ticks at timing 0 and 13 at timing 1.
                swingCooldown = 13 + (int) ((1 - timing) * 8);
                // Step out: damp the horizontal velocity and push slightly away from the
                // player, keeping the vertical part.
                mob.getNavigation().stop();
                var v = mob.getDeltaMovement();
                var away = mob.position().subtract(player.position()).normalize();
                mob.setDeltaMovement(v.x * 0.4 + away.x * 0.05, v.y, v.z * 0.4 + away.z * 0.05);
                // Low exposure makes backing off after a strike more likely.
                if (mob.getRandom().nextDouble() > exposure) {
                    CombatRing.releaseDash(mob, player);
                    enter(State.BACKOFF);
                    return;
                }
            }
        } else if (mob.tickCount % 3 == 0) {
            // Intercept a moving player at distance by aiming ahead of them, offset
            // sideways per mob; otherwise chase directly.
            var vel = PlayerMotion.of(player);
            // Intercept only when the player moves faster than about 0.14 blocks per tick and is
            // over 6 blocks away.
            if (vel.horizontalDistanceSqr() > 0.02 && mob.distanceToSqr(player) > 36) {
                // The low two UUID bits give 0..3, shifted to -1.5..1.5 and scaled to -3.75..3.75.
                // This spreads several dashing mobs apart.
                var side = ((mob.getUUID().getLeastSignificantBits() & 3) - 1.5) * 2.5;
                // Aims 10 ticks ahead. (-vel.z, vel.x) is perpendicular to the player's motion and
                // scales with its speed.
                double px = player.getX() + vel.x * 10 - vel.z * side;
                double pz = player.getZ() + vel.z * 10 + vel.x * side;
                mob.getNavigation().moveTo(px, player.getY(), pz, 1.35);
            } else {
                mob.getNavigation().moveTo(player, 1.35);
            }
        }
        // Give up after 50 ticks, or when the player blocks facing us.
        if (stateTicks > 50 || (player.isBlocking() && CombatRing.isFacing(player, mob, 0.6))) {
            CombatRing.releaseDash(mob, player);
            enter(State.BACKOFF);
        }
    }

    private void tickBackoff(Player player) {
        mob.setSprinting(false);
        // Walk out past ring radius on the current bearing
        Vec3 spot = ringPos(player, 5.3);
        if (mob.tickCount % 4 == 0) mob.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.1);
        // Rest 15–40 ticks, longer for patient mobs
        int rest = 15 + (int) (patience * 25);
        if (stateTicks > rest) {
            patienceLeft = ringPatience();
            enter(State.RING);
        }
    }

    private void tickRecover(Player player) {
        mob.setSprinting(false);
        // Retreat to a point well outside the ring
        if (mob.tickCount % 6 == 0) {
            // The retreat point is 11 blocks out on the current bearing.
            Vec3 away = ringPos(player, 11.0);
            mob.getNavigation().moveTo(away.x, away.y, away.z, 1.15);
        }
        // Recovery ends 0.15 above the retreat threshold, so 0.25 becomes 40%. The gap keeps the
        // mob from flipping between RING and RECOVER.
        boolean healed = mob.getHealth() > mob.getMaxHealth() * (retreatAt + 0.15);
        boolean regrouped = stateTicks > 200 || healed
                || (player instanceof ServerPlayer sp && CombatRing.everyoneCommitted(sp));
        if (regrouped) {
            // Returns to the ring on a fresh bearing rather than where it left off.
            bearing = CombatRing.reassign(mob, player);
            patienceLeft = ringPatience();
            enter(State.RING);
        }
    }

    /**
     * Every state timeout counts from this reset.
     */
    private void enter(State next) { state = next; stateTicks = 0; }

    /** Ticks of circling before patience runs out; more with patience, less with aggression. */
    private int ringPatience() { return (int) ((12 + patience * 50) - aggression * 20); }
    /**
     * Bearing is in radians from +X towards +Z. The height is the player's feet.
     */
    private Vec3 ringPos(Player p, double radius) {
        return new Vec3(p.getX() + Math.cos(bearing) * radius, p.getY(),
                p.getZ() + Math.sin(bearing) * radius);
    }

    /** Drift direction (+1 or -1) that moves the bearing towards the side opposite the
     *  player's facing. */
    private double driftTowardBack(Player p) {
        // Example: facing along +X puts the back at π. A bearing of π/2 gives +90 degrees, so the
        // drift is +1.
        double facing = Math.atan2(p.getViewVector(1).z, p.getViewVector(1).x);
        double back = facing + Math.PI;
        double diff = Mth.wrapDegrees(Math.toDegrees(back - bearing));
        return diff > 0 ? 1 : -1;
    }
}
