package net.belnenor.war;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.belnenor.bloodline.Bloodline;
import net.belnenor.director.DirectorData;
import net.belnenor.packs.PackNames;
import net.belnenor.sovereign.Sovereign;
import net.belnenor.threat.ThreatManager;
import net.belnenor.util.McRandom;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * War Council — named officers of a player's war.
 *
 * A <b>Captain</b> is a slot (0–2) within a player's war rather than one mob:
 * when a captain falls, a freshly named successor takes the slot and
 * remembers the fallen one as its grudge.
 *
 * A <b>Warlord</b> is a single named leader per war. Slaying it opens a
 * vacancy of three game days; a successor after a vacancy comes back stronger.
 *
 * <b>Manifest tracking:</b> a transient in-memory map from a mob's UUID to its
 * war identity (player UUID, captain index, dimension), backed by entity tags
 * so the identity survives unloading.
 */
public final class WarCouncil {

    public static final String TAG_CAPTAIN = "escalation.captain";
    public static final String TAG_WARLORD = "escalation.warlord";

    // Manifest tags attached to every officer
    private static final String OWNER_PREFIX = "escalation.war_owner:";
    private static final String INDEX_PREFIX = "escalation.war_index:";

    private WarCouncil() {}

    /** Owner UUID + Captain slot index (or -1 for warlord) */
    private record Manifest(UUID playerId, int captainIndex, ResourceKey<Level> dimension) {}

    /** Tracks active spawned officers so we can map their UUID to their player war identity */
    private static final Map<UUID, Manifest> MANIFESTED = new HashMap<>();

    public static void resetTransient() {
        MANIFESTED.clear();
    }

    private static final String[] LEAD = {
        "Gnash", "Vhorl", "Skarn", "Murgl", "Threk",
        "Ozzek", "Drask", "Hulm", "Krev", "Snagg"};

    private static String newName(McRandom rng) {
        return LEAD[rng.nextInt(LEAD.length)] + " " + PackNames.nemesisEpithet(rng);
    }

    // ------------------------------------------------------------------
    // Captains
    // ------------------------------------------------------------------

    /**
     * Anoint a captain when a squad deploys and the threat level is at least
     * 45. The captain is the squad's highest-rank member (health breaks ties).
     */
    public static void assignCaptain(ServerPlayer player, List<Mob> squad, double tl) {
        // An empty squad would make getFirst() below fail, and no captain is named below threat
        // level 45.
        if (squad.isEmpty() || tl < 45.0) return;
        MinecraftServer server = player.level().getServer();
        WarData data = WarData.get(server);
        WarData.War war = data.war(player.getUUID());
        McRandom rng = new McRandom(player.getRandom());
        // Lazily man the line.
        while (war.captains.size() < 3) {
            // Slots are filled only up to three here, so every war has at least three before one
            // is picked.
            war.captains.add(new WarData.Captain(newName(rng), "none"));
        }
        // The slot is picked at random each deployment, so the same captain can lead several
        // squads.
        int idx = rng.nextInt(war.captains.size());
        WarData.Captain captain = war.captains.get(idx);
        data.markDirty();
        // A member replaces the leader only on a higher rank, or on equal rank with strictly
        // greater max health, so the earliest member wins a full tie.
        Mob leader = squad.getFirst();
        for (Mob member : squad) {
            int mRank = Bloodline.rankOf(member);
            int lRank = Bloodline.rankOf(leader);
            if (mRank > lRank
                    || (mRank == lRank && member.getMaxHealth() > leader.getMaxHealth())) {
                leader = member;
            }
        }
        leader.addTag(TAG_CAPTAIN);
        leader.setCustomName(Component.literal("§6" + captain.name()));
        // Captain names stay hidden, unlike the warlord's.
        leader.setCustomNameVisible(false);
        buff(leader, 12.0, 0.15, "captain");
        // Register to manifest for precise death-agreement
        rememberManifest(leader, new Manifest(player.getUUID(), idx, leader.level().dimension()));
        // "none" marks a captain that succeeded no one; successors carry "remembers <name>".
        if (!"none".equals(captain.grudge())) {
            player.sendSystemMessage(Component.literal(
                    "§6" + captain.name() + "§7 leads them tonight — it " + captain.grudge() + "."));
        }
    }

