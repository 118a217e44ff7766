// Stand-in for Minecraft's ItemEnchantments: the enchantments on an item stack with their levels.
package net.minecraft.world.item.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        // Levels are kept as given with no range check, whereas Minecraft's constructor rejects a
        // level below 0 or above 255.
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    /** One enchantment with its level. */
    public record Entry(Holder<Enchantment> getKey, int getIntValue) {}

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }

    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }

    public Set<Entry> entrySet() {
        Set<Entry> entries = new LinkedHashSet<>();
        levels.forEach((enchantment, level) -> entries.add(new Entry(enchantment, level)));
        return entries;
    }

    public int size() { return levels.size(); }

    public boolean isEmpty() { return levels.isEmpty(); }

    /** A copy with the enchantment at the level (removed at level 0 or below). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> copy = new LinkedHashMap<>(levels);
        if (level <= 0) copy.remove(enchantment); else copy.put(enchantment, level);
        return new ItemEnchantments(copy);
    }

    @Override
    public boolean equals(Object other) { return other instanceof ItemEnchantments e && levels.equals(e.levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        levels.forEach((enchantment, level) -> text.append(text.length() > 1 ? ", " : "")
                .append(enchantment.value()).append(' ').append(level));
        return text.append('}').toString();
    }
}
