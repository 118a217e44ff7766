// Stand-in for NeoForge's IPayloadContext: the receiving side of one payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/**
 * enqueueWork returns nothing here, unlike NeoForge, where it returns a CompletableFuture.
 */
public interface IPayloadContext {
    /** The sending player on the server, the local player on the client. */
    Player player();

    /** Runs the task on the receiving side's main thread (here: at once, all runs on one thread). */
    void enqueueWork(Runnable task);
}
