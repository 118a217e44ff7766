package net.belnenor.learning;

import net.belnenor.bloodline.Bloodline;
import net.belnenor.hive.HiveMind;
import net.belnenor.packs.Nemesis;
import net.belnenor.squad.SquadManager;
import net.belnenor.threat.ThreatManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Trap memory. Each environmental death (fire, fall, drowning) of a mob tied to a player,
 * or of one near an eligible player, bumps a counter in {@link HuntData}. Once a cause
 * reaches the threshold, the player's later spawns are armed against it (fire resistance,
 * water breathing, knockback resistance), or stay latent until a player's attack reveals them.
 */
public final class TrapMemory {

    private TrapMemory() {}

    public static final String CAUSE_FIRE = "fire";
    public static final String CAUSE_FALL = "fall";
    public static final String CAUSE_DROWN = "drown";
    private static final int THRESHOLD = 3;
    private static final float LATENT_CHANCE = 0.25f;

    /** tagged until revealed — looks like an ordinary mob until then */
    public static final String TAG_LATENT = "escalation.latent";
    private static final String LATENT_OWNER_PREFIX = "escalation.latent_owner:";

    /**
     * Blame goes to the first owner found among squad pack, bloodline and nemesis. Only unowned
     * mobs fall back to the nearest eligible player within 64 blocks.
     */
    public static void recordDeath(Mob mob, DamageSource source) {
        String cause = causeOf(source);
        if (cause == null || !(mob.level() instanceof ServerLevel level)) return;
        java.util.UUID owner = SquadManager.packOwnerOf(mob);
        if (owner == null) owner = Bloodline.ownerOf(mob);
        if (owner == null) owner = Nemesis.ownerOf(mob);
        ServerPlayer near = owner == null
            ? ThreatManager.nearestEligiblePlayer(mob, 64.0)
            : level.getServer().getPlayerList().getPlayer(owner);
        // An owner who is offline, in another level, dead or ineligible cancels the record. It
        // does not fall back to a nearby player.
        if (near != null && (near.level() != level || !near.isAlive() || !ThreatManager.isEligiblePlayer(near))) {
            near = null;
        }
        if (near == null) return;
        HuntData data = HuntData.get(level.getServer());
        HuntData.Hunt hunt = data.hunt(near.getUUID());
        // Counts start at 1 and never decrease here. Three deaths from one cause arm later spawns.
        hunt.traps.merge(cause, 1, Integer::sum);
        data.markDirty();
        HiveMind.recordTrap(level, near.getUUID(), mob.blockPosition());
    }

    private static String causeOf(DamageSource source) {
        // Any source with an attributed entity counts as not environmental, even if its type is
        // fire or fall.
        if (source.getEntity() != null) return null; // entity-caused, not environmental
        // Checked in order, so a source tagged both fire and fall counts as fire.
        if (source.is(DamageTypeTags.IS_FIRE)) return CAUSE_FIRE;
        if (source.is(DamageTypeTags.IS_FALL)) return CAUSE_FALL;
        if (source.is(DamageTypes.DROWN)) return CAUSE_DROWN;
        return null;
    }

    /** spawn-seam hook: arm (or tag latent) the mob against this player's learned hazards */
    public static void apply(Mob mob, ServerPlayer nearest, boolean elite) {
        if (nearest == null || !(mob.level() instanceof ServerLevel level)) return;
        java.util.Map<String, Integer> traps = HuntData.get(level.getServer()).hunt(nearest.getUUID()).traps;
        // Any one cause at the threshold is enough. arm() then grants only the countermeasures
        // whose own count qualifies.
        boolean any = traps.getOrDefault(CAUSE_FIRE, 0) >= THRESHOLD
            || traps.getOrDefault(CAUSE_FALL, 0) >= THRESHOLD
            || traps.getOrDefault(CAUSE_DROWN, 0) >= THRESHOLD;
        if (!any) return;
        // One in four qualifying mobs stays latent and gets no countermeasures until reveal().
        if (mob.getRandom().nextFloat() < LATENT_CHANCE) {
            // dormant until an attack exposes it
            mob.addTag(TAG_LATENT);
            // The owner rides on an entity tag, so reveal() reads this player's hazards rather
            // than the attacker's.
            setLatentOwner(mob, nearest.getUUID());
            return;
        }
        arm(mob, traps, elite);
    }

    /** a latent hunter just took damage from {@code aggressor} — arm it and reveal it */
    public static void reveal(Mob mob, ServerPlayer aggressor) {
        // Only latent mobs respond. The tag is removed before arming, so a second hit does
        // nothing.
        if (!mob.entityTags().contains(TAG_LATENT)) return;
        java.util.UUID owner = latentOwnerOf(mob);
        if (owner == null) owner = SquadManager.packOwnerOf(mob);
        if (owner == null) owner = Bloodline.ownerOf(mob);
        if (owner == null) owner = Nemesis.ownerOf(mob);
        // The aggressor is the last resort when no owner tag or ownership link resolves.
        if (owner == null) owner = aggressor.getUUID();
        mob.removeTag(TAG_LATENT);
        clearLatentOwner(mob);
        if (mob.level() instanceof ServerLevel level) {
            // Revealed mobs always arm as elite, so they gain fire and drown immunities a
            // non-elite spawn would not.
            arm(mob, HuntData.get(level.getServer()).hunt(owner).traps, true);
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                net.minecraft.sounds.SoundEvents.ENDERMAN_STARE,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.7f, 0.6f);
        }
    }

    private static void setLatentOwner(Mob mob, java.util.UUID owner) {
        // Clearing first keeps at most one owner tag on the mob.
        clearLatentOwner(mob);
        mob.addTag(LATENT_OWNER_PREFIX + owner);
    }

    /** Carry the true owner across any conversion that leaves the mob latent and hidden. */
    public static void transferLatentOwner(Mob mob, java.util.UUID owner) {
        if (mob.entityTags().contains(TAG_LATENT)) setLatentOwner(mob, owner);
    }

    private static java.util.UUID latentOwnerOf(Mob mob) {
        for (String tag : mob.entityTags()) {
            if (!tag.startsWith(LATENT_OWNER_PREFIX)) continue;
            try {
                // Only the first prefixed tag is read; a malformed UUID yields null without trying
                // further tags.
                return java.util.UUID.fromString(tag.substring(LATENT_OWNER_PREFIX.length()));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    private static void clearLatentOwner(Mob mob) {
        // Iterates a copy because removeTag alters the set being walked.
        for (String tag : java.util.Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(LATENT_OWNER_PREFIX)) mob.removeTag(tag);
        }
    }

    private static void arm(Mob mob, java.util.Map<String, Integer> traps, boolean elite) {
        // fire/drown immunities are elite-only; fall footing applies to every armed mob
        if (elite && traps.getOrDefault(CAUSE_FIRE, 0) >= THRESHOLD)
            mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0));
        if (elite && traps.getOrDefault(CAUSE_DROWN, 0) >= THRESHOLD)
            mob.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, -1, 0));
        if (traps.getOrDefault(CAUSE_FALL, 0) >= THRESHOLD) {
            var kb = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
            net.minecraft.resources.Identifier id =
                net.minecraft.resources.Identifier.fromNamespaceAndPath("escalation", "trap_footing");
            // The fixed id plus the existence check stop repeated arming from stacking the
            // modifier. kb is null for mobs lacking the attribute.
            if (kb != null && kb.getModifier(id) == null)
                kb.addPermanentModifier(new AttributeModifier(id, 0.6, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
