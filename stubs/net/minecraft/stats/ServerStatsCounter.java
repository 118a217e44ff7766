// Stand-in for Minecraft's ServerStatsCounter: a player's statistic counts.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts live only in memory; Minecraft saves them per player to a stats file and sends them to
 * the client.
 */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    public <T> int getValue(StatType<T> type, T value) { return getValue(type.get(value)); }

    public void increment(Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }

    public <T> void increment(StatType<T> type, T value, int amount) { increment(type.get(value), amount); }
}
