/*
 * Sends a mob to a chest near it, where it takes up to 16 items from one random stack into its
 * empty main hand, then stops raiding for good. There are two install paths: a plain goal, which
 * tags the mob with TAG so restore can reinstall it after a reload, or a squad goal added through
 * SquadManager. STOLE_TAG records the theft on the entity, so neither path installs the goal
 * again. The config flag and WorldRules gate every stage, and tick checks them again before it
 * touches the chest.
 */
package net.belnenor.behavior;

import java.util.EnumSet;

import net.belnenor.EscalationConfig;
import net.belnenor.general.Fact;
import net.belnenor.general.General;
import net.belnenor.squad.SquadManager;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;

/** A raider that loots a stack from one nearby chest. */
public final class ChestRaidGoal extends Goal {
    private static final int SEARCH_RADIUS = 12;
    /**
     * Marks mobs that restore should give the goal back to. Only installPersistent adds it.
     */
    public static final String TAG = "escalation.chest_raider";
    private static final String STOLE_TAG = "escalation.chest_raider_stole";

    private final PathfinderMob mob;
    private BlockPos targetChest;
    private boolean stole;
    /**
     * canUse lowers this on every call, so a new goal waits about 60 calls before its first chest
     * search.
     */
    private int cooldown = 60;

    private ChestRaidGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    public static void installPersistent(PathfinderMob mob, int priority) {
        // The tag is added before the checks, so restore can still install the goal later if
        // chestTheft becomes enabled.
        mob.addTag(TAG);
        if (!EscalationConfig.chestTheft.getAsBoolean()
                || mob.entityTags().contains(STOLE_TAG) || isInstalled(mob)) {
            return;
        }
        mob.goalSelector.addGoal(priority, new ChestRaidGoal(mob));
    }

    public static void installSquad(PathfinderMob mob, int priority) {
        if (!EscalationConfig.chestTheft.getAsBoolean()
                || mob.entityTags().contains(STOLE_TAG) || isInstalled(mob)) {
            return;
        }
        // This path adds no TAG, so restore will not reinstall a goal that was installed only as a
        // squad goal.
        SquadManager.addSquadGoal(mob, priority, new ChestRaidGoal(mob));
    }

    public static void restore(PathfinderMob mob) {
        if (EscalationConfig.chestTheft.getAsBoolean()
                && mob.entityTags().contains(TAG) && !mob.entityTags().contains(STOLE_TAG)) {
            installPersistent(mob, 2);
        }
    }

    private static boolean isInstalled(PathfinderMob mob) {
        return mob.goalSelector.getAvailableGoals().stream()
                .anyMatch(wrapped -> wrapped.getGoal() instanceof ChestRaidGoal);
    }

    @Override
    public boolean canUse() {
        // The value is decremented before the comparison: starting from 60, the 60th call gets
        // past this line, and the counter then resets to 60.
        if (!EscalationConfig.chestTheft.getAsBoolean() || stole || --cooldown > 0) {
            return false;
        }
        cooldown = 60;
        if (!WorldRules.canGrief(mob.level(), mob)) return false;
        // Gives up while a target is within 16 blocks (256 squared).
        if (mob.getTarget() != null && mob.distanceToSqr(mob.getTarget()) < 256) return false; // fighting comes first
        // The loot goes into the main hand, so a mob already holding something never raids.
        if (!mob.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()) return false;
        targetChest = findChest();
        return targetChest != null;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal also ends when the chest block is broken or replaced by something that is not a
        // chest.
        return EscalationConfig.chestTheft.getAsBoolean()
                && WorldRules.canGrief(mob.level(), mob)
                && !stole && targetChest != null
                && mob.level().getBlockState(targetChest).getBlock() instanceof ChestBlock;
    }

    @Override
    public void stop() {
        targetChest = null;
    }

    @Override
    public void tick() {
        if (targetChest == null) {
            return;
        }
        if (!WorldRules.canGrief(mob.level(), mob)) {
            targetChest = null;
            return;
        }
        // The mob must reach 2.5 blocks (6.25 squared) of the chest centre. It paths only when
        // navigation is idle, so it does not compute a new path every tick.
        if (mob.distanceToSqr(targetChest.getX() + 0.5, targetChest.getY() + 0.5, targetChest.getZ() + 0.5) > 6.25) {
            if (mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(targetChest.getX(), targetChest.getY(), targetChest.getZ(), 1.0);
            }
            return;
        }
        if (!WorldRules.canDestroy(mob.level(), targetChest, mob)) {
            targetChest = null;
            return;
        }
        // If the block entity is not a Container or the chest is empty, the raid still counts as
        // finished below.
        if (mob.level().getBlockEntity(targetChest) instanceof Container chest) {
            ItemStack stolen = takeRandomStack(chest);
            if (!stolen.isEmpty()) {
                mob.setItemSlot(EquipmentSlot.MAINHAND, stolen);
                ((Mob) mob).setDropChance(EquipmentSlot.MAINHAND, 1.0F);
                mob.playSound(SoundEvents.CHEST_OPEN, 0.8F, 1.0F);
                General.noteGoalProgress(mob, Fact.BASE_HARMED, 1.0);
            }
        }
        // The flag and the entity tag are set whether or not anything was taken, so each mob gets
        // one attempt.
        stole = true;
        mob.addTag(STOLE_TAG);
        targetChest = null;
    }

    private ItemStack takeRandomStack(Container chest) {
        int size = chest.getContainerSize();
        // Starts at a random slot and wraps around, returning the first non-empty slot. With 27
        // slots and a start of 25, the order is 25, 26, 0, 1, and so on.
        int start = mob.getRandom().nextInt(size);
        for (int i = 0; i < size; i++) {
            int slot = (start + i) % size;
            ItemStack stack = chest.getItem(slot);
            if (!stack.isEmpty()) {
                return chest.removeItem(slot, Math.min(stack.getCount(), 16));
            }
        }
        return ItemStack.EMPTY;
    }

    private BlockPos findChest() {
        BlockPos center = mob.blockPosition();
        // Scans a box 25×5×25 around the mob and returns the first chest in iteration order, not
        // the nearest one, that WorldRules lets the mob destroy.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-SEARCH_RADIUS, -2, -SEARCH_RADIUS),
                center.offset(SEARCH_RADIUS, 2, SEARCH_RADIUS))) {
            if (mob.level().getBlockState(pos).getBlock() instanceof ChestBlock
                    && WorldRules.canDestroy(mob.level(), pos, mob)) {
                // betweenClosed reuses one mutable position, so the result is copied before it is
                // stored.
                return pos.immutable();
            }
        }
        return null;
    }
}
