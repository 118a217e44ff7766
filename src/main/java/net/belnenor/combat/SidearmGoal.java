package net.belnenor.combat;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;

/**
 * Lets a skeleton swap its bow for an axe when a player gets close, and back to the bow
 * once the player is far enough away. While holding the axe, an offhand shield is raised
 * when the player faces the skeleton and is close or drawing at it.
 *
 * <p>Flags: none — the skeleton's other goals keep owning movement and look.
 */
public final class SidearmGoal extends Goal {
    /**
     * The gap between 3.5 and 6.5 blocks stops the weapons swapping back and forth at a single
     * distance.
     */
    private static final double DRAW_MELEE = 3.5, DRAW_BOW = 6.5;

    private final AbstractSkeleton skeleton;
    private final ItemStack axe;
    /**
     * EMPTY means no bow is held back, so there is nothing to swap back to.
     */
    private ItemStack storedBow = ItemStack.EMPTY;
    // Keeps the shield raised for a few ticks after the threat passes.
    private int guardLatch;

    public SidearmGoal(AbstractSkeleton skeleton, double threat) {
        this.skeleton = skeleton;
        this.axe = new ItemStack(threat >= 75 ? Items.DIAMOND_AXE : Items.IRON_AXE);
        // No flags, so this runs alongside the goals that move and aim the skeleton.
        setFlags(EnumSet.noneOf(Flag.class));
    }

    @Override public boolean canUse() {
        return skeleton.getTarget() instanceof Player p && p.isAlive();
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void stop() {
        if (skeleton.isUsingItem() && skeleton.getUsedItemHand() == InteractionHand.OFF_HAND) {
            skeleton.stopUsingItem();
        }
        guardLatch = 0;
        if (!storedBow.isEmpty()) {
            skeleton.setItemInHand(InteractionHand.MAIN_HAND, storedBow);
            storedBow = ItemStack.EMPTY;
            skeleton.reassessWeaponGoal();
        }
    }

    @Override public void tick() {
        var player = skeleton.getTarget();
        if (player == null) return;
        double range = skeleton.distanceToSqr(player);
        // Read before any swap, so the swap checks below use the weapon held at the start of
        // this tick.
        boolean bowUp = skeleton.getMainHandItem().getItem() instanceof BowItem;

        if (bowUp && range < DRAW_MELEE * DRAW_MELEE) {
            storedBow = skeleton.getMainHandItem().copy();
            // A fresh copy each time leaves the axe template unchanged.
            skeleton.setItemInHand(InteractionHand.MAIN_HAND, axe.copy());
            // Lets the skeleton pick its ranged or melee attack goal for the newly held item.
            skeleton.reassessWeaponGoal();
        } else if (!bowUp && range > DRAW_BOW * DRAW_BOW && !storedBow.isEmpty()) {
            // Lower the shield before handing the bow back.
            skeleton.stopUsingItem();
            skeleton.setItemInHand(InteractionHand.MAIN_HAND, storedBow);
            storedBow = ItemStack.EMPTY;
            skeleton.reassessWeaponGoal();
        }
        // Shield only while the axe is out.
        if (!(skeleton.getMainHandItem().getItem() instanceof BowItem)
                && skeleton.getOffhandItem().getItem() instanceof ShieldItem
                && CombatShields.canGuard(skeleton)) {
            // 25 is 5 blocks squared.
            boolean guard = player instanceof Player p && CombatRing.isFacing(p, skeleton, 0.3)
                    && (skeleton.distanceToSqr(p) < 25 || CombatRing.isDrawingAt(p, skeleton));
            if (guard) {
                if (!skeleton.isUsingItem()) skeleton.startUsingItem(InteractionHand.OFF_HAND);
                guardLatch = 10;
            } else if (guardLatch-- <= 0 && skeleton.isUsingItem()
                    && skeleton.getUsedItemHand() == InteractionHand.OFF_HAND) {
                skeleton.stopUsingItem();
            }
        }
    }
}
