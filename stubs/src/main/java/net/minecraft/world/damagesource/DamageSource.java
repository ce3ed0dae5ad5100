// Stand-in for Minecraft's DamageSource: a damage kind with the entities that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final String msgId;
    private final Entity causing;
    private final Entity direct;

    /**
     * Unlike Minecraft's, which reads the message id from its DamageType holder, this stub stores
     * msgId apart from type, so the two can disagree.
     */
    public DamageSource(ResourceKey<DamageType> type, String msgId, Entity causing, Entity direct) {
        this.type = type;
        this.msgId = msgId;
        this.causing = causing;
        this.direct = direct;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    public String getMsgId() {
        return msgId;
    }

    public Entity getEntity() {
        return causing;
    }

    public Entity getDirectEntity() {
        return direct;
    }
}
