// Stand-in for Minecraft's BuiltInRegistries: the registries that DeferredRegisters fill.
package net.minecraft.core.registries;

import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<MapCodec<? extends Block>> BLOCK_TYPE = new Registry<>(Registries.BLOCK_TYPE);
    /**
     * Unknown ids give null here, as for every registry in this stub; Minecraft's block, item and
     * entity type registries are defaulted and give air, air and pig.
     */
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Registries.PARTICLE_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);

    /** In the order the host fires their registration: blocks before the items that name them. */
    public static final List<Registry<?>> REGISTRIES = List.of(BLOCK_TYPE, BLOCK, ITEM, ENTITY_TYPE, PARTICLE_TYPE, CREATIVE_MODE_TAB);

    private BuiltInRegistries() {}
}
