// Stand-in for Minecraft's Gui: holds the screen shown; setting one closes the old one and lays out the new one.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) {
            old.removed();
        }
        if (next != null) {
            next.init(minecraft, minecraft.getWindowWidth(), minecraft.getWindowHeight());
        }
    }
}
