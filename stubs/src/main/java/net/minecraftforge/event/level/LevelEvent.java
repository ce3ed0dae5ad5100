// Stand-in for Forge's LevelEvent: Load is posted for each level as the server adds it.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class LevelEvent {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static final class Load extends LevelEvent {
        public static final EventBus<Load> BUS = EventBus.create(Load.class);

        public Load(Level level) {
            super(level);
        }
    }
}
