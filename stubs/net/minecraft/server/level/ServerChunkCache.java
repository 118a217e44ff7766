// Stand-in for Minecraft's ServerChunkCache: tickets are accepted; every chunk is always loaded here.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    /**
     * Does nothing here; in Minecraft, the ticket keeps the chunks within radius loaded.
     */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
}
