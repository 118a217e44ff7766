package net.belnenor.reward;

import java.util.Collection;

import net.belnenor.director.DirectorState;
import net.belnenor.packs.Nemesis;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <h2>Trophy heads.</h2>
 *
 * <p>Named captains, warlords and nemeses drop their own head with their
 * name on it. Placed, nearby trophies raise the world's pressure and
 * hand the player a small Strength buff.</p>
 */
public final class Trophies {
    private Trophies() {}

    private static final String TROPHY_NAME_KEY = "block.escalation.trophy";

    /**
     * Called from {@link DropScaling#addBonusDrops}: named captains,
     * warlords and nemeses leave their head as a trophy.
     */
    public static void addHeadDrop(Mob mob, Collection<ItemEntity> drops) {
        // A head drops only when the mob is notable and also has a custom name; an unnamed nemesis
        // leaves none.
        boolean notable = mob.entityTags().contains("escalation.captain")
            || mob.entityTags().contains("escalation.warlord")
            || Nemesis.is(mob);
        if (!notable || mob.getCustomName() == null) return;
        // Skeleton subclasses give a skeleton skull and creepers a creeper head. Every other mob
        // falls back to a zombie head.
        ItemStack head = new ItemStack(mob instanceof AbstractSkeleton
            ? Items.SKELETON_SKULL
            : mob instanceof Creeper ? Items.CREEPER_HEAD : Items.ZOMBIE_HEAD);
        // The name is a translatable component under TROPHY_NAME_KEY. isEscalationTrophy checks
        // for that key, so a head merely renamed by a player never counts.
        head.set(DataComponents.CUSTOM_NAME,
            Component.translatable(TROPHY_NAME_KEY, mob.getCustomName()));
        ItemEntity item = new ItemEntity(mob.level(),
            mob.getX(), mob.getY() + 0.5, mob.getZ(), head);
        drops.add(item);
    }

    /**
     * Counts placed trophies around the player (up to three). Any
     * trophy grants Strength, three or more grant Strength II, and
     * each adds pressure to the director state.
     */
    public static void tick(ServerPlayer player, DirectorState state) {
        if (!(player.level() instanceof ServerLevel level)) { return; }
        int trophies = 0;
        BlockPos center = player.blockPosition();
        // The scan covers 25 × 9 × 25 = 5625 positions per call.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-12, -4, -12), center.offset(12, 4, 12))) {
            BlockState blockState = level.getBlockState(pos);
            if ((blockState.is(Blocks.ZOMBIE_HEAD)
                    || blockState.is(Blocks.ZOMBIE_WALL_HEAD)
                    || blockState.is(Blocks.SKELETON_SKULL)
                    || blockState.is(Blocks.SKELETON_WALL_SKULL)
                    || blockState.is(Blocks.CREEPER_HEAD)
                    || blockState.is(Blocks.CREEPER_WALL_HEAD))
                    && isEscalationTrophy(level, pos)) {
                trophies++;
                // Three is the most that affects the result, so scanning stops there.
                if (trophies >= 3) { break; }
            }
        }
        if (trophies == 0) { return; }
        // Lasts 500 ticks. Amplifier 1 (Strength II) needs three trophies, with the effect marked
        // ambient and showing no particles.
        player.addEffect(new MobEffectInstance(
            MobEffects.STRENGTH, 500, trophies >= 3 ? 1 : 0, true, false));
        // Pressure grows 0.15 per trophy, at most 0.45 per call.
        state.addPressure(0.15 * trophies);
    }

    private static boolean isEscalationTrophy(ServerLevel level, BlockPos pos) {
        // Only a skull block entity whose components still carry the trophy name qualifies.
        if (!(level.getBlockEntity(pos) instanceof SkullBlockEntity skull)) { return false; }
        var name = skull.collectComponents().get(DataComponents.CUSTOM_NAME);
        return name != null
            && name.getContents() instanceof TranslatableContents translated
            && TROPHY_NAME_KEY.equals(translated.getKey());
    }
}
