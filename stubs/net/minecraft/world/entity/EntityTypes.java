// Stand-in for Minecraft's EntityTypes: the vanilla entity types, registered with their attributes.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.spider.CaveSpider;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.vehicle.boat.Boat;

/**
 * Minecraft has no such class: these constants sit on EntityType, and DefaultAttributes is filled
 * from a fixed map rather than as each type is registered.
 */
public final class EntityTypes {
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, Zombie.createAttributes());
    public static final EntityType<Husk> HUSK = register("husk", Husk::new, MobCategory.MONSTER, 0.6F, 1.95F, Zombie.createAttributes());
    public static final EntityType<Drowned> DROWNED = register("drowned", Drowned::new, MobCategory.MONSTER, 0.6F, 1.95F, Zombie.createAttributes());
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F, AbstractSkeleton.createAttributes());
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F, Creeper.createAttributes());
    public static final EntityType<Spider> SPIDER = register("spider", Spider::new, MobCategory.MONSTER, 1.4F, 0.9F, Spider.createAttributes());
    public static final EntityType<CaveSpider> CAVE_SPIDER = register("cave_spider", CaveSpider::new, MobCategory.MONSTER, 0.7F, 0.5F, CaveSpider.createCaveSpider());
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", EnderMan::new, MobCategory.MONSTER, 0.6F, 2.9F, EnderMan.createAttributes());
    public static final EntityType<Witch> WITCH = register("witch", Witch::new, MobCategory.MONSTER, 0.6F, 1.95F, Witch.createAttributes());
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F, WitherBoss.createAttributes());
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F, EnderDragon.createAttributes());
    /**
     * Both horses are plain AbstractHorse with base horse attributes; Minecraft uses the
     * ZombieHorse and SkeletonHorse classes and their own attributes.
     */
    public static final EntityType<AbstractHorse> ZOMBIE_HORSE = register("zombie_horse", AbstractHorse::new, MobCategory.CREATURE, 1.4F, 1.6F, AbstractHorse.createBaseHorseAttributes());
    public static final EntityType<AbstractHorse> SKELETON_HORSE = register("skeleton_horse", AbstractHorse::new, MobCategory.CREATURE, 1.4F, 1.6F, AbstractHorse.createBaseHorseAttributes());
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F, Villager.createAttributes());
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F, LivingEntity.createLivingAttributes());
    public static final EntityType<ServerPlayer> PLAYER = register("player", null, MobCategory.MISC, 0.6F, 1.8F, Player.createAttributes());
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F, null);
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", Boat::new, MobCategory.MISC, 1.375F, 0.5625F, null);
    /**
     * With no factory, create gives null for items and tridents, unlike Minecraft, whose types
     * build them with ItemEntity::new and ThrownTrident::new.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", null, MobCategory.MISC, 0.25F, 0.25F, null);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", (type, level) -> new FallingBlockEntity(level), MobCategory.MISC, 0.98F, 0.98F, null);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F, null);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", null, MobCategory.MISC, 0.5F, 0.5F, null);

    private EntityTypes() {}

    /** Loads the class, which registers every vanilla type; the host calls it before the mod's registration. */
    public static void bootstrap() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory, MobCategory category,
            float width, float height, AttributeSupplier.Builder attributes) {
        Identifier id = Identifier.withDefaultNamespace(name);
        EntityType<T> type = EntityType.Builder.of(factory, category).sized(width, height).build(EntityType.key(id));
        Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
        if (attributes != null) DefaultAttributes.put(type, attributes.build());
        return type;
    }
}
