// Stand-in for Minecraft's dedicated server start: opens a world folder, upgrades it, ticks it a little, saves and stops.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.filefix.AbortedFileFixException;
import net.minecraft.util.filefix.FileFixerUpper;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.GameData;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Main {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int TICKS = 3;

    private Main() {
    }

    /** args[0]: the world folder (created when missing). */
    public static void main(String[] args) throws Exception {
        // Minecraft's server reads option flags such as --world; here the first plain argument is
        // the world folder, and "world" under the working directory is the default.
        Path world = Path.of(args.length > 0 ? args[0] : "world").toAbsolutePath().normalize();
        LOGGER.info("Starting the dedicated server on {}", world);
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        Files.createDirectories(world);
        DataFixer fixer = DataFixers.getDataFixer();
        LevelStorageAccess access = new LevelStorageSource(world.getParent(), fixer).createAccess(world.getFileName().toString());
        Dynamic<?> saved = readLevelData(access);
        CompoundTag root = saved == null ? new CompoundTag() : (CompoundTag) saved.convert(NbtOps.INSTANCE).getValue();
        CompoundTag data = root.getCompoundOrEmpty("Data");
        int version = saved == null ? LevelStorageSource.DATA_VERSION : data.getIntOr("DataVersion", -1);
        LOGGER.info(saved == null ? "No level.dat: creating a new world" : "Read level.dat (data version {})", version);
        CompoundTag forge = forgeEntries(root);
        CompoundTag registries = forge.getCompoundOrEmpty(forge.contains("FML") ? "FML" : "fml").getCompoundOrEmpty("Registries");
        if (!registries.isEmpty()) {
            LOGGER.info("Applying the saved registry snapshot ({} registries)", registries.size());
            GameData.applySnapshot(registries);
        }
        try {
            FileFixerUpper.create().fix(access, version);
        } catch (AbortedFileFixException aborted) {
            fileFixAborted(access, aborted);
        }
        DedicatedServer server = new DedicatedServer(access, fixer, new PlayerDataStorage(access, fixer));
        server.startServer();
        server.loadLevels(version);
        // Minecraft's server keeps ticking until it is told to stop; this stub ticks just TICKS
        // times and then saves and stops.
        for (int tick = 0; tick < TICKS; tick++) {
            server.tickServer();
        }
        LOGGER.info("Ticked {} level(s) {} times; saving", server.getAllLevels().size(), TICKS);
        server.saveLevels();
        data.putInt("DataVersion", LevelStorageSource.DATA_VERSION);
        CompoundTag release = new CompoundTag();
        release.putInt("Id", LevelStorageSource.DATA_VERSION);
        release.putString("Name", "26.2");
        release.putBoolean("Snapshot", false);
        data.put("Version", release);
        if (!data.contains("LevelName")) {
            data.putString("LevelName", world.getFileName().toString());
        }
        access.saveDataTag(data, forge);
        LOGGER.info("Saved level.dat");
        server.stopServer();
        access.close();
        LOGGER.info("Server stopped");
    }

    /** level.dat's root compound, or level.dat_old's when level.dat cannot be read; null for a new world. */
    public static Dynamic<?> readLevelData(LevelStorageAccess access) throws IOException {
        if (!access.hasWorldData()) {
            return null;
        }
        try {
            return access.getDataTag();
        } catch (IOException unreadable) {
            LOGGER.warn("Cannot read level.dat ({}); reading level.dat_old", unreadable.toString());
            return access.getDataTagFallback();
        }
    }

    /** Forge's own root entries of level.dat (FML, fml), which the host writes back beside Data. */
    private static CompoundTag forgeEntries(CompoundTag root) {
        CompoundTag forge = new CompoundTag();
        for (String key : new String[] {"FML", "fml"}) {
            if (root.contains(key)) {
                forge.put(key, root.get(key).copy());
            }
        }
        return forge;
    }

    /** The world's file fixes broke off: the world is not opened. */
    public static void fileFixAborted(LevelStorageAccess access, AbortedFileFixException aborted) throws IOException {
        LOGGER.error("The file fixes of {} were aborted", access.getLevelPath(LevelResource.ROOT), aborted);
        access.close();
        throw new IllegalStateException("World file fixes aborted", aborted);
    }
}
