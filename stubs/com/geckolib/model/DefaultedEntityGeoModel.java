// Stand-in for GeckoLib's DefaultedEntityGeoModel: the model an entity type's assets name (nothing is loaded).
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;

import net.minecraft.world.entity.EntityType;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> {
    private final EntityType<?> entityType;

    public DefaultedEntityGeoModel(EntityType<?> entityType) {
        this.entityType = entityType;
    }
}
