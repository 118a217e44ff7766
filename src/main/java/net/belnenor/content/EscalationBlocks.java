/*
 * Declares the nine strategic blocks in a deferred block register under "escalation". Each entry
 * pairs a factory that receives the finished properties with a function that adjusts the default
 * properties. Four blocks pass a Shape to StrategicBlock, and five use its properties-only
 * constructor. The holders resolve only after registration; EscalationItems reads them to build
 * the matching block items.
 */
package net.belnenor.content;

import net.minecraft.world.level.block.SoundType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EscalationBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("escalation");

    /**
     * strength takes (hardness, blast resistance); noOcclusion keeps the block from hiding
     * neighbouring faces and light, which a partial shape needs.
     */
    public static final DeferredBlock<StrategicBlock> WAR_TABLE = BLOCKS.registerBlock(
            "war_table", p -> new StrategicBlock(p, StrategicBlock.Shape.TABLE),
            p -> p.strength(3.5F, 6.0F).sound(SoundType.WOOD).noOcclusion());

    public static final DeferredBlock<StrategicBlock> WAR_STANDARD = BLOCKS.registerBlock(
            "war_standard", p -> new StrategicBlock(p, StrategicBlock.Shape.STANDARD),
            p -> p.strength(2.0F, 3.0F).sound(SoundType.WOOD).noOcclusion());

    /**
     * With requiresCorrectToolForDrops the block drops nothing when mined with the wrong tool.
     */
    public static final DeferredBlock<StrategicBlock> WARNING_BELL = BLOCKS.registerBlock(
            "warning_bell", p -> new StrategicBlock(p, StrategicBlock.Shape.BELL),
            p -> p.strength(4.0F, 8.0F).sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion());

    /**
     * The light level is 13 in every block state, because the lambda ignores its state argument.
     */
    public static final DeferredBlock<StrategicBlock> WARD_LANTERN = BLOCKS.registerBlock(
            "ward_lantern", p -> new StrategicBlock(p, StrategicBlock.Shape.LANTERN),
            p -> p.strength(3.5F, 7.0F).sound(SoundType.LANTERN).requiresCorrectToolForDrops().lightLevel(s -> 13).noOcclusion());

    /**
     * The rally banner reuses the STANDARD shape and differs from the war standard only in its
     * properties.
     */
    public static final DeferredBlock<StrategicBlock> RALLY_BANNER = BLOCKS.registerBlock(
            "rally_banner", p -> new StrategicBlock(p, StrategicBlock.Shape.STANDARD),
            p -> p.strength(1.5F, 2.0F).sound(SoundType.WOOL).noOcclusion());

    /**
     * These four blocks keep occlusion on and receive no Shape argument.
     */
    public static final DeferredBlock<StrategicBlock> DECOY_CACHE = BLOCKS.registerBlock(
            "decoy_cache", StrategicBlock::new, p -> p.strength(2.5F, 4.0F).sound(SoundType.WOOD));

    public static final DeferredBlock<StrategicBlock> REPAIR_SCAFFOLD = BLOCKS.registerBlock(
            "repair_scaffold", StrategicBlock::new, p -> p.strength(1.5F, 2.5F).sound(SoundType.WOOD));

    public static final DeferredBlock<StrategicBlock> HORDE_DEPOT = BLOCKS.registerBlock(
            "horde_depot", StrategicBlock::new,
            p -> p.strength(6.0F, 12.0F).sound(SoundType.DEEPSLATE_BRICKS).requiresCorrectToolForDrops());

    /**
     * A resistance of 1200 is a hundred times the hardness and far above every other block here,
     * and the block emits a constant light level of 7.
     */
    public static final DeferredBlock<StrategicBlock> SOVEREIGN_ANCHOR = BLOCKS.registerBlock(
            "sovereign_anchor", StrategicBlock::new,
            p -> p.strength(12.0F, 1200.0F).sound(SoundType.NETHERITE_BLOCK).requiresCorrectToolForDrops().lightLevel(s -> 7));

    private EscalationBlocks() {}
}
