// Stand-in for Minecraft's Potion: a named potion kind.
package net.minecraft.world.item.alchemy;

import net.minecraft.resources.Identifier;

/**
 * Holds only an id; Minecraft's Potion also lists the mob effects it gives.
 */
public record Potion(Identifier id) {
    @Override
    public String toString() { return id.toString(); }
}
