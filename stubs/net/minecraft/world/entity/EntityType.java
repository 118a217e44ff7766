// Stand-in for Minecraft's EntityType: makes entities of one kind; spawning fires the finalize-spawn event.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.key = key;
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public Identifier getId() { return key.identifier(); }

    public String getDescriptionId() { return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    /** A new entity of this kind, not yet in the level; null when this kind can't be made by its type. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    /**
     * Makes an entity standing on the block above pos (or at it when it is air), lets a mob dress
     * for its spawn, fires the finalize-spawn event (which may cancel the spawn) and adds it.
     */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) return null;
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            // finalizeSpawn runs before the event is posted and whatever the event says; NeoForge
            // posts FinalizeSpawnEvent first and skips finalizeSpawn when it is cancelled, while
            // isSpawnCancelled still stops the spawn.
            mob.finalizeSpawn(reason);
            if (NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, reason)).isSpawnCancelled()) return null;
        }
        return level.addFreshEntity(entity) ? entity : null;
    }

    @Override
    public String toString() { return key.identifier().toString(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, width, height, key);
        }
    }

    /** The key an id has in the entity-type registry. */
    public static ResourceKey<EntityType<?>> key(Identifier id) {
        return ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, id);
    }
}
