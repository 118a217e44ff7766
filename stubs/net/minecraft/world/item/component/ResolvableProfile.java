// Stand-in for Minecraft's ResolvableProfile: the player profile (by name) a player head shows.
package net.minecraft.world.item.component;

public record ResolvableProfile(String name) {
    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(name);
    }
}
