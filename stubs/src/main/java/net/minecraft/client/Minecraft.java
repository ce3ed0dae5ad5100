// Stand-in for Minecraft's client: screen, level, player, window size, fixer, saves, skins, profile lookup, server menus.
package net.minecraft.client;

import com.mojang.datafixers.DataFixer;

import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClientMenuBridge;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;
    /**
     * Here the screen being shown is held by gui. Minecraft itself keeps it in its own screen
     * field and sets it with setScreen.
     */
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    private DataFixer fixerUpper;
    private final SkinManager skinManager = new SkinManager();
    public final LevelStorageSource levelSource;
    private int windowWidth = 320;
    private int windowHeight = 240;

    private Minecraft() {
        fixerUpper = DataFixers.getDataFixer();
        levelSource = new LevelStorageSource(Path.of("saves"), fixerUpper);
        ClientMenuBridge.set(this::openMenu);
    }

    /**
     * Creates the client on the first call, under a lock. Minecraft's own getInstance only returns
     * the instance made at startup.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public ProfileResolver profileResolver() {
        return ProfileResolver.get();
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    /** Resizes the window; the screen shown is laid out again. */
    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
        if (gui.screen() != null) {
            gui.screen().resize(this, width, height);
        }
    }

    /** Shows a (server) level on this client, played by a view of that player (null: watching only). */
    public void joinLevel(Level shown, Player serverPlayer) {
        level = new ClientLevel(shown);
        player = serverPlayer == null ? null : new LocalPlayer(level, serverPlayer);
    }

    public void disconnect() {
        level = null;
        player = null;
    }

    /** One client tick: posts ClientTickEvent.Post. */
    public void tick() {
        // Only posts the event. Minecraft's own tick also advances the screen, level and player.
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    /** A menu the server opened for this client's player: build the client's menu and show its registered screen. */
    private void openMenu(MenuType<?> type, int windowId, Component title, RegistryFriendlyByteBuf data) {
        if (player == null) {
            return;
        }
        AbstractContainerMenu menu = type.create(windowId, player.getInventory(), data);
        player.containerMenu = menu;
        gui.setScreen(MenuScreens.create(type, menu, player.getInventory(), title));
    }
}
