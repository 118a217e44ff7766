// Stand-in for Minecraft's DyeColor: the sixteen dye colours.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    /** The lower-case name used in ids, e.g. "light_blue". */
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
