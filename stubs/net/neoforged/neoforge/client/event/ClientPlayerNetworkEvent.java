// Stand-in for NeoForge's ClientPlayerNetworkEvent: the local player joining or leaving a world.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    private final Player player;

    protected ClientPlayerNetworkEvent(Player player) {
        this.player = player;
    }

    /** The local player, null if none was set. */
    public Player getPlayer() {
        return player;
    }

    /** Fired on the game bus when the local player leaves. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(Player player) {
            super(player);
        }
    }
}
