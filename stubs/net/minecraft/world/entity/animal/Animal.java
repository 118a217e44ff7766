// Stand-in for Minecraft's Animal: a passive mob that wanders.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Minecraft's Animal registers no goals itself.
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
    }
}
