// Stand-in for NeoForge's LivingShieldBlockEvent: posted when a living entity blocks damage with its shield.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class LivingShieldBlockEvent extends Event {
    private final LivingEntity entity;

    public LivingShieldBlockEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
