/*
 * Opens the corpse menu for a server player and sends the corpse's entity id along so the client
 * can find it. getServerGuiElement builds the server menu by looking up that id, which is passed
 * in as x.
 */
package briravel.lootable.graphics;

import briravel.lootable.entities.EntityLootableBody;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class GUIHandler {

    private static final GUIHandler INSTANCE = new GUIHandler();

    private GUIHandler() {
    }

    public static GUIHandler getInstance() {
        return INSTANCE;
    }

    public static void open(Player player, EntityLootableBody corpse) {
        if (player instanceof ServerPlayer server) {
            // The extra data is just the entity id, written as a varint.
            server.openMenu(corpse, buf -> buf.writeVarInt(corpse.getId()));
        }
    }

    /**
     * Only id 0 is handled; x carries the entity id, y and z are unused, and null is returned for
     * any other id or any entity that is not a body.
     */
    public Object getServerGuiElement(int id, Player player, Level world, int x, int y, int z) {
        Entity entity = world.getEntity(x);
        return id == 0 && entity instanceof EntityLootableBody
                ? new CorpseContainer(player.getInventory(), (EntityLootableBody) entity)
                : null;
    }

}
