/*
 * Applies coalition membership and invitation changes to StrategicData and returns a Result
 * together with the resulting coalition state. Most operations check, in order, that the coalition
 * exists, that the schema is writable and that the actor has authority. They then build a new
 * CoalitionState through its with/without methods and store it with putCoalition. Times are tick
 * counts, and expiry sums saturate instead of overflowing.
 */
package net.belnenor.strategic;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.belnenor.strategic.gameplay.StrategicRules;
import net.minecraft.server.MinecraftServer;

/**
 * Authoritative coalition state operations.
 */
public final class CoalitionService {
    /**
     * 24,000 ticks, which is 20 minutes at Minecraft's 20 ticks per second.
     */
    public static final long DEFAULT_INVITATION_TICKS = 20L * 60L * 20L;
    /**
     * 48,000 ticks, which is 40 minutes at 20 ticks per second.
     */
    public static final long DEFAULT_NEWCOMER_GRACE_TICKS = 20L * 60L * 40L;

    public enum Result {
        SUCCESS,
        NOT_FOUND,
        NOT_AUTHORIZED,
        ALREADY_MEMBER,
        ALREADY_INVITED,
        INVITATION_MISSING,
        INVITATION_EXPIRED,
        COALITION_FULL,
        OWNER_CANNOT_LEAVE,
        NOT_MEMBER,
        INVALID_ROLE,
        INVITATION_LIMIT,
        SCHEMA_TOO_NEW
    }

    /**
     * coalition is empty only for NOT_FOUND, and for SCHEMA_TOO_NEW or COALITION_FULL from create.
     */
    public record Change(Result result, Optional<CoalitionState> coalition) {
        static Change of(Result result, CoalitionState coalition) {
            return new Change(result, Optional.ofNullable(coalition));
        }
    }

    private CoalitionService() {}

    public static Change create(MinecraftServer server, UUID owner, String name, long now) {
        return create(StrategicData.get(server), owner, name, now);
    }

    /**
     * The schema is checked first here. An owner already in any coalition gets ALREADY_MEMBER with
     * that coalition. The coalition count and 256 go to StrategicRules.capacityAvailable, and a
     * false result from putCoalition is also reported as COALITION_FULL.
     */
    public static Change create(StrategicData data, UUID owner, String name, long now) {
        if (!data.isWritableSchema()) return Change.of(Result.SCHEMA_TOO_NEW, null);
        Optional<CoalitionState> existing = data.coalitionForMember(owner);
        if (existing.isPresent()) return Change.of(Result.ALREADY_MEMBER, existing.get());
        if (!StrategicRules.capacityAvailable(data.coalitionSnapshot().size(), 256)) {
            return Change.of(Result.COALITION_FULL, null);
        }

        // The ID is random. The owner is the sole member, with role OWNER and both member times
        // set to now, and the coalition starts with no invitations.
        UUID id = UUID.randomUUID();
        CoalitionState coalition = new CoalitionState(
                id,
                owner,
                name,
                Map.of(owner, new CoalitionState.Member(CoalitionState.Role.OWNER, now, now, 0)),
                Map.of(),
                Optional.empty(),
                now
        );
        if (!data.putCoalition(coalition)) return Change.of(Result.COALITION_FULL, null);
        return Change.of(Result.SUCCESS, coalition);
    }

