// Stand-in for Minecraft's TicketType: why a chunk is kept loaded (all chunks are loaded here).
package net.minecraft.server.level;

public record TicketType(String name) {
    public static final TicketType PORTAL = new TicketType("portal");
}
