package net.belnenor.war;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnenor.director.DirectorData;
import net.belnenor.learning.HuntData;
import net.belnenor.squad.SquadManager;
import net.belnenor.strategic.StrategicSite;
import net.belnenor.strategic.gameplay.StrategicHooks;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The war campaign: the dead establish a forward outpost (a black banner on a
 * netherrack pad) out from a hunted player's base. The outpost is a fixed point
 * that sends patrols while its owner is near it. Breaking the banner ends the
 * outpost and eases the pressure on its owner.
 */
public final class Campaign {
    private Campaign() {}

    private static final int MAX_OUTPOSTS = 2;

    /**
     * Raise one outpost some distance from the subject's base (or from the
     * subject, if no base is known), provided the world lets mobs grief and
     * every block it would touch may be broken by a zombie.
     */
    public static void establish(ServerPlayer subject) {
        if (!(subject.level() instanceof ServerLevel level)) {
            return;
        }
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return;
        }

        if (!WorldRules.mobGriefing(level)) {
            return; // this world will not let us raise or break anything
        }
        WarData data = WarData.get(level.getServer());
        WarData.War war = data.war(subject.getUUID());
        if (war.outposts.size() >= MAX_OUTPOSTS) {
            return;
        }

        // 160-239 blocks out from the anchor, in a random direction.
        BlockPos anchor = baseOf(subject);
        // Angle is uniform over a full circle and distance is 160 to 239 inclusive. For example,
        // angle 0 and distance 200 put the outpost 200 blocks east of the anchor.
        double angle = subject.getRandom().nextDouble() * Math.PI * 2.0;
        int distance = 160 + subject.getRandom().nextInt(80);
        // The int cast truncates toward zero, so the offset may be up to one block shorter than
        // the computed distance.
        int x = (int) (anchor.getX() + Math.cos(angle) * distance);
        int z = (int) (anchor.getZ() + Math.sin(angle) * distance);
        // The heightmap gives the first position above the top motion-blocking, non-leaf block.
        // The banner goes here and the pad replaces the surface row one below.
        BlockPos groundPos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z));

        // Policy preflight: every block the outpost would touch must be one a
        // zombie could break. If any fails, nothing is built.
        Mob builder = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
        if (builder == null) {
            return;
        }
        builder.setPos(groundPos.getX() + 0.5, groundPos.getY(), groundPos.getZ() + 0.5);
        List<BlockPos> padBlocks = new ArrayList<>();
        boolean allow;
        try {
            allow = WorldRules.canGrief(level, builder)
                    && WorldRules.canDestroy(level, groundPos, builder)
                    && level.getBlockState(groundPos).isAir() // the banner needs open air
                    && level.getBlockEntity(groundPos) == null; // and no block entity in its place
            if (allow) {
                for (BlockPos pad : BlockPos.betweenClosed(groundPos.offset(-1, -1, -1),
                        groundPos.offset(1, -1, 1))) {
                    // betweenClosed yields one reused mutable position, so each entry must be
                    // copied before it is stored.
                    BlockPos candidate = pad.immutable();
                    // A negative destroy speed marks an unbreakable block. Blocks with a block
                    // entity are refused so their contents are never overwritten.
                    if (level.getBlockEntity(candidate) != null
                            || level.getBlockState(candidate).getDestroySpeed(level, candidate) < 0
                            || !WorldRules.canDestroy(level, candidate, builder)) {
                        allow = false;
                        break;
                    }
                    padBlocks.add(candidate);
                }
            }
        } finally {
            builder.discard();
        }
        // A rejected preflight may leave padBlocks partly filled, so nothing may be built from it
        // past this return.
        if (!allow) {
            return;
        }

        // The 3x3 netherrack pad under the banner.
        for (BlockPos pad : padBlocks) {
            level.setBlockAndUpdate(pad, Blocks.NETHERRACK.defaultBlockState());
        }
        level.setBlockAndUpdate(groundPos,
                Blocks.BANNER.pick(DyeColor.BLACK).defaultBlockState());

        // Outposts are keyed by the packed position, and patrolTick and onBannerBroken look them
        // up by that same value.
        war.outposts.add(groundPos.asLong());
        data.markDirty();
        StrategicHooks.registerHordeSite(level, groundPos, StrategicSite.SiteType.WAR_CAMP, false);

        // The warning is directional, not exact.
        String direction = Math.abs(Math.cos(angle)) > Math.abs(Math.sin(angle))
                ? (Math.cos(angle) > 0 ? "east" : "west")
                : (Math.sin(angle) > 0 ? "south" : "north");
        subject.sendSystemMessage(Component.literal(
                "\u00a74They are building something to the " + direction + "."));
    }

    /**
     * From the subject's own tick: spawn a small patrol at every outpost of
     * theirs within 400 blocks, and drop outposts whose banner is gone.
     */
    public static void patrolTick(ServerPlayer subject, double threatLevel) {
        if (!(subject.level() instanceof ServerLevel level)) {
            return;
        }
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return;
        }

        WarData data = WarData.get(level.getServer());
        WarData.War war = data.war(subject.getUUID());
        // Iterate a copy because dead outposts are removed from the live list inside the loop.
        for (Long packed : List.copyOf(war.outposts)) {
            BlockPos at = BlockPos.of(packed);
            // This is a squared comparison, so the limit is 160000, which is 400 squared.
            if (subject.blockPosition().distSqr(at) > 400.0 * 400.0) {
                continue; // too far away
            }
            // The banner is judged only when its position is loaded, so an unloaded outpost is
            // never struck from the record here.
            if (level.isLoaded(at) && !level.getBlockState(at).is(Blocks.BANNER.pick(DyeColor.BLACK))) {
                // The banner is gone: strike the outpost from the record.
                war.outposts.remove(packed);
                data.markDirty();
                continue;
            }

            List<Mob> garrison = new ArrayList<>();
            // Two zombies and a skeleton stand one block up and one block south, from x-1 to x+1.
            // Persistence keeps them from despawning.
            for (int i = 0; i < 3; i++) {
                var type = i == 2 ? EntityTypes.SKELETON : EntityTypes.ZOMBIE;
                Mob warrior = type.spawn(level, at.offset(i - 1, 1, 1),
                        EntitySpawnReason.EVENT);
                if (warrior != null) {
                    warrior.setPersistenceRequired();
                    warrior.setTarget(subject);
                    garrison.add(warrior);
                }
            }
            // The list may hold fewer than three mobs, or none, if spawns failed.
            SquadManager.form(garrison, subject.getUUID());
        }
    }

    /**
     * An outpost's banner came down: ease the owner's pressure, grant a quiet
     * spell, and tell the breaker (and the owner, if someone else broke it).
     */
    public static void onBannerBroken(ServerLevel level,
                                      BlockPos pos,
                                      ServerPlayer breaker) {
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        WarData data = WarData.get(level.getServer());
        // This removes the record and returns its owner. Any other black banner, or a second break
        // of the same one, yields null.
        UUID owner = data.removeOutpost(pos.asLong());
        if (owner == null) {
            return; // not an outpost banner
        }

        DirectorData director = DirectorData.get(level.getServer());
        director.state(owner).addPressure(-15.0);
        director.state(owner).grantQuiet(1.0);
        director.markDirty();

        level.playSound(null, pos, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 3f, 0.4f);
        breaker.sendSystemMessage(Component.literal(
                "\u00a77The outpost burns. This ground is yours again \u2014 for now."));
        // The owner is messaged only when someone else broke the banner and the owner is online.
        if (!owner.equals(breaker.getUUID())) {
            ServerPlayer subjectPlayer =
                    level.getServer().getPlayerList().getPlayer(owner);
            if (subjectPlayer != null) {
                subjectPlayer.sendSystemMessage(Component.literal(
                        "\u00a77An ally razed the outpost hunting you. The pressure breaks."));
            }
        }
    }

    private static BlockPos baseOf(ServerPlayer subject) {
        HuntData.Hunt hunt = HuntData.get(subject.level().getServer()).hunt(subject.getUUID());
        // Long.MIN_VALUE marks a hunt with no known base.
        return hunt.basePos != Long.MIN_VALUE ? BlockPos.of(hunt.basePos) : subject.blockPosition();
    }
}
