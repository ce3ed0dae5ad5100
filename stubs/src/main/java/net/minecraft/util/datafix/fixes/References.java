// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.References: the named kinds of data the fixer updates.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

/**
 * Minecraft's References defines many more type references, such as BLOCK_STATE and ITEM_NAME;
 * only the ones below exist in this stub.
 */
public final class References {
    public static final DSL.TypeReference LEVEL = reference("level");
    public static final DSL.TypeReference PLAYER = reference("player");
    public static final DSL.TypeReference CHUNK = reference("chunk");
    public static final DSL.TypeReference ENTITY_CHUNK = reference("entity_chunk");
    public static final DSL.TypeReference POI_CHUNK = reference("poi_chunk");
    public static final DSL.TypeReference HOTBAR = reference("hotbar");
    public static final DSL.TypeReference OPTIONS = reference("options");
    public static final DSL.TypeReference STRUCTURE = reference("structure");
    public static final DSL.TypeReference STATS = reference("stats");
    public static final DSL.TypeReference ADVANCEMENTS = reference("advancements");
    public static final DSL.TypeReference WORLD_GEN_SETTINGS = reference("world_gen_settings");
    public static final DSL.TypeReference ENTITY = reference("entity");
    public static final DSL.TypeReference ENTITY_TREE = reference("entity_tree");
    public static final DSL.TypeReference ITEM_STACK = reference("item_stack");
    public static final DSL.TypeReference BLOCK_ENTITY = reference("block_entity");
    public static final DSL.TypeReference SAVED_DATA_COMMAND_STORAGE = reference("saved_data/command_storage");
    public static final DSL.TypeReference SAVED_DATA_FORCED_CHUNKS = reference("saved_data/forced_chunks");
    public static final DSL.TypeReference SAVED_DATA_MAP_DATA = reference("saved_data/map_data");
    public static final DSL.TypeReference SAVED_DATA_MAP_INDEX = reference("saved_data/map_index");
    public static final DSL.TypeReference SAVED_DATA_RAIDS = reference("saved_data/raids");
    public static final DSL.TypeReference SAVED_DATA_RANDOM_SEQUENCES = reference("saved_data/random_sequences");
    public static final DSL.TypeReference SAVED_DATA_SCOREBOARD = reference("saved_data/scoreboard");
    public static final DSL.TypeReference SAVED_DATA_STRUCTURE_FEATURE_INDICES = reference("saved_data/structure_feature_indices");

    private References() {
    }

    private static DSL.TypeReference reference(String name) {
        return new DSL.TypeReference() {
            @Override
            public String typeName() {
                return name;
            }

            @Override
            public String toString() {
                return "@" + name;
            }
        };
    }
}
