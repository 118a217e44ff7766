package net.belnenor.general;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.belnenor.hive.HiveMap;
import net.belnenor.learning.ProfileData;
import net.minecraft.server.level.ServerPlayer;

/**
 * One primitive move on the general's board.
 *
 * STRIPS-style: the planner searches over effect sets. An operator needs the
 * facts in {@code pre} and produces the facts in {@code adds}.
 */
public record Operator(
        String id,
        double baseCost,
        /** Pressure this operator adds to a plan's running total. */
        double pressure,
        EnumSet<Fact> pre,
        EnumSet<Fact> adds,
        /** Gates whether the operator can appear in plans at all. */
        Predicate<Operator.PlanContext> available,
        Operator.Executor executor) {

    @FunctionalInterface
    public interface Executor {
        /** True iff something actually happened in the world. */
        boolean run(ServerPlayer player, PlanContext ctx);
    }

    /**
     * Built for one planning pass. The library compares tl against thresholds such as 40, 45 and
     * 50, and every hive lookup receives now.
     */
    public record PlanContext(ServerPlayer player, double tl, HiveMap hive, ProfileData.Profile profile, long now) {}
}
