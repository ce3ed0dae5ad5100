// Stand-in for Minecraft's DamageSources: makes the damage sources a level hands out.
package net.minecraft.world.damagesource;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    private static final Map<ResourceKey<DamageType>, String> MESSAGES = Map.ofEntries(
            Map.entry(DamageTypes.FELL_OUT_OF_WORLD, "outOfWorld"), Map.entry(DamageTypes.FALLING_ANVIL, "anvil"),
            Map.entry(DamageTypes.FALLING_BLOCK, "fallingBlock"), Map.entry(DamageTypes.CACTUS, "cactus"),
            Map.entry(DamageTypes.FALL, "fall"), Map.entry(DamageTypes.FLY_INTO_WALL, "flyIntoWall"),
            Map.entry(DamageTypes.IN_FIRE, "inFire"), Map.entry(DamageTypes.LAVA, "lava"),
            Map.entry(DamageTypes.MAGIC, "magic"), Map.entry(DamageTypes.LIGHTNING_BOLT, "lightningBolt"),
            Map.entry(DamageTypes.ON_FIRE, "onFire"), Map.entry(DamageTypes.IN_WALL, "inWall"),
            Map.entry(DamageTypes.PLAYER_ATTACK, "player"), Map.entry(DamageTypes.GENERIC, "generic"));

    public DamageSource source(ResourceKey<DamageType> type) {
        return source(type, null);
    }

    public DamageSource source(ResourceKey<DamageType> type, Entity causing) {
        // A damage type missing from MESSAGES gets a null message id in this stub, unlike
        // Minecraft, which reads the id from the registered DamageType.
        return new DamageSource(type, MESSAGES.get(type), causing, causing);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource inWall() {
        return source(DamageTypes.IN_WALL);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }
}
