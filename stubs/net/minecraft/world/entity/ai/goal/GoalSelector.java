// Stand-in for Minecraft's GoalSelector: runs goals by priority, one goal per control flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    /**
     * Minecraft also keeps a set of disabled flags that stop goals using them; this stub has none.
     */
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private long tickCount;

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(g -> g == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (!filter.test(wrapped.getGoal())) continue;
            if (wrapped.isRunning()) wrapped.stop();
            availableGoals.remove(wrapped);
            lockedFlags.values().removeIf(w -> w == wrapped);
        }
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    /**
     * Stops goals that may not go on, starts usable goals whose flags are free or held by a
     * lower-priority interruptable goal (a lower number wins), then ticks the running goals:
     * every tick for goals that ask for it, every other tick for the rest.
     */
    public void tick() {
        tickCount++;
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        for (WrappedGoal wrapped : goals) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) wrapped.stop();
        }
        lockedFlags.values().removeIf(w -> !w.isRunning());
        // Sorted by priority here; Minecraft walks goals in insertion order and relies on
        // canBeReplacedBy alone.
        goals.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        for (WrappedGoal wrapped : goals) {
            if (wrapped.isRunning() || !availableGoals.contains(wrapped) || !flagsFree(wrapped) || !wrapped.canUse()) continue;
            for (Goal.Flag flag : wrapped.getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null) holder.stop();
                lockedFlags.put(flag, wrapped);
            }
            wrapped.start();
        }
        lockedFlags.values().removeIf(w -> !w.isRunning());
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.isRunning() && (wrapped.requiresUpdateEveryTick() || tickCount % 2 == 0)) wrapped.tick();
        }
    }

    private boolean flagsFree(WrappedGoal candidate) {
        for (Goal.Flag flag : candidate.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(candidate)) return false;
        }
        return true;
    }
}
