package net.belnenor.squad;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A squad: a group of mobs identified by id, with their member ids.
 */
public final class Squad {
    public final UUID id;
    public final Set<UUID> members = new HashSet<>();
    public UUID currentTarget;
    public UUID packOwner;
    public boolean withdrew; // crossed the withdraw threshold
    /**
     * The default 0.5 matches the withdraw_at default in the saved state.
     */
    public double withdrawAt = 0.5; // per-doctrine override (Attrition withdraws earlier)

    public Squad() { this(UUID.randomUUID()); }

    /**
     * Rebuilds a squad under an existing id; the no-arg form draws a random one.
     */
    public Squad(UUID id) { this.id = id; }

    public boolean contains(UUID mobId) { return members.contains(mobId); }
}
