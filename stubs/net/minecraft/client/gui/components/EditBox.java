// Stand-in for Minecraft's EditBox: a one-line text field with a length limit, hint and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changeValue(value.substring(0, maxLength));
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the maximum length) and tells the responder. */
    public void setValue(String text) {
        changeValue(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    /** Types text at the end, as far as the maximum length allows. */
    public void insertText(String text) {
        // This stub appends at the end with no character filter; Minecraft inserts at the cursor,
        // replaces any selection and drops characters chat does not allow.
        int room = Math.max(0, maxLength - value.length());
        changeValue(value + (text.length() > room ? text.substring(0, room) : text));
    }

    private void changeValue(String next) {
        value = next;
        if (responder != null) responder.accept(next);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
    }

    /** Draws the box with its text, or the hint while empty, cut to the box width. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        gui.fill(x, y, x + width, y + height, 0xFF000000);
        gui.outline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        String shown = value.isEmpty() && hint != null ? hint.getString() : value;
        String cursor = isFocused() ? "_" : "";
        gui.text(font, "[" + font.plainSubstrByWidth(shown + cursor, width - 4 - 2 * Font.CHAR_WIDTH) + "]",
                x + 4, y + (height - 8) / 2, value.isEmpty() ? 0xFF707070 : 0xFFE0E0E0, true);
    }
}
