// Stand-in for Minecraft's DimensionStorageFileFix: moves the old per-dimension folders into dimensions/minecraft/NAME.
package net.minecraft.util.filefix.fixes;

import com.mojang.datafixers.schemas.Schema;
import java.util.Map;
import net.minecraft.util.filefix.FileFix;
import net.minecraft.util.filefix.operations.FileFixOperations;

public class DimensionStorageFileFix extends FileFix {
    /** Old folder prefix (the world root for the overworld) to dimension name. */
    private static final Map<String, String> DIMENSIONS = Map.of("", "overworld", "DIM-1/", "the_nether", "DIM1/", "the_end");
    private static final String[] STORES = {"region", "entities", "poi", "data"};

    public DimensionStorageFileFix(Schema schema) {
        super(schema);
    }

    @Override
    public boolean changesLayout() {
        return true;
    }

    @Override
    public void makeFixer() {
        for (Map.Entry<String, String> dimension : DIMENSIONS.entrySet()) {
            for (String store : STORES) {
                addFileFixOperation(FileFixOperations.move(dimension.getKey() + store,
                        "dimensions/minecraft/" + dimension.getValue() + "/" + store));
            }
            if (!dimension.getKey().isEmpty()) {
                addFileFixOperation(FileFixOperations.deleteIfEmpty(dimension.getKey()));
            }
        }
    }
}
