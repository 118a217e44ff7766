// Stand-in for Minecraft's DyedItemColor: the RGB colour of dyed leather gear.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
    @Override
    public String toString() { return String.format("#%06X", rgb); }
}
