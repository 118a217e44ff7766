/*
 * Clears the client's escalation state when the player leaves a world. The HUD, the synced threat
 * target and the strategic client state are reset together, so none of them carries over into the
 * next world.
 */
package net.belnenor.client;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/** Client game-bus handlers. */
public final class EscalationClientEvents {

    private EscalationClientEvents() {}

    /** Leaving a world drops the HUD state, so the next world starts clean. */
    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ThreatHud.reset();
        net.belnenor.network.ThreatHudState.target = -1f;
        StrategicClientState.clear();
    }
}
