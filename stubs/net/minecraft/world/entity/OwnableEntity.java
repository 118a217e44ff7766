// Stand-in for Minecraft's OwnableEntity: a tamed entity with an owner.
package net.minecraft.world.entity;

public interface OwnableEntity {
    LivingEntity getOwner();

    /** The owner at the top of a chain of owners. */
    default LivingEntity getRootOwner() {
        LivingEntity owner = getOwner();
        while (owner instanceof OwnableEntity ownable && ownable.getOwner() != null && ownable.getOwner() != owner) owner = ownable.getOwner();
        return owner;
    }
}
