// Stand-in for Minecraft's Equippable: the equipment slot an item is worn in.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Holds only the slot; Minecraft's also carries equip sound, model asset and more.
 */
public record Equippable(EquipmentSlot slot) {
}
