package net.belnenor.general;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * Goal-conditioned search: effects in, cheapest ordered operator sequences out.
 *
 * Forward search from the empty fact set in execution order, so the returned
 * steps are already the attack order. Depth-limited and deliberately small.
 */
public final class Planner {

    /** Maximum number of steps in a plan. */
    static final int MAX_DEPTH = 4;

    /** {@code steps} is in execution order; {@code pressure} is the summed
     *  pressure of its operators. */
    public record Plan(List<Operator> steps, double cost, double pressure, Fact goal) {}

    private Planner() {}

    /**
     * Up to four distinct operator sequences that deliver the effect, cheapest
     * first (Dijkstra over effect sets).
     *
     * @param costOf          per-operator cost supplied by the caller.
     * @param pressureBudget  cap on a plan's cumulative pressure; branches
     *                        exceeding it are pruned during expansion.
     */
    public static List<Plan> plansFor(Fact goal,
                                      List<Operator> library,
                                      Operator.PlanContext ctx,
                                      ToDoubleFunction<Operator> costOf,
                                      double pressureBudget) {
        List<Operator> usable = new ArrayList<>();
        for (Operator op : library) {
            if (op.available().test(ctx)) {
                usable.add(op);
            }
        }

        // Forward search over states reached by applying operators in order —
        // {state, ordered steps, cost, pressure}, prioritized by cost.
        record Node(EnumSet<Fact> state, List<Operator> steps, double cost, double pressure) {}

        // Ordered by accumulated cost alone; ties have no defined order.
        PriorityQueue<Node> open = new PriorityQueue<>(java.util.Comparator.comparingDouble(Node::cost));
        open.add(new Node(EnumSet.noneOf(Fact.class), List.of(), 0, 0));
        Map<Set<Fact>, List<double[]>> best = new HashMap<>();

        List<Plan> plans = new ArrayList<>();
        Set<String> seenShapes = new HashSet<>();

        // Stops after four plans or when the queue runs dry, whichever comes first.
        while (!open.isEmpty() && plans.size() < 4) {
            Node node = open.poll();

            // Goal nodes are recorded but never expanded, so a plan ends at the step that first
            // reaches the goal.
            if (node.state().contains(goal)) {
                // Only keep plans whose step sequence is new.
                String shape = node.steps().stream().map(Operator::id).reduce("", (a, b) -> a + ">" + b);
                if (seenShapes.add(shape)) {
                    plans.add(new Plan(node.steps(), node.cost(), node.pressure(), goal));
                }
                continue;
            }

            if (node.steps().size() >= MAX_DEPTH) {
                continue;
            }

            for (Operator op : usable) {
                // An operator runs at most once per plan, and its preconditions must already hold.
                if (!node.state().containsAll(op.pre()) || node.steps().contains(op)) {
                    continue;
                }
                // Prune the branch as soon as its cumulative pressure exceeds the budget.
                double pressure = node.pressure() + op.pressure();
                if (pressure > pressureBudget) {
                    continue;
                }
                EnumSet<Fact> next = EnumSet.copyOf(node.state());
                next.addAll(op.adds());
                // Skips steps whose effects are already present, such as watch after probe, since
                // both only add INTEL.
                if (next.equals(node.state())) {
                    continue; // adds nothing new — dead weight
                }
                double cost = node.cost() + costOf.applyAsDouble(op);
                List<double[]> seen = best.computeIfAbsent(next, k -> new ArrayList<>());
                boolean dominated = seen.stream().anyMatch(s -> s[0] <= cost && s[1] <= pressure);
                // Cheaper-path pruning applies only until the first plan exists. After that,
                // costlier routes to a known fact set are kept so that alternative sequences can
                // surface.
                if (dominated && plans.isEmpty()) {
                    continue; // a path no costlier and no higher in pressure already reached this state
                }
                seen.add(new double[] {cost, pressure});
                List<Operator> nextSteps = new ArrayList<>(node.steps());
                nextSteps.add(op);
                // Each node keeps its own immutable step list, so sibling branches never share
                // edits.
                open.add(new Node(next, List.copyOf(nextSteps), cost, pressure));
            }
        }

        return plans;
    }
}
