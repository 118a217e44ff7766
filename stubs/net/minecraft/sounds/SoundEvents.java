// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    /**
     * These are direct holders with no registry entry behind them, where Minecraft's holder
     * constants are references into the sound-event registry.
     */
    public static final Holder<SoundEvent> AMBIENT_CAVE = Holder.direct(create("ambient.cave"));
    public static final SoundEvent BELL_BLOCK = create("block.bell.use");
    public static final SoundEvent CHEST_OPEN = create("block.chest.open");
    public static final SoundEvent CREEPER_PRIMED = create("entity.creeper.primed");
    public static final SoundEvent ENDERMAN_STARE = create("entity.enderman.stare");
    public static final SoundEvent ENDERMAN_TELEPORT = create("entity.enderman.teleport");
    public static final SoundEvent ENDER_DRAGON_GROWL = create("entity.ender_dragon.growl");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(create("entity.generic.explode"));
    public static final SoundEvent GOAT_SCREAMING_RAM_IMPACT = create("entity.goat.screaming.ram_impact");
    public static final SoundEvent GRASS_STEP = create("block.grass.step");
    public static final SoundEvent IRON_GOLEM_ATTACK = create("entity.iron_golem.attack");
    public static final SoundEvent PLAYER_ATTACK_CRIT = create("entity.player.attack.crit");
    public static final Holder<SoundEvent> RAID_HORN = Holder.direct(create("event.raid.horn"));
    public static final SoundEvent RAVAGER_AMBIENT = create("entity.ravager.ambient");
    public static final SoundEvent RAVAGER_CELEBRATE = create("entity.ravager.celebrate");
    public static final SoundEvent RAVAGER_ROAR = create("entity.ravager.roar");
    public static final SoundEvent RAVAGER_STEP = create("entity.ravager.step");
    public static final Holder<SoundEvent> SHIELD_BLOCK = Holder.direct(create("item.shield.block"));
    public static final Holder<SoundEvent> SHIELD_BREAK = Holder.direct(create("item.shield.break"));
    public static final SoundEvent SKELETON_AMBIENT = create("entity.skeleton.ambient");
    public static final SoundEvent SKELETON_SHOOT = create("entity.skeleton.shoot");
    public static final SoundEvent SPIDER_AMBIENT = create("entity.spider.ambient");
    public static final SoundEvent STONE_BREAK = create("block.stone.break");
    public static final SoundEvent STONE_STEP = create("block.stone.step");
    public static final SoundEvent TRIDENT_HIT = create("item.trident.hit");
    public static final SoundEvent WARDEN_ATTACK_IMPACT = create("entity.warden.attack_impact");
    public static final SoundEvent WARDEN_HEARTBEAT = create("entity.warden.heartbeat");
    public static final SoundEvent WARDEN_ROAR = create("entity.warden.roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = create("entity.warden.sonic_boom");
    public static final SoundEvent WITCH_DRINK = create("entity.witch.drink");
    public static final SoundEvent WITHER_BREAK_BLOCK = create("entity.wither.break_block");
    public static final SoundEvent WITHER_DEATH = create("entity.wither.death");
    public static final SoundEvent WITHER_SPAWN = create("entity.wither.spawn");
    public static final SoundEvent WOODEN_DOOR_CLOSE = create("block.wooden_door.close");
    public static final SoundEvent WOODEN_DOOR_OPEN = create("block.wooden_door.open");
    public static final SoundEvent ZOMBIE_AMBIENT = create("entity.zombie.ambient");
    public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = create("entity.zombie.attack_wooden_door");

    private SoundEvents() {}

    /**
     * Nothing is registered here; Minecraft adds each of these sounds to the sound-event registry.
     */
    private static SoundEvent create(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }
}
