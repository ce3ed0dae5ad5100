// Stand-in for Minecraft's AbstractContainerScreen: a centred menu screen; slot clicks go to the server's menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only the title is drawn, while Minecraft's screen also draws the player inventory's
        // title.
        graphics.text(font, title.getString(), leftPos + 8, topPos + 6, 0xFF404040);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        extractBackground(graphics, mouseX, mouseY, partialTicks);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        // No hovered-slot highlight or tooltip is drawn, unlike Minecraft's screen.
        for (Slot slot : menu.slots) {
            if (slot.hasItem()) {
                graphics.record("item", String.valueOf(slot.getItem()), leftPos + slot.x, topPos + slot.y, "slot " + slot.index);
            }
        }
        if (!menu.getCarried().isEmpty()) {
            graphics.record("item", String.valueOf(menu.getCarried()), mouseX - 8, mouseY - 8, "carried");
        }
        extractLabels(graphics, mouseX, mouseY);
    }

    /** The slot whose 16 x 16 square is under the pointer, or null. */
    public Slot getSlotAt(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos - slot.x;
            double y = mouseY - topPos - slot.y;
            if (x >= 0 && y >= 0 && x < 16 && y < 16) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = getSlotAt(mouseX, mouseY);
        boolean outside = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
        if (slot == null && !outside) {
            return false;
        }
        // Every click is a plain pickup, while Minecraft's screen makes Shift-clicks quick moves,
        // middle clicks clones and double clicks pickup-all, and tracks drags.
        slotClicked(slot, slot == null ? AbstractContainerMenu.SLOT_CLICKED_OUTSIDE : slot.index, button, ContainerInput.PICKUP);
        return true;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput type) {
        if (minecraft.player != null) {
            minecraft.player.handleContainerClick(menu.containerId, slotId, button, type);
        }
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) {
            minecraft.player.closeContainer();
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }
}
