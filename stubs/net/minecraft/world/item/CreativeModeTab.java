// Stand-in for Minecraft's CreativeModeTab: a creative inventory tab (its contents come from the tab contents event).
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/**
 * Only a title, unlike Minecraft's tabs, which also hold an icon.
 */
public class CreativeModeTab {
    private final Component displayName;

    public CreativeModeTab(Component displayName) {
        this.displayName = displayName;
    }

    public Component getDisplayName() { return displayName; }
}
