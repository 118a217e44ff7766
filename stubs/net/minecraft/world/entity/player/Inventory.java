// Stand-in for Minecraft's Inventory: a player's 36 item slots (0-8 the hotbar) plus their worn gear as slots 36-40.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    /** Slots after the 36 item slots, mapped to the player's equipment. */
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Not a hotbar slot: " + slot);
        this.selected = slot;
    }

    /** The stack in the selected hotbar slot: the player's main hand. */
    public ItemStack getSelectedItem() { return items.get(selected); }

    public ItemStack setSelectedItem(ItemStack stack) {
        return items.set(selected, stack.isEmpty() ? ItemStack.EMPTY : stack);
    }

    @Override
    public int getContainerSize() { return INVENTORY_SIZE + EQUIPMENT_SLOTS.length; }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) {
            return player.getItemBySlot(EQUIPMENT_SLOTS[slot - INVENTORY_SIZE]);
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack value = stack.isEmpty() ? ItemStack.EMPTY : stack;
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, value);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) {
            player.setItemSlot(EQUIPMENT_SLOTS[slot - INVENTORY_SIZE], value);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, ItemStack.EMPTY);
    }

    /**
     * Puts the stack into the item slots: onto matching stacks first, then into the selected slot
     * if empty, then the first empty slot. The stack shrinks by what was taken; true when all of it fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Matching stacks fill from slot 0 here and the offhand is skipped; Minecraft tries the
        // selected slot, then the offhand, then slots 0-35.
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack present = items.get(slot);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                if (moved > 0) {
                    present.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            // Minecraft puts the remainder in the first empty slot from 0; here the selected slot
            // is tried first.
            int free = items.get(selected).isEmpty() ? selected : getFreeSlot();
            // A full inventory gives false here even in creative, where Minecraft deletes the rest
            // and returns true.
            if (free < 0) return false;
            items.set(free, stack.split(stack.getMaxStackSize()));
        }
        return true;
    }

    /** The first empty item slot, or -1. */
    public int getFreeSlot() {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            if (items.get(slot).isEmpty()) return slot;
        }
        return -1;
    }

    /** Whether any slot, worn gear included, holds a matching stack. */
    public boolean contains(Predicate<ItemStack> predicate) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty() && predicate.test(stack)) return true;
        }
        return false;
    }
}
