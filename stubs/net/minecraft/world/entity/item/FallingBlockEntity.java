// Stand-in for Minecraft's FallingBlockEntity: a block that flies, hurts what it lands on, and settles.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.AIR.defaultBlockState();
    private boolean dropItem = true;
    private float fallDamagePerDistance;
    private int fallDamageMax;

    public FallingBlockEntity(Level level) {
        super(EntityTypes.FALLING_BLOCK, level);
    }

    /** Lifts the block out of the world at pos and sets it falling. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level);
        entity.blockState = state;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() { return blockState; }

    public void setHurtsEntities(float perDistance, int max) {
        this.fallDamagePerDistance = perDistance;
        this.fallDamageMax = max;
    }

    public void disableDrop() { this.dropItem = false; }

    @Override
    public void tick() {
        super.tick();
        // Nothing here limits how long a block may fall; Minecraft's falling block drops as an
        // item once it has fallen too long.
        if (!onGround() || !(level() instanceof ServerLevel level)) return;
        if (fallDamagePerDistance > 0) {
            float damage = Math.min(fallDamageMax, (float) Math.ceil(Math.max(1, fallDistance) * fallDamagePerDistance));
            for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2))) {
                hit.hurtServer(level, level.damageSources().source(net.minecraft.world.damagesource.DamageTypes.GENERIC, this, this), damage);
            }
        }
        BlockPos at = blockPosition();
        // The block settles only into air here; Minecraft's falling block also settles into
        // replaceable blocks such as grass or water.
        if (level.getBlockState(at).isAir()) level.setBlockAndUpdate(at, blockState);
        else if (dropItem) level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), new net.minecraft.world.item.ItemStack(blockState.getBlock())));
        discard();
    }

    @Override
    protected void checkFallDamage() {}
}
