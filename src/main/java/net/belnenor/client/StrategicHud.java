/*
 * Draws a compact status panel in the top-right corner showing a "COUNTERWAR" header and the badge
 * text from the latest strategic snapshot held by StrategicClientState. The panel is skipped when
 * there is no player, the debug screen is open, the snapshot disables the detailed HUD, or the
 * badge is blank.
 */
package net.belnenor.client;

import net.belnenor.network.StrategicSnapshotPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class StrategicHud {
    private StrategicHud() {}

    public static void render(GuiGraphicsExtractor gui, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        StrategicSnapshotPayload snapshot = StrategicClientState.current();
        if (minecraft.player == null
                || minecraft.getDebugOverlay().showDebugScreen()
                || !snapshot.detailedHud()
                || snapshot.badge().isBlank()) {
            return;
        }

        int maximum = Math.min(230, gui.guiWidth() - 16);
        // The text width is at least 120 and at most the capped width minus 16 padding. For a
        // 400-wide screen and an 80-pixel badge: maximum 230, textWidth 120, panel 136, x 258.
        int textWidth = Math.min(maximum - 16, Math.max(120, minecraft.font.width(snapshot.badge())));
        int panelWidth = textWidth + 16;
        int x = gui.guiWidth() - panelWidth - 6;
        int y = 6;
        gui.fill(x, y, x + panelWidth, y + 25, 0xB0101115);
        gui.fill(x, y, x + 2, y + 25, 0xFF52D8D8);
        gui.text(minecraft.font, "COUNTERWAR", x + 7, y + 4, 0xFF7DE7E7, true);
        // Badges wider than textWidth are cut to fit so they stay inside the panel.
        String badge = minecraft.font.plainSubstrByWidth(snapshot.badge(), textWidth);
        gui.text(minecraft.font, badge, x + 7, y + 14, 0xFFE6E3D8, true);
    }
}
