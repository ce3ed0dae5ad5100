// Stand-in for Forge's mod list: one row per loaded mod with a Config button opening the screen the mod offers.
package net.minecraftforge.client.gui;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Shows the given mod ids as plain text rows, each with a Config button that is active only when
 * the mod offers a config screen factory. Pressing it opens that screen with this one as its
 * parent, and Done returns to the parent. Forge's own mod list is a fuller browser.
 */
public class ModListScreen extends Screen {
    private final Screen parent;
    private final List<String> modIds;

    public ModListScreen(Screen parent, List<String> modIds) {
        super(Component.literal("Mods"));
        this.parent = parent;
        this.modIds = List.copyOf(modIds);
    }

    @Override
    protected void init() {
        for (int i = 0; i < modIds.size(); i++) {
            Optional<ConfigScreenHandler.ConfigScreenFactory> factory =
                    ModLoadingContext.getExtensionPoint(modIds.get(i), ConfigScreenHandler.ConfigScreenFactory.class);
            addRenderableWidget(new Button.Plain(width - 80, 30 + i * 24, 70, 20, Component.literal("Config"),
                    button -> factory.ifPresent(found -> minecraft.gui.setScreen(
                            found.screenFunction().apply(minecraft, this))), Supplier::get))
                    .active = factory.isPresent();
        }
        addRenderableWidget(new Button.Plain(width / 2 - 75, height - 28, 150, 20, Component.translatable("gui.done"),
                button -> onClose(), Supplier::get));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        graphics.centeredText(font, title.getString(), width / 2, 12, -1);
        for (int i = 0; i < modIds.size(); i++) {
            graphics.text(font, modIds.get(i), 10, 36 + i * 24, -1);
        }
    }
}
