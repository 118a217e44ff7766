// Stand-in for Minecraft's DataFixTypes: the kind of data to upgrade; nothing is upgraded here.
package net.minecraft.util.datafix;

/**
 * No constants, while Minecraft's DataFixTypes lists data kinds such as LEVEL, PLAYER and CHUNK.
 */
public enum DataFixTypes {
}
