// Stand-in for Minecraft's Level: a flat world (solid below y=64, air above) with placed blocks, entities, sounds and explosions.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    /** The top of the generated ground; everything above it is air until something is placed. */
    public static final int GROUND_Y = 63;
    /**
     * The same range holds in every dimension, though in Minecraft the Nether and the End run from
     * 0 to 255.
     */
    private static final int MIN_Y = -64, MAX_Y = 319;

    private final ResourceKey<Level> dimension;
    private final Block surface;
    protected final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        this.surface = dimension == NETHER ? Blocks.NETHERRACK : dimension == END ? Blocks.END_STONE : Blocks.GRASS_BLOCK;
    }

    public static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * Always false in this stub; Minecraft's client level returns true.
     */
    public boolean isClientSide() { return false; }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return damageSources; }

    public abstract Difficulty getDifficulty();

    public abstract long getGameTime();

    public boolean isThundering() { return thundering; }

    public int getMaxY() { return MAX_Y; }

    // ---- blocks ----

    private BlockState generated(BlockPos pos) {
        if (pos.getY() > GROUND_Y || pos.getY() < MIN_Y) return Blocks.AIR.defaultBlockState();
        if (pos.getY() == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (pos.getY() == GROUND_Y) return surface.defaultBlockState();
        return (surface == Blocks.GRASS_BLOCK && pos.getY() > GROUND_Y - 4 ? Blocks.DIRT : surface == Blocks.GRASS_BLOCK ? Blocks.STONE : surface).defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        return state != null ? state : generated(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * Only the build height is checked; Minecraft also needs the chunk holding the position to be
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) { return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y; }

    /** Sets the block; a block that carries a block entity gets a fresh one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored, so no neighbour updates, client sync or block-change callbacks run,
        // and placing the state already there still returns true, where Minecraft returns false.
        if (!isLoaded(pos)) return false;
        BlockPos key = pos.immutable();
        placed.put(key, state);
        blockEntities.remove(key);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(key, state);
            if (blockEntity != null) blockEntities.put(key, blockEntity);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null, 512); }

    /** Breaks the block, dropping it as an item when asked; false when there was nothing to break. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // Always leaves air; Minecraft leaves the block's fluid behind, so a waterlogged block
        // breaks into water.
        setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1.0F, 1.0F);
        // Drops the block's own item with recursionLeft unused, whereas Minecraft rolls the
        // block's loot table.
        if (drop && !state.getBlock().asItem().equals(net.minecraft.world.item.Items.AIR)) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(state.getBlock())));
        }
        note("block " + state.getBlock() + " at " + pos + " destroyed" + (breaker != null ? " by " + breaker.getName().getString() : ""));
        return true;
    }

    /** Cracks drawn on a block being broken; nothing is drawn here. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    /** The y above the highest block at x, z that the heightmap kind counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int y = GROUND_Y;
        for (BlockPos p : placed.keySet()) if (p.getX() == x && p.getZ() == z && p.getY() > y) y = p.getY();
        for (; y > MIN_Y; y--) {
            BlockState s = getBlockState(new BlockPos(x, y, z));
            // Fluids don't count for the motion-blocking kinds here, though Minecraft's
            // motion-blocking heightmaps also count any block holding fluid.
            boolean counts = type == Heightmap.Types.WORLD_SURFACE ? !s.isAir()
                    : s.blocksMotion() && !(type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES && s.is(BlockTags.LEAVES));
            if (counts) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public boolean canSeeSky(BlockPos pos) {
        for (Map.Entry<BlockPos, BlockState> e : placed.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() > pos.getY() && e.getValue().canOcclude()) return false;
        }
        // Any position at or below the ground line counts as covered, even where the ground above
        // was replaced by air, whereas in Minecraft a shaft dug open to the sky lets it see the
        // sky.
        return pos.getY() > GROUND_Y;
    }

    /** Sky light (less the darkening) where the sky is open, or the light of placed blocks nearby. */
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        int light = canSeeSky(pos) ? 15 - skyDarken : 0;
        for (Map.Entry<BlockPos, BlockState> e : placed.entrySet()) {
            int emission = e.getValue().getLightEmission();
            if (emission > light) light = Math.max(light, emission - e.getKey().distManhattan(pos));
        }
        return Math.max(0, light);
    }

    /** A village is the ground within 48 blocks of a bell. */
    public boolean isVillage(BlockPos pos) {
        for (Map.Entry<BlockPos, BlockState> e : placed.entrySet()) {
            if (e.getValue().is(Blocks.BELL) && e.getKey().distSqr(pos) <= 48 * 48) return true;
        }
        return false;
    }

    /** The first block on the ray that stops motion, or a miss at the ray's end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from(), to = context.to();
        Vec3 step = to.subtract(from);
        int steps = (int) Math.ceil(step.length() / 0.1);
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.add(step.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            // The block and fluid modes are ignored and the face is always up; Minecraft traces
            // block shapes exactly and reports the face struck, while these 0.1-block samples can
            // miss a corner.
            if (getBlockState(pos).blocksMotion()) return new BlockHitResult(at, Direction.UP, pos, false);
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    /** No block that stops motion overlaps the entity's box. */
    public boolean noCollision(Entity entity) {
        // Only full blocks that stop motion count; Minecraft's noCollision also checks block
        // shapes, colliding entities and the world border.
        AABB box = entity.getBoundingBox().deflate(1.0E-4);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (getBlockState(p).blocksMotion()) return false;
        }
        return true;
    }

    // ---- entities ----

    /** Adds the entity and fires the join event; false when it was already there or removed. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        // Cancelling the join event leaves the entity added here, while in NeoForge a cancelled
        // join keeps the entity out of the level.
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false));
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    public abstract List<? extends Player> players();

    /** The nearest player within the distance (any distance when it is negative); creative players only when asked. */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativePlayers) {
        Player best = null;
        double bestDist = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if (d < bestDist && !p.isSpectator() && (creativePlayers || !p.isCreative())) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    // ---- effects ----

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sound(String.format(java.util.Locale.ROOT, "sound %s at %.1f %.1f %.1f", sound, x, y, z));
    }

    /** Where a sound is recorded; the server level keeps them for the console. */
    protected void sound(String line) {}

    /** A notable world happening for the console. */
    public void note(String line) {}

    /**
     * An explosion: the start event may cancel it; otherwise living entities in twice the radius
     * are hurt by closeness, and when the interaction breaks blocks the blocks within the radius
     * that resist less than 100 are destroyed.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(source, new Vec3(x, y, z), radius);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion)).isCanceled()) return explosion;
        note(String.format(java.util.Locale.ROOT, "explosion of radius %.1f at %.1f %.1f %.1f", radius, x, y, z));
        playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS, 4.0F, 1.0F);
        if (this instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            double reach = radius * 2.0;
            for (LivingEntity hit : getEntitiesOfClass(LivingEntity.class, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach))) {
                // Exposure is taken as full, so walls never shield and no knockback is given;
                // Minecraft scales closeness by the share of rays that reach the entity and also
                // hurts non-living entities.
                double closeness = 1.0 - Math.sqrt(hit.distanceToSqr(x, y, z)) / reach;
                if (closeness <= 0) continue;
                float damage = (float) ((closeness * closeness + closeness) / 2.0 * 7.0 * reach + 1.0);
                hit.hurtServer(serverLevel, damageSources.explosion(source, source), damage);
            }
        }
        boolean breaks = interaction == ExplosionInteraction.BLOCK || interaction == ExplosionInteraction.TNT
                || interaction == ExplosionInteraction.MOB && Boolean.TRUE.equals(getGameRules().get(net.minecraft.world.level.gamerules.GameRules.MOB_GRIEFING));
        if (breaks) {
            // Blocks go in a plain sphere with no drops or fire, fire flag unused; Minecraft's
            // rays lose strength to each block's resistance, and broken blocks may drop items.
            int r = (int) Math.ceil(radius);
            BlockPos center = BlockPos.containing(x, y, z);
            for (BlockPos p : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
                BlockState s = getBlockState(p);
                if (!s.isAir() && p.distSqr(center) <= radius * radius && s.getBlock().getExplosionResistance() < 100) setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        return explosion;
    }

    public abstract net.minecraft.world.level.gamerules.GameRules getGameRules();

    /** The server a level runs on. */
    public abstract net.minecraft.server.MinecraftServer getServer();

    public abstract boolean isBrightOutside();

    public boolean isDarkOutside() { return !isBrightOutside(); }

    /** What an explosion may break. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
