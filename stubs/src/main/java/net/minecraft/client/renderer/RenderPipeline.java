// Stand-in for Minecraft's RenderPipeline: only its name, which the draw recorder prints.
package net.minecraft.client.renderer;

public record RenderPipeline(String location) {
}
