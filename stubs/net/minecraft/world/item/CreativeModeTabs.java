// Stand-in for Minecraft's CreativeModeTabs: the vanilla tabs the mod fills, registered when this class loads.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    /**
     * Only three tabs here, unlike Minecraft's full set of creative tabs.
     */
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = register("functional_blocks", "itemGroup.functional");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities", "itemGroup.tools");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients", "itemGroup.ingredients");

    private CreativeModeTabs() {}

    /** Loads the class, so the tabs are registered; the host calls it before firing the tab contents events. */
    public static void bootstrap() {}

    private static ResourceKey<CreativeModeTab> register(String name, String titleKey) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id, new CreativeModeTab(Component.translatable(titleKey)));
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
    }
}
