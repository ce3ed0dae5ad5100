// Stand-in for Minecraft's client start: loads the mods, shows the mod list, runs steps (args or LOOTABLEBODIES_CLIENT_STEPS).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Steps are separated by ';' in LOOTABLEBODIES_CLIENT_STEPS; without any, Config of the mod list is opened and drawn. */
public final class Main {
    private static final List<String> DEFAULT_STEPS = List.of("print", "press Config", "print", "print 160 100", "tick 3");
    private static EmbeddedChannel channel;
    private static final AtomicInteger READS = new AtomicInteger();

    private Main() {
    }

    /**
     * Minecraft's Main parses launch options and runs the game loop until the window closes, while
     * this one runs each step once and returns.
     */
    public static void main(String[] args) {
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft minecraft = Minecraft.getInstance();
        List<String> ids = new ArrayList<>();
        for (Object mod : ModLoader.mods()) {
            ids.add(mod.getClass().getAnnotation(Mod.class).value());
        }
        // Starts on the mod list, where Minecraft's client opens its title screen.
        minecraft.gui.setScreen(new ModListScreen(null, ids));
        String env = System.getenv("LOOTABLEBODIES_CLIENT_STEPS");
        List<String> steps = args.length > 0 ? Arrays.asList(args)
                : env != null && !env.isBlank() ? Arrays.asList(env.split(";")) : DEFAULT_STEPS;
        for (String step : steps) {
            if (!step.isBlank()) {
                System.out.println("> " + step.trim());
                run(minecraft, step.trim());
            }
        }
        if (channel != null) {
            channel.finishAndReleaseAll();
        }
    }

    private static void run(Minecraft minecraft, String step) {
        String verb = step.split("\\s+", 2)[0];
        String rest = step.substring(verb.length()).trim();
        String[] numbers = rest.split("\\s+");
        switch (verb) {
            case "print" -> System.out.println(describe(minecraft.gui.screen(),
                    rest.isEmpty() ? -1 : Integer.parseInt(numbers[0]), rest.isEmpty() ? -1 : Integer.parseInt(numbers[1])));
            case "press" -> System.out.println(press(minecraft.gui.screen(), rest) ? "  pressed" : "  nothing happens");
            case "click" -> minecraft.gui.screen().mouseClicked(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]), 0);
            case "type" -> type(minecraft.gui.screen(), rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
            case "escape" -> minecraft.gui.screen().keyPressed(Screen.KEY_ESCAPE, 0, 0);
            case "resize" -> minecraft.setWindowSize(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) {
                    // Ticks run only when a step asks for them, not twenty a second from a game
                    // loop as in Minecraft.
                    minecraft.tick();
                    if (channel != null) {
                        channel.runPendingTasks();
                    }
                }
                System.out.println("  ticked" + (channel == null ? "" : "; reads on the login channel so far: " + READS.get()));
            }
            case "connect" -> connect(minecraft, rest.isEmpty() ? ConnectionProtocol.LOGIN : ConnectionProtocol.valueOf(rest));
            case "corpse" -> {
                Level level = new Level(Level.OVERWORLD, false) {
                };
                CompoundTag tag = new CompoundTag();
                tag.putString("id", "lootablebodies:corpse");
                tag.putString("OwnerName", rest);
                level.addFreshEntity(EntityType.create(tag, level).orElseThrow());
                ProfileResolver.get().remember(new GameProfile(UUID.nameUUIDFromBytes(rest.getBytes()), rest));
                // The level is built in this process and handed to the client, where Minecraft's
                // client receives its level from a server.
                minecraft.joinLevel(level, null);
                System.out.println("  joined a level holding a corpse of " + rest + " (a player the game knows)");
            }
            case "entities" -> minecraft.level.entitiesForRendering().forEach(entity -> {
                System.out.println("  " + entity.saveWithId());
                drawEntity(entity).lines().forEach(line -> System.out.println("    " + line));
            });
            case "file" -> {
                Path file = FMLPaths.CONFIGDIR.get().resolve("lootablebodies.cfg");
                try {
                    System.out.println(Files.exists(file) ? Files.readString(file) : "  (no file " + file + ")");
                } catch (IOException failure) {
                    throw new IllegalStateException(failure);
                }
            }
            default -> throw new IllegalArgumentException("Unknown step " + step
                    + " (print [x y], press LABEL[#n], click x y, type LABEL=TEXT, escape, resize w h, tick [n], connect [PROTOCOL], corpse NAME,"
                    + " entities, file)");
        }
    }

    /** Opens the connect screen over an in-memory channel whose server side speaks the given protocol. */
    private static void connect(Minecraft minecraft, ConnectionProtocol protocol) {
        // The connection uses an in-memory channel with no server behind it, where Minecraft's
        // connect screen opens a network connection to the server address.
        channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void read(ChannelHandlerContext context) {
                READS.incrementAndGet();
                context.read();
            }
        });
        ConnectScreen screen = new ConnectScreen(minecraft.gui.screen());
        minecraft.gui.setScreen(screen);
        screen.connect(channel).setupInboundProtocol(ProtocolInfo.of(protocol));
        READS.set(0);
    }

    /** What the screen draws with the pointer at x, y, one line a draw call. */
    public static String describe(Screen screen, int mouseX, int mouseY) {
        if (screen == null) {
            return "  (no screen)";
        }
        StringBuilder text = new StringBuilder(String.format("  %s \"%s\" %dx%d", screen.getClass().getSimpleName(),
                screen.getTitle().getString(), screen.width, screen.height));
        for (String line : render(screen, mouseX, mouseY).lines()) {
            text.append("\n    ").append(line);
        }
        return text.toString();
    }

    /** What the entity's registered renderer draws (nothing when no renderer is registered for its type). */
    public static GuiGraphicsExtractor drawEntity(Entity entity) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        EntityRenderer<Entity> renderer = EntityRenderers.getRenderer(entity);
        if (renderer != null) {
            renderer.render(entity, graphics);
        }
        return graphics;
    }

    public static GuiGraphicsExtractor render(Screen screen, int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    /** The n-th (from 1; "LABEL#n") widget whose label is LABEL, or null. */
    public static AbstractWidget widget(Screen screen, String label) {
        int hash = label.lastIndexOf('#');
        int wanted = hash > 0 ? Integer.parseInt(label.substring(hash + 1)) : 1;
        String name = hash > 0 ? label.substring(0, hash) : label;
        for (AbstractWidget widget : screen.children()) {
            if (widget.getMessage().getString().equals(name) && --wanted == 0) {
                return widget;
            }
        }
        return null;
    }

    /** Clicks the middle of the widget labelled so; false when there is none or it takes no click (inactive). */
    public static boolean press(Screen screen, String label) {
        AbstractWidget widget = widget(screen, label);
        return widget != null && screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0,
                widget.getY() + widget.getHeight() / 2.0, 0);
    }

    /** Clicks the field labelled so, selects all its text and types text over it. */
    public static void type(Screen screen, String label, String text) {
        AbstractWidget field = widget(screen, label);
        if (!(field instanceof EditBox) || !press(screen, label)) {
            throw new IllegalArgumentException("No field " + label);
        }
        screen.keyPressed(EditBox.KEY_A, 0, EditBox.MOD_CONTROL);
        for (char character : text.toCharArray()) {
            screen.charTyped(character, 0);
        }
    }
}
