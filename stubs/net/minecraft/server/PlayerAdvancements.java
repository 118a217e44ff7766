// Stand-in for Minecraft's PlayerAdvancements: one player's progress; completing one is announced to the player.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value()));
    }

    /** The met criteria by advancement id, for the player's save file. */
    public Map<String, java.util.List<String>> save() {
        Map<String, java.util.List<String>> saved = new java.util.TreeMap<>();
        progress.forEach((holder, p) -> { if (!p.getCompletedCriteria().isEmpty()) saved.put(holder.id().toString(), java.util.List.copyOf(p.getCompletedCriteria())); });
        return saved;
    }

    /** Puts back what save wrote, quietly. */
    public void load(Map<String, java.util.List<String>> saved, ServerAdvancementManager manager) {
        saved.forEach((id, criteria) -> {
            AdvancementHolder holder = manager.get(net.minecraft.resources.Identifier.parse(id));
            if (holder != null) criteria.forEach(getOrStartProgress(holder)::grantProgress);
        });
    }

    /** True when the criterion was newly met. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        boolean granted = p.grantProgress(criterion);
        if (granted && !wasDone && p.isDone()) {
            // The message goes only to this player, and no rewards are given. Minecraft grants the
            // rewards and, when the announce game rule allows it, tells every player.
            player.sendSystemMessage(Component.literal(player.getName().getString() + " has made the advancement ["
                    + holder.value().title().getString() + "]"));
        }
        return granted;
    }
}
