// Stand-in for Minecraft's GuiGraphicsExtractor: records the strings and fills drawn on a GUI-sized canvas.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color));
    }

    /** A one-pixel frame around the rectangle, as four fills. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // The font and the shadow flag are ignored here: only the string, position and colour are
        // kept, while Minecraft draws the glyphs.
        texts.add(new DrawnText(text, x, y, color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text instanceof Font.Line line ? line.text() : String.valueOf(text), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /** Every string drawn, in drawing order. */
    public List<DrawnText> texts() {
        return List.copyOf(texts);
    }

    /**
     * The drawn strings in drawing order, so a screen's columns stay apart; strings drawn one
     * after another on the same row (a row of buttons, a title and its counter) share a line,
     * joined with two spaces.
     */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        int row = Integer.MIN_VALUE;
        StringBuilder line = new StringBuilder();
        for (DrawnText text : texts) {
            if (text.text().isBlank()) continue;
            if (text.y() != row && !line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
            }
            row = text.y();
            if (!line.isEmpty()) line.append("  ");
            line.append(text.text());
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    public record DrawnText(String text, int x, int y, int color) {
    }

    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }
}
