// Stand-in for NeoForge's FinalizeSpawnEvent: posted before a spawned mob is finalized; may cancel the spawn.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;

public class FinalizeSpawnEvent extends Event {
    private final Mob entity;
    private final EntitySpawnReason spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob entity, EntitySpawnReason spawnType) {
        this.entity = entity;
        this.spawnType = spawnType;
    }

    public Mob getEntity() {
        return entity;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }

    /** A cancelled spawn is not added to the level; the firer checks isSpawnCancelled after posting. */
    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
