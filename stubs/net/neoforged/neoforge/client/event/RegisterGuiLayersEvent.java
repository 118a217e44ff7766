// Stand-in for NeoForge's RegisterGuiLayersEvent: collects the HUD layers in drawing order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event {
    private final List<Gui.Layer> layers = new ArrayList<>();

    /** Adds a layer drawn after (over) every layer registered so far. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.add(new Gui.Layer(id, layer));
    }

    public List<Gui.Layer> layers() {
        return List.copyOf(layers);
    }
}
