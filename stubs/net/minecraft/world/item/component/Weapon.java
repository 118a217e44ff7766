// Stand-in for Minecraft's Weapon: marks a melee weapon and the durability one hit costs it.
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack) {
}
