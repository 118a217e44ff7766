// Stand-in for NeoForge's EntityRenderersEvent: registration of entity renderers on the mod bus.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {

    /** Keeps one renderer provider per entity type, and the renderer it built. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();

        /** The provider is called once with a plain context, so a renderer that cannot be built fails here. */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            providers.put(entityType, provider);
            // Builds the renderer at once, unlike NeoForge, which only records the provider and
            // builds renderers later during a resource reload.
            renderers.put(entityType, provider.create(new EntityRendererProvider.Context()));
        }

        public Map<EntityType<?>, EntityRenderer<?, ?>> renderers() {
            return Map.copyOf(renderers);
        }
    }
}
