/*
 * Leaves signs that monsters visited a player's base while the player is far away, and reacts when
 * the player comes back and finds them. tick runs at Threat Level 35 with dread enabled. It first
 * checks whether the player is within 10 blocks of an outstanding mark in the same dimension.
 * Then, at most once per cooldown, it opens a closed door or removes a torch near the base if a
 * scout or probe-tagged mob is within 16 blocks of it. Marks stay in EVIDENCE per player until
 * found or reset.
 */
package net.belnenor.director;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.belnenor.EscalationConfig;
import net.belnenor.learning.HuntData;
import net.belnenor.mob.MobClass;
import net.belnenor.sovereign.Scientist;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

public final class Intrusion {

    private Intrusion() {}

    /**
     * Two in-game days in ticks; it applies only to marks left by tick, not to plantForExperiment.
     */
    private static final long COOLDOWN = 48000L;

    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static void resetTransient() { LAST.clear(); EVIDENCE.clear(); }

    private record Evidence(ResourceKey<Level> dimension, BlockPos pos) {}

    private static final Map<UUID, Evidence> EVIDENCE = new HashMap<>();

    public static void tick(ServerPlayer player, double tl) {
        if (tl < 35.0 || !EscalationConfig.dread.getAsBoolean()) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        Evidence evidence = EVIDENCE.get(player.getUUID());
        if (evidence != null && evidence.dimension().equals(level.dimension())
                && player.blockPosition().distSqr(evidence.pos()) < 10 * 10) {
            // Removed before notifying, so each mark is reported to Scientist only once.
            EVIDENCE.remove(player.getUUID());
            level.playSound(null, evidence.pos(), SoundEvents.WOODEN_DOOR_OPEN,
                    SoundSource.HOSTILE, 0.5f, 0.55f);
            Scientist.onEvidenceFound(level.getServer(), player);
        }

        long now = level.getGameTime();
        // The evidence check above runs even while this cooldown holds.
        if (now < LAST.getOrDefault(player.getUUID(), 0L) + COOLDOWN) return;

        long basePacked = HuntData.get(level.getServer()).hunt(player.getUUID()).basePos;
        // Long.MIN_VALUE marks a player with no recorded base.
        if (basePacked == Long.MIN_VALUE) return;
        BlockPos base = BlockPos.of(basePacked);
        if (player.blockPosition().distSqr(base) < 100 * 100) return; // far away only

        boolean scoutPresent = !level.getEntitiesOfClass(Mob.class, new AABB(base).inflate(16),
                m -> m.isAlive() && (MobClass.of(m) == MobClass.SCOUT
                        || m.entityTags().contains("escalation.probe"))).isEmpty();
        if (!scoutPresent) return;

        BlockPos mark = leaveTrace(level, base);
        if (mark != null) {
            // The cooldown starts only when a mark was actually left, so a base with no door or
            // torch nearby is retried every tick.
            LAST.put(player.getUUID(), now);
            EVIDENCE.put(player.getUUID(), new Evidence(level.dimension(), mark));
        }
    }

    /**
     * Leaves a mark without the threat, distance, scout or cooldown gates and without starting the
     * cooldown; returns null when there is no base or nothing to mark.
     */
    public static BlockPos plantForExperiment(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return null;
        long basePacked = HuntData.get(level.getServer()).hunt(player.getUUID()).basePos;
        if (basePacked == Long.MIN_VALUE) return null;
        BlockPos mark = leaveTrace(level, BlockPos.of(basePacked));
        if (mark != null) {
            EVIDENCE.put(player.getUUID(), new Evidence(level.dimension(), mark));
        }
        return mark;
    }

    public static void restoreEvidence(ServerPlayer player, ResourceKey<Level> dimension,
                                       BlockPos mark) {
        // putIfAbsent keeps a mark already recorded this session in place of the restored one.
        EVIDENCE.putIfAbsent(player.getUUID(), new Evidence(dimension, mark));
    }

    private static BlockPos leaveTrace(ServerLevel level, BlockPos base) {
        if (!WorldRules.mobGriefing(level)) return null;

        // Searches 12 blocks horizontally and 6 vertically around the base; a closed door is
        // preferred, and only if none is found is a standing or wall torch removed.
        Optional<BlockPos> door = BlockPos.findClosestMatch(base, 12, 6, p -> {
            BlockState s = level.getBlockState(p);
            return s.getBlock() instanceof DoorBlock
                    && !s.getValue(BlockStateProperties.OPEN);
        });
        if (door.isPresent()) {
            BlockState s = level.getBlockState(door.get());
            ((DoorBlock) s.getBlock())
                    .setOpen(null, level, s, door.get(), true);
            return door.get();
        }
        Optional<BlockPos> torch = BlockPos.findClosestMatch(base, 12, 6,
                p -> level.getBlockState(p).is(Blocks.TORCH) || level.getBlockState(p).is(Blocks.WALL_TORCH));
        if (torch.isPresent()) {
            level.removeBlock(torch.get(), false);
            return torch.get();
        }
        return null;
    }
}
