// Stand-in for Minecraft's FormattedCharSequence: only what the mod calls.
package net.minecraft.util;

/**
 * No methods here, unlike Minecraft's accept.
 */
public interface FormattedCharSequence {
}
