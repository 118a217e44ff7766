// Stand-in for Minecraft's RegistryAccess: the handle to the world's registries; the built-in registries are static here.
package net.minecraft.core;

public final class RegistryAccess {
}
