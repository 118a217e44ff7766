// Stand-in for NeoForge's LivingExperienceDropEvent: the experience a dying entity is about to drop.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/**
 * Not cancellable here, unlike NeoForge, where cancelling drops no experience.
 */
public class LivingExperienceDropEvent extends Event {
    private final LivingEntity entity;
    private final Player attackingPlayer;
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int experience) {
        this.entity = entity;
        this.attackingPlayer = attackingPlayer;
        this.droppedExperience = experience;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /** The player who last hurt the entity, or null. */
    public Player getAttackingPlayer() {
        return attackingPlayer;
    }

    public int getDroppedExperience() {
        return droppedExperience;
    }

    public void setDroppedExperience(int droppedExperience) {
        this.droppedExperience = droppedExperience;
    }
}
