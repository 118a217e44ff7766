// Stand-in for Minecraft's Player: inventory (the main hand is its selected slot), abilities, attacks and items.
package net.minecraft.world.entity.player;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    private final String name;

    protected Player(EntityType<? extends Player> type, Level level, String name) {
        super(type, level);
        this.name = name;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ATTACK_KNOCKBACK);
    }

    public String getPlainName() { return name; }

    @Override
    public net.minecraft.network.chat.Component getName() { return net.minecraft.network.chat.Component.literal(name); }

    public Inventory getInventory() { return inventory; }

    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }

    public Abilities getAbilities() { return abilities; }

    public boolean isCreative() { return abilities.instabuild; }

    /**
     * Always false here; in Minecraft each player answers from its game mode.
     */
    public boolean isSpectator() { return false; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    protected void storeSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.storeSlot(slot, stack);
    }

    /** A fed player heals one point every four seconds. */
    @Override
    protected void aiStep() {
        super.aiStep();
        // This heals regardless of food and game rules; Minecraft needs a food level of 18 or more
        // and natural regeneration turned on.
        if (tickCount % 80 == 0 && getHealth() < getMaxHealth()) heal(1.0F);
    }

    /** Holds the hotbar slot: the old stack's hand modifiers come off, the new one's go on. */
    public void selectSlot(int slot) {
        ItemStack next = inventory.getItem(slot);
        inventory.setItem(slot, ItemStack.EMPTY);
        ItemStack old = getMainHandItem();
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        inventory.setItem(inventory.getSelectedSlot(), old);
        inventory.setSelectedSlot(slot);
        setItemSlot(EquipmentSlot.MAINHAND, next);
    }

    /** Puts the stack into the inventory; false when it did not all fit. */
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws the stack to the ground in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel level)) return null;
        // The item is placed with no throw speed and no pickup delay of its own; Minecraft's
        // player gives it forward motion and a 40-tick pickup delay.
        ItemEntity item = new ItemEntity(level, getX(), getEyeY() - 0.3, getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    /** A melee hit with the player's attack damage. */
    public void attack(Entity target) {
        if (!(level() instanceof ServerLevel level)) return;
        swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (target.hurtServer(level, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) {
            setLastHurtMob(target);
            if (target instanceof LivingEntity living) living.knockback(0.5, getX() - target.getX(), getZ() - target.getZ());
        }
    }
}
