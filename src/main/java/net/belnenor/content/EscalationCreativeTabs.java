/*
 * Handles the creative-tab build event by adding the mod's items to three vanilla tabs chosen by
 * key. All nine strategic block items go to functional blocks, the field manual goes to tools and
 * utilities, and the five other standalone items go to ingredients. Any other tab receives
 * nothing. The order of the accept calls is the order in which the items appear in each tab.
 */
package net.belnenor.content;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public final class EscalationCreativeTabs {
    private static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = vanillaTab("functional_blocks");
    private static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = vanillaTab("tools_and_utilities");
    private static final ResourceKey<CreativeModeTab> INGREDIENTS = vanillaTab("ingredients");

    private EscalationCreativeTabs() {}

    /**
     * Each get() needs its item holder to be bound already, so this handler must run only after
     * item registration.
     */
    public static void addContents(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(FUNCTIONAL_BLOCKS)) {
            event.accept(new ItemStack(EscalationItems.WAR_TABLE.get()));
            event.accept(new ItemStack(EscalationItems.WAR_STANDARD.get()));
            event.accept(new ItemStack(EscalationItems.WARNING_BELL.get()));
            event.accept(new ItemStack(EscalationItems.WARD_LANTERN.get()));
            event.accept(new ItemStack(EscalationItems.RALLY_BANNER.get()));
            event.accept(new ItemStack(EscalationItems.DECOY_CACHE.get()));
            event.accept(new ItemStack(EscalationItems.REPAIR_SCAFFOLD.get()));
            event.accept(new ItemStack(EscalationItems.HORDE_DEPOT.get()));
            event.accept(new ItemStack(EscalationItems.SOVEREIGN_ANCHOR.get()));
        } else if (event.getTabKey().equals(TOOLS_AND_UTILITIES)) {
            event.accept(new ItemStack(EscalationItems.FIELD_MANUAL.get()));
        } else if (event.getTabKey().equals(INGREDIENTS)) {
            event.accept(new ItemStack(EscalationItems.DOOMSAYERS_EYE.get()));
            event.accept(new ItemStack(EscalationItems.INTERCEPTED_CIPHER.get()));
            event.accept(new ItemStack(EscalationItems.FALSE_ORDERS.get()));
            event.accept(new ItemStack(EscalationItems.WAR_SUPPLIES.get()));
            event.accept(new ItemStack(EscalationItems.SOVEREIGN_CORE.get()));
        }
    }

    /**
     * withDefaultNamespace puts the path under "minecraft", so vanillaTab("ingredients") yields
     * minecraft:ingredients, which is compared by equality against the event's tab key.
     */
    private static ResourceKey<CreativeModeTab> vanillaTab(String path) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(path));
    }
}
