// Stand-in for Minecraft's LocalPlayer: the client's view of a server player, sharing its inventory (no networking).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class LocalPlayer extends Player {
    private final Player serverPlayer;

    public LocalPlayer(ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
    }

    @Override
    public Inventory getInventory() {
        return serverPlayer.getInventory();
    }

    /** A click in the open menu goes to the server's menu of the same window, as its packet would. */
    public void handleContainerClick(int containerId, int slotId, int button, ContainerInput type) {
        if (serverPlayer.containerMenu != null && serverPlayer.containerMenu.containerId == containerId) {
            serverPlayer.containerMenu.clicked(slotId, button, type, serverPlayer);
        }
    }

    /** Closes the menu on the server, as the close packet would, then on the client (its screen goes). */
    @Override
    public void closeContainer() {
        serverPlayer.closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
        containerMenu = null;
    }
}
