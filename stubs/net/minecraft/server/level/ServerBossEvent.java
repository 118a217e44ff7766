// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to the players added to it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) player.bossEvents().add(this);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) player.bossEvents().remove(this);
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : new ArrayList<>(players)) removePlayer(player);
    }

    public Collection<ServerPlayer> getPlayers() { return players; }

    public boolean isVisible() { return visible; }

    /**
     * Only the flag changes here; Minecraft also sends an add or remove packet to the players.
     */
    public void setVisible(boolean visible) { this.visible = visible; }
}
