// Stand-in for NeoForge's LivingChangeTargetEvent: posted before a mob takes a new target; cancel keeps the old one.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    /**
     * Final here, so listeners cannot redirect the target as NeoForge's setNewAboutToBeSetTarget
     * allows.
     */
    private final LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget) {
        this.entity = entity;
        this.newTarget = newTarget;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /** The target about to be set, or null when the target is being cleared. */
    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }
}
