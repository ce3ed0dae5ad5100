/*
 * Client screen for the corpse menu that draws one texture centered on a 176×222 panel and no text
 * labels. The title is the entity's display name when the container is an entity, and a fixed
 * literal otherwise.
 */
package briravel.lootable.graphics;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public class CorpseGUIContainer extends AbstractContainerScreen<CorpseContainer> {

    private final Identifier image;

    public CorpseGUIContainer(Inventory playerItems, Container entity) {
        // Builds its own menu through the window-id-0 constructor.
        this(new CorpseContainer(playerItems, entity), playerItems, entity instanceof Entity
                ? ((Entity) entity).getDisplayName()
                : Component.literal("ExampleAuthor's Lootable Bodies"));
    }

    public CorpseGUIContainer(CorpseContainer container, Inventory playerItems, Component title) {
        super(container, playerItems, title, 176, 222);
        this.image = Identifier.parse("lootablebodies:textures/gui/corpse.png");
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractBackground(graphics, mouseX, mouseY, partialTicks);
        // Centers the panel, so a screen 400 wide gives x = (400 - 176) / 2 = 112.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        // Copies the top-left 176×222 region of a texture sheet declared as 256×256.
        graphics.blit(RenderPipelines.GUI_TEXTURED, this.image, x, y, 0.0F, 0.0F, this.imageWidth, this.imageHeight, 256, 256);
    }

    // no title or inventory labels are drawn
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

}
