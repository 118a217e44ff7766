/*
 * Runs rare night scare events for a player and cleans up the entities they leave behind. maybe()
 * checks threat, world day, darkness and a small random roll, then picks an event that has not
 * fired in this world and claims it in HuntData so it can fire only once. Two events spawn a prop
 * entity that trackProp() records in PROPS and also stamps with an expiry-time tag. tick()
 * discards props once they expire or a player comes near, and restore() rebuilds PROPS from that
 * tag when a tagged entity is seen again, since PROPS itself is not saved.
 */
package net.belnenor.director;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.belnenor.bloodline.Bloodline;
import net.belnenor.learning.EncounterTracker;
import net.belnenor.learning.HuntData;
import net.belnenor.squad.SquadManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * World anomaly events. Rare scripted night events, each fired at most once
 * per world (claimed via {@link HuntData#claimAnomaly}). They frighten but
 * never hurt.
 */
public final class Anomalies {
    private static final List<String> POOL =
            List.of("the_turning", "the_still_one", "the_name", "the_double");
    /**
     * Threat level a player needs before any event can fire.
     */
    private static final double MIN_TL = 60;
    /**
     * World day the world must have reached first.
     */
    private static final double MIN_DAY = 20;

    private Anomalies() {}

    /** Roll: at night, for a player with enough threat late enough in the
     *  world, maybe fire one anomaly that has not fired yet. */
    public static void maybe(ServerPlayer player, double threatLevel, double day) {
        if (threatLevel < MIN_TL || day < MIN_DAY) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // Gives about 1 chance in 500 per call that passes the other checks.
        if (level.isBrightOutside() || player.getRandom().nextFloat() > 0.002f) return;
        HuntData data = HuntData.get(level.getServer());
        // Leaves only the events this world has not fired yet; once all four have fired, the
        // method returns early on every later call.
        List<String> candidates = POOL.stream().filter(a -> !data.anomalyFired(a)).toList();
        if (candidates.isEmpty()) return;
        String anomaly = candidates.get(player.getRandom().nextInt(candidates.size()));
        if (!data.claimAnomaly(anomaly)) return; // another player just claimed it
        switch (anomaly) {
            case "the_turning" -> theTurning(player, level);
            case "the_still_one" -> theStillOne(player, level);
            case "the_name" -> theName(player, level);
            case "the_double" -> theDouble(player, level);
            default -> { }
        }
    }

    /** Every monster within 48 blocks stops and looks at the player. */
    private static void theTurning(ServerPlayer player, ServerLevel level) {
        for (Monster m : level.getEntitiesOfClass(Monster.class,
                player.getBoundingBox().inflate(48))) {
            m.getNavigation().stop();
            m.getLookControl().setLookAt(player, 60, 60);
        }
    }

    /** One mob: standing still facing the player, silent, immobile, untracked. */
    private static void theStillOne(ServerPlayer player, ServerLevel level) {
        // Picks a random direction and places the zombie 22 blocks from the player along it, on
        // the highest motion-blocking block ignoring leaves at that column.
        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        BlockPos standing = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos((int) (player.getX() + Math.cos(angle) * 22), 0,
                        (int) (player.getZ() + Math.sin(angle) * 22)));
        Mob still = EntityTypes.ZOMBIE.spawn(level, standing, EntitySpawnReason.EVENT);
        // spawn can return null, in which case nothing is tracked.
        if (still == null) return;
        SquadManager.detach(still);
        EncounterTracker.cancel(still);
        Bloodline.forget(still);
        still.setSilent(true);
        // With no AI the mob keeps the rotation set below and does not wander off.
        still.setNoAi(true);
        // Turn body and head to face the player.
        float yaw = (float) (Math.toDegrees(Math.atan2(
                player.getZ() - still.getZ(), player.getX() - still.getX())) - 90);
        still.setYRot(yaw);
        still.setYBodyRot(yaw);
        still.setYHeadRot(yaw);
        // 1200 ticks is one minute at 20 ticks per second.
        trackProp(still, level, level.getGameTime() + 1200);
    }

    /** The player's name, obfuscated, on their action bar, with a low cave sound. */
    private static void theName(ServerPlayer player, ServerLevel level) {
        player.sendOverlayMessage(
                Component.literal("§8§k" + player.getName().getString()));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE, 1f, 0.5f);
    }

    /** An armor stand wearing the player's own gear, a short way off. */
    private static void theDouble(ServerPlayer player, ServerLevel level) {
        // Same placement as theStillOne, but 28 blocks out.
        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        BlockPos standing = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos((int) (player.getX() + Math.cos(angle) * 28), 0,
                        (int) (player.getZ() + Math.sin(angle) * 28)));
        // create rather than spawn, so position and gear are set before the entity joins the world
        // in addFreshEntity.
        ArmorStand double_ = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.EVENT);
        if (double_ == null) return;
        // Adding 0.5 centres the stand on the block.
        double_.snapTo(standing.getX() + 0.5, standing.getY(), standing.getZ() + 0.5);
        double_.setInvulnerable(true);
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // copy() gives the stand its own stacks, so the player's items stay untouched.
            double_.setItemSlot(slot, player.getItemBySlot(slot).copy());
        }
        level.addFreshEntity(double_);
        // 200 ticks is ten seconds.
        trackProp(double_, level, level.getGameTime() + 200);
    }

    // Spawned props, tracked so they are removed once they expire or a
    // player comes close.
    private record Prop(ResourceKey<Level> dimension, long expiresAt) {}
    /**
     * Entity UUID to its dimension and absolute expiry game time; it lives only in memory.
     */
    private static final Map<UUID, Prop> PROPS = new HashMap<>();
    private static final String PROP_EXPIRY_PREFIX = "escalation.anomaly_expiry:";

    public static void resetTransient() {
        PROPS.clear();
    }

    /** Drops props whose level or entity is gone, and removes with a puff of
     *  smoke those that have expired or have a player within 6 blocks. */
    public static void tick(MinecraftServer server) {
        // Skips the work on the common tick with no props.
        if (PROPS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Prop>> it = PROPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Prop> entry = it.next();
            Prop prop = entry.getValue();
            ServerLevel level = server.getLevel(prop.dimension());
            // A prop whose level is not loaded is dropped from the map; its tag still lets
            // restore() track it again later.
            if (level == null) {
                it.remove();
                continue;
            }
            Entity entity = level.getEntity(entry.getKey());
            // Same for an entity that is not currently found in its level.
            if (entity == null) {
                it.remove();
                continue;
            }
            boolean approached = level.getNearestPlayer(entity.getX(), entity.getY(),
                    entity.getZ(), 6.0, false) != null;
            // Expiry and nearness have the same effect: smoke, discard, untrack.
            if (level.getGameTime() >= prop.expiresAt() || approached) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, entity.getX(),
                        entity.getY() + 1, entity.getZ(), 8, 0.3, 0.6, 0.3, 0.01);
                entity.discard();
                it.remove();
            }
        }
    }

    /**
     * Removes any earlier expiry tag first, so each prop carries one; iterating over a copy avoids
     * changing the tag set while looping over it.
     */
    private static void trackProp(Entity entity, ServerLevel level, long expiresAt) {
        for (String tag : Set.copyOf(entity.entityTags())) {
            if (tag.startsWith(PROP_EXPIRY_PREFIX)) entity.removeTag(tag);
        }
        // The tag holds an absolute game time: at game time 48000 with 1200 added it reads the
        // prefix followed by 49200.
        entity.addTag(PROP_EXPIRY_PREFIX + expiresAt); // vanilla entity tags persist
        PROPS.put(entity.getUUID(), new Prop(level.dimension(), expiresAt));
    }

    /**
     * Reads the tag rather than PROPS, so it also recognises props that are no longer tracked in
     * memory.
     */
    public static boolean isProp(Entity entity) {
        return entity.entityTags().stream().anyMatch(t -> t.startsWith(PROP_EXPIRY_PREFIX));
    }

    /**
     * Acts on the first expiry tag only: a past time or an unreadable number discards the entity,
     * otherwise the entity is tracked again with its saved expiry.
     */
    public static void restore(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (String tag : entity.entityTags()) {
            if (!tag.startsWith(PROP_EXPIRY_PREFIX)) continue;
            try {
                long expiresAt = Long.parseLong(tag.substring(PROP_EXPIRY_PREFIX.length()));
                if (level.getGameTime() >= expiresAt) entity.discard();
                else PROPS.put(entity.getUUID(), new Prop(level.dimension(), expiresAt));
            } catch (NumberFormatException ignored) {
                entity.discard();
            }
            return;
        }
    }
}
