// Stand-in for Minecraft's client: the local player, font, open screen and HUD, run in the server's process.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** The window in GUI pixels (1280x720 at GUI scale 2). */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    /** The local player: the first player to join, null when none is logged in. */
    public Player player;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new LinkedHashMap<>();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** Opens the screen at the window size (null closes the open one). */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) screen.init(GUI_WIDTH, GUI_HEIGHT);
    }

    /** Fires the client registration events on the mod bus and keeps what they register. */
    public void registerClient(IEventBus modBus) {
        entityRenderers.clear();
        entityRenderers.putAll(modBus.post(new EntityRenderersEvent.RegisterRenderers()).renderers());
        gui.setLayers(modBus.post(new RegisterGuiLayersEvent()).layers());
        particleEngine.clear();
        modBus.post(new RegisterParticleProvidersEvent(particleEngine));
    }

    public Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers() {
        return Map.copyOf(entityRenderers);
    }

    /** The player becomes the local player. */
    public void logIn(Player player) {
        this.player = player;
    }

    /** The local player leaves: LoggingOut is fired on the game bus, the screen closes. */
    public void logOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreenAndShow(null);
        player = null;
    }

    /** Draws the open screen (widgets included); null when no screen is open. */
    public GuiGraphicsExtractor drawScreen() {
        Screen screen = gui.screen();
        if (screen == null) return null;
        // The graphics use the fixed 640x360 GUI size rather than a window size, and the mouse at
        // -1,-1 lies outside it.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        screen.extractRenderState(graphics, -1, -1, 1.0F);
        return graphics;
    }

    /** The text lines of the open screen in reading order; empty when no screen is open. */
    public List<String> renderScreen() {
        GuiGraphicsExtractor graphics = drawScreen();
        return graphics == null ? List.of() : graphics.lines();
    }

    /** A left click at GUI coordinates on the open screen; true when something took it. */
    public boolean click(double x, double y) {
        Screen screen = gui.screen();
        return screen != null && screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    /**
     * Clicks the button whose label is the given text (or starts with it); without such a button,
     * clicks the drawn text of that name (e.g. a list entry). True when the click was taken.
     */
    public boolean press(String label) {
        Screen screen = gui.screen();
        if (screen == null) return false;
        List<AbstractWidget> buttons = screen.children().stream()
                .filter(widget -> widget instanceof Button && widget.visible).toList();
        // Only visible buttons are matched; when none fits, the drawn texts are searched instead,
        // and drawScreen cannot give null there because a screen is open.
        int index = match(buttons.stream().map(button -> button.getMessage().getString()).toList(), label);
        if (index >= 0) {
            AbstractWidget button = buttons.get(index);
            return click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
        }
        List<GuiGraphicsExtractor.DrawnText> texts = drawScreen().texts();
        index = match(texts.stream().map(GuiGraphicsExtractor.DrawnText::text).toList(), label);
        // The click lands one pixel inside the text's top-left corner.
        return index >= 0 && click(texts.get(index).x() + 1, texts.get(index).y() + 1);
    }

    /**
     * An exact match wins over a prefix match, and both ignore case and outer spaces: for buttons
     * "Done Editing" and " done", the label "Done" picks index 1.
     */
    private static int match(List<String> names, String label) {
        String wanted = label.strip().toLowerCase(Locale.ROOT);
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).strip().toLowerCase(Locale.ROOT).equals(wanted)) return i;
        }
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).strip().toLowerCase(Locale.ROOT).startsWith(wanted)) return i;
        }
        return -1;
    }

    /** Types into the focused edit box, or else the first one (which takes the focus). */
    public boolean typeText(String text) {
        Screen screen = gui.screen();
        if (screen == null) return false;
        EditBox box = screen.getFocused() instanceof EditBox focused ? focused
                : (EditBox) screen.children().stream().filter(widget -> widget instanceof EditBox).findFirst().orElse(null);
        if (box == null) return false;
        // Focusing the box means later typeText calls reach the same box.
        screen.setFocused(box);
        box.insertText(text);
        return true;
    }

    /** Draws the registered HUD layers in order and returns their text lines in reading order. */
    public List<String> renderHud() {
        return gui.renderHud(GUI_WIDTH, GUI_HEIGHT, DeltaTracker.ONE).lines();
    }
}
