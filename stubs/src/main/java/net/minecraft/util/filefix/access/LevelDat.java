// Stand-in for Minecraft's LevelDat: level.dat as a file fix sees it; write puts back a root holding only the Data given.
package net.minecraft.util.filefix.access;

import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public class LevelDat extends CompressedNbt {
    public LevelDat(Path path) {
        super(path, MissingSeverity.REQUIRED);
    }

    /** The Data compound of the file, when there is one. */
    public Optional<Dynamic<Tag>> readData() throws IOException {
        return readFile().flatMap(root -> root.convert(NbtOps.INSTANCE).get("Data").result());
    }

    public void write(Dynamic<?> data) throws IOException {
        CompoundTag root = new CompoundTag();
        root.put("Data", data.convert(NbtOps.INSTANCE).getValue());
        writeFile(new Dynamic<Tag>(NbtOps.INSTANCE, root));
    }
}
