// Stand-in for Minecraft's RenderPipelines: the one pipeline the mod draws images with.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("minecraft:pipeline/gui_textured");

    private RenderPipelines() {
    }
}
