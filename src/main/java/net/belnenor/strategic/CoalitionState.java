/*
 * Holds one coalition as an immutable record: its owner, members with roles and contribution,
 * pending invitations, an optional primary stronghold and its creation time. Every method that
 * returns a new CoalitionState either returns this or copies a map, edits it and passes it back
 * through the compact constructor. That constructor restores the invariants: the owner is present
 * with OWNER, there are at most 64 members, and no invitation exists for a member. The nested
 * Member and Invitation records carry per-player data. The codecs decode through the same
 * constructors, so loaded data obeys the same rules.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record CoalitionState(
        UUID id,
        UUID ownerId,
        String name,
        Map<UUID, Member> members,
        Map<UUID, Invitation> invitations,
        Optional<UUID> primaryStrongholdId,
        long createdAt
) {
    /**
     * MAX_MEMBERS counts the owner, so at most 63 other members survive normalization.
     */
    public static final int MAX_MEMBERS = 64;
    public static final int MAX_INVITATIONS = 128;

    public CoalitionState {
        id = id == null ? new UUID(0L, 0L) : id;
        // A missing owner falls back to the coalition id, which then becomes the key of the
        // owner's member entry.
        ownerId = ownerId == null ? id : ownerId;
        // ownerId is reassigned above, so it is not effectively final and cannot be read inside
        // the filter lambda below; this copy can.
        UUID normalizedOwnerId = ownerId;
        name = StrategicCodecs.text(name, 48, "Coalition");
        createdAt = StrategicCodecs.nonNegative(createdAt);
        primaryStrongholdId = primaryStrongholdId == null ? Optional.empty() : primaryStrongholdId;

        // The owner always holds the OWNER role; any other member claiming it is demoted to officer.
        LinkedHashMap<UUID, Member> normalizedMembers = new LinkedHashMap<>();
        // When the owner has no entry, a fresh OWNER member is made with joinedAt and
        // newcomerUntil both at createdAt and no contribution, so newcomer checks are false for
        // any now at or after createdAt.
        Member owner = members == null ? null : members.get(ownerId);
        normalizedMembers.put(ownerId, owner == null
                ? new Member(Role.OWNER, createdAt, createdAt, 0L)
                : owner.withRole(Role.OWNER));
        if (members != null) {
            // Null keys, null values and the owner's key are skipped. The rest are sorted by UUID
            // string and cut to 63, so which members survive an overfull map does not depend on
            // the input map's iteration order. Extra entries are dropped silently.
            members.entrySet().stream()
                    .filter(entry -> entry.getKey() != null
                            && entry.getValue() != null
                            && !entry.getKey().equals(normalizedOwnerId))
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(UUID::toString)))
                    .limit(MAX_MEMBERS - 1L)
                    .forEach(entry -> normalizedMembers.put(
                            entry.getKey(),
                            entry.getValue().role() == Role.OWNER ? entry.getValue().withRole(Role.OFFICER) : entry.getValue()));
        }
        // Map.copyOf yields an unmodifiable map whose iteration order is unspecified, so the
        // owner-first sorted order built above is not kept.
        members = Map.copyOf(normalizedMembers);

        LinkedHashMap<UUID, Invitation> normalizedInvitations = new LinkedHashMap<>();
        // Invitations are bounded by StrategicCodecs.boundedMap. Any invitation for a player who
        // is already a member, the owner included, is then dropped, so nobody is both member and
        // invitee.
        StrategicCodecs.boundedMap(invitations, MAX_INVITATIONS).forEach((playerId, invitation) -> {
            if (!normalizedMembers.containsKey(playerId)) {
                normalizedInvitations.put(playerId, invitation);
            }
        });
        invitations = Map.copyOf(normalizedInvitations);
    }

    /**
     * The codec sits in a nested holder class, so it is built on the first call here rather than
     * when this record is loaded.
     */
    public static Codec<CoalitionState> codec() {
        return CodecHolder.CODEC;
    }

    public boolean contains(UUID playerId) {
        return members.containsKey(playerId);
    }

    public boolean canManage(UUID playerId) {
        Member member = members.get(playerId);
        return member != null && (member.role() == Role.OWNER || member.role() == Role.OFFICER);
    }

    /**
     * True only for a member whose newcomerUntil is still ahead of now; non-members are never
     * newcomers.
     */
    public boolean newcomer(UUID playerId, long now) {
        Member member = members.get(playerId);
        return member != null && member.newcomerAt(now);
    }

    /**
     * The count is floored at 1, then scale = 1 + 0.35 × (count − 1)^0.65, capped at 2.5. One
     * participant gives 1.0, two give 1.35, ten give about 2.46, and eleven or more hit the cap.
     */
    public static double activeWarScale(int activeParticipants) {
        int count = Math.max(1, activeParticipants);
        return Math.min(2.5, 1.0 + 0.35 * Math.pow(count - 1.0, 0.65));
    }

    /**
     * Replaces any earlier invitation for the target without checking capacity;
     * invitationCapacityAvailable is the separate check. The constructor still discards the
     * invitation if the target is already a member.
     */
    CoalitionState withInvitation(UUID target, Invitation invitation) {
        LinkedHashMap<UUID, Invitation> next = new LinkedHashMap<>(invitations);
        next.put(target, invitation);
        return new CoalitionState(id, ownerId, name, members, next, primaryStrongholdId, createdAt);
    }

    CoalitionState withoutInvitation(UUID target) {
        if (!invitations.containsKey(target)) {
            return this;
        }
        LinkedHashMap<UUID, Invitation> next = new LinkedHashMap<>(invitations);
        next.remove(target);
        return new CoalitionState(id, ownerId, name, members, next, primaryStrongholdId, createdAt);
    }

    /**
     * Returns the same instance when nothing has expired. Validity is inclusive, so an invitation
     * expiring at tick 500 survives a sweep at 500 and is removed at 501.
     */
    CoalitionState withoutExpiredInvitations(long now) {
        if (invitations.values().stream().allMatch(invitation -> invitation.validAt(now))) {
            return this;
        }
        LinkedHashMap<UUID, Invitation> next = new LinkedHashMap<>();
        invitations.forEach((playerId, invitation) -> {
            if (invitation.validAt(now)) {
                next.put(playerId, invitation);
            }
        });
        return new CoalitionState(id, ownerId, name, members, next, primaryStrongholdId, createdAt);
    }

    /**
     * Re-inviting someone already invited replaces an entry rather than adding one, so it is
     * allowed even when the map is full.
     */
    boolean invitationCapacityAvailable(UUID target) {
        return invitations.containsKey(target) || invitations.size() < MAX_INVITATIONS;
    }

    /**
     * Adds or replaces the member and consumes their invitation. The constructor then applies its
     * rules: an OWNER role on a non-owner becomes OFFICER. If the coalition is already full, the
     * UUID-order cut may drop someone, possibly this new member.
     */
    CoalitionState withMember(UUID playerId, Member member) {
        LinkedHashMap<UUID, Member> nextMembers = new LinkedHashMap<>(members);
        nextMembers.put(playerId, member);
        LinkedHashMap<UUID, Invitation> nextInvitations = new LinkedHashMap<>(invitations);
        nextInvitations.remove(playerId);
        return new CoalitionState(id, ownerId, name, nextMembers, nextInvitations, primaryStrongholdId, createdAt);
    }

    /**
     * The owner cannot be removed here; ownership has to move with transferOwnership first.
     * Removing a non-member returns this.
     */
    CoalitionState withoutMember(UUID playerId) {
        if (playerId.equals(ownerId) || !members.containsKey(playerId)) {
            return this;
        }
        LinkedHashMap<UUID, Member> next = new LinkedHashMap<>(members);
        next.remove(playerId);
        return new CoalitionState(id, ownerId, name, next, invitations, primaryStrongholdId, createdAt);
    }

    /**
     * Ignores non-members, the owner, a null role and OWNER itself, so OWNER can only change hands
     * through transferOwnership.
     */
    CoalitionState withRole(UUID playerId, Role role) {
        Member current = members.get(playerId);
        if (current == null || playerId.equals(ownerId) || role == null || role == Role.OWNER) {
            return this;
        }
        LinkedHashMap<UUID, Member> next = new LinkedHashMap<>(members);
        next.put(playerId, current.withRole(role));
        return new CoalitionState(id, ownerId, name, next, invitations, primaryStrongholdId, createdAt);
    }

    /**
     * The target must be an existing member other than the owner. The old owner's entry always
     * exists by the constructor's rule, so it is read directly and demoted to OFFICER. The target
     * is promoted and becomes ownerId.
     */
    CoalitionState transferOwnership(UUID nextOwner) {
        Member promoted = members.get(nextOwner);
        if (promoted == null || nextOwner.equals(ownerId)) {
            return this;
        }
        LinkedHashMap<UUID, Member> next = new LinkedHashMap<>(members);
        next.put(ownerId, members.get(ownerId).withRole(Role.OFFICER));
        next.put(nextOwner, promoted.withRole(Role.OWNER));
        return new CoalitionState(id, nextOwner, name, next, invitations, primaryStrongholdId, createdAt);
    }

    /**
     * A null stronghold id clears the primary stronghold.
     */
    CoalitionState withPrimaryStronghold(UUID strongholdId) {
        return new CoalitionState(id, ownerId, name, members, invitations, Optional.ofNullable(strongholdId), createdAt);
    }

    /**
     * OWNER belongs only to the coalition owner: the constructor demotes other holders and
     * withRole refuses to grant it.
     */
    public enum Role implements StrategicCodecs.StableId {
        OWNER("owner"),
        OFFICER("officer"),
        MEMBER("member");

        private final String id;
        Role(String id) { this.id = id; }
        @Override public String id() { return id; }
        static Codec<Role> codec() { return CodecHolder.CODEC; }

        private static final class CodecHolder {
            private static final Codec<Role> CODEC = StrategicCodecs.stableEnum(Role.MEMBER, Role.values());
        }
    }

    public record Member(Role role, long joinedAt, long newcomerUntil, long contribution) {
        /**
         * A null role becomes MEMBER, and joinedAt and contribution pass through nonNegative.
         * newcomerUntil is raised to at least joinedAt, so joinedAt 1000 with newcomerUntil 400
         * stores 1000, and the member is no newcomer from tick 1000 on.
         */
        public Member {
            if (role == null) {
                role = Role.MEMBER;
            }
            joinedAt = StrategicCodecs.nonNegative(joinedAt);
            newcomerUntil = Math.max(joinedAt, newcomerUntil);
            contribution = StrategicCodecs.nonNegative(contribution);
        }

        static Codec<Member> codec() { return CodecHolder.CODEC; }
        /**
         * The comparison is strict: at exactly newcomerUntil the member is no longer a newcomer.
         */
        public boolean newcomerAt(long now) { return now < newcomerUntil; }
        public Member withRole(Role nextRole) { return new Member(nextRole, joinedAt, newcomerUntil, contribution); }

        /**
         * Zero or negative amounts are ignored. Overflow saturates, so adding 10 to Long.MAX_VALUE
         * − 5 stores Long.MAX_VALUE instead of wrapping to a negative value.
         */
        public Member addContribution(long amount) {
            if (amount <= 0L) {
                return this;
            }
            long next;
            try {
                next = Math.addExact(contribution, amount);
            } catch (ArithmeticException ignored) {
                next = Long.MAX_VALUE;
            }
            return new Member(role, joinedAt, newcomerUntil, next);
        }

        private static final class CodecHolder {
            /**
             * Every member field is optional, defaulting to MEMBER and zero.
             */
            private static final Codec<Member> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Role.codec().optionalFieldOf("role", Role.MEMBER).forGetter(Member::role),
                    Codec.LONG.optionalFieldOf("joined_at", 0L).forGetter(Member::joinedAt),
                    Codec.LONG.optionalFieldOf("newcomer_until", 0L).forGetter(Member::newcomerUntil),
                    Codec.LONG.optionalFieldOf("contribution", 0L).forGetter(Member::contribution))
                    .apply(instance, Member::new));
        }
    }

    public record Invitation(UUID invitedBy, long createdAt, long expiresAt) {
        /**
         * expiresAt is raised to at least createdAt, so an invitation is always valid at its own
         * creation time.
         */
        public Invitation {
            createdAt = StrategicCodecs.nonNegative(createdAt);
            expiresAt = Math.max(createdAt, expiresAt);
        }

        static Codec<Invitation> codec() { return CodecHolder.CODEC; }
        public boolean validAt(long now) { return now <= expiresAt; }

        private static final class CodecHolder {
            /**
             * Only invited_by is required; both timestamps default to zero.
             */
            private static final Codec<Invitation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    UUIDUtil.STRING_CODEC.fieldOf("invited_by").forGetter(Invitation::invitedBy),
                    Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(Invitation::createdAt),
                    Codec.LONG.optionalFieldOf("expires_at", 0L).forGetter(Invitation::expiresAt))
                    .apply(instance, Invitation::new));
        }
    }

    private static final class CodecHolder {
        /**
         * id and owner are required and the rest are optional. Decoded values go through the
         * constructor, so stored data over the caps, or with a wrong owner role, is normalized on
         * load.
         */
        private static final Codec<CoalitionState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(CoalitionState::id),
                UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(CoalitionState::ownerId),
                Codec.STRING.optionalFieldOf("name", "Coalition").forGetter(CoalitionState::name),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, Member.codec()).optionalFieldOf("members", Map.of()).forGetter(CoalitionState::members),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, Invitation.codec()).optionalFieldOf("invitations", Map.of()).forGetter(CoalitionState::invitations),
                UUIDUtil.STRING_CODEC.optionalFieldOf("primary_stronghold").forGetter(CoalitionState::primaryStrongholdId),
                Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(CoalitionState::createdAt))
                .apply(instance, CoalitionState::new));
    }
}
