// Stand-in for Minecraft's FileFix: a change of a world's files at one data version, built as a list of operations.
package net.minecraft.util.filefix;

import com.mojang.datafixers.schemas.Schema;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public abstract class FileFix {
    private final Schema schema;
    private final List<FileFixOperation> operations = new ArrayList<>();

    protected FileFix(Schema schema) {
        this.schema = schema;
    }

    /** The data version this fix brings a world to. */
    public int version() {
        return schema.getVersionKey();
    }

    /** True when the fix moves files between folders (a layout change). */
    public boolean changesLayout() {
        return false;
    }

    protected void addFileFixOperation(FileFixOperation operation) {
        operations.add(operation);
    }

    /** Registers this fix's operations through addFileFixOperation. */
    public abstract void makeFixer();

    /** Builds the operations afresh and applies them in order to the world folder. */
    public void apply(Path world) throws IOException {
        operations.clear();
        makeFixer();
        for (FileFixOperation operation : operations) {
            operation.apply(world);
        }
    }
}
