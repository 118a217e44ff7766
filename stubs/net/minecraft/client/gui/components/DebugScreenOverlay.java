// Stand-in for Minecraft's DebugScreenOverlay: whether the debug screen (F3) is shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() {
        // Nothing sets shown, so this is always false here.
        return shown;
    }
}
