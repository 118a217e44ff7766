package net.belnenor.hive;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.belnenor.behavior.WatcherGoal;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.learning.Rumors;
import net.belnenor.mob.MobClass;
import net.belnenor.packs.Nemesis;
import net.belnenor.squad.SquadManager;
import net.belnenor.threat.ThreatManager;
import net.belnenor.war.IntelWar;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Watcher/probe observation loop for the hive map. */
public final class HiveMind {
    /** Horizontal sampling half-width (12 => 25x25 cells per layer). */
    private static final int OBSERVE_RANGE = 12;

    /** A small owned-mob scan stays cheap; repeated sweeps collect the rest of the area. */
    private static final int SAMPLES_PER_OBSERVER = 8;

    /** First owned valid observers per player per tick. */
    private static final int MAX_OBSERVERS_PER_SWEEP = 4;

    private HiveMind() {}

    /**
     * The map is fetched once per tick and shared across all players.
     */
    public static void tick(MinecraftServer server) {
        HiveMap map = HiveMap.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!ThreatManager.isEligiblePlayer(player) || !player.isAlive()) continue;
            if (!(player.level() instanceof ServerLevel level)) continue;
            int budget = MAX_OBSERVERS_PER_SWEEP;
            // The search area is the player's box grown by 64 blocks on every side, a cube rather
            // than a sphere.
            List<Mob> observers = level.getEntitiesOfClass(
                    Mob.class,
                    player.getBoundingBox().inflate(64.0),
                    HiveMind::isObserver);
            // Mobs that fail the ownership test don't use up the budget. The post-decrement lets
            // exactly four observers act before the fifth breaks out.
            for (Mob observer : observers) {
                // Deliberately conservative: honor an explicit owner when present;
                // otherwise only the nearest player can spend this observer.
                UUID owner = observerOwner(observer);
                if (owner != null) {
                    if (!owner.equals(player.getUUID())) continue;
                } else if (ThreatManager.nearestEligiblePlayer(observer, 64.0) != player) {
                    continue;
                }
                if (budget-- <= 0) break;
                observe(level, map, player, observer);
            }
        }
    }

    private static boolean isObserver(Mob mob) {
        Set<String> tags = mob.entityTags();
        return mob.isAlive()
                && (tags.contains("escalation.watcher")
                || tags.contains("escalation.probe")
                || tags.contains("escalation.runner")
                || MobClass.of(mob) == MobClass.SCOUT);
    }

    /**
     * The first non-null owner in this fixed order wins, so reordering these lookups changes who a
     * multiply-claimed mob reports to.
     */
    private static UUID observerOwner(Mob mob) {
        UUID owner = WatcherGoal.subjectOf(mob);
        if (owner == null) owner = IntelWar.ownerOf(mob);
        if (owner == null) owner = Rumors.ownerOf(mob);
        if (owner == null) owner = SquadManager.packOwnerOf(mob);
        if (owner == null) owner = Bloodline.ownerOf(mob);
        if (owner == null) owner = Nemesis.ownerOf(mob);
        return owner;
    }

    private static void observe(
            ServerLevel level,
            HiveMap map,
            ServerPlayer player,
            Mob observer) {
        // Game time is the same clock that HiveMap's confidence decay reads.
        long now = level.getGameTime();
        String dimension = level.dimension().identifier().toString();
        RandomSource random = observer.getRandom();
        Vec3 eye = observer.getEyePosition();
        for (int i = 0; i < SAMPLES_PER_OBSERVER; i++) {
            // X and Z range over -12..12. Y ranges over -3..5, because nextInt(9) yields 0..8.
            BlockPos pos = observer.blockPosition().offset(
                    random.nextInt(OBSERVE_RANGE * 2 + 1) - OBSERVE_RANGE,
                    random.nextInt(9) - 3,
                    random.nextInt(OBSERVE_RANGE * 2 + 1) - OBSERVE_RANGE);
            // Unloaded positions neither record nor forget anything.
            if (!level.isLoaded(pos)) continue;
            HiveMap.PoiType type = classify(level, pos);
            // This runs before the line-of-sight test. A sampled block that no longer classifies
            // clears its row even when the observer cannot see it.
            if (type == null) {
                // A sighting that disproves the old structure is just as useful
                // as a positive one: broken terrain must not linger as stale intel.
                map.forget(player.getUUID(), dimension, pos);
                continue;
            }
            Vec3 target = Vec3.atCenterOf(pos);
            // Fluids are ignored so water never blocks the ray. The 2.25 below is 1.5 blocks
            // squared from the target's center.
            BlockHitResult hit = level.clip(new ClipContext(eye, target, ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE, observer));
            // Visible when nothing blocks the ray, it hits the block itself, or it stops close to it.
            boolean visible = hit.getType() == HitResult.Type.MISS
                    || hit.getBlockPos().equals(pos)
                    || hit.getLocation().distanceToSqr(target) < 2.25;
            if (visible) {
                map.record(player.getUUID(), dimension, pos, type, now);
            }
        }
    }

    /**
     * Terrain classification deliberately operates on Minecraft's registered block
     * identity and collision properties, not localized names or datapack text.
     */
    public static HiveMap.PoiType classify(ServerLevel level, BlockPos pos) {
        // Order matters. Doors, light sources and containers are matched before the fluid test, so
        // a waterlogged chest stays CHEST, while other waterlogged blocks become WATER.
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return null;
        if (state.getBlock() instanceof DoorBlock) return HiveMap.PoiType.DOOR;
        if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH) || state.is(Blocks.LANTERN)) {
            return HiveMap.PoiType.TORCH;
        }
        if (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.BARREL)) {
            return HiveMap.PoiType.CHEST;
        }
        if (level.getFluidState(pos).is(FluidTags.WATER)) return HiveMap.PoiType.WATER;
        if (state.getBlock() instanceof CropBlock || state.is(Blocks.FARMLAND)) return HiveMap.PoiType.FARM;

        // Hardness -1 (unbreakable) and values below 0.8 are not walls. A wall also needs a
        // motion-blocking block directly above it, making it two blocks tall.
        float hardness = state.getDestroySpeed(level, pos);
        boolean knownWall = state.blocksMotion()
                && hardness >= 0.8F
                && hardness <= 60.0F
                && level.getBlockState(pos.above()).blocksMotion()
                && hasHorizontalAir(level, pos);
        return knownWall ? HiveMap.PoiType.WALL : null;
    }

    /** Coarse choke/wall evidence: at least one face toward which a body could stand. */
    private static boolean hasHorizontalAir(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(direction)).isAir()) return true;
        }
        return false;
    }

    /** Records a trap at the given position for the player in the level's dimension. */
    public static void recordTrap(ServerLevel level, UUID playerId, BlockPos where) {
        // Traps skip the visibility test. They still go through record, so a null player id is
        // ignored.
        HiveMap.get(level.getServer()).record(
                playerId,
                level.dimension().identifier().toString(),
                where,
                HiveMap.PoiType.TRAP,
                level.getGameTime());
    }

}
