// Stand-in for Minecraft's FileFixerUpper: runs the file fixes a world needs (a world older than the layout they fix).
package net.minecraft.util.filefix;

import com.mojang.datafixers.schemas.Schema;
import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.filefix.access.LevelDat;
import net.minecraft.util.filefix.fixes.DimensionStorageFileFix;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileFixerUpper {
    private static final Logger LOGGER = LogManager.getLogger();
    /** Folders of the old layout: the overworld's stores at the root, the nether and the end in DIM-1 and DIM1. */
    private static final String[] OLD_LAYOUT = {"region", "entities", "poi", "data", "DIM-1", "DIM1"};
    private final List<FileFix> fixes;

    public FileFixerUpper(List<FileFix> fixes) {
        this.fixes = fixes;
    }

    public static FileFixerUpper create() {
        return new FileFixerUpper(List.of(new DimensionStorageFileFix(new Schema(LevelStorageSource.DATA_VERSION, null))));
    }

    /** The fixes a world saved at dataVersion needs: newer than the world, and for layout fixes an old layout present. */
    private List<FileFix> pending(Path world, int dataVersion) {
        boolean oldLayout = false;
        for (String folder : OLD_LAYOUT) {
            oldLayout |= Files.exists(world.resolve(folder), LinkOption.NOFOLLOW_LINKS);
        }
        boolean layout = oldLayout;
        return fixes.stream().filter(fix -> dataVersion < fix.version() && (layout || !fix.changesLayout())).toList();
    }

    public void fix(LevelStorageSource.LevelStorageAccess access, int dataVersion) throws AbortedFileFixException {
        List<FileFix> pending = pending(access.getLevelPath(LevelResource.ROOT), dataVersion);
        if (!pending.isEmpty()) {
            applyFileFixes(access, pending, pending.stream().anyMatch(FileFix::changesLayout));
        }
    }

    /**
     * Marks the run with a filefix folder (left behind if it breaks off), applies the fixes in order and
     * records the newest fix's version in level.dat.
     */
    private void applyFileFixes(LevelStorageSource.LevelStorageAccess access, List<FileFix> pending, boolean changesLayout)
            throws AbortedFileFixException {
        Path world = access.getLevelPath(LevelResource.ROOT);
        try {
            Path marker = Files.createDirectory(world.resolve("filefix"));
            for (FileFix fix : pending) {
                LOGGER.info("Applying file fix {} (data version {})", fix.getClass().getSimpleName(), fix.version());
                fix.apply(world);
            }
            Path levelFile = access.getLevelPath(LevelResource.LEVEL_DATA_FILE);
            if (Files.isRegularFile(levelFile)) {
                LevelDat levelDat = new LevelDat(levelFile);
                Dynamic<Tag> data = levelDat.readData().orElseThrow(() -> new IOException("level.dat has no Data"));
                int version = pending.get(pending.size() - 1).version();
                levelDat.write(data.set("DataVersion", new Dynamic<Tag>(NbtOps.INSTANCE, IntTag.valueOf(version))));
            }
            Files.delete(marker);
        } catch (IOException failure) {
            throw new AbortedFileFixException(failure);
        }
    }
}
