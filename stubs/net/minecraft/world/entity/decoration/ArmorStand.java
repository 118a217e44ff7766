// Stand-in for Minecraft's ArmorStand: a living stand that wears gear.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Equippable;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    /** A player holding armour puts one piece of it on the stand, taking back what was in that slot. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        Equippable equippable = held.get(DataComponents.EQUIPPABLE);
        if (equippable == null || !equippable.slot().isArmor()) return InteractionResult.PASS;
        ItemStack old = getItemBySlot(equippable.slot());
        setItemSlot(equippable.slot(), held.split(1));
        if (!old.isEmpty() && !player.addItem(old)) player.drop(old, false);
        return InteractionResult.SUCCESS_SERVER;
    }
}