    // ------------------------------------------------------------------
    // Warlord
    // ------------------------------------------------------------------

    /**
     * Name and manifest the warlord on the given mob, unless a vacancy is
     * still running.
     */
    public static void manifestWarlord(ServerPlayer player, Mob mob, double day) {
        MinecraftServer server = player.level().getServer();
        WarData data = WarData.get(server);
        WarData.War war = data.war(player.getUUID());
        // vacancyUntil is -1 while the post is filled, so only a running vacancy skips naming and
        // buffing.
        if (war.vacancyUntil >= 0.0 && day < war.vacancyUntil) return; // vacancy still running
        McRandom rng = new McRandom(player.getRandom());
        // A warlord is renamed only when never named or after a vacancy has run out; otherwise the
        // same one returns with its current power.
        if (war.warlord.isEmpty() || war.vacancyUntil >= 0.0) {
            // Power rises by 0.15 only after a vacancy and is capped at 1.0, so 0.9 becomes 1.0.
            war.warlord = "Warlord " + newName(rng);
            // A successor after a vacancy comes back stronger.
            war.warlordPower = Math.min(1.0, war.warlordPower
                    + (war.vacancyUntil >= 0.0 ? 0.15 : 0.0));
            // This must come after the power update, which reads the old vacancy.
            war.vacancyUntil = -1.0;
        }
        data.markDirty();
        mob.addTag(TAG_WARLORD);
        mob.setCustomName(Component.literal("§4§l" + war.warlord));
        mob.setCustomNameVisible(true);
        // Power 0 gives +40 health and +35% base damage; power 0.5 gives +60 and +50%; power 1
        // gives +80 and +65%.
        buff(mob, 40.0 + war.warlordPower * 40.0,
                0.35 + war.warlordPower * 0.30, "warlord");
        // Register on manifest
        rememberManifest(mob, new Manifest(player.getUUID(), -1, mob.level().dimension()));
        player.sendSystemMessage(Component.literal(
                "§4§l" + war.warlord + "§c walks with them."));
    }

    // ------------------------------------------------------------------
    // Death agreement
    // ------------------------------------------------------------------

    /**
     * Release manifest records for mobs that have unloaded or despawned.
     * Keeps the transient map clean.
     */
    public static void sweep(MinecraftServer server) {
        // Unloaded or dead mobs are dropped; their tags let restoreManifest or onDeath rebuild the
        // identity.
        MANIFESTED.entrySet().removeIf(entry -> {
            ServerLevel level = server.getLevel(entry.getValue().dimension());
            if (level != null) {
                Entity candidate = level.getEntity(entry.getKey());
                if (candidate instanceof Mob m && m.isAlive()) {
                    return false; // keep
                }
            }
            // Not loaded or no longer alive: the tags still carry the identity.
            return true;
        });
    }

    /**
     * Re-registers a loaded captain or warlord in the in-memory map from its
     * persistent tags.
     */
    public static void restoreManifest(Mob mob) {
        if (!mob.entityTags().contains(TAG_CAPTAIN) && !mob.entityTags().contains(TAG_WARLORD)) {
            return;
        }
        // Null when the owner or index tag is missing or unreadable.
        Manifest manifest = manifestFromTags(mob);
        if (manifest != null) {
            MANIFESTED.put(mob.getUUID(), manifest);
        }
    }

