// Stand-in for Minecraft's DamageSource: the kind of a hit and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The entity to blame (the shooter of an arrow, say). */
    public Entity getEntity() { return causingEntity; }

    /** The entity that struck (the arrow itself, say). */
    public Entity getDirectEntity() { return directEntity; }

    public Holder<DamageType> type() { return new Holder.Reference<>(type, new DamageType(type.identifier().getPath())); }

    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }

    public boolean is(TagKey<DamageType> tag) { return tag.contains(type); }

    /**
     * The key's path here, while Minecraft returns the registered type's msgId, which can differ
     * (inFire for in_fire).
     */
    public String getMsgId() { return type.identifier().getPath(); }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
