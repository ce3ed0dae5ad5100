// Stand-in for Minecraft's Button: a clickable label that runs its OnPress; Button.Plain is the ordinary one.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class Button extends AbstractWidget {
    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
            CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        if (visible) {
            // Records one printable line, where Minecraft's Button draws its sprite and label
            // instead.
            graphics.record("button", message.getString(), x, y, width + "x" + height + (active ? "" : " inactive"));
        }
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        Component createNarrationMessage(Supplier<Component> defaultNarration);
    }

    public static class Plain extends Button {
        public Plain(int x, int y, int width, int height, Component message, OnPress onPress,
                CreateNarration createNarration) {
            super(x, y, width, height, message, onPress, createNarration);
        }
    }
}
