// Stand-in for Minecraft's EntityRenderer: draws an entity into the printable recorder; nothing is rendered.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract void render(T entity, GuiGraphicsExtractor graphics);

    /** The player model wearing the skin texture. */
    protected void renderPlayerModel(T entity, Identifier skin, GuiGraphicsExtractor graphics) {
        graphics.record("model", "player", (int) Math.floor(entity.getX()), (int) Math.floor(entity.getY()), "skin " + skin);
    }

    /** The name above the entity. */
    protected void renderNameTag(T entity, Component name, GuiGraphicsExtractor graphics) {
        graphics.record("name", name.getString(), (int) Math.floor(entity.getX()), (int) Math.floor(entity.getY()) + 2, "");
    }
}
