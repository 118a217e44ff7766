// Stand-in for Minecraft's Font: a fixed-width font that measures, cuts and wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Every visible character is this many GUI pixels wide. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /** Width in pixels; a formatting code (section sign and the next char) takes no room. */
    public int width(String text) {
        // Every character counts 6 pixels here, while Minecraft's Font uses each glyph's own
        // width, so narrow letters such as i measure less there.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else width += CHAR_WIDTH;
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') {
                i++;
                continue;
            }
            width += CHAR_WIDTH;
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /** Wraps at spaces (and at line breaks) so no line is wider than maxWidth; long words are cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line.setLength(0);
                    line.append(joined);
                    continue;
                }
                if (!line.isEmpty()) lines.add(new Line(line.toString()));
                line.setLength(0);
                String rest = word;
                while (!rest.isEmpty() && width(rest) > maxWidth) {
                    String part = plainSubstrByWidth(rest, Math.max(CHAR_WIDTH, maxWidth));
                    lines.add(new Line(part));
                    rest = rest.substring(part.length());
                }
                line.append(rest);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    /** One wrapped line of plain text. */
    record Line(String text) implements FormattedCharSequence {
    }
}
