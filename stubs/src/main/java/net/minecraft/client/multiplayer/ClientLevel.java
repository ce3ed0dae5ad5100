// Stand-in for Minecraft's ClientLevel: the client's view of a level, mirroring the (server) level it is given.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class ClientLevel extends Level {
    private final Level shown;

    public ClientLevel(Level shown) {
        super(shown.dimension(), true);
        this.shown = shown;
    }

    @Override
    public Entity getEntity(int id) {
        return shown.getEntity(id);
    }

    @Override
    public List<Entity> getEntities() {
        return shown.getEntities();
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(shown.getEntities());
    }

    /** Entities come from the server only. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    @Override
    public int getMinY() {
        return shown.getMinY();
    }

    @Override
    public Block getBlock(int x, int y, int z) {
        return shown.getBlock(x, y, z);
    }

    /** The server ticks what is shown. */
    @Override
    public void tick() {
    }
}
