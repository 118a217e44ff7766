// Stand-in for Minecraft's Container: numbered slots of item stacks (chests, barrels, inventories).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Lacks setChanged and stillValid, which Minecraft's Container requires of every container.
 */
public interface Container {
    int getContainerSize();

    boolean isEmpty();

    /** The stack in the slot (ItemStack.EMPTY when there is none); changing it changes the container. */
    ItemStack getItem(int slot);

    /** Takes up to this many items out of the slot. */
    ItemStack removeItem(int slot, int amount);

    /** Takes the whole stack out of the slot. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    void clearContent();
}
