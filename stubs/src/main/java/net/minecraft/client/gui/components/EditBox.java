// Stand-in for Minecraft's EditBox: a one-line text field (typing, backspace, delete, arrows, home/end, ctrl+A).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    public static final int KEY_A = 65, KEY_BACKSPACE = 259, KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263,
            KEY_HOME = 268, KEY_END = 269, MOD_CONTROL = 2;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int selection;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = selection = value.length();
    }

    public String getValue() {
        return value;
    }

    /** Replaces the selection (or inserts at the cursor) with text, cut to the room left. */
    public void insertText(String text) {
        int start = Math.min(cursor, selection), end = Math.max(cursor, selection);
        // Unlike Minecraft's EditBox, this stub inserts the text without filtering out characters
        // the game disallows.
        String cut = text.substring(0, Math.min(text.length(), maxLength - (value.length() - (end - start))));
        value = value.substring(0, start) + cut + value.substring(end);
        cursor = selection = start + cut.length();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Only takes the focus, while Minecraft's EditBox also moves the cursor to where it was
        // clicked.
        setFocused(true);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!active || !isFocused() || character < ' ' || character == 127) {
            return false;
        }
        insertText(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !isFocused()) {
            return false;
        }
        if (keyCode == KEY_A && (modifiers & MOD_CONTROL) != 0) {
            selection = 0;
            cursor = value.length();
        } else if ((keyCode == KEY_BACKSPACE || keyCode == KEY_DELETE) && cursor != selection) {
            insertText("");
        } else if (keyCode == KEY_BACKSPACE && cursor > 0) {
            selection = cursor - 1;
            insertText("");
        } else if (keyCode == KEY_DELETE && cursor < value.length()) {
            selection = cursor + 1;
            insertText("");
        } else if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT || keyCode == KEY_HOME || keyCode == KEY_END) {
            // Shift and Ctrl are ignored here, while Minecraft's EditBox extends the selection
            // with Shift and moves a word at a time with Ctrl.
            cursor = keyCode == KEY_HOME ? 0 : keyCode == KEY_END ? value.length()
                    : Math.max(0, Math.min(value.length(), cursor + (keyCode == KEY_LEFT ? -1 : 1)));
            selection = cursor;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        if (visible) {
            graphics.record("field", font.plainSubstrByWidth(value, width - 8), x, y,
                    width + "x" + height + (isFocused() ? " focused" : "") + " for " + message.getString());
        }
    }
}
