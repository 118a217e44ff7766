/*
 * Registers StrategicBlock's codec in the block-type registry as escalation:strategic_block. The
 * register takes effect only once it is attached to the mod event bus.
 */
package net.belnenor.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the block type codecs of the mod's blocks. */
public final class EscalationBlockTypes {
    public static final DeferredRegister<MapCodec<? extends Block>> BLOCK_TYPES =
            DeferredRegister.create(Registries.BLOCK_TYPE, "escalation");

    /**
     * The supplier is lazy, so StrategicBlock.CODEC is read when the registry fires rather than
     * during class loading.
     */
    public static final DeferredHolder<MapCodec<? extends Block>, MapCodec<StrategicBlock>> STRATEGIC_BLOCK =
            BLOCK_TYPES.register("strategic_block", () -> StrategicBlock.CODEC);

    private EscalationBlockTypes() {}
}
