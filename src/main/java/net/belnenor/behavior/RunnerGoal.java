package net.belnenor.behavior;

import java.util.EnumSet;

import net.belnenor.learning.Rumors;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A mob tagged as a runner with a live lesson drops its target and flees 36
 * blocks away from its owner, or, when the owner is not in the same level, in a
 * fixed direction derived from its own id.
 */
public final class RunnerGoal extends Goal {
    private final PathfinderMob runner;
    private int repath;

    private RunnerGoal(PathfinderMob runner) {
        this.runner = runner;
        // Holding all four flags keeps other goals from moving, looking, jumping or targeting
        // while it flees.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP, Flag.TARGET));
    }

    /**
     * Adds at most one RunnerGoal, at top priority 0, and drops the current target at once.
     */
    public static void install(PathfinderMob runner) {
        boolean present = runner.goalSelector.getAvailableGoals().stream()
                .anyMatch(wrapped -> wrapped.getGoal() instanceof RunnerGoal);
        if (!present) runner.goalSelector.addGoal(0, new RunnerGoal(runner));
        runner.setTarget(null);
        runner.setAggressive(false);
    }

    @Override
    public boolean canUse() {
        // Needs both the runner tag and a live lesson, and stops as soon as either is gone.
        return runner.entityTags().contains("escalation.runner") && Rumors.hasLiveLesson(runner);
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        runner.setTarget(null);
        runner.setAggressive(false);
        repath = 0;
    }

    @Override
    public void tick() {
        // Cleared every tick so that no targeting done elsewhere can stick while fleeing.
        runner.setTarget(null);
        runner.setAggressive(false);
        // Re-paths every 30 ticks, and at once after start(). Outside a server level the runner
        // never moves.
        if (--repath > 0 || !(runner.level() instanceof ServerLevel level)) return;
        repath = 30;
        net.minecraft.server.level.ServerPlayer player = null;
        java.util.UUID owner = Rumors.ownerOf(runner);
        if (owner != null) player = level.getServer().getPlayerList().getPlayer(owner);
        double dx, dz;
        if (player != null && player.level() == level) {
            dx = runner.getX() - player.getX();
            dz = runner.getZ() - player.getZ();
        } else {
            // Owner unknown or elsewhere: flee in a fixed direction taken from this mob's id.
            double fallback = Math.toRadians(Math.floorMod(runner.getUUID().getLeastSignificantBits(), 360L));
            dx = Math.cos(fallback);
            dz = Math.sin(fallback);
        }
        double len = Math.sqrt(dx * dx + dz * dz);
        // Only reached when the runner is within 0.001 of the owner's x/z.
        if (len < 0.001) {
            // Standing on the owner: take a direction from the other half of the id.
            double angle = Math.toRadians(Math.floorMod(runner.getUUID().getMostSignificantBits(), 360L));
            dx = Math.cos(angle);
            dz = Math.sin(angle);
            len = 1.0;
        }
        // Heads 36 blocks along the flee direction at speed 1.3, keeping its current height.
        runner.getNavigation().moveTo(runner.getX() + dx / len * 36.0, runner.getY(), runner.getZ() + dz / len * 36.0, 1.3);
    }

    @Override
    public void stop() {
        runner.setTarget(null);
        runner.setAggressive(false);
    }
}
