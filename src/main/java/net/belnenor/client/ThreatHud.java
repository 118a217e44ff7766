/*
 * Renders a bottom-left threat panel from ThreatHudState.target with a bar, a number, and a
 * blinking trend arrow. Animation state lives in static fields that carry over between frames. The
 * -1 values act as "no previous frame" markers, and reset restores them so the next render snaps
 * straight to the target. colorFor and blend turn the smoothed value into an RGB colour, which
 * render combines with a full-alpha byte.
 */
package net.belnenor.client;

import net.belnenor.network.ThreatHudState;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/** Left-side threat gauge: smoothed 0..100 threat, colour ramp green->red, rising/falling trend arrow. */
public final class ThreatHud {
    private static final int X = 4, BAR_W = 42, BAR_H = 3, PANEL_H = 14, MARGIN = 4;
    /**
     * -1 means no frame has been drawn since startup or reset.
     */
    private static float displayed = -1f, lastTarget = -1f;
    private static long trendUntilMs = 0L;
    private static boolean trendUp = false;

    private ThreatHud() {
    }

    /** Clears cached animation and trend state. */
    static void reset() {
        displayed = -1f;
        lastTarget = -1f;
        trendUntilMs = 0L;
        trendUp = false;
    }

    public static void render(GuiGraphicsExtractor gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        float target = ThreatHudState.target;
        // Targets below 1 hide the panel without touching cached state, so the next visible frame
        // continues smoothing from the last displayed value.
        if (target < 1f || mc.player == null || mc.getDebugOverlay().showDebugScreen()) {
            return;
        }
        // Smooth the displayed value toward the target each frame for a calm drift.
        if (displayed < 0f) {
            displayed = target;
        }
        // Each frame moves 6% of the remaining gap: displayed 20 toward target 70 becomes 23, then
        // 25.94.
        displayed += (target - displayed) * 0.06f;
        // Only target jumps larger than 0.4 between consecutive frames restart the 3-second trend
        // window. Slow drifts leave the current direction and window unchanged.
        if (lastTarget >= 0f && Math.abs(target - lastTarget) > 0.4f) {
            trendUp = target > lastTarget;
            trendUntilMs = Util.getMillis() + 3000L;
        }
        lastTarget = target;

        int level = Math.round(displayed);
        int color = colorFor(displayed);
        Font font = mc.font;
        int Y = gui.guiHeight() - PANEL_H - MARGIN;

        int textW = font.width(String.valueOf(level));
        // The panel width grows with the digit count of the level, so three-digit values widen it.
        int panelW = X + BAR_W + 9 + textW + 10;
        gui.fill(X, Y, X + panelW, Y + PANEL_H, 0x88000000);
        gui.fill(X, Y, X + 1, Y + PANEL_H, 0xFF000000 | color);

        // Progress bar.
        int bx = X + 5, by = Y + (PANEL_H - BAR_H) / 2 + 1;
        gui.fill(bx, by, bx + BAR_W, by + BAR_H, 0xFF1A1A1A);
        // At least one pixel is always filled, so the white tip drawn at bx + fill - 1 stays
        // inside the bar even at zero threat.
        int fill = Math.max(1, Math.round(BAR_W * Mth.clamp(displayed / 100f, 0f, 1f)));
        gui.fill(bx, by, bx + fill, by + BAR_H, 0xFF000000 | color);
        gui.fill(bx + fill - 1, by, bx + fill, by + BAR_H, 0xFFFFFFFF);

        gui.text(font, String.valueOf(level), bx + BAR_W + 5, Y + (PANEL_H - 9) / 2 + 1, 0xFF000000 | color, true);

        // Trend arrow (rising = red-ish, falling = green-ish) for ~3 seconds after a change.
        long now = Util.getMillis();
        // The arrow is visible only in even 300 ms slots of the clock, which makes it blink during
        // the window.
        if (now < trendUntilMs && ((now / 300L) % 2L == 0)) {
            int ax = bx + BAR_W + 5 + textW + 3;
            int ay = Y + (PANEL_H - BAR_H) / 2;
            int ac = trendUp ? 0xFFFF5555 : 0xFF55FF88;
            if (trendUp) {
                gui.fill(ax + 2, ay, ax + 3, ay + 1, ac);
                gui.fill(ax + 1, ay + 1, ax + 4, ay + 2, ac);
                gui.fill(ax, ay + 2, ax + 5, ay + 3, ac);
            } else {
                gui.fill(ax, ay, ax + 5, ay + 1, ac);
                gui.fill(ax + 1, ay + 1, ax + 4, ay + 2, ac);
                gui.fill(ax + 2, ay + 2, ax + 3, ay + 3, ac);
            }
        }
    }

    /** Green->yellow->orange->red ramp across 0..~100. */
    private static int colorFor(float tl) {
        if (tl < 30f) {
            return blend(0x55FF55, 0xFFFF55, tl / 30f);
        }
        if (tl < 60f) {
            return blend(0xFFFF55, 0xFFAA00, (tl - 30f) / 30f);
        }
        if (tl < 85f) {
            return blend(0xFFAA00, 0xFF5555, (tl - 60f) / 25f);
        }
        return blend(0xFF5555, 0xAA0000, Math.min(1f, (tl - 85f) / 15f));
    }

    private static int blend(int a, int b, float t) {
        // Each channel is lerped separately and truncated by the int cast. The result has no alpha
        // byte, so callers OR in 0xFF000000.
        int r = (int) Mth.lerp(t, a >> 16 & 255, b >> 16 & 255);
        int g = (int) Mth.lerp(t, a >> 8 & 255, b >> 8 & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return r << 16 | g << 8 | bl;
    }
}
