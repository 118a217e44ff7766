/*
 * Declares the Colossus entity type in a deferred register under the escalation namespace. The
 * holder resolves only after the register is attached to the mod event bus and registration has
 * run. The type is a monster-category mob with a hitbox 2.4 blocks wide and 7.2 blocks tall.
 */
package net.belnenor.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's entity types. */
public final class EscalationEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "escalation");

    /** Attributes come from ColossusEntity.createAttributes, put in by EscalationNeoForge. */
    public static final DeferredHolder<EntityType<?>, EntityType<ColossusEntity>> COLOSSUS =
            ENTITIES.register("colossus", id -> EntityType.Builder.<ColossusEntity>of(ColossusEntity::new, MobCategory.MONSTER)
                    .sized(2.4F, 7.2F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));

    private EscalationEntities() {}
}
