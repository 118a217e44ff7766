package net.belnenor.behavior;

import java.util.EnumSet;

import net.belnenor.mob.Personality;
import net.belnenor.threat.ThreatManager;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stalks an eligible player from beyond the commit range. While unseen it closes in; when the player
 * looks at it, it freezes briefly, then either takes cover behind terrain (when Focus is positive) or
 * circles off to one side. After watching long enough, a non-timid mob starts charging and this goal
 * stands down.
 */
public final class StalkGoal extends Goal {

    /** How many ticks a spotted mob freezes before repositioning. */
    private static final int CAUGHT_FREEZE_TICKS = 10;

    private final PathfinderMob mob;
    private final double commitRange;
    private final double speed;
    private final Personality personality;
    /** Flat per-personality patience budget, in ticks. */
    private final int patienceTicks;

    /**
     * Consecutive ticks the player has seen the mob. This includes the freeze ticks and is reset
     * once unseen.
     */
    private int watchedTicks;
    private int repathCooldown;
    /**
     * Never cleared here. After it is set, this goal instance no longer starts.
     */
    private boolean charging;
    /**
     * Only counts down while the mob is seen. At 0 the first reposition happens right after the
     * freeze.
     */
    private int coverCooldown;

    /** A spot 2–5 blocks away that can't see the player's eyes — behind a wall or corner. {@code null} if none found. */
    private Vec3 findCover(LivingEntity target) {
        RandomSource random = this.mob.getRandom();
        // Six random tries. Returns null when none gives cover.
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = 2.0 + random.nextDouble() * 3.0; // 2–5 blocks out
            double x = this.mob.getX() + Math.cos(angle) * dist;
            double z = this.mob.getZ() + Math.sin(angle) * dist;
            BlockPos pos = BlockPos.containing(x, this.mob.getY() + 0.5, z);
            Level level = this.mob.level();
            // A standable, empty-headed spot with solid ground.
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()
                    || level.getBlockState(pos.below()).isAir()) continue;
            // Cover = this spot from the player's eye level is blocked by terrain.
            Vec3 eye = new Vec3(x, this.mob.getEyeY() - this.mob.getY() + pos.getY(), z);
            // Ray from the player's eyes to the mob's eye height at the candidate spot. Only block
            // collision shapes block it; fluids are ignored.
            BlockHitResult clip = level.clip(new ClipContext(target.getEyePosition(), eye,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.mob));
            // The returned y is the bottom of the standable block.
            if (clip.getType() != HitResult.Type.MISS) return new Vec3(x, pos.getY(), z);
        }
        return null;
    }

    public StalkGoal(PathfinderMob mob, double commitRange, double speed,
                     Personality personality) {
        this.mob = mob;
        this.commitRange = commitRange;
        this.speed = speed;
        this.personality = personality;
        // Truncated. Example: patientWeight 1.5 gives 240 ticks.
        this.patienceTicks = (int) (160 * personality.patientWeight());
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = this.mob.getTarget();
        if (!(target instanceof Player player) || !player.isAlive() || !ThreatManager.isEligiblePlayer(player)) return false;
        if (this.charging) return false; // once charging, stand down
        double distSqr = this.mob.distanceToSqr(target);
        // Only beyond the commit range. Once inside it the goal stops, since canContinueToUse
        // repeats this check.
        return distSqr > this.commitRange * this.commitRange;
    }

    @Override public boolean canContinueToUse() { return this.canUse(); }

    /**
     * Resets the watch count but not charging or the cooldowns.
     */
    public void stop() { this.watchedTicks = 0; this.mob.getNavigation().stop(); }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity target = this.mob.getTarget();
        if (target == null) return;

        if (Stealth.isSeenBy(this.mob, target)) {
            this.watchedTicks++;
            // Stands still for the first 10 seen ticks.
            if (this.watchedTicks <= CAUGHT_FREEZE_TICKS) { this.mob.getNavigation().stop(); return; }
            if (--this.coverCooldown <= 0) {
                this.coverCooldown = 12;
                if (this.personality.focus() > 0f) {
                    // Smart: slip behind cover — a spot from which the player can't see it.
                    Vec3 cover = findCover(target);
                    // With no cover found, the mob keeps whatever path it already has.
                    if (cover != null) this.mob.getNavigation().moveTo(cover.x, cover.y, cover.z, this.speed * 0.9);
                } else {
                    // Simple: circle out to 6 blocks away. The strafe direction is keyed off the UUID's
                    // last bit so each mob commits to a side instead of flipping every tick.
                    double away = Math.atan2(this.mob.getZ() - target.getZ(), this.mob.getX() - target.getX())
                            + (((this.mob.getUUID().getLeastSignificantBits() % 2L == 0L) ? 1 : -1) * Math.toRadians(50));
                    // Points 6 blocks out, 50° to one side of straight away from the player. A
                    // negative odd UUID gives a remainder of -1, which is still non-zero, so the
                    // side choice holds.
                    this.mob.getNavigation().moveTo(this.mob.getX() + Math.cos(away) * 6.0, this.mob.getY(),
                            this.mob.getZ() + Math.sin(away) * 6.0, this.speed * 0.55);
                }
            }
            // Mobs with negative boldness never charge and keep stalking.
            if (this.watchedTicks > this.patienceTicks && this.personality.boldness() >= 0f) {
                this.charging = true;
            }
        } else {
            // Zeroing the repath cooldown makes the mob resume closing in on the first unseen
            // tick.
            if (this.watchedTicks > 0) { this.watchedTicks = 0; this.repathCooldown = 0; }
            if (--this.repathCooldown <= 0) {
                // Repaths every 10 unseen ticks.
                this.repathCooldown = 10;
                // Slower once within 12 blocks, faster beyond.
                double closeIn = this.mob.distanceToSqr(target) < 12.0 * 12.0 ? 0.85 : 1.15;
                this.mob.getNavigation().moveTo(target, this.speed * closeIn);
            }
        }
    }
}
