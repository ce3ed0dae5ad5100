// Stand-in for Minecraft's GuiGraphicsExtractor: nothing is rendered; every draw call is recorded as a printable line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One draw call: kind (text, button, field, tooltip, image, …), its text or image id, position and details. */
    public record Draw(String kind, String text, int x, int y, String detail) {
        @Override
        public String toString() {
            return String.format("%-7s \"%s\" at %d,%d%s", kind, text, x, y, detail.isEmpty() ? "" : " " + detail);
        }
    }

    private final List<Draw> draws = new ArrayList<>();

    public List<String> lines() {
        return draws.stream().map(Draw::toString).collect(Collectors.toList());
    }

    /** Whether any draw shows exactly this text. */
    public boolean shows(String text) {
        return draws.stream().anyMatch(draw -> draw.text().equals(text));
    }

    /** Records a draw the stand-in widgets make (they have no vanilla drawing code to call). */
    public void record(String kind, String text, int x, int y, String detail) {
        draws.add(new Draw(kind, text, x, y, detail));
    }

    public void text(Font font, String text, int x, int y, int color) {
        record("text", text, x, y, String.format("color %08X", color));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y, ItemStack stack) {
        record("tooltip", lines.stream().map(Component::getString).collect(Collectors.joining("\\n")), x, y, "");
    }

    public void blit(RenderPipeline pipeline, Identifier image, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        record("image", String.valueOf(image), x, y, String.format("%dx%d from %.0f,%.0f of %dx%d (%s)", width, height,
                u, v, textureWidth, textureHeight, pipeline.location()));
    }

    @Override
    public String toString() {
        return String.join("\n", lines());
    }
}
