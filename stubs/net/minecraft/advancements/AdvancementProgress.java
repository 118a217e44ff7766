// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement are met.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /** True when the criterion exists and was not met before. */
    public boolean grantProgress(String criterion) {
        return advancement.criteria().contains(criterion) && done.add(criterion);
    }

    /**
     * Needs all criteria; the game's requirements can accept any one of several.
     */
    public boolean isDone() { return !advancement.criteria().isEmpty() && done.containsAll(advancement.criteria()); }

    public Set<String> getCompletedCriteria() { return done; }
}
