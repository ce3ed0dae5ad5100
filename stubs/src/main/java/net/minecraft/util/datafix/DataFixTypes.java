// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: the kinds of saved file, each with its fixer type.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.datafix.fixes.References;

public enum DataFixTypes {
    LEVEL(References.LEVEL),
    PLAYER(References.PLAYER),
    CHUNK(References.CHUNK),
    ENTITY_CHUNK(References.ENTITY_CHUNK),
    POI_CHUNK(References.POI_CHUNK),
    HOTBAR(References.HOTBAR),
    OPTIONS(References.OPTIONS),
    STRUCTURE(References.STRUCTURE),
    STATS(References.STATS),
    ADVANCEMENTS(References.ADVANCEMENTS),
    WORLD_GEN_SETTINGS(References.WORLD_GEN_SETTINGS),
    SAVED_DATA_COMMAND_STORAGE(References.SAVED_DATA_COMMAND_STORAGE),
    SAVED_DATA_FORCED_CHUNKS(References.SAVED_DATA_FORCED_CHUNKS),
    SAVED_DATA_MAP_DATA(References.SAVED_DATA_MAP_DATA),
    SAVED_DATA_MAP_INDEX(References.SAVED_DATA_MAP_INDEX),
    SAVED_DATA_RAIDS(References.SAVED_DATA_RAIDS),
    SAVED_DATA_RANDOM_SEQUENCES(References.SAVED_DATA_RANDOM_SEQUENCES),
    SAVED_DATA_SCOREBOARD(References.SAVED_DATA_SCOREBOARD),
    SAVED_DATA_STRUCTURE_FEATURE_INDICES(References.SAVED_DATA_STRUCTURE_FEATURE_INDICES);

    private final DSL.TypeReference type;

    DataFixTypes(DSL.TypeReference type) {
        this.type = type;
    }

    /**
     * Minecraft's DataFixTypes also offers updateToCurrentVersion and codec wrapping, which this
     * stub lacks; only these two update calls exist here.
     */
    public <T> Dynamic<T> update(DataFixer fixer, Dynamic<T> input, int version, int newVersion) {
        return fixer.update(type, input, version, newVersion);
    }

    /** Assumes the fixer returns a compound for a compound input. */
    public CompoundTag update(DataFixer fixer, CompoundTag input, int version, int newVersion) {
        return (CompoundTag) update(fixer, new Dynamic<>(NbtOps.INSTANCE, input), version, newVersion).getValue();
    }
}
