// Stand-in for Minecraft's Villager: a wandering villager.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5);
    }

    /**
     * Only wandering here; Minecraft's villager also works, sleeps and trades.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(9, new WaterAvoidingRandomStrollGoal(this, 0.6));
    }
}
