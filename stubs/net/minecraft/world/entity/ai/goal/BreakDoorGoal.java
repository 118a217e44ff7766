// Stand-in for Minecraft's BreakDoorGoal: a mob at a closed door breaks it after the door break time in ticks, never under 240,
// on allowed difficulties.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BreakDoorGoal extends Goal {
    private final Mob mob;
    private final int doorBreakTime;
    private final Predicate<Difficulty> validDifficulty;
    private BlockPos door;
    private int breakTime;

    public BreakDoorGoal(Mob mob, int doorBreakTime, Predicate<Difficulty> validDifficulty) {
        this.mob = mob;
        this.doorBreakTime = doorBreakTime;
        this.validDifficulty = validDifficulty;
    }

    @Override
    public boolean canUse() {
        // Unlike Minecraft, this stub never checks the mob-griefing game rule, finds doors by
        // scanning adjacent blocks instead of the mob's path, and removes them without crack
        // progress, sound or particles.
        if (!validDifficulty.test(mob.level().getDifficulty())) return false;
        door = closedDoorNear();
        return door != null;
    }

    @Override
    public boolean canContinueToUse() {
        return breakTime <= getDoorBreakTime() && door != null && isClosedDoor(door) && mob.blockPosition().distSqr(door) < 4.0;
    }

    protected int getDoorBreakTime() { return Math.max(240, doorBreakTime); }

    @Override
    public void start() { breakTime = 0; }

    @Override
    public void tick() {
        if (++breakTime >= getDoorBreakTime()) {
            mob.level().removeBlock(door, false);
            mob.level().removeBlock(door.above(), false);
            door = null;
        }
    }

    private BlockPos closedDoorNear() {
        BlockPos at = mob.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-1, 0, -1), at.offset(1, 1, 1))) if (isClosedDoor(p)) return p.immutable();
        return null;
    }

    private boolean isClosedDoor(BlockPos pos) {
        BlockState state = mob.level().getBlockState(pos);
        return state.getBlock() instanceof DoorBlock door && !door.isOpen(state);
    }
}
