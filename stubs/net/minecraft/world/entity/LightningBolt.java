// Stand-in for Minecraft's LightningBolt: strikes once where it is put; a visual-only bolt hurts nothing.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void tick() {
        super.tick();
        if (tickCount == 1 && level() instanceof ServerLevel level) {
            level.note("lightning at " + blockPosition() + (visualOnly ? " (visual only)" : ""));
            if (!visualOnly) {
                for (Entity hit : level.getEntitiesOfClass(Entity.class, getBoundingBox().inflate(3), e -> e != this)) {
                    // The game calls thunderHit on every entity it strikes, which also sets it
                    // alight; here only creepers get it.
                    if (hit instanceof Creeper creeper) creeper.thunderHit(level, this);
                    hit.hurtServer(level, level.damageSources().lightningBolt(), 5.0F);
                }
            }
        }
        if (tickCount >= 2) discard();
    }
}