    public static Change invite(StrategicData data, UUID coalitionId, UUID actor, UUID target,
            long now, long validityTicks) {
        CoalitionState coalition = data.coalition(coalitionId).orElse(null);
        if (coalition == null) return Change.of(Result.NOT_FOUND, null);
        if (!data.isWritableSchema()) return Change.of(Result.SCHEMA_TOO_NEW, coalition);
        if (!coalition.canManage(actor)) return Change.of(Result.NOT_AUTHORIZED, coalition);
        if (data.coalitionForMember(target).isPresent()) {
            return Change.of(Result.ALREADY_MEMBER, coalition);
        }

        // Expired invitations are pruned and saved before the checks below. The later checks
        // therefore see the pruned state, and the pruning persists even if the call then fails
        // with ALREADY_INVITED or INVITATION_LIMIT.
        CoalitionState compacted = coalition.withoutExpiredInvitations(now);
        if (!compacted.equals(coalition)) {
            data.putCoalition(compacted);
            coalition = compacted;
        }
        CoalitionState.Invitation existing = coalition.invitations().get(target);
        if (existing != null && existing.validAt(now)) {
            return Change.of(Result.ALREADY_INVITED, coalition);
        }
        if (!coalition.invitationCapacityAvailable(target)) {
            return Change.of(Result.INVITATION_LIMIT, coalition);
        }

        // Expiry is now (at least 0) plus validityTicks (at least 1): now 1,000 with validity 0
        // expires at 1,001. A sum past Long.MAX_VALUE saturates there instead of throwing.
        long expires;
        try {
            expires = Math.addExact(Math.max(0, now), Math.max(1, validityTicks));
        } catch (ArithmeticException ignored) {
            expires = Long.MAX_VALUE;
        }
        CoalitionState updated = coalition.withInvitation(target,
                new CoalitionState.Invitation(actor, now, expires));
        data.putCoalition(updated);
        return Change.of(Result.SUCCESS, updated);
    }

    public static Change accept(StrategicData data, UUID coalitionId, UUID player, long now,
            long newcomerGraceTicks) {
        CoalitionState coalition = data.coalition(coalitionId).orElse(null);
        if (coalition == null) return Change.of(Result.NOT_FOUND, null);
        if (!data.isWritableSchema()) return Change.of(Result.SCHEMA_TOO_NEW, coalition);
        // A player already in any coalition, including a different one, gets ALREADY_MEMBER
        // carrying that player's current coalition.
        Optional<CoalitionState> existingMembership = data.coalitionForMember(player);
        if (existingMembership.isPresent()) {
            return Change.of(Result.ALREADY_MEMBER, existingMembership.get());
        }

        CoalitionState.Invitation invitation = coalition.invitations().get(player);
        if (invitation == null) return Change.of(Result.INVITATION_MISSING, coalition);
        // An invalid invitation is removed and saved before returning, so a retry then reports
        // INVITATION_MISSING.
        if (!invitation.validAt(now)) {
            CoalitionState updated = coalition.withoutInvitation(player);
            data.putCoalition(updated);
            return Change.of(Result.INVITATION_EXPIRED, updated);
        }
        // The 64-member cap is checked after the invitation, so the invitation stays in place
        // while the coalition is full.
        if (coalition.members().size() >= 64) {
            return Change.of(Result.COALITION_FULL, coalition);
        }

        // Grace ends at now (at least 0) plus newcomerGraceTicks (at least 0). For example, now
        // 100 with 48,000 gives 48,100, and overflow saturates at Long.MAX_VALUE.
        long graceUntil;
        try {
            graceUntil = Math.addExact(Math.max(0, now), Math.max(0, newcomerGraceTicks));
        } catch (ArithmeticException ignored) {
            graceUntil = Long.MAX_VALUE;
        }
        CoalitionState updated = coalition.withMember(player,
                new CoalitionState.Member(CoalitionState.Role.MEMBER, now, graceUntil, 0));
        data.putCoalition(updated);
        return Change.of(Result.SUCCESS, updated);
    }

    /**
     * The coalition is found by membership rather than by ID. The owner is refused, so ownership
     * has to pass to another member through transferOwnership before the owner can leave.
     */
    public static Change leave(StrategicData data, UUID player) {
        CoalitionState coalition = data.coalitionForMember(player).orElse(null);
        if (coalition == null) return Change.of(Result.NOT_FOUND, null);
        if (!data.isWritableSchema()) return Change.of(Result.SCHEMA_TOO_NEW, coalition);
        if (coalition.ownerId().equals(player)) {
            return Change.of(Result.OWNER_CANNOT_LEAVE, coalition);
        }

        CoalitionState updated = coalition.withoutMember(player);
        data.putCoalition(updated);
        return Change.of(Result.SUCCESS, updated);
    }