    /**
     * Handle the death of a captain or the warlord.
     */
    public static void onDeath(Mob mob, DamageSource source) {
        // Find their persisted or in-memory manifest
        Manifest manifest = MANIFESTED.remove(mob.getUUID());
        // A mob swept from the map after unloading is still recognised through its tags.
        if (manifest == null) {
            manifest = manifestFromTags(mob);
        }
        
        // Without a server there is no war data to update.
        if (manifest == null || mob.level().getServer() == null) return;

        MinecraftServer server = mob.level().getServer();
        UUID playerId = manifest.playerId();
        int idx = manifest.captainIndex();

        WarData data = WarData.get(server);
        WarData.War war = data.war(playerId);

        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // Credit the killer (used for warlord kill rewards)
        ServerPlayer slayer = ThreatManager.responsiblePlayer(source);
        McRandom rng = new McRandom(mob.getRandom());

        // The warlord is stored with index -1.
        if (idx == -1) {
            // WARLORD has fallen!
            double day = mob.level().getGameTime() / 24000.0;
            // Game time is in ticks of 24000 per day, so a death at tick 48000 opens a vacancy
            // until day 5.0.
            war.vacancyUntil = day + 3.0;
            // The vacancy opens on any death, but pressure relief and respect need a responsible
            // player.
            if (slayer != null) {
                DirectorData director = DirectorData.get(server);
                director.state(playerId).addPressure(-30.0);
                director.state(playerId).grantQuiet(1.5);
                director.markDirty();
                Sovereign.noteRespect(server, slayer.getUUID(), 0.25);
            }
            // The owner may be offline; the state still changes.
            if (player != null) {
                player.sendSystemMessage(Component.literal(
                        "§6" + war.warlord + " is slain. The hunt is leaderless — for now."));
            }
        } else if (idx < war.captains.size() && mob.getCustomName() != null
                && mob.getCustomName().getString().contains(war.captains.get(idx).name())) {
            // Only a mob bearing the slot's current name (a nemesis adds an epithet to it)
            // triggers a succession.
            // CAPTAIN has fallen!
            String fallen = war.captains.get(idx).name();
            // Indexes past the captain list are ignored. The successor takes the same slot, and
            // its grudge is later sent as "it remembers <name>".
            war.captains.set(idx, new WarData.Captain(
                    newName(rng), "remembers " + fallen));
            if (player != null) {
                player.sendSystemMessage(Component.literal(
                        "§7" + fallen + " has fallen. The line reforms behind another."));
            }
        }
        data.markDirty();
    }

    // ------------------------------------------------------------------
    // Internal tracking helpers
    // ------------------------------------------------------------------

    /** Save identity to mob persistent tags and in-memory manifest */
    private static void rememberManifest(Mob mob, Manifest manifest) {
        // Clean up old tags
        for (String tag : Set.copyOf(mob.entityTags())) {
            // Iterating a copy allows removal. Dropping old identity tags leaves one owner and one
            // index for manifestFromTags.
            if (tag.startsWith(OWNER_PREFIX) || tag.startsWith(INDEX_PREFIX)) {
                mob.removeTag(tag);
            }
        }
        mob.addTag(OWNER_PREFIX + manifest.playerId());
        mob.addTag(INDEX_PREFIX + manifest.captainIndex());
        MANIFESTED.put(mob.getUUID(), manifest);
    }

    /** Read the persistent identity tags; null if missing or malformed */
    private static Manifest manifestFromTags(Mob mob) {
        UUID owner = null;
        Integer index = null;
        for (String tag : mob.entityTags()) {
            // IllegalArgumentException also covers NumberFormatException, so either bad tag gives
            // null.
            try {
                if (tag.startsWith(OWNER_PREFIX)) {
                    owner = UUID.fromString(tag.substring(OWNER_PREFIX.length()));
                } else if (tag.startsWith(INDEX_PREFIX)) {
                    index = Integer.parseInt(tag.substring(INDEX_PREFIX.length()));
                }
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        if (owner != null && index != null) {
            // The dimension is not tagged; it comes from the level the mob is in now.
            return new Manifest(owner, index, mob.level().dimension());
        }
        return null;
    }

    private static void buff(Mob mob, double health, double damage, String key) {
        AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Removing the id first means a second buff with the same key replaces the modifier
            // instead of stacking on it.
            hp.removeModifier(Identifier.fromNamespaceAndPath("escalation", key + "_hp"));
            hp.addPermanentModifier(new AttributeModifier(
                    Identifier.fromNamespaceAndPath("escalation", key + "_hp"),
                    health, AttributeModifier.Operation.ADD_VALUE));
            // Heals to the raised maximum so the officer starts at full health.
            mob.setHealth(mob.getMaxHealth());
        }
        AttributeInstance dmg = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) {
            dmg.removeModifier(Identifier.fromNamespaceAndPath("escalation", key + "_dmg"));
            // ADD_MULTIPLIED_BASE scales the base value, so 0.15 on a base of 3 adds 0.45.
            dmg.addPermanentModifier(new AttributeModifier(
                    Identifier.fromNamespaceAndPath("escalation", key + "_dmg"),
                    damage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }
}
