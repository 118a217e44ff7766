// Stand-in for NeoForge's GuiLayer: one HUD layer drawn each frame.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface GuiLayer {
    void render(GuiGraphicsExtractor gui, DeltaTracker delta);
}
