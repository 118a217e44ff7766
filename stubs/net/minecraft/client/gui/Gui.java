// Stand-in for Minecraft's Gui: the open screen and the HUD layers drawn over the world.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class Gui {
    private Screen screen;
    private final List<Layer> layers = new ArrayList<>();

    /** The open screen, or null. */
    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setLayers(List<Layer> layers) {
        this.layers.clear();
        this.layers.addAll(layers);
    }

    public List<Layer> layers() {
        return List.copyOf(layers);
    }

    /** Draws every HUD layer in order onto a fresh canvas and returns it. */
    public GuiGraphicsExtractor renderHud(int width, int height, DeltaTracker delta) {
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(width, height);
        for (Layer layer : layers) layer.layer().render(gui, delta);
        return gui;
    }

    public record Layer(Identifier id, GuiLayer layer) {
    }
}