    public static Change revokeInvitation(StrategicData data, UUID coalitionId, UUID actor, UUID target) {
        CoalitionState coalition = data.coalition(coalitionId).orElse(null);
        if (coalition == null) return Change.of(Result.NOT_FOUND, null);
        if (!data.isWritableSchema()) return Change.of(Result.SCHEMA_TOO_NEW, coalition);
        if (!coalition.canManage(actor)) return Change.of(Result.NOT_AUTHORIZED, coalition);
        // This tests presence, not validity, so an expired invitation that is still stored can be
        // revoked.
        if (!coalition.invitations().containsKey(target)) {
            return Change.of(Result.INVITATION_MISSING, coalition);
        }
        CoalitionState updated = coalition.withoutInvitation(target);
        data.putCoalition(updated);
        return Change.of(Result.SUCCESS, updated);
    }

    public static Change removeMember(StrategicData data, UUID coalitionId, UUID actor, UUID target) {
        CoalitionState coalition = data.coalition(coalitionId).orElse(null);
        if (coalition == null) return Change.of(Result.NOT_FOUND, null);
        if (!data.isWritableSchema()) return Change.of(Result.SCHEMA_TOO_NEW, coalition);
        if (!coalition.canManage(actor)) return Change.of(Result.NOT_AUTHORIZED, coalition);
        if (!coalition.contains(target)) return Change.of(Result.NOT_MEMBER, coalition);
        // The owner can never be removed, which is reported as OWNER_CANNOT_LEAVE. An officer may
        // not remove another officer, though the owner may.
        if (coalition.ownerId().equals(target)) return Change.of(Result.OWNER_CANNOT_LEAVE, coalition);
        CoalitionState.Member actorMember = coalition.members().get(actor);
        CoalitionState.Member targetMember = coalition.members().get(target);
        if (actorMember.role() == CoalitionState.Role.OFFICER
                && targetMember.role() == CoalitionState.Role.OFFICER) {
            return Change.of(Result.NOT_AUTHORIZED, coalition);
        }
        CoalitionState updated = coalition.withoutMember(target);
        data.putCoalition(updated);
        return Change.of(Result.SUCCESS, updated);
    }

    public static Change setRole(StrategicData data, UUID coalitionId, UUID owner, UUID target,
            CoalitionState.Role role) {
        CoalitionState coalition = data.coalition(coalitionId).orElse(null);
        if (coalition == null) return Change.of(Result.NOT_FOUND, null);
        if (!data.isWritableSchema()) return Change.of(Result.SCHEMA_TOO_NEW, coalition);
        if (!coalition.ownerId().equals(owner)) return Change.of(Result.NOT_AUTHORIZED, coalition);
        if (!coalition.contains(target)) return Change.of(Result.NOT_MEMBER, coalition);
        // Owners cannot change their own role, and OWNER cannot be granted here, so ownership
        // moves only through transferOwnership.
        if (target.equals(owner) || role == null || role == CoalitionState.Role.OWNER) {
            return Change.of(Result.INVALID_ROLE, coalition);
        }
        CoalitionState updated = coalition.withRole(target, role);
        data.putCoalition(updated);
        return Change.of(Result.SUCCESS, updated);
    }

    public static Change transferOwnership(StrategicData data, UUID coalitionId, UUID owner,
            UUID nextOwner) {
        CoalitionState coalition = data.coalition(coalitionId).orElse(null);
        if (coalition == null) return Change.of(Result.NOT_FOUND, null);
        if (!data.isWritableSchema()) return Change.of(Result.SCHEMA_TOO_NEW, coalition);
        if (!coalition.ownerId().equals(owner)) return Change.of(Result.NOT_AUTHORIZED, coalition);
        if (!coalition.contains(nextOwner)) return Change.of(Result.NOT_MEMBER, coalition);
        // Only the current owner may hand over ownership, and only to a current member.
        CoalitionState updated = coalition.transferOwnership(nextOwner);
        data.putCoalition(updated);
        return Change.of(Result.SUCCESS, updated);
    }

    public static double activeWarScale(int activeParticipants) {
        return CoalitionState.activeWarScale(activeParticipants);
    }
}
