// Stand-in for Minecraft's ServerLevel: a dimension on the server, its clock, ticking, saved data and saved entities.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private static final float[] MOON_BRIGHTNESS = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path folder;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private long gameTime;
    private long dayTime;
    /** Players see an entity within this many blocks, the usual tracking range of five chunks. */
    private static final double TRACKING_RANGE = 80.0;
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /**
     * A new LevelChunk is built for the position on every call, so two calls never return the same
     * object; Minecraft returns the loaded chunk.
     */
    public LevelChunk getChunk(BlockPos pos) { return new LevelChunk(new ChunkPos(pos)); }

    @Override
    public Difficulty getDifficulty() { return server.getWorldData().getDifficulty(); }

    @Override
    public GameRules getGameRules() { return server.getGameRules(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return server.registryAccess(); }

    // ---- time ----

    @Override
    public long getGameTime() { return gameTime; }

    /** The overworld's clock, which all dimensions share: 0 is sunrise, 13000 dusk, 24000 the next sunrise. */
    public long getOverworldClockTime() { return server.overworld().dayTime; }

    public void setDayTime(long time) { this.dayTime = time; }

    @Override
    public boolean isBrightOutside() {
        // Only the overworld is ever bright here. The clock modulo 24000 must be under 13000
        // (37000 gives 13000, so dark), with no thunder. Minecraft derives this from the sky
        // darkness instead.
        return dimension() == OVERWORLD && getOverworldClockTime() % 24000L < 13000L && !isThundering();
    }

    /** Full moon on the first night, darkening to new moon on the fifth. */
    public float getMoonBrightness(BlockPos pos) {
        return MOON_BRIGHTNESS[(int) (getOverworldClockTime() / 24000L % 8L)];
    }

    public LevelData.RespawnData getRespawnData() {
        // The respawn point is fixed here at x 0, z 0, one block above GROUND_Y, facing angle 0,
        // in this level's own dimension; Minecraft uses the respawn point stored for the world.
        return new LevelData.RespawnData(new GlobalPos(dimension(), new BlockPos(0, GROUND_Y + 1, 0)), 0.0F, 0.0F);
    }

    // ---- entities ----

    @Override
    public List<ServerPlayer> players() { return players; }

    public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities.values()) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        entities.put(player.getUUID(), player);
        players.add(player);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this, false));
    }

    /** Takes the entity out of this level; the leave event fires. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID()) == null) return;
        players.remove(entity);
        Set<ServerPlayer> seen = seenBy.remove(entity);
        if (seen != null) seen.forEach(entity::stopSeenByPlayer);
        if (entity instanceof ServerPlayer player) seenBy.forEach((e, s) -> { if (s.remove(player)) e.stopSeenByPlayer(player); });
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** One game tick: time moves on and every entity ticks; removed entities leave. */
    public void tick() {
        gameTime++;
        // The day clock moves on every overworld tick, whatever the daylight cycle game rule says;
        // Minecraft stops it when that rule is off.
        if (dimension() == OVERWORLD) dayTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved() || entity.level() != this) continue;
            entity.tick();
            if (!entity.isRemoved()) NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved() && !(entity instanceof ServerPlayer)) removeEntity(entity);
        }
        track();
    }

    /** Players' clients start tracking entities that come within range and stop for those that leave it. */
    private void track() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity instanceof ServerPlayer) continue;
            Set<ServerPlayer> seen = seenBy.computeIfAbsent(entity, e -> new HashSet<>());
            for (ServerPlayer player : players) {
                double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
                // The same 80-block horizontal range is used for every entity. Minecraft's range
                // depends on the entity type and is capped by the view distance.
                boolean near = dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE;
                if (near && seen.add(player)) entity.startSeenByPlayer(player);
                else if (!near && seen.remove(player)) entity.stopSeenByPlayer(player);
            }
        }
    }

    // ---- what the console shows ----

    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // This only records a line and returns count. Minecraft sends a packet to each player in
        // range and returns how many players received it.
        particles.add(String.format(Locale.ROOT, "particle %s x%d at %.1f %.1f %.1f", particle, count, x, y, z));
        return count;
    }

    public boolean sendParticles(ServerPlayer receiver, ParticleOptions particle, boolean force, boolean always,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // This only records a line and always returns true. Minecraft returns false when the
        // receiver is too far away to be sent the particles.
        particles.add(String.format(Locale.ROOT, "particle %s x%d at %.1f %.1f %.1f for %s", particle, count, x, y, z, receiver.getPlainName()));
        return true;
    }

    @Override
    protected void sound(String line) { sounds.add(line); }

    @Override
    public void note(String line) { notes.add(line); }

    /** Notes, sounds or particles recorded since the last call. */
    public List<String> drain(String kind) {
        List<String> list = switch (kind) {
            case "sounds" -> sounds;
            case "particles" -> particles;
            default -> notes;
        };
        List<String> copy = new ArrayList<>(list);
        list.clear();
        return copy;
    }

    // ---- saving ----

    /**
     * Writes the clock, the placed blocks and the living entities other than players (type, id, position,
     * health, name, tags, equipment, permanent attribute modifiers) to this level's folder.
     */
    public void save() {
        dataStorage.saveAll();
        JsonObject root = new JsonObject();
        root.addProperty("gameTime", gameTime);
        root.addProperty("dayTime", dayTime);
        JsonArray blocks = new JsonArray();
        placed.forEach((pos, state) -> {
            JsonObject b = new JsonObject();
            b.addProperty("pos", pos.asLong());
            // Only the block's id is written, so state properties are lost and load restores the
            // default state; Minecraft saves the full block state.
            b.addProperty("block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            blocks.add(b);
        });
        root.add("blocks", blocks);
        JsonArray list = new JsonArray();
        for (Entity e : entities.values()) {
            // Only living non-player entities are written, so an entity of any other kind is gone
            // after a save and load; Minecraft saves entities of most kinds.
            if (e instanceof LivingEntity living && !(e instanceof ServerPlayer) && !e.isRemoved()) list.add(saveEntity(living));
        }
        root.add("entities", list);
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("level.json"), new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject saveEntity(LivingEntity e) {
        JsonObject o = new JsonObject();
        o.addProperty("type", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
        o.addProperty("uuid", e.getUUID().toString());
        o.addProperty("x", e.getX());
        o.addProperty("y", e.getY());
        o.addProperty("z", e.getZ());
        o.addProperty("health", e.getHealth());
        if (e.getCustomName() != null) o.addProperty("name", e.getCustomName().getString());
        JsonArray tags = new JsonArray();
        e.entityTags().forEach(tags::add);
        o.add("tags", tags);
        if (e instanceof Mob mob && mob.isPersistenceRequired()) o.addProperty("persistent", true);
        JsonObject gear = new JsonObject();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = e.getItemBySlot(slot);
            if (!stack.isEmpty()) gear.addProperty(slot.getName(), BuiltInRegistries.ITEM.getKey(stack.getItem()) + "*" + stack.getCount());
        }
        o.add("gear", gear);
        JsonArray modifiers = new JsonArray();
        e.getAttributes().instances().forEach((attribute, instance) -> {
            for (AttributeModifier m : instance.getPermanentModifiers()) {
                JsonObject mo = new JsonObject();
                mo.addProperty("attribute", attribute.value().getName());
                mo.addProperty("id", m.id().toString());
                mo.addProperty("amount", m.amount());
                mo.addProperty("operation", m.operation().name());
                modifiers.add(mo);
            }
        });
        o.add("modifiers", modifiers);
        return o;
    }

    /** Reads back what save wrote; each entity joins with loadedFromDisk set. */
    public void load() {
        Path file = folder.resolve("level.json");
        if (!Files.exists(file)) return;
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        gameTime = root.get("gameTime").getAsLong();
        dayTime = root.get("dayTime").getAsLong();
        for (var element : root.getAsJsonArray("blocks")) {
            JsonObject b = element.getAsJsonObject();
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(b.get("block").getAsString()));
            if (block != null) setBlock(BlockPos.of(b.get("pos").getAsLong()), block.defaultBlockState(), 3);
        }
        for (var element : root.getAsJsonArray("entities")) {
            JsonObject o = element.getAsJsonObject();
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(o.get("type").getAsString()));
            if (type == null || !(type.create(this, EntitySpawnReason.LOAD) instanceof LivingEntity e)) continue;
            e.setUUID(UUID.fromString(o.get("uuid").getAsString()));
            e.setPos(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
            if (o.has("name")) e.setCustomName(Component.literal(o.get("name").getAsString()));
            o.getAsJsonArray("tags").forEach(t -> e.addTag(t.getAsString()));
            if (o.has("persistent") && e instanceof Mob mob) mob.setPersistenceRequired();
            for (var m : o.getAsJsonArray("modifiers")) {
                JsonObject mo = m.getAsJsonObject();
                e.getAttributes().instances().forEach((attribute, instance) -> {
                    if (attribute.value().getName().equals(mo.get("attribute").getAsString())) {
                        restoreModifier(instance, new AttributeModifier(Identifier.parse(mo.get("id").getAsString()),
                                mo.get("amount").getAsDouble(), AttributeModifier.Operation.valueOf(mo.get("operation").getAsString())));
                    }
                });
            }
            o.getAsJsonObject("gear").entrySet().forEach(g -> {
                String[] itemAndCount = g.getValue().getAsString().split("\\*");
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemAndCount[0]));
                if (item != null) e.setItemSlot(EquipmentSlot.valueOf(g.getKey().toUpperCase(Locale.ROOT)), new ItemStack(item, Integer.parseInt(itemAndCount[1])));
            });
            e.setHealth(o.get("health").getAsFloat());
            entities.put(e.getUUID(), e);
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this, true));
        }
    }

    private static void restoreModifier(AttributeInstance instance, AttributeModifier modifier) {
        if (!instance.hasModifier(modifier.id())) instance.addPermanentModifier(modifier);
    }
}
