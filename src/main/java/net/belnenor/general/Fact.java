/*
 * Lists the planner's facts. Goals are stored and scored by name(), so renaming a constant breaks
 * the match with saved names.
 */
package net.belnenor.general;

/**
 * The facts the planner reasons over. Operators need and produce them; the goals a general
 * pursues are facts too, saved and bandit-scored by name().
 */
public enum Fact {
    INTEL,
    PLAYER_BLIND,
    PLAYER_DISTRACTED,
    PLAYER_EXPOSED,
    ENTRY_OPEN,
    ESCAPE_CUT,
    STRIKE_DELIVERED,
    BASE_HARMED
}
