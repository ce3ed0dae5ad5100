// Stand-in for Minecraft's FileFixOperation: one step of a file fix, acting on files below a base folder.
package net.minecraft.util.filefix;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface FileFixOperation {
    void apply(Path base) throws IOException;
}
