// Stand-in for the menu-open packet: the server hands a newly opened menu to the attached client, if any.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;

public final class ClientMenuBridge {
    private static Handler handler;

    private ClientMenuBridge() {
    }

    public static void set(Handler handler) {
        ClientMenuBridge.handler = handler;
    }

    public static void open(MenuType<?> type, int windowId, Component title, RegistryFriendlyByteBuf data) {
        if (handler != null) {
            handler.open(type, windowId, title, data);
        }
    }

    @FunctionalInterface
    public interface Handler {
        void open(MenuType<?> type, int windowId, Component title, RegistryFriendlyByteBuf data);
    }
}
